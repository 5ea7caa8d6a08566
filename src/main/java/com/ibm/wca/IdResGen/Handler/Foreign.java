package com.ibm.wca.IdResGen.Handler;

import com.ibm.wca.IdResGen.ErrorReporter.ErrorProcessor;
import com.ibm.wca.IdResGen.Parser.Record;
import com.ibm.wca.IdResGen.Parser.RecordAttributes;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The foreign-key columns of one referencing table, each with the table it refers to and an
 * optional exclusion column and value. A record whose exclusion column holds the exclusion value
 * keeps that column as it is.
 */
public class Foreign {
    /**
     * These four vectors run in parallel. Index i of each one describes the same foreign-key
     * column, so addColumn must append to all four.
     */
    private Vector theColumns = new Vector();
    private Vector theTables = new Vector();
    private Vector theExclusionColumns = new Vector();
    private Vector theExclusionValues = new Vector();
    /**
     * A foreign-key column that is also the referencing table's own key, or null.
     */
    private String theCascadeColumn = null;
    private ErrorProcessor theErrorProcessor = null;

    public Foreign(String column, String table, ErrorProcessor errorProcessor) {
        this(column, table, "", "", errorProcessor);
    }

    public Foreign(String column, String table, String exclusionColumn, String exclusionValue,
                   ErrorProcessor errorProcessor) {
        theErrorProcessor = errorProcessor;
        addColumn(column, table, exclusionColumn, exclusionValue);
    }

    public void addColumn(String column, String table) {
        addColumn(column, table, "", "");
    }

    public void addColumn(String column, String table, String exclusionColumn, String exclusionValue) {
        theColumns.addElement(column);
        theTables.addElement(table);
        theExclusionColumns.addElement(exclusionColumn);
        theExclusionValues.addElement(exclusionValue);
    }

    public void setCascadePrimary(String column) {
        theCascadeColumn = column;
    }

    /**
     * Replaces each column value that starts with the delimiter by the key of the row it names in
     * the referenced table. A column that cannot be resolved is reported as UnresolvedID. For the
     * cascade column, the resolved key is also remembered under the name for tableName.
     * @return true when every column resolved
     */
    public boolean resolveKeys(String tableName, DefaultHandler handler, Record rec, char delim) throws Exception {
        RecordAttributes attributes = rec.getAttributes();
        boolean rc = true;

        for (int i = 0; i < theColumns.size(); i++) {
            String column = (String)theColumns.elementAt(i);
            String value = attributes.getValue(column);
            String exclusionColumn = (String)theExclusionColumns.elementAt(i);
            // Only a value that starts with the delimiter is a reference. Null, empty and plain
            // values are left untouched.
            if (value == null || value.length() == 0 || value.charAt(0) != delim) {
                continue;
            }
            // An empty exclusion column turns the check off. The stored value is the receiver of
            // equals, so an absent exclusion attribute (null) never matches it.
            if (exclusionColumn.length() > 0 &&
                theExclusionValues.elementAt(i).equals(attributes.getValue(exclusionColumn))) {
                continue;
            }
            Vector tokens = new Vector();
            String keyLookup = new String();
            // The leading delimiter is dropped and the rest is split on it, and empty tokens
            // vanish. With '@' and "@Paris@US" the tokens are Paris and US, and keyLookup is
            // ParisUS.
            StringTokenizer parsedValue = new StringTokenizer(value.substring(1), String.valueOf(delim));
            while (parsedValue.hasMoreTokens()) {
                String token = parsedValue.nextToken();
                keyLookup = keyLookup + token;
                tokens.addElement(token);
            }
            try {
                // The referenced table name is upper-cased before the lookup, so a lower-case
                // table name still resolves.
                String key = handler.getKeyFromReference(((String)theTables.elementAt(i)).toUpperCase(), tokens);
                attributes.updateValue(column, key);
                if (column.equalsIgnoreCase(theCascadeColumn)) {
                    handler.setSecondaryLookaside(tableName, keyLookup, key);
                }
            } catch (Exception e) {
                theErrorProcessor.addError(rec, getClass().getName(), "UnresolvedID", e.getMessage());
                rc = false;
            }
        }
        return rc;
    }
}
