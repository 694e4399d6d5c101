-- Stand-in for the installed release's script: the WebCenter objects of 11.1.1.7.0, created in schema &1 in edition &2.
CREATE TABLE IF NOT EXISTS &1.WC_OBJECTS_11_1_1_7_0 (ID BIGINT PRIMARY KEY);
COMMENT ON TABLE &1.WC_OBJECTS_11_1_1_7_0 IS 'EDITION &2';
