/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package com.ibm.wcm.common;

/**
 * Debug trace output.
 */
public class Debug {
    /** Writes the line to standard error. */
    public static void print(String line) {
        System.err.println(line);
    }
}
