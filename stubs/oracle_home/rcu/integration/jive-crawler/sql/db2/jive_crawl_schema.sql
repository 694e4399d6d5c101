-- Stand-in for the installed release's script: the crawler's schema &1 for user &3, named in tablespace &2, as H2 has no tablespaces.
CREATE SCHEMA IF NOT EXISTS &1 AUTHORIZATION &3;
COMMENT ON SCHEMA &1 IS 'TABLESPACE &2';
