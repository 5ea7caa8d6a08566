package com.ibm.wca.IdResGen.Writer;

import com.ibm.wca.IdResGen.Parser.Record;

/**
 * Receives the resolved document: text such as the DTD and the root's end tag, the root record,
 * then each resolved record.
 */
public interface DataWriter {
    /**
     * Text is written as given, without escaping; the caller supplies well-formed markup.
     */
    public void writeString(String text) throws Exception;

    /** Writes the document's root as an open tag. */
    public void writeFirstRecord(Record record) throws Exception;

    /** Writes one record as an empty element. */
    public void writeRecord(Record record) throws Exception;

    public void flush() throws Exception;

    /**
     * Unlike closeWithoutError, this passes on any error from closing.
     */
    public void close() throws Exception;

    /** Closes the output and swallows any error. */
    public void closeWithoutError();
}
