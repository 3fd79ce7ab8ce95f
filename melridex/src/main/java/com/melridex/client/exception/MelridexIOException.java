/*
 * Checked client error for I/O trouble; it wraps the IOException as its cause or takes a plain
 * message, and it is caught as a MelridexException too.
 */
package com.melridex.client.exception;

import java.io.IOException;

/**
 * A network or stream failure while talking to the server.
 */
public class MelridexIOException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public MelridexIOException(IOException e) {
        super(e);
    }

    public MelridexIOException(String message) {
        super(message);
    }
}
