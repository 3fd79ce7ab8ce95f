/*
 * Client error that wraps an UnsupportedEncodingException as its cause, so it is caught as a
 * MelridexException.
 */
package com.melridex.client.exception;

import java.io.UnsupportedEncodingException;

/**
 * A request could not be encoded.
 */
public class MelridexUnsupportedEncoding extends MelridexException {
    private static final long serialVersionUID = 1L;

    public MelridexUnsupportedEncoding(UnsupportedEncodingException e) {
        super(e);
    }
}
