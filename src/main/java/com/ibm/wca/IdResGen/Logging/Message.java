package com.ibm.wca.IdResGen.Logging;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A message taken from a resource bundle, formatted with its arguments and queued for the
 * Logger as one line: level, class and method, text.
 */
class Message {
    Message(String level, Class source, String method, String key, String bundle, Object[] args) {
        // getBundle and getString throw MissingResourceException for an unknown bundle or key, and
        // they throw in the caller's thread.
        String text = new MessageFormat(ResourceBundle.getBundle(bundle).getString(key)).format(args);
        Logger.log(level + " [" + source.getName() + "." + method + "] " + text);
    }
}
