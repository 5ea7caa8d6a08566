package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

public class LoadTest {
    @Test
    public void loadGivesNewIdsAndReplacesNamesByIds() throws Exception {
        Connection db = Runs.database("load");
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
}
