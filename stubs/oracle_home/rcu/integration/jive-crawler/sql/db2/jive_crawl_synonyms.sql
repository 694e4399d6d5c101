-- Stand-in for the installed release's script: the crawler &1's synonyms for the forums of &2.
CREATE OR REPLACE SYNONYM &1.JIVEFORUM FOR &2.JIVEFORUM;
