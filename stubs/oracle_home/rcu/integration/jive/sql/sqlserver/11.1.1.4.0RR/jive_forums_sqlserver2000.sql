-- Stand-in for the installed release's script: the Discussions forum tables of 11.1.1.4.0 in schema &1.
CREATE TABLE IF NOT EXISTS &1.JIVEANSWER (MESSAGEID BIGINT PRIMARY KEY, FORUMID BIGINT);
