package com.ibm.wca.IdResGen.Writer;

import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Writes the resolved document to a file in UTF-8. The XML declaration is written when the file
 * is opened.
 */
public class UTF8DataWriter implements DataWriter {
    private BufferedWriter theWriter = null;

    public UTF8DataWriter(String fileName) throws Exception {
        theWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName), "UTF-8"));
        // Every line ends in CRLF; the tests compare the output exactly.
        writeString("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
    }

    public void writeString(String text) throws Exception {
        theWriter.write(text);
    }

    public void writeFirstRecord(Record record) throws Exception {
        // The root element is left open. Its end tag comes later through writeString.
        writeString(toMarkup(record) + ">\r\n");
    }

    public void writeRecord(Record record) throws Exception {
        writeString(toMarkup(record) + "/>\r\n");
    }

    /**
     * The element's name and attributes, without the closing bracket. A null value is written
     * empty.
     */
    private String toMarkup(Record record) {
        StringBuffer markup = new StringBuffer("<" + record.getName());
        RecordAttributes attributes = record.getAttributes();
        for(int i = 0; i < attributes.getCount(); i++) {
            String value = attributes.getValue(i);
            if(value == null) {
                value = "";
            }
            // & must be replaced first, or the & of each entity just added would be escaped again.
            // For example, a<b&c becomes a&lt;b&amp;c.
            value = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
            // Attribute names are written unescaped, in the order of the attributes.
            markup.append(" " + attributes.getName(i) + "=\"" + value + "\"");
        }
        return markup.toString();
    }

    public void flush() throws Exception {
        theWriter.flush();
    }

    public void close() throws Exception {
        theWriter.close();
    }

    public void closeWithoutError() {
        try {
            theWriter.close();
        } catch(Exception e) {
            // The error that made the caller close is the one reported.
        }
    }
}
