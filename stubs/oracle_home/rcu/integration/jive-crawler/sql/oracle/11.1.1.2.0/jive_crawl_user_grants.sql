-- Stand-in for the installed release's script: grants the crawler &2 the forums of &1, with a synonym for them in its schema.
GRANT SELECT ON &1.JIVEFORUM TO &2;
CREATE OR REPLACE SYNONYM &2.JIVEFORUM FOR &1.JIVEFORUM;
