package com.ibm.wca.IdResGen.Handler;

/**
 * A table column as the database metadata describes it. Only the name and the type are read;
 * position, nullability and size are taken as the metadata gives them and not kept.
 */
public class ColumnDescriptor {
    private String theColumnName = null;
    private short theColumnType = 0;

    /**
     * Position, nullability and size are accepted so the constructor matches the metadata's column
     * order, and then dropped. The name is kept as given, even when it is null.
     */
    public ColumnDescriptor(Integer position, String name, short type, String nullable, int size) {
        theColumnName = name;
        theColumnType = type;
    }

    public String getColumnName() {
        return theColumnName;
    }

    /**
     * The column's java.sql.Types code.
     */
    public short getColumnType() {
        return theColumnType;
    }
}
