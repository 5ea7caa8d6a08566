package com.ibm.wca.IdResGen.PersistentContainers;

import java.sql.Connection;

/**
 * A map from lookaside strings to keys that can keep part of its entries outside the heap.
 */
public interface IPersistentHashmap {
    /** Stores the pair; a later put of the same key wins. */
    public void put(String key, String value);

    /** The value of the key, or null. */
    public Object get(String key);

    /** 1 when the key is present, else 0. */
    public int count(String key);

    /** Empties the map and removes its store. */
    public void clear();

    /** Chooses the store: 1 or 2 a file, 3 a database table, any other value memory only. */
    public void intializeConnectionType(int connectionType);

    /** Creates the table of a type 3 store on the connection. */
    public void initialize(Connection connection);
}
