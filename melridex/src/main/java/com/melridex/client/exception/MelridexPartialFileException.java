/*
 * Client error that records how many bytes were copied before the transfer stopped, in the public
 * field and in the message; for example, 512 gives "partial file, 512 bytes transferred".
 */
package com.melridex.client.exception;

/**
 * A transfer stopped early; {@link #totalBytes} were copied (-1 if unknown).
 */
public class MelridexPartialFileException extends MelridexException {
    private static final long serialVersionUID = 1L;

    public final long totalBytes;

    public MelridexPartialFileException(long totalBytes) {
        super("partial file, " + totalBytes + " bytes transferred");
        this.totalBytes = totalBytes;
    }
}
