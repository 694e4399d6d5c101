-- Stand-in for the installed release's script: the crawler's functions in schema &1.
CREATE ALIAS IF NOT EXISTS &1.JIVE_CRAWL_KEY FOR 'java.lang.Long.toHexString';
