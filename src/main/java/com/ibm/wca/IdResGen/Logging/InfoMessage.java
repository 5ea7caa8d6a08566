/*
 * Builds an INFO line: the Message constructor reads the bundle text, formats it with the
 * arguments and queues it for the Logger.
 */
package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level INFO.
 */
public class InfoMessage extends Message {
    public InfoMessage(Class source, String method, String key, String bundle) {
        this(source, method, key, bundle, null);
    }

    public InfoMessage(Class source, String method, String key, String bundle, Object[] args) {
        super("INFO", source, method, key, bundle, args);
    }
}
