PROMPT Transport upgrade to EC-9
