package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Parser.Record;

import java.sql.Connection;

/**
 * What the Parser hands each record to: resolves the record's keys against the database.
 */
public abstract class Handler {
    private Connection theConnection = null;

    /**
     * The connection is only held here. This class never opens, commits or closes it.
     */
    public Handler(Connection connection) {
        theConnection = connection;
    }

    public Connection getConnection() {
        return theConnection;
    }

    /**
     * Resolves the record's keys; true when the record is to be written.
     */
    public abstract boolean handleRecord(Record rec) throws Exception;

    public abstract ErrorProcessor getErrorProcessor();

    /**
     * Remembers that the name lookaside of the table stands for the key value.
     */
    public abstract void setSecondaryLookaside(String tableName, String columnName, String lookaside);
}
