-- Stand-in for the installed release's script: the WebCenter objects of 11.1.1.4.0, created in schema &3, with the types &1 and &2.
CREATE TABLE IF NOT EXISTS &3.WC_OBJECTS_11_1_1_4_0 (ID BIGINT PRIMARY KEY, NAME &1(255), ACTIVE &2(1));
