PROMPT Framework upgrade to EC-9
