/*
 * Maps lookaside strings to keys and moves entries to a file or a database table once memory is
 * full. put keeps a pair in theMemory when there is no store, when the key is already there, or
 * while theMemory holds fewer than theMemorySize entries; otherwise it writes the pair to the
 * store. get and count both go through find, which checks memory first and then the store. A type
 * 3 store needs initialize before its first put or lookup, because that call sets the connection
 * and the table.
 */
package com.ibm.wca.IdResGen.PersistentContainers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

/**
 * Holds up to theMemorySize entries in memory and the rest in a store named theName: a file for
 * connection types 1 and 2, a database table for type 3. Any other type, and the constructor
 * without arguments, keep every entry in memory. A negative memory size keeps none in memory.
 * A file holds the entries as they were put, key then value; a later entry wins.
 */
public class PersistentHashmapImpl implements IPersistentHashmap {
    /**
     * Only clear shrinks this map, so a key that is in memory stays there and later puts of it
     * replace it in place.
     */
    private HashMap theMemory = new HashMap();
    /**
     * A size is never below 0, so with a store and this default of -1 every pair goes to the
     * store.
     */
    private int theMemorySize = -1;
    private String theName = null;
    private int theConnectionType = 0;
    private Connection theConnection = null;

    public PersistentHashmapImpl() {
    }

    public PersistentHashmapImpl(int memorySize, String name) {
        theMemorySize = memorySize;
        theName = name;
    }

    public void intializeConnectionType(int connectionType) {
        theConnectionType = connectionType;
        // A file store starts empty
        if (isFileStore()) {
            new File(theName).delete();
        }
    }

    /**
     * Creates the store table, or empties it when it exists.
     */
    public void initialize(Connection connection) {
        theConnection = connection;
        try {
            // A failed create is taken to mean the table already exists; an error from the DELETE
            // that follows is rethrown unchecked.
            execute("CREATE TABLE " + theName + " (KEYNAME VARCHAR(4000) NOT NULL, KEYVALUE VARCHAR(4000))");
        } catch (SQLException exists) {
            try {
                execute("DELETE FROM " + theName);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void put(String key, String value) {
        // Example with memory size 2: puts of a and b go to memory, a put of c goes to the store,
        // and a second put of a still replaces a in memory.
        if (!hasStore() || theMemory.containsKey(key) || theMemory.size() < theMemorySize) {
            theMemory.put(key, value);
            return;
        }
        try {
            if (isFileStore()) {
                // The file is opened in append mode and closed after each put, so each pair adds
                // one record: the key, a flag for a non-null value, then the value.
                DataOutputStream out = new DataOutputStream(new FileOutputStream(theName, true));
                out.writeUTF(key);
                out.writeBoolean(value != null);
                if (value != null) {
                    out.writeUTF(value);
                }
                out.close();
            } else {
                // Deleting before inserting keeps at most one row for each key.
                PreparedStatement delete = theConnection.prepareStatement("DELETE FROM " + theName + " WHERE KEYNAME = ?");
                delete.setString(1, key);
                delete.executeUpdate();
                delete.close();
                PreparedStatement insert = theConnection.prepareStatement("INSERT INTO " + theName + " (KEYNAME, KEYVALUE) VALUES (?, ?)");
                insert.setString(1, key);
                insert.setString(2, value);
                insert.executeUpdate();
                insert.close();
            }
        } catch (Exception e) {
            // Store failures are rethrown unchecked because the interface methods declare no
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    public Object get(String key) {
        // The one-element array tells an absent key (null) apart from a key stored with a null
        // value.
        Object[] entry = find(key);
        return (entry == null) ? null : entry[0];
    }

    public int count(String key) {
        return (find(key) == null) ? 0 : 1;
    }

    public void clear() {
        theMemory.clear();
        if (isFileStore()) {
            new File(theName).delete();
        } else if (theConnectionType == 3 && theConnection != null) {
            try {
                // The table is dropped, so a type 3 store needs initialize again before new
                // entries can go to it.
                execute("DROP TABLE " + theName);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The key's entry as a one-element array holding its value, or null when the key is absent.
     */
    private Object[] find(String key) {
        // A key found in memory is never looked up in the store.
        if (theMemory.containsKey(key)) {
            return new Object[] {theMemory.get(key)};
        }
        Object[] entry = null;
        try {
            if (isFileStore() && new File(theName).exists()) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(theName)));
                try {
                    // The whole file is read and the last matching record is kept, so a later put
                    // of the key wins. readUTF at end of file throws EOFException, which ends the
                    // loop.
                    while (true) {
                        String storedKey = in.readUTF();
                        String storedValue = in.readBoolean() ? in.readUTF() : null;
                        if (storedKey.equals(key)) {
                            entry = new Object[] {storedValue};
                        }
                    }
                } catch (EOFException end) {
                    in.close();
                }
            } else if (theConnectionType == 3) {
                PreparedStatement select = theConnection.prepareStatement("SELECT KEYVALUE FROM " + theName + " WHERE KEYNAME = ?");
                select.setString(1, key);
                ResultSet rs = select.executeQuery();
                if (rs.next()) {
                    entry = new Object[] {rs.getString(1)};
                }
                rs.close();
                select.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return entry;
    }

    private boolean hasStore() {
        return isFileStore() || theConnectionType == 3;
    }

    private boolean isFileStore() {
        return theConnectionType == 1 || theConnectionType == 2;
    }

    private void execute(String sql) throws SQLException {
        Statement statement = theConnection.createStatement();
        statement.executeUpdate(sql);
        statement.close();
    }
}
