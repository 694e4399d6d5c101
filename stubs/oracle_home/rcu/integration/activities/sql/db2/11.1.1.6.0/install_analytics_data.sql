-- Stand-in for the installed release's script: the Activities analytics data of 11.1.1.6.0 in schema &1, named in tablespace &2, as H2 has no tablespaces.
CREATE TABLE IF NOT EXISTS &1.ANALYTICS_DATA (ID BIGINT PRIMARY KEY, NAME VARCHAR(255));
COMMENT ON TABLE &1.ANALYTICS_DATA IS 'TABLESPACE &2';
