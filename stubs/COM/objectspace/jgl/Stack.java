/*
 * Stand-in for the ObjectSpace JGL collections library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package COM.objectspace.jgl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

/**
 * A last-in first-out stack.
 */
public class Stack {
    private final ArrayList theElements = new ArrayList();

    public void push(Object element) {
        theElements.add(element);
    }

    /** Removes and returns the element pushed last. */
    public Object pop() {
        return theElements.remove(theElements.size() - 1);
    }

    /** The elements from the first pushed to the last. */
    public Enumeration elements() {
        return Collections.enumeration(theElements);
    }

    public void clear() {
        theElements.clear();
    }

    /** An iterator at the first element pushed (the bottom), or null when the stack is empty. */
    public InputIterator start() {
        if (theElements.isEmpty()) {
            return null;
        }
        final Object first = theElements.get(0);
        return new InputIterator() {
            public Object get() {
                return first;
            }
        };
    }
}
