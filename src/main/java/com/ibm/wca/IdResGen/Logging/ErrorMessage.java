/*
 * Builds an ERROR line: the Message constructor reads the bundle text, formats it with the
 * arguments and queues it for the Logger.
 */
package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level ERROR.
 */
public class ErrorMessage extends Message {
    public ErrorMessage(Class source, String method, String key, String bundle) {
        this(source, method, key, bundle, null);
    }

    public ErrorMessage(Class source, String method, String key, String bundle, Object[] args) {
        super("ERROR", source, method, key, bundle, args);
    }
}
