/*
 * Runs whole loads and checks the written file and the counters. The example input gets new ids
 * from per-table counters and has its @ names replaced by keys. A DTD is copied out with tabs and
 * CRLF, and ids are still reserved through a driver whose commit fails under auto-commit.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.Test;

public class LoadTest {
    @Test
    public void loadGivesNewIdsAndReplacesNamesByIds() throws Exception {
        Connection db = Runs.database("load");
        // Category ids 1001 and 1002 and product ids 5001 to 5003 follow counters at 1000 and
        // 5000. Product CATID 7 is a category the database already holds, and the & in a
        // description is written as &amp;.
        Runs.run("load", "-method", "load", "-infile", "example/load.xml", "-outfile", "target/runs/load.out.xml", "-poolsize", "10");

        String out = Runs.read("target/runs/load.out.xml");
        assertTrue(out, out.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<!DOCTYPE\timport\t[\r\n"));
        assertTrue(out, out.contains("<!ATTLIST\tproduct\r\n\tPRODID\tCDATA\t#IMPLIED\r\n"));
        assertTrue(out, out.contains("]>\r\n\r\n<import>\r\n"
            + "<category NAME=\"books\" DESCRIPTION=\"Printed books\" CATID=\"1001\"/>\r\n"
            + "<category NAME=\"music\" DESCRIPTION=\"Records &amp; tapes\" CATID=\"1002\"/>\r\n"
            + "<product CATID=\"1001\" SKU=\"b-100\" PRICE=\"12.50\" PRODID=\"5001\"/>\r\n"
            + "<product CATID=\"1002\" SKU=\"m-200\" PRICE=\"9.99\" PRODID=\"5002\"/>\r\n"
            + "<product CATID=\"7\" SKU=\"g-701\" PRICE=\"30.00\" PRODID=\"5003\"/>\r\n</import>"));
        // One pool of 10 ids reserved per table
        assertEquals(1010, Runs.number(db, "SELECT KEYMAXID FROM KEYS WHERE KEYTABLE = 'category'"));
        assertEquals(5010, Runs.number(db, "SELECT KEYMAXID FROM KEYS WHERE KEYTABLE = 'product'"));
    }

    @Test
    public void attlistsDeclaredAfterTheElementsKeepTheirElementsAndFixedValues() throws Exception {
        Runs.database("dtd");
        String in = Runs.file("dtd.xml", "<!DOCTYPE import [\n<!ELEMENT import (category|product)*>\n"
            + "<!ELEMENT category EMPTY>\n<!ELEMENT product EMPTY>\n"
            + "<!ATTLIST category NAME CDATA #REQUIRED KIND CDATA #FIXED \"shop\">\n"
            + "<!ATTLIST product SKU CDATA #REQUIRED>\n]>\n<import><category NAME=\"toys\"/></import>\n");
        // Both ATTLIST declarations come after every ELEMENT, yet each is still written after the
        // elements with its #FIXED default kept.
        Runs.run("dtd", "-method", "load", "-infile", in, "-outfile", "target/runs/dtd.out.xml");
        assertTrue(Runs.read("target/runs/dtd.out.xml").contains("<!ELEMENT\tproduct\tEMPTY>\r\n"
            + "<!ATTLIST\tcategory\r\n\tNAME\tCDATA\t#REQUIRED\r\n\tKIND\tCDATA\t#FIXED \"shop\"\r\n\t>\r\n"
            + "<!ATTLIST\tproduct\r\n\tSKU\tCDATA\t#REQUIRED\r\n\t>\r\n]>"));
    }

    @Test
    public void idsAreReservedWithADriverThatRefusesCommitUnderAutoCommit() throws Exception {
        Runs.database("strict");
        // The customizer names StrictDriver and the jdbc:strict: URL, so -db strict opens the
        // memory database strict through the proxy.
        String customizer = Runs.file("strict.properties", "DBVendorName=Derby\nDBDriverName="
            + StrictDriver.class.getName() + "\nDBURL=jdbc:strict:\nSchemaName=APP\n");
        // Runs.log is called directly because Runs.run would add the example customizer.
        Runs.log("-db", "strict", "-dbuser", "app", "-dbpwd", "app", "-customizer", customizer, "-method", "load",
                 "-infile", Runs.file("strict.xml", Runs.read("example/load.xml")), "-outfile", "target/runs/strict.out.xml");
        // The refused commit does not stop ids from being reserved: books still gets 1001.
        assertTrue(Runs.read("target/runs/strict.out.xml").contains("<category NAME=\"books\" DESCRIPTION=\"Printed books\" CATID=\"1001\"/>"));
    }

    /**
     * jdbc:strict:NAME opens the in-memory Derby database NAME, and its commit() fails under
     * auto-commit, as the JDBC specification allows a driver to do.
     */
    public static class StrictDriver implements Driver {
        public Connection connect(String url, Properties info) throws SQLException {
            if (!acceptsURL(url)) {
                // Returning null for another URL lets DriverManager try its other drivers, as the
                // Driver contract expects.
                return null;
            }
            Connection derby = DriverManager.getConnection("jdbc:derby:memory:" + url.substring("jdbc:strict:".length()), info);
            // Every Connection call is forwarded to the Derby connection, except commit while
            // auto-commit is on.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Connection.class}, (proxy, method, args) -> {
                if (method.getName().equals("commit") && derby.getAutoCommit()) {
                    throw new SQLException("commit under auto-commit");
                }
                try {
                    return method.invoke(derby, args);
                } catch (InvocationTargetException e) {
                    // The reflection wrapper is removed, so callers see the driver's own
                    // SQLException.
                    throw e.getCause();
                }
            });
        }

        public boolean acceptsURL(String url) {
            return url.startsWith("jdbc:strict:");
        }

        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
            return new DriverPropertyInfo[0];
        }

        public int getMajorVersion() {
            return 1;
        }

        public int getMinorVersion() {
            return 0;
        }

        public boolean jdbcCompliant() {
            return false;
        }

        public java.util.logging.Logger getParentLogger() {
            return null;
        }
    }
}
