/*
 * Client error that carries only a message describing the answer that could not be read.
 */
package com.melridex.client.exception;

/**
 * The server's answer could not be understood.
 */
public class MelridexParseException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public MelridexParseException(String message) {
        super(message);
    }
}
