/*
 * Checked exception signalling that firmware XML lacked a required version or URL tag.
 */
package com.obsatro.malibu.update.firmware;

public class InvalidVersionXmlException extends Exception {
    static final long serialVersionUID = 8182206264083921282L;

    public InvalidVersionXmlException(String message) {
        super(message);
    }
}
