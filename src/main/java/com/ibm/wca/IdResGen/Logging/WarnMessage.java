/*
 * Builds a WARNING line: the Message constructor reads the bundle text, formats it with the
 * arguments and queues it for the Logger.
 */
package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level WARNING.
 */
public class WarnMessage extends Message {
    public WarnMessage(Class source, String method, String key, String bundle) {
        this(source, method, key, bundle, null);
    }

    public WarnMessage(Class source, String method, String key, String bundle, Object[] args) {
        super("WARNING", source, method, key, bundle, args);
    }
}
