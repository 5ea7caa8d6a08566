/*
 * Runs full IdResolve loads and updates to test look-aside storage and date keys. loadWithStore
 * drives both storage tests: it writes a customizer with the chosen PersistentStorageType, makes a
 * run that stops and then one that succeeds on the same database and output path, and checks the
 * store through the two callbacks the caller supplies. The date test adds input masks and a target
 * format to the example customizer. It then checks which input rows match stored rows.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.util.concurrent.Callable;

import org.junit.Test;

public class StorageAndDatesTest {
    /** The example customizer plus the given lines, written under target/runs. */
    private static String customizer(String name, String lines) throws Exception {
        return Runs.file(name + ".properties", Runs.read("example/Derby.properties") + lines);
    }

    /**
     * Loads three parents and their children with one look-aside entry in memory, the rest in the
     * store: first a run that stops on a fourth reference and keeps its store, then one that
     * succeeds and removes it.
     */
    private static void loadWithStore(String db, int type, Callable<Boolean> keptStore, Callable<Boolean> storeExists) throws Exception {
        // The file-store test passes type 1 and the table-store test passes type 3. With
        // MemoryStorageSize=1 and three categories, at least two parent entries must go to that
        // store.
        String customizer = customizer(db, "PersistentStorageType=" + type + "\nMemoryStorageSize=1\n");
        String rows = "<category NAME=\"c1\"/><category NAME=\"c2\"/><category NAME=\"c3\"/>"
            + "<product CATID=\"@c1\" SKU=\"s1\"/><product CATID=\"@c2\" SKU=\"s2\"/><product CATID=\"@c3\" SKU=\"s3\"/>";
        String out = "target/runs/" + db + ".out.xml";

        Runs.run(db, "-customizer", customizer, "-method", "load", "-outfile", out,
                 "-infile", Runs.input(db + "-fails.xml", rows + "<product CATID=\"@c4\" SKU=\"s4\"/><category NAME=\"c5\"/>"));
        assertTrue("A run that stops keeps its store", keptStore.call());

        Runs.run(db, "-customizer", customizer, "-method", "load", "-outfile", out, "-infile", Runs.input(db + ".xml", rows));
        String written = Runs.read(out);
        // Only product lines are checked. Each @cN reference must become a numeric CATID,
        // including the references whose parents were held in the store rather than in memory.
        // Lines end with \r\n as written.
        assertTrue(written, written.contains("<product CATID=\"1051\" SKU=\"s1\" PRODID=\"5051\"/>\r\n"
            + "<product CATID=\"1052\" SKU=\"s2\" PRODID=\"5052\"/>\r\n<product CATID=\"1053\" SKU=\"s3\" PRODID=\"5053\"/>"));
        assertFalse(storeExists.call());
    }

    @Test
    public void fileStoreHoldsWhatMemoryCannot() throws Exception {
        Runs.database("filestore");
        // HASHMAP0.dat is looked for in the working directory. The same check serves both
        // callbacks: it must be true after the stopped run and false after the successful one.
        File store = new File("HASHMAP0.dat");
        loadWithStore("filestore", 1, store::exists, store::exists);
    }

    @Test
    public void tableStoreHoldsWhatMemoryCannot() throws Exception {
        // The connection is kept so both callbacks can query the store tables directly.
        Connection db = Runs.database("tablestore");
        // c2 and c3 of the first run stand in the category table
        loadWithStore("tablestore", 3, () -> Runs.number(db, "SELECT COUNT(*) FROM HASHMAP0") == 2,
            () -> Runs.number(db, "SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME LIKE 'HASHMAP%'") > 0);
    }

    @Test
    public void dateKeysAreParsedWithTheInputMasksAndBoundInTheTargetFormat() throws Exception {
        // SALE is unique on DAY and STORE. The update should find SALEID 31 for the 2025-12-24
        // north row and 32 for the 2025-12-31 north row.
        Runs.database("dates",
            "CREATE TABLE SALE (SALEID INTEGER NOT NULL PRIMARY KEY, DAY DATE NOT NULL, STORE VARCHAR(16) NOT NULL, AMOUNT INTEGER, UNIQUE (DAY, STORE))",
            "INSERT INTO KEYS VALUES ('sale', 'SALEID', 40)",
            "INSERT INTO SALE VALUES (31, '2025-12-24', 'north', 5), (32, '2025-12-31', 'north', 8)");
        // 24.12.2025 fits dd.MM.yyyy and 2025/12/31 fits yyyy/MM/dd. Each becomes a yyyy-MM-dd
        // value that can match the stored DATE column, while Dec 31 fits neither mask.
        String customizer = customizer("dates", "InputTimeStampFormat.1=dd.MM.yyyy\nInputTimeStampFormat.2=yyyy/MM/dd\nTargetTimeStampFormat=yyyy-MM-dd\n");
        String in = Runs.input("dates.xml", "<SALE DAY=\"24.12.2025\" STORE=\"north\" AMOUNT=\"6\"/>"
            + "<SALE DAY=\"2025/12/31\" STORE=\"north\" AMOUNT=\"9\"/><SALE DAY=\"Dec 31\" STORE=\"north\" AMOUNT=\"9\"/>");
        String log = Runs.run("dates", "-customizer", customizer, "-method", "update", "-maxerror", "5", "-infile", in, "-outfile", "target/runs/dates.out.xml");

        String out = Runs.read("target/runs/dates.out.xml");
        // DAY is written as given in the input, and only the lookup uses the reformatted value.
        // The Dec 31 row is absent because </import> follows the second row.
        assertTrue(out, out.contains("<SALE DAY=\"24.12.2025\" STORE=\"north\" AMOUNT=\"6\" SALEID=\"31\"/>\r\n"
            + "<SALE DAY=\"2025/12/31\" STORE=\"north\" AMOUNT=\"9\" SALEID=\"32\"/>\r\n</import>"));
        assertTrue(log, log.contains("WARNING [com.ibm.wca.IdResGen.Handler.HandlerToken.executeFetch] The value Dec 31 of APP.SALE.DAY fits no InputTimeStampFormat mask."));
        assertTrue(log, log.contains("1 id(s) could not be resolved."));
    }
}
