/*
 * Checked exception for when no output format can be built for an input.
 */
package com.obsatro.malibu.mediakit.transcoder.format;

public class OutputFormatUnavailableException extends Exception {

    public OutputFormatUnavailableException(String message) {
        super(message) ;
    }
}
