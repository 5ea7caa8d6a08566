/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 * Written for IdResolve from its callers, on the JDK's DOM: only the members the program calls.
 */
package com.ibm.wcm.common;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Holds one DOM document and builds, appends and writes its nodes. It asks for the JDK's own
 * DOM and transformer: the Xerces 1.4.4 jar on the class path registers an older DOM.
 */
public class XMLDocumentProcessor {
    private Document theDocument = null;

    /** Starts a new document holding only an empty root element. */
    public void createEmptyDOM(String rootName) throws Exception {
        theDocument = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        theDocument.appendChild(theDocument.createElement(rootName));
    }

    /** Parses the markup into a node owned by this document. */
    public Node stringToNode(String markup) throws Exception {
        Document parsed = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(markup)));
        return theDocument.importNode(parsed.getDocumentElement(), true);
    }

    public void appendChildNode(Node parent, Node child) {
        parent.appendChild(child);
    }

    /** Appends the node under the document's root. */
    public void importNode(Node node) {
        theDocument.getDocumentElement().appendChild(node);
    }

    public String nodeToString(Node node) throws Exception {
        StringWriter writer = new StringWriter();
        transform(node, new StreamResult(writer));
        return writer.toString();
    }

    /** Writes the whole document to the file. */
    public void serializeTo(String fileName) throws Exception {
        transform(theDocument, new StreamResult(new File(fileName)));
    }

    private void transform(Node node, Result result) throws Exception {
        Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node == theDocument ? "no" : "yes");
        transformer.transform(new DOMSource(node), result);
    }
}
