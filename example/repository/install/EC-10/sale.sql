PROMPT Sales upgrade to EC-10
