-- Stand-in for the installed release's script: the crawler user &1 with password &2 and its schema, in tablespaces &3 and &4.
CREATE USER IF NOT EXISTS &1 PASSWORD '&2';
CREATE SCHEMA IF NOT EXISTS &1 AUTHORIZATION &1;
MERGE INTO DBA_USERS KEY (USERNAME) VALUES ('&1', '&3', '&4');
