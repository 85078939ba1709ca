/*
 * Reads a patch container file and sorts its entries into removed, added and changed file records.
 * parse checks an 8-byte ASCII magic and a version word, reads a record count, skips the rest of
 * the header, then reads tagged records in sequence. Added and changed records keep only the
 * position and length of their payload, so a consumer seeks to mOffset and reads mSize bytes
 * itself. The static helpers decode little-endian numbers and length-prefixed data at the current
 * file position. The getters return the lists built by the most recent parse, and return null
 * before one has run.
 */
package com.velmenex.sdk.update;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SolarPatch {
    private static final String TAG = "SolarPatch";

    /**
     * Removed records set only mName; added records also set flags, size and offset; changed
     * records may also carry mMd5.
     */
    public static class Record {
        public static final int TAG_REMOVED = 0;
        public static final int TAG_ADDED = 1;
        public static final int TAG_CHANGED = 2;

        public String mName;
        public int mFlags = 0;
        public long mSize = 0;
        /**
         * Absolute byte position in the patch file where this record's payload begins.
         */
        public long mOffset = 0;
        public byte[] mMd5;
    }

    public static class BadMagicException extends Exception {

        private static final long serialVersionUID = -4458456706251691570L;

        public BadMagicException() {

        }

        public BadMagicException(final String message) {
            super(message);
        }

    }


    public static class UnsupportedVersionException extends Exception {

        private static final long serialVersionUID = 6765895749375777001L;

        public UnsupportedVersionException() {

        }

        public UnsupportedVersionException(final String message) {
            super(message);
        }
    }

    public static class UnsupportedTagException extends Exception {

        private static final long serialVersionUID = -5677256222270724371L;

        public UnsupportedTagException() {

        }

        public UnsupportedTagException(final String message) {
            super(message);
        }
    }

    public static final String MAGIC = "!SOLARPT";
    public static final int VERSION = 0;

    /**
     * parse replaces all three lists on every call.
     */
    ArrayList<Record> mAdded;
    ArrayList<Record> mRemoved;
    ArrayList<Record> mChanged;

    ArrayList<Record> getAddedFiles() {
        return mAdded;
    }

    ArrayList<Record> getRemovedFiles() {
        return mRemoved;
    }

    ArrayList<Record> getChangedFiles() {
        return mChanged;
    }

    /**
     * Reads a 2-byte length, then that many bytes; a prefix of 0x8000 or more comes back negative
     * from reads, and the array allocation then throws NegativeArraySizeException.
     */
    static byte[] readbs(final RandomAccessFile raf) throws IOException {
        final int len = reads(raf);
        final byte[] buf = new byte[len];
        raf.read(buf);
        return buf;
    }

    /**
     * Decodes two bytes as a signed little-endian short: 0x05 0x00 gives 5, 0xFF 0xFF gives -1.
     */
    static int reads(final RandomAccessFile raf) throws IOException {
        final byte[] buf = new byte[2];
        raf.read(buf);
        final ByteBuffer wrapped = ByteBuffer.wrap(buf);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        return wrapped.getShort();
    }

    static int readl(final RandomAccessFile raf) throws IOException {
        final byte[] buf = new byte[4];
        raf.read(buf);
        final ByteBuffer wrapped = ByteBuffer.wrap(buf);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        return wrapped.getInt();
    }

    /**
     * The length prefix counts encoded bytes, not characters.
     */
    static String readstr(final RandomAccessFile raf) throws IOException {
        final int len = reads(raf);
        final byte[] buf = new byte[len];
        raf.read(buf);

        return new String(buf, "UTF-8");
    }

    /**
     * Decodes eight bytes as a signed little-endian long.
     */
    static long readq(final RandomAccessFile raf) throws IOException {
        final byte[] buf = new byte[8];
        raf.read(buf);
        final ByteBuffer wrapped = ByteBuffer.wrap(buf);
        wrapped.order(ByteOrder.LITTLE_ENDIAN);

        return wrapped.getLong();
    }

    void parse(final File file) throws IOException, BadMagicException, UnsupportedVersionException,
            UnsupportedTagException {
        final RandomAccessFile raf = new RandomAccessFile(file, "r");

        try {
            byte[] magic = new byte[MAGIC.length()];
            raf.read(magic);

            // A file shorter than the magic leaves zero bytes in the buffer, so the comparison
            // fails.
            if (!new String(magic, "US-ASCII").equals(MAGIC)) {
                throw new BadMagicException("Unexpected magic");
            }

            int version = readl(raf);
            if (version != VERSION) {
                throw new UnsupportedVersionException("Unexpected version");
            }

            // A count of zero or less leaves all three lists empty.
            int numFiles = readl(raf);
            // Skip the remaining 16 header words
            for (int i = 0; i < 16; i++) {
                readl(raf);
            }

            mAdded = new ArrayList<>();
            mRemoved = new ArrayList<>();
            mChanged = new ArrayList<>();

            while (numFiles-- > 0) {

                // Each record starts with one tag byte; an early end of file makes readByte throw
                // EOFException.
                int tag = raf.readByte();

                switch (tag)  {

                    case Record.TAG_REMOVED: {
                        Record r = new Record();
                        r.mName = readstr(raf);
                        mRemoved.add(r);
                        Log.i(TAG, "Removed: " + r.mName);
                        break;
                    }

                    case Record.TAG_ADDED: {
                        Record r = new Record();
                        r.mName = readstr(raf);
                        r.mFlags = raf.readByte();
                        r.mSize = readl(raf);
                        // The offset is taken after the record header, so it points at the
                        // payload; the seek then skips it, e.g. a header ending at 40 with mSize
                        // 100 puts the next tag at 140.
                        r.mOffset = raf.getFilePointer();
                        mAdded.add(r);
                        Log.i(TAG, "Added: " + r.mName);
                        raf.seek(r.mOffset + r.mSize);
                        break;
                    }

                    case Record.TAG_CHANGED: {
                        Record r = new Record();
                        r.mName = readstr(raf);
                        r.mFlags = raf.readByte();
                        r.mSize = readl(raf);
                        // Flag bit 0x2 marks length-prefixed MD5 bytes ahead of the payload, so
                        // they are read before the offset is taken.
                        if ((r.mFlags & 0x2) != 0) {
                            r.mMd5 = readbs(raf);
                        }
                        r.mOffset = raf.getFilePointer();
                        mChanged.add(r);
                        Log.i(TAG, "Changed: " + r.mName);
                        raf.seek(r.mOffset + r.mSize);
                        break;
                    }

                    // An unknown tag stops parsing, and records read before it stay in the lists.
                    default: {
                        throw new UnsupportedTagException("Unexpected tag: " + tag);
                    }
                }
            }
        } finally {
            // Closing in finally releases the file handle on every exception path as well.
            raf.close();
        }
    }
}
