-- Stand-in for the installed release's script: upgrades the crawler's views in schema &1 to 11.1.1.4.0.
CREATE OR REPLACE VIEW &1.JIVE_CRAWL_FORUMS AS SELECT FORUMID, NAME, &1.JIVE_CRAWL_KEY(FORUMID) AS CRAWL_KEY FROM &1.JIVEFORUM;
