-- Stand-in for the installed release's script: the crawler user &2 with password &3 and its schema, in database &1.
-- ADMIN because H2 lets only an administrator create the functions that the crawler's scripts create.
CREATE USER IF NOT EXISTS &2 PASSWORD '&3' ADMIN;
CREATE SCHEMA IF NOT EXISTS &2 AUTHORIZATION &2;
