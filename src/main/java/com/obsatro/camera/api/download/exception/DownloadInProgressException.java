/*
 * Checked exception with a fixed message: a download task is already running, so cancel it or
 * wait.
 */
package com.obsatro.camera.api.download.exception;

public class DownloadInProgressException extends Exception {

    private static final long serialVersionUID = 23051648284295831L;
    
    public DownloadInProgressException() {
        super("Download task already running. Either cancel it, or wait until its finished");
    }
}
