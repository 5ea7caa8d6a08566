/*
 * Builds a TRACE line: the Message constructor reads the bundle text, formats it with the
 * arguments and queues it for the Logger.
 */
package com.ibm.wca.IdResGen.Logging;

/**
 * A message of level TRACE.
 */
public class TraceMessage extends Message {
    public TraceMessage(Class source, String method, String key, String bundle) {
        this(source, method, key, bundle, null);
    }

    public TraceMessage(Class source, String method, String key, String bundle, Object[] args) {
        super("TRACE", source, method, key, bundle, args);
    }
}
