/*
 * Runs IdResolve with the update and mixed methods against databases that Runs.database prepares.
 * It compares the written output exactly and searches the error document with regular expressions.
 * Tests that expect an error document point the com.ibm.wcm.ErrorReporterDir system property at
 * Runs.DIR, and clearErrorDir unsets it after each test. The max-error test leaves the property
 * unset at first, reads the error document beside the input, and then points the property at a
 * folder that does not exist.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import org.junit.After;
import org.junit.Test;

public class UpdateMixedTest {
    private static final String ERROR_DIR = "com.ibm.wcm.ErrorReporterDir";

    @After
    public void clearErrorDir() {
        // System properties are shared across the JVM, so without this a later test would write
        // its error document to the folder an earlier test chose.
        System.clearProperty(ERROR_DIR);
    }

    @Test
    public void updateFetchesIdsAndReportsDuplicatesAndRowsNotFound() throws Exception {
        Runs.database("update");
        System.setProperty(ERROR_DIR, Runs.DIR.getPath());
        // With -maxerror 5 the duplicate and the unresolved row do not stop the run.
        String log = Runs.run("update", "-method", "update", "-maxerror", "5", "-infile", "example/update.xml", "-outfile", "target/runs/update.out.xml");

        // The exact match fixes the declaration, the \r\n line ends and the attribute order. The
        // resolved id comes after the attributes given in the input.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<import>\r\n"
            + "<category NAME=\"games\" DESCRIPTION=\"Board and card games\" CATID=\"7\"/>\r\n"
            + "<product CATID=\"7\" SKU=\"g-700\" PRICE=\"27.50\" PRODID=\"70\"/>\r\n</import>",
            Runs.read("target/runs/update.out.xml"));
        String errors = Runs.read("target/runs/update.error.xml");
        // In the error document, attribute names are lower case and in alphabetical order in these
        // patterns. (?s) lets .* cross line breaks.
        assertTrue(errors, errors.matches("(?s).*<category catid=\"7\" description=\"Board games\" name=\"games\">\\s*<error id=\"DuplicateRecord\".*"));
        // A row whose id could not be found is reported with an empty catid.
        assertTrue(errors, errors.matches("(?s).*<category catid=\"\" description=\"Toys\" name=\"toys\">\\s*<error id=\"UnresolvedID\".*"));
        assertTrue(log, log.contains("1 id(s) could not be resolved."));
    }

    @Test
    public void mixedKeepsFoundIdsAndGivesNewOnes() throws Exception {
        Connection db = Runs.database("mixed");
        System.setProperty(ERROR_DIR, Runs.DIR.getPath());
        Runs.run("mixed", "-method", "mixed", "-infile", "example/mixed.xml", "-outfile", "target/runs/mixed.out.xml");

        // games keeps its found CATID 7 while films is given 1001, and the product's films
        // reference takes that same 1001.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<import>\r\n"
            + "<category NAME=\"games\" DESCRIPTION=\"Games of all kinds\" CATID=\"7\"/>\r\n"
            + "<category NAME=\"films\" DESCRIPTION=\"Films\" CATID=\"1001\"/>\r\n"
            + "<product CATID=\"1001\" SKU=\"f-300\" PRICE=\"15.00\" PRODID=\"5001\"/>\r\n</import>",
            Runs.read("target/runs/mixed.out.xml"));
        String errors = Runs.read("target/runs/mixed.error.xml");
        assertTrue(errors, errors.matches("(?s).*<product catid=\"7\" price=\"25.00\" prodid=\"70\" sku=\"g-700\">\\s*<error id=\"DuplicateRecord\".*"));
        // After the run, KEYMAXID for category must be 1050, even though films was written with
        // 1001.
        assertEquals(1050, Runs.number(db, "SELECT KEYMAXID FROM KEYS WHERE KEYTABLE = 'category'"));
    }

    @Test
    public void rowsEqualInClobAndTimestampColumnsAreDuplicates() throws Exception {
        // STAMP is stored with fractional seconds in one row and without them in the other, and
        // BODY is a CLOB. Equality must therefore hold for both column kinds.
        Runs.database("lobs", "CREATE TABLE NOTE (NOTEID INTEGER NOT NULL PRIMARY KEY, TITLE VARCHAR(64) NOT NULL UNIQUE, BODY CLOB, STAMP TIMESTAMP)",
            "INSERT INTO KEYS VALUES ('note', 'NOTEID', 400)",
            "INSERT INTO NOTE VALUES (41, 'n1', 'hello', '2025-01-02 03:04:05.123'), (42, 'n2', 'world', '2025-01-02 03:04:05')");
        System.setProperty(ERROR_DIR, Runs.DIR.getPath());
        String in = Runs.input("lobs.xml", "<NOTE TITLE=\"n1\" BODY=\"hello\" STAMP=\"2025-01-02 03:04:05.123\"/>"
            + "<NOTE TITLE=\"n2\" BODY=\"world\" STAMP=\"2025-01-02 03:04:05\"/>");
        Runs.run("lobs", "-method", "update", "-infile", in, "-outfile", "target/runs/lobs.out.xml");

        // Both input rows equal their stored rows, so nothing is written between the root tags.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<import>\r\n</import>", Runs.read("target/runs/lobs.out.xml"));
        String errors = Runs.read("target/runs/lobs.error.xml");
        assertTrue(errors, errors.matches("(?s).*title=\"n1\">\\s*<error id=\"DuplicateRecord\".*title=\"n2\">\\s*<error id=\"DuplicateRecord\".*"));
    }

    @Test
    public void maxErrorStopsTheRunAndTheErrorDocumentStandsNextToTheInput() throws Exception {
        Runs.database("maxerror");
        // a1, a2 and a3 are names no stored row has. games exists, so it resolves between the
        // failures.
        String in = Runs.input("maxerror.xml", "<category NAME=\"a1\"/><category NAME=\"games\" DESCRIPTION=\"new\"/><category NAME=\"a2\"/><category NAME=\"a3\"/>");
        // ErrorReporterDir is unset here, so the error document goes next to the input. Deleting
        // it first stops an older copy from passing the checks.
        new File("target/runs/maxerror.error.xml").delete();
        // With -maxerror 2 the second unresolved row, a2, ends the run with TERMINATE, so a3 is
        // never reached.
        String log = Runs.run("maxerror", "-method", "update", "-maxerror", "2", "-infile", in, "-outfile", "target/runs/maxerror.out.xml");

        assertTrue(log, log.contains("Error: TERMINATE"));
        assertTrue(log, log.contains("2 id(s) could not be resolved."));
        String errors = Runs.read("target/runs/maxerror.error.xml");
        assertTrue(errors, errors.contains("name=\"a1\"") && errors.contains("name=\"a2\""));
        assertFalse(errors, errors.contains("name=\"a3\""));
        assertTrue(Runs.read("target/runs/maxerror.out.xml").contains("<category NAME=\"games\" DESCRIPTION=\"new\" CATID=\"7\"/>"));

        // An error folder that does not exist stops the run
        System.setProperty(ERROR_DIR, "target/runs/missing");
        log = Runs.run("maxerror", "-method", "update", "-infile", in, "-outfile", "target/runs/maxerror.out.xml");
        assertTrue(log, log.contains("Error: DirNotExististException: target/runs/missing"));
        // The run must not create the missing folder.
        assertFalse(new File("target/runs/missing").exists());
    }
}
