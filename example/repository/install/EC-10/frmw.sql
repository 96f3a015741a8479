PROMPT Framework upgrade to EC-10
