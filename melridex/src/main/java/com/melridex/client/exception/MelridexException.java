/*
 * Common checked exception that every other client error extends, so a caller can catch all of
 * them at once; it carries either a message or a cause.
 */
package com.melridex.client.exception;

/**
 * Base of every error the Melridex client reports.
 */
public class MelridexException extends Exception {
    private static final long serialVersionUID = 1L;

    public MelridexException(String message) {
        super(message);
    }

    public MelridexException(Throwable cause) {
        super(cause);
    }
}
