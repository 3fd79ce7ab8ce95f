/*
 * Every method locks the instance, so threads uploading different blocks can mark them while
 * another reads the description.
 */
package com.galnovik.android.melridex.model;

/**
 * Block table of a resumable upload. description holds one character per block, '0' pending and
 * '1' uploaded, so it can be stored and resumed.
 */
public class BlockData {
    private long blockSize;
    private char[] blocks;

    public BlockData(long blockSize, String description) {
        this.blockSize = blockSize;
        // The block count is the description's length; an empty description gives zero blocks, and
        // isSuccess is then true.
        this.blocks = description.toCharArray();
    }

    public synchronized int getBlockCount() {
        return blocks.length;
    }

    public synchronized String getDescription() {
        return new String(blocks);
    }

    /** the first pending block, or null when every block is uploaded */
    public synchronized BlockInfo getNextBlock() {
        for (int i = 0; i < blocks.length; i++) {
            // Any character other than '1' counts as pending.
            if (blocks[i] != '1') {
                return new BlockInfo(i * blockSize, blockSize);
            }
        }
        return null;
    }

    public synchronized int getUploadCount() {
        int n = 0;
        for (char c : blocks) {
            if (c == '1') n++;
        }
        return n;
    }

    public synchronized boolean isSuccess() {
        return getUploadCount() == blocks.length;
    }

    /** marks the block that starts at offset */
    public synchronized void updateBlockSuccess(long offset, boolean success) {
        // With blockSize 4096, offset 8192 marks block 2, and an offset inside a block marks that
        // block; out-of-range offsets change nothing.
        int index = (int) (offset / blockSize);
        if (index >= 0 && index < blocks.length) {
            blocks[index] = success ? '1' : '0';
        }
    }
}
