-- Stand-in for the installed release's script: grants the crawler &1 the forums of &2.
GRANT SELECT ON &2.JIVEFORUM TO &1;
