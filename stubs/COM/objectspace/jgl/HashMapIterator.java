/*
 * Stand-in for the ObjectSpace JGL collections library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package COM.objectspace.jgl;

/**
 * A position in a HashMap; two iterators are equal when they stand at the same place of the
 * same map.
 */
public class HashMapIterator {
    private final HashMap theMap;
    int thePosition;

    HashMapIterator(HashMap map, int position) {
        theMap = map;
        thePosition = position;
    }

    public Object key() {
        return theMap.theKeys.get(thePosition);
    }

    public Object value() {
        return theMap.theValues.get(thePosition);
    }

    public void advance() {
        thePosition++;
    }

    public boolean equals(Object other) {
        return (other instanceof HashMapIterator)
            && ((HashMapIterator) other).theMap == theMap
            && ((HashMapIterator) other).thePosition == thePosition;
    }

    public int hashCode() {
        return thePosition;
    }
}
