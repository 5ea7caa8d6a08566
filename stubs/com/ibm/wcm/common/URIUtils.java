/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package com.ibm.wcm.common;

import java.io.File;

/**
 * System identifier helpers.
 */
public class URIUtils {
    /**
     * Turns a file path into a "file:" system id holding its absolute path with '/' separators.
     * A string that already starts with a scheme of two or more letters comes back unchanged.
     */
    public static String expandSystemId(String systemId) {
        if (systemId.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
            return systemId;
        }
        return "file:" + new File(systemId).getAbsolutePath().replace(File.separatorChar, '/');
    }
}
