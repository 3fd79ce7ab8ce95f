/*
 * Immutable pair set once by the constructor: offset and count never change afterwards, and
 * neither is checked for being non-negative.
 */
package com.galnovik.android.melridex.model;

/**
 * One block of an upload: where it starts in the file and how many bytes it holds at most.
 */
public class BlockInfo {
    private long offset;
    private long count;

    public BlockInfo(long offset, long count) {
        this.offset = offset;
        this.count = count;
    }

    public long getOffset() {
        return offset;
    }

    public long getCount() {
        return count;
    }
}
