/*
 * Stand-in for the maker's common utilities library, which no registry serves.
 * Written for IdResolve from its callers: only the members the program calls.
 */
package com.ibm.wcm.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reformats date and time values: the value is parsed with the first input mask that takes all
 * of it, and written with the output mask. Masks are SimpleDateFormat patterns.
 */
public class TimeStampFormatter {
    private String theOutputFormatMask = null;
    private Vector theInputFormatMasks = new Vector();

    public void setOutputFormatMask(String mask) {
        theOutputFormatMask = mask;
    }

    public void setInputFormatMasks(Vector masks) {
        theInputFormatMasks = masks;
    }

    /**
     * @exception Exception when there is no output mask or no input mask fits the value
     */
    public String format(String input) throws Exception {
        if (theOutputFormatMask == null) {
            throw new Exception("No output format mask");
        }
        Enumeration masks = theInputFormatMasks.elements();
        while (masks.hasMoreElements()) {
            SimpleDateFormat parser = new SimpleDateFormat((String) masks.nextElement());
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(input, position);
            if (date != null && position.getIndex() == input.length()) {
                return new SimpleDateFormat(theOutputFormatMask).format(date);
            }
        }
        throw new Exception("No input format mask fits " + input);
    }
}
