/*
 * Loads the example isa input into a fresh database built from the example schema and compares the
 * whole written file.
 */
package com.ibm.wca.IdResGen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IsaTest {
    @Test
    public void baseTakesTheChildsNewKeyAndItsNameResolvesLater() throws Exception {
        Runs.database("isa");
        Runs.run("isa", "-method", "load", "-infile", "example/isa.xml", "-outfile", "target/runs/isa.out.xml");

        // Each EMPLOYEE carries its PERSON's new key, 201 or 202, and each ASSIGNMENT's PERSONID
        // resolves to that same key.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<import>\r\n"
            + "<PERSON ID=\"201\" NAME=\"ann\"/>\r\n<EMPLOYEE ID=\"201\" BADGE=\"b7\"/>\r\n"
            + "<PERSON ID=\"202\" NAME=\"bob\"/>\r\n<EMPLOYEE ID=\"202\" BADGE=\"b8\"/>\r\n"
            + "<ASSIGNMENT PERSONID=\"201\" TASK=\"inventory\" ASSIGNID=\"301\"/>\r\n"
            + "<ASSIGNMENT PERSONID=\"202\" TASK=\"orders\" ASSIGNID=\"302\"/>\r\n</import>",
            Runs.read("target/runs/isa.out.xml"));
    }
}
