/*
 * Wraps a RandomAccessFile positioned at offset and counts down the bytes still allowed. Reads end
 * at offset + size or at the file's end, whichever comes first.
 */
package com.velmenex.sdk.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads at most size bytes of a file, starting at offset.
 */
public class LimitFileInputStream extends InputStream {
    private final RandomAccessFile mFile;
    private long mRemaining;

    public LimitFileInputStream(File file, long offset, long size) throws IOException {
        mFile = new RandomAccessFile(file, "r");
        // Seeking past the end is allowed; reads then return -1.
        mFile.seek(offset);
        mRemaining = size;
    }

    @Override
    public int read() throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        int b = mFile.read();
        if (b >= 0) {
            mRemaining--;
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (mRemaining <= 0) {
            return -1;
        }
        // Caps each request at what remains. With 10 bytes left, a 4096-byte read asks for 10, and
        // the next call returns -1. Math.min runs before the int cast, so a large remainder cannot
        // overflow.
        int n = mFile.read(buffer, offset, (int) Math.min(length, mRemaining));
        // A -1 from the file leaves the count unchanged.
        if (n > 0) {
            mRemaining -= n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        mFile.close();
    }
}
