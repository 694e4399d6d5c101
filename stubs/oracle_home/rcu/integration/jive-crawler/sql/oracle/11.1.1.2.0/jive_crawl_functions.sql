-- Stand-in for the installed release's script: the crawler's functions in schema &2.
CREATE ALIAS IF NOT EXISTS &2.JIVE_CRAWL_KEY FOR 'java.lang.Long.toHexString';
