/*
 * Stand-in for the ObjectSpace JGL collections library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package COM.objectspace.jgl;

/**
 * A read position in a container.
 */
public interface InputIterator {
    /** Returns the element at this position. */
    Object get();
}
