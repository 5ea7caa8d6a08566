/*
 * Checks that IdResolve reports bad arguments and failed customizer or database set-up in its log,
 * by running it through Runs and searching the returned log text for the expected messages. Both
 * tests write to the shared OUT path. The customizer cases repeat one load against the same
 * database and change only the -customizer value.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class SetUpErrorsTest {
    private static final String OUT = "target/runs/setup.out.xml";

    /**
     * The whole log is the failure message, so a missing line shows what was logged instead.
     */
    private static void assertLogged(String log, String... lines) {
        for (String line : lines) {
            assertTrue(log, log.contains(line));
        }
    }

    @Test
    public void argumentErrorsAreAllReportedAndNothingRuns() throws Exception {
        // Removes output left by other runs, so the exists check at the end sees only what these
        // three runs write.
        new File(OUT).delete();
        assertLogged(Runs.log(), "ERROR [com.ibm.wca.IdResGen.IdResolve.execute] Usage: IdResolve -infile");
        assertLogged(Runs.log("-infile", "example/load.xml", "-bogus", "x"), "Invalid argument: -bogus");
        // The trailing -infile has no value and is logged as (null). All four requirement messages
        // are expected from this single run, so each missing setting is reported.
        assertLogged(Runs.log("-method", "fast", "-dbuser", "app", "-outfile", OUT, "-infile"),
            "Argument -infile = (null)", "A method is needed", "An input file is needed",
            "The database, user and password are needed", "The input and output files are needed");
        assertFalse(new File(OUT).exists());
    }

    @Test
    public void customizerLookUpAndSetUpFailuresEndTheRunWithTheirMessage() throws Exception {
        Runs.database("setup");
        String in = "example/load.xml";
        // Not found: the built-in DB2 customizer is used, whose driver is not here
        assertLogged(Runs.run("setup", "-customizer", "nosuch", "-method", "load", "-infile", in, "-outfile", OUT),
            "WARNING [com.ibm.wca.IdResGen.IdResolve.setUpJDBCData] The customizer nosuch was not found",
            "Using the customizer com.ibm.wca.IdResGen.DB2ConnectionCustomizer.", "Error: com.ibm.db2.jcc.DB2Driver");
        // A bundle on the class path
        String log = Runs.run("setup", "-customizer", "com.ibm.wca.IdResGen.DB2ConnectionCustomizer", "-method", "load", "-infile", in, "-outfile", OUT);
        // A class name on the class path is found without the not-found warning; nothing else
        // about this run is checked.
        assertFalse(log, log.contains("WARNING"));

        // Runs.file returns the path of the written properties file, and that path is echoed in
        // the message; this file omits DBDriverName.
        String noDriver = Runs.file("nodriver.properties", "DBVendorName=Derby\nDBURL=jdbc:derby:\nSchemaName=APP\n");
        assertLogged(Runs.run("setup", "-customizer", noDriver, "-method", "load", "-infile", in, "-outfile", OUT),
            "The customizer " + noDriver + " lacks DBVendorName, DBDriverName or DBURL.");
        String noSchema = Runs.file("noschema.properties", "DBVendorName=Derby\nDBDriverName=org.apache.derby.jdbc.EmbeddedDriver\nDBURL=jdbc:derby:\n");
        assertLogged(Runs.run("setup", "-customizer", noSchema, "-method", "load", "-infile", in, "-outfile", OUT),
            "Error: No schema was found for the KEYS table");
        // Runs.database never prepared nosuchdb, so opening it fails.
        log = Runs.run("nosuchdb", "-method", "load", "-infile", in, "-outfile", OUT);
        // That message alone: no error document is written for a handler never built
        assertEquals(log, 1, log.split("ERROR ").length - 1);
        assertLogged(log, "Error: Database 'memory:nosuchdb' not found.");
        assertFalse(new File("example/load.error.xml").exists());
    }
}
