/*
 * Client error with a fixed message and no cause; it carries no size or path.
 */
package com.melridex.client.exception;

/**
 * The local storage ran out of space while saving a download.
 */
public class MelridexLocalStorageFullException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public MelridexLocalStorageFullException() {
        super("local storage full");
    }
}
