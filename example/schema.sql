-- The example database for IdResolve (Apache Derby, embedded), created with Derby's ij.
connect 'jdbc:derby:target/exampledb;create=true';

-- Counters: the last id given out per table (table names in lower case)
CREATE TABLE KEYS (KEYTABLE VARCHAR(64) NOT NULL PRIMARY KEY, KEYCOLUMN VARCHAR(64) NOT NULL, KEYMAXID INTEGER NOT NULL);
INSERT INTO KEYS VALUES ('category', 'CATID', 1000), ('product', 'PRODID', 5000);

-- A parent with a natural key (NAME) besides its id, and a child that refers to it
CREATE TABLE CATEGORY (CATID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(64) NOT NULL UNIQUE, DESCRIPTION VARCHAR(254));
CREATE TABLE PRODUCT (PRODID INTEGER NOT NULL PRIMARY KEY, CATID INTEGER NOT NULL REFERENCES CATEGORY (CATID), SKU VARCHAR(64) NOT NULL UNIQUE, PRICE DECIMAL(10,2));

-- isa: an employee is a person and shares its id; an assignment refers to a person
CREATE TABLE PERSON (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(64) NOT NULL UNIQUE);
CREATE TABLE EMPLOYEE (ID INTEGER NOT NULL PRIMARY KEY REFERENCES PERSON (ID), BADGE VARCHAR(16) NOT NULL UNIQUE);
CREATE TABLE ASSIGNMENT (ASSIGNID INTEGER NOT NULL PRIMARY KEY, PERSONID INTEGER NOT NULL REFERENCES PERSON (ID), TASK VARCHAR(64) NOT NULL UNIQUE);
INSERT INTO KEYS VALUES ('person', 'ID', 100), ('employee', 'ID', 200), ('assignment', 'ASSIGNID', 300);

-- Rows already loaded, for the update and mixed examples
INSERT INTO CATEGORY VALUES (7, 'games', 'Board games');
INSERT INTO PRODUCT VALUES (70, 7, 'g-700', 25.00);

disconnect;
