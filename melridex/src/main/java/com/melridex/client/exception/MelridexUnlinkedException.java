/*
 * Client error with a fixed message, for calls made while the session holds no access token pair.
 */
package com.melridex.client.exception;

/**
 * A call needs a linked session (an access token) and the session has none.
 */
public class MelridexUnlinkedException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public MelridexUnlinkedException() {
        super("session is not linked");
    }
}
