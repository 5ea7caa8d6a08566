/*
 * Checks where key lookups and new ids come from when a run uses a key property file, a REFKEYS
 * table, or the LONGKEYS, SUBKEYS and KEYS counter tables. Each test builds its own in-memory
 * database from the example schema plus extra statements. It then runs a load and compares the
 * written file, the log, or the counters left in the database.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.wca.IdResGen.Handler.HandlerToken;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.util.PropertyResourceBundle;

import org.junit.After;
import org.junit.Test;

public class KeySourcesTest {
    /**
     * Every expected output starts with the XML declaration and the root's open tag, each ending
     * in CRLF.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<import>\r\n";

    /**
     * setupDelimiters is a static call, and the property-file test switches the delimiters to #
     * and !. After each test they are set back to @ and :, which the @ references in the other
     * inputs need.
     */
    @After
    public void restoreDelimiters() throws Exception {
        HandlerToken.setupDelimiters(new PropertyResourceBundle(new StringReader("NAMEDELIMITER=@\nSELECTDELIMITER=:")));
    }

    @Test
    public void keyPropertyFileNamesTheNaturalKeyWithItsOwnDelimiters() throws Exception {
        // The city counter starts at 10 and the street counter at 20, so new rows get 11 and 12,
        // then 21 and 22. The database already holds Lyon FR with key 9.
        Runs.database("propfile",
            "CREATE TABLE CITY (CITYID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(64), COUNTRY VARCHAR(64))",
            "CREATE TABLE STREET (STREETID INTEGER NOT NULL PRIMARY KEY, CITYID INTEGER REFERENCES CITY (CITYID), NAME VARCHAR(64))",
            "INSERT INTO KEYS VALUES ('city', 'CITYID', 10), ('street', 'STREETID', 20)",
            "INSERT INTO CITY VALUES (9, 'Lyon', 'FR')");
        // The file sets its own delimiters, and CITY rows are looked up by NAME and COUNTRY.
        String keys = Runs.file("keys.properties", "NAMEDELIMITER=#\nSELECTDELIMITER=!\nCITY=#NAME#COUNTRY!NAME COUNTRY\n");
        String in = Runs.input("propfile.xml", "<CITY NAME=\"Paris\" COUNTRY=\"FR\"/><CITY NAME=\"Paris\" COUNTRY=\"US\"/>"
            + "<STREET CITYID=\"#Paris#US\" NAME=\"Main\"/><STREET CITYID=\"#Lyon#FR\" NAME=\"Rue\"/>");
        // Named without its .properties
        Runs.run("propfile", "-method", "load", "-infile", in, "-outfile", "target/runs/propfile.out.xml",
                 "-propfile", keys.substring(0, keys.length() - ".properties".length()));
        // #Paris#US matches only the second Paris, whose new key is 12, while #Lyon#FR finds the
        // stored row 9.
        assertEquals(HEAD + "<CITY NAME=\"Paris\" COUNTRY=\"FR\" CITYID=\"11\"/>\r\n<CITY NAME=\"Paris\" COUNTRY=\"US\" CITYID=\"12\"/>\r\n"
            + "<STREET CITYID=\"12\" NAME=\"Main\" STREETID=\"21\"/>\r\n<STREET CITYID=\"9\" NAME=\"Rue\" STREETID=\"22\"/>\r\n</import>",
            Runs.read("target/runs/propfile.out.xml"));

        // An entry without its name delimiter stops the run
        new File("target/runs/propfile.out.xml").delete();
        // Without its leading # the entry cannot be read, so the run logs both errors and stops
        // before it creates the output file.
        String log = Runs.run("propfile", "-method", "load", "-infile", in, "-outfile", "target/runs/propfile.out.xml",
                              "-propfile", Runs.file("illformed.properties", "CITY=NAME COUNTRY\n"));
        assertTrue(log, log.contains("Ill-formed key property entry: NAME COUNTRY"));
        assertTrue(log, log.contains("Error: Invalid key lookup directive"));
        assertFalse(new File("target/runs/propfile.out.xml").exists());
    }

    @Test
    public void refKeysResolveUndeclaredReferencesButNotExcludedRowsAndKeysCascade() throws Exception {
        // The REFKEYS row makes link.TARGETID a reference to category unless KIND is external.
        Runs.database("refkeys",
            "CREATE TABLE LINK (TARGETID VARCHAR(64), KIND VARCHAR(16))",
            "CREATE TABLE REFKEYS (FKTABLE_NAME VARCHAR(64), FKCOLUMN_NAME VARCHAR(64), TABLENAME VARCHAR(64), EXPCOLUMN_NAME VARCHAR(64), EXPCOLUMN_VALUE VARCHAR(64))",
            // The referencing table named in lower case
            "INSERT INTO REFKEYS VALUES ('link', 'TARGETID', 'category', 'KIND', 'external')",
            "CREATE TABLE SHIFT (SHIFTID INTEGER NOT NULL PRIMARY KEY, EMPID INTEGER REFERENCES EMPLOYEE (ID), DAY VARCHAR(16))");
        String in = Runs.input("refkeys.xml", "<category NAME=\"books\"/><LINK TARGETID=\"@books\" KIND=\"internal\"/>"
            + "<LINK TARGETID=\"@games\" KIND=\"internal\"/><LINK TARGETID=\"@http://x\" KIND=\"external\"/>"
            + "<PERSON NAME=\"carl\"/><EMPLOYEE ID=\"@carl\" BADGE=\"b9\"/><SHIFT EMPID=\"@carl\" DAY=\"mon\"/>");
        Runs.run("refkeys", "-method", "load", "-infile", in, "-outfile", "target/runs/refkeys.out.xml");
        // @books gets 1001, the key just given to the books row; @games resolves to 7 from the
        // database; the external link keeps its value. EMPLOYEE.ID is both a reference and the
        // key, so carl is remembered for EMPLOYEE as 101 and SHIFT's @carl resolves to it.
        assertEquals(HEAD + "<category NAME=\"books\" CATID=\"1001\"/>\r\n<LINK TARGETID=\"1001\" KIND=\"internal\"/>\r\n"
            + "<LINK TARGETID=\"7\" KIND=\"internal\"/>\r\n<LINK TARGETID=\"@http://x\" KIND=\"external\"/>\r\n"
            + "<PERSON NAME=\"carl\" ID=\"101\"/>\r\n<EMPLOYEE ID=\"101\" BADGE=\"b9\"/>\r\n<SHIFT EMPID=\"101\" DAY=\"mon\"/>\r\n</import>",
            Runs.read("target/runs/refkeys.out.xml"));
    }

    @Test
    public void newIdsComeFromAndAreCountedInTheTableHoldingTheCounter() throws Exception {
        String event = "CREATE TABLE EVENT (EVENTID BIGINT NOT NULL PRIMARY KEY, CODE VARCHAR(16) NOT NULL UNIQUE)";
        // Event ids are counted in LONGKEYS from 9000000000. The tag row there has count -1, and
        // tag ids come from SUBKEYS, starting at 600.
        Connection db = Runs.database("counters", event,
            "CREATE TABLE LONGKEYS (LKEYTABLE VARCHAR(64), LKEYCOLUMN VARCHAR(64), LKEYMAXID BIGINT, LKEYCOUNT INTEGER)",
            "INSERT INTO LONGKEYS VALUES ('event', 'EVENTID', 9000000000, 0), ('tag', 'TAGID', 1, -1)",
            "CREATE TABLE SUBKEYS (KEYTABLE VARCHAR(64), KEYCOLUMN VARCHAR(64), KEYMAXID INTEGER)",
            "INSERT INTO SUBKEYS VALUES ('tag', 'TAGID', 600)",
            "CREATE TABLE TAG (TAGID INTEGER NOT NULL PRIMARY KEY, EVENTID BIGINT REFERENCES EVENT (EVENTID), LABEL VARCHAR(16) NOT NULL UNIQUE)");
        String in = Runs.input("counters.xml", "<EVENT CODE=\"e1\"/><EVENT CODE=\"e2\"/><TAG EVENTID=\"@e2\" LABEL=\"t1\"/>");
        // With pool size 5 each counter moves by 5, so event ends at 9000000005 and SUBKEYS at
        // 605, although only two events and one tag use ids.
        Runs.run("counters", "-method", "load", "-poolsize", "5", "-infile", in, "-outfile", "target/runs/counters.out.xml");
        assertEquals(HEAD + "<EVENT CODE=\"e1\" EVENTID=\"9000000001\"/>\r\n<EVENT CODE=\"e2\" EVENTID=\"9000000002\"/>\r\n"
            + "<TAG EVENTID=\"9000000002\" LABEL=\"t1\" TAGID=\"601\"/>\r\n</import>",
            Runs.read("target/runs/counters.out.xml"));
        assertEquals(9000000005L, Runs.number(db, "SELECT LKEYMAXID FROM LONGKEYS WHERE LKEYTABLE = 'event'"));
        assertEquals(605, Runs.number(db, "SELECT KEYMAXID FROM SUBKEYS"));

        // KEYS in the TABLENAME/COLUMNNAME/COUNTER layout holds large counters itself
        db = Runs.database("bigkeys", "DROP TABLE KEYS", event,
            "CREATE TABLE KEYS (TABLENAME VARCHAR(64), COLUMNNAME VARCHAR(64), COUNTER BIGINT)",
            "INSERT INTO KEYS VALUES ('event', 'EVENTID', 7000000000)");
        // The schema's KEYS table is dropped and rebuilt in this layout. Ids 7000000001 and
        // 7000000002 follow, and the pool of 5 leaves COUNTER at 7000000005.
        Runs.run("bigkeys", "-method", "load", "-poolsize", "5", "-infile", in, "-outfile", "target/runs/bigkeys.out.xml");
        assertTrue(Runs.read("target/runs/bigkeys.out.xml").contains("<EVENT CODE=\"e2\" EVENTID=\"7000000002\"/>"));
        assertEquals(7000000005L, Runs.number(db, "SELECT COUNTER FROM KEYS"));
    }
}
