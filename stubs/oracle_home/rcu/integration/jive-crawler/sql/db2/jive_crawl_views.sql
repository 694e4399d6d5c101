-- Stand-in for the installed release's script: the crawler's views of 11.1.1.2.0 in schema &1.
CREATE OR REPLACE VIEW &1.JIVE_CRAWL_FORUMS AS SELECT FORUMID, NAME FROM &1.JIVEFORUM;
