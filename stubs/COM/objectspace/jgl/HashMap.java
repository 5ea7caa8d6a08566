/*
 * Stand-in for the ObjectSpace JGL collections library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package COM.objectspace.jgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A map holding one value per key, iterated in insertion order.
 */
public class HashMap {
    final ArrayList theKeys = new ArrayList();
    final ArrayList theValues = new ArrayList();

    /** Stores the pair unless the key is present; then returns the value already stored. */
    public Object add(Object key, Object value) {
        // Lookup scans the key list, so its cost grows with the size, unlike JGL's hashed map.
        int index = theKeys.indexOf(key);
        if (index != -1) {
            return theValues.get(index);
        }
        theKeys.add(key);
        theValues.add(value);
        return null;
    }

    /** Stores the pair, replacing any value of the key; returns the old value or null. */
    public Object put(Object key, Object value) {
        int index = theKeys.indexOf(key);
        if (index == -1) {
            return add(key, value);
        }
        return theValues.set(index, value);
    }

    public Object get(Object key) {
        int index = theKeys.indexOf(key);
        return (index == -1) ? null : theValues.get(index);
    }

    public int count(Object key) {
        return theKeys.contains(key) ? 1 : 0;
    }

    /** The values stored under the key: one or none. */
    public Enumeration values(Object key) {
        int index = theKeys.indexOf(key);
        return Collections.enumeration(index == -1 ? Collections.emptyList()
                                                   : Collections.singletonList(theValues.get(index)));
    }

    /** An iterator at the key's entry, or end() when the key is absent. */
    public HashMapIterator find(Object key) {
        int index = theKeys.indexOf(key);
        return new HashMapIterator(this, (index == -1) ? theKeys.size() : index);
    }

    public HashMapIterator begin() {
        return new HashMapIterator(this, 0);
    }

    public HashMapIterator end() {
        return new HashMapIterator(this, theKeys.size());
    }

    /** Removes the entry the iterator stands at. */
    public void remove(HashMapIterator position) {
        theKeys.remove(position.thePosition);
        theValues.remove(position.thePosition);
    }

    public int size() {
        return theKeys.size();
    }

    public void clear() {
        theKeys.clear();
        theValues.clear();
    }
}
