/*
 * Checked exception holding only a message; callers must catch or declare it.
 */
package com.galnovik.android.melridex.exception;

/**
 * The account uses more devices than its licence allows.
 */
public class DevicesException extends Exception {
    private static final long serialVersionUID = 1L;

    public DevicesException(String message) {
        super(message);
    }
}
