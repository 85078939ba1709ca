/*
 * Reads the patch bytes from a slice of a larger file through LimitFileInputStream, loads the
 * whole base file into memory, and runs jbsdiff's Patch.patch to write the result to the output
 * file. mSize is cast to int, so the patch must fit in one byte array.
 */
package com.velmenex.sdk.update;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Applies a bsdiff patch, stored at [offset, offset + size) of patchFile, to base and writes output.
 */
public class BsPatch {
    private final File mBase;
    private final File mOutput;
    private final File mPatchFile;
    private final long mOffset;
    private final long mSize;

    public BsPatch(File base, File output, File patchFile, long offset, long size) {
        mBase = base;
        mOutput = output;
        mPatchFile = patchFile;
        mOffset = offset;
        mSize = size;
    }

    public void applyPatch() throws IOException {
        byte[] patch = new byte[(int) mSize];
        InputStream in = new LimitFileInputStream(mPatchFile, mOffset, mSize);
        try {
            int read = 0;
            // Loops because a single read may return fewer bytes than asked. It stops when the
            // buffer is full or the stream returns -1.
            for (int n; read < patch.length && (n = in.read(patch, read, patch.length - read)) > 0; ) {
                read += n;
            }
            // A short read means the file ended early. With offset 100 and size 50 in a 120-byte
            // file, only 20 bytes arrive, so this throws.
            if (read != patch.length) {
                throw new IOException("Truncated patch for " + mOutput.getName());
            }
        } finally {
            in.close();
        }
        byte[] base = Files.readAllBytes(mBase.toPath());
        OutputStream out = new FileOutputStream(mOutput);
        try {
            Patch.patch(base, patch, out);
        } catch (IOException e) {
            // IOExceptions pass through unchanged; any other exception from the patcher becomes an
            // IOException, so callers handle one type.
            throw e;
        } catch (Exception e) {
            throw new IOException("Bad patch for " + mOutput.getName(), e);
        } finally {
            // The output is closed on every path, but a failed patch leaves a partly written
            // output file behind.
            out.close();
        }
    }
}
