-- Stand-in for the installed release's script: the WebCenter objects of 11.1.1.4.0, created in schema &1, named in tablespace &2, as H2 has no tablespaces.
CREATE TABLE IF NOT EXISTS &1.WC_OBJECTS_11_1_1_4_0 (ID BIGINT PRIMARY KEY);
COMMENT ON TABLE &1.WC_OBJECTS_11_1_1_4_0 IS 'TABLESPACE &2';
