/*
 * Runs an Android app's self-update flow. It sends app and device parameters to an update server
 * and turns the XML reply into a list of UpdateFile downloads. Each download resumes with HTTP
 * Range requests and records a running MD5 at every 2 MiB boundary in a ".st" state file, so a
 * partial file can be checked again and continued later. Archives and patches are then expanded
 * into a stage directory, moved into the resource directory, and described by a
 * manifest.properties whose version decides whether resources are current. Long steps run as
 * AsyncTasks that carry their inputs and results in state objects, and outcomes reach the single
 * registered UpdateListener through small forwarding on* methods.
 */
package com.velmenex.sdk.update;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The public steps connect through shared fields and directories. checkForNewVersion or
 * askForNewResources fill mFiles through parseUpdateResult. downloadFile writes into
 * update/download/<action>/. unzipFile and applyPatch write into update/stage/. moveFiles and
 * optimizeMove take stage paths into a destination. generateResourceManifest records mLastVersion
 * in the stage directory.
 */
public class UpdateManager {
    
    private static String TAG = "UpdateManager";

    /**
     * Unit of resume verification: every recorded checksum range ends on a multiple of this size,
     * except the last one. The stored MD5 covers the whole file from byte 0 up to the range end,
     * not just the block. Example: a 5 MiB download is recorded as [0,2M), [2M,4M) and [4M,5M).
     */
    static final int BLOCK_SIZE = 2 * 1024 * 1024;
    
    private Context mContext;
    private SharedPreferences mPreferences;
    /**
     * Set from the V_lang meta-data, defaulting to "zh_cn", and sent as the lang query parameter.
     */
    private String mLang;
    
    /**
     * One instance is reused for every publishProgress call of a PatchTask; mCurrent is a
     * percentage from 0 to 100.
     */
    class PatchProgress {
        PatchState mState;
        int mCurrent;
    }
    
    /**
     * Has two modes, chosen by PatchState. If the base is a single file and a record is given, one
     * BsPatch call writes mOutputDir as a file. Otherwise the SolarPatch's added and changed
     * records are applied into the mOutputDir directory.
     */
    protected class PatchTask extends AsyncTask<PatchState, PatchProgress, PatchState> {

        @Override
        protected PatchState doInBackground(PatchState... params) {
            PatchState state = params[0];
            PatchProgress progress = new PatchProgress();
            progress.mState = state;
            progress.mCurrent = 0;
            // A null mFiles is the failure signal read by onPostExecute, so it is cleared first
            // and set only once every record has been written.
            state.mFiles = null;
            String baseDir = state.mBaseDir.getAbsolutePath();
            try {
                baseDir = state.mBaseDir.getCanonicalPath();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                // Single-file mode passes the record's offset and size within the patch file to
                // BsPatch, together with the base file and the output path. Progress jumps from 0
                // to 100 because there is only one step.
                if (state.mBaseDir.isFile() && state.mRecord != null) {
                    SolarPatch.Record record = state.mRecord;
                    Log.i(TAG, String.format("Applying patch to %s from %s[%d:%d]", 
                            record.mName, state.mBaseDir.getAbsolutePath(), record.mOffset, record.mSize));
                    progress.mCurrent = 0;
                    publishProgress(progress);
                    
                    new BsPatch(state.mBaseDir, state.mOutputDir, state.mPatchFile, record.mOffset, record.mSize).applyPatch();
                    state.mFiles = new ArrayList<String>();
                    state.mFiles.add(state.mOutputDir.getAbsolutePath());
                    progress.mCurrent = 100;
                    publishProgress(progress);                    
                } else {
                    // Progress is counted in records, not bytes. Example: 3 added and 1 changed
                    // record publish 25, 50, 75 and 100. With no records both loops are skipped,
                    // so the division by a zero total never runs.
                    int total = 0;
                    int cur = 0;
                    total += state.mPatch.getAddedFiles().size();
                    total += state.mPatch.getChangedFiles().size();

                    ArrayList<SolarPatch.Record> records = state.mPatch.getAddedFiles();
                    ArrayList<String> files = new ArrayList<String>();
                    // A single 1 MiB buffer is shared by every copy in this task.
                    byte[] buf = new byte[1024*1024];

                    InputStream is;
                    OutputStream os;

                    for (SolarPatch.Record record: records) {
                        // Rejects any record name whose canonical path leaves mOutputDir, such as
                        // one starting with "../". The IOException ends the whole patch with
                        // mFiles still null.
                        File dest = resolveInside(state.mOutputDir, record.mName);
                        dest.getParentFile().mkdirs();

                        is = new LimitFileInputStream(state.mPatchFile, record.mOffset, record.mSize);
                        os = new FileOutputStream(dest);

                        long size = record.mSize;
                        // flag bit 1: record data is gzip-compressed
                        if ((record.mFlags & 1) != 0) {
                            is = new GZIPInputStream(is);
                            // The decompressed length is unknown, so the limit is lifted and
                            // copyFile runs until the gzip stream reports its end.
                            size = Long.MAX_VALUE;
                        } 
                        copyFile(os, is, size, buf);
                        is.close();
                        os.close();
                        files.add(dest.getAbsolutePath());
                        cur++;
                        progress.mCurrent = cur * 100 / total;
                        publishProgress(progress);
                    }

                    // For changed files, flag bit 1 means something other than it does for added
                    // files. Here it marks a binary patch applied against the same-named file
                    // under mBaseDir, and without it the record holds the new content, copied
                    // verbatim.
                    for (SolarPatch.Record record: state.mPatch.getChangedFiles()) {
                        File dest = resolveInside(state.mOutputDir, record.mName);
                        File src = resolveInside(state.mBaseDir, record.mName);
                        dest.getParentFile().mkdirs();

                        Log.i(TAG, ""+dest.getParent());

                        if ((record.mFlags & 1) != 0) {
                            new BsPatch(src, dest, state.mPatchFile, record.mOffset, record.mSize).applyPatch();
                        } else {
                            is = new LimitFileInputStream(state.mPatchFile, record.mOffset, record.mSize);
                            os = new FileOutputStream(dest);
                            copyFile(os, is, record.mSize, buf);                
                            is.close();
                            os.close();
                        }
                        files.add(dest.getAbsolutePath());
                        cur++;
                        progress.mCurrent = cur * 100 / total;
                        publishProgress(progress);                        
                    }
                    // Set only after every record succeeded. An IOException from any record,
                    // including a name rejected by resolveInside, jumps past this line and the
                    // task reports failure.
                    state.mFiles = files;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return state;
        }

        /**
         * Copies at most the requested byte count, reading no more than one buffer per call. It
         * stops early at end of stream and returns the bytes copied. Example: 2.5 MiB with the 1
         * MiB buffer reads 1 MiB, 1 MiB, then 0.5 MiB. Passing Long.MAX_VALUE copies until end of
         * stream.
         */
        private long copyFile(OutputStream dst, InputStream src, long bytes, byte[] buf) throws IOException {
            long size = 0;

            while (bytes > 0) {
                int count = buf.length;
                if (count > bytes) count = (int)bytes;
                int rc = src.read(buf, 0, count);
                if (rc < 0) break;
                dst.write(buf, 0, rc);
                size += rc;
                bytes -= rc;
            }
            return size;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread and forwards the shared progress object's values to the outer
         * onPatchProgress.
         */
        @Override
        protected void onProgressUpdate(PatchProgress... values) {
            PatchProgress progress = values[0];
            UpdateManager.this.onPatchProgress(progress.mState, progress.mCurrent);
        }

        /**
         * A cancelled patch is always reported as failed, whatever its state object holds, and the
         * task leaves the tracking set.
         */
        @Override
        protected void onCancelled(PatchState result) {
            super.onCancelled(result);
            removeTask(this);
            onPatchFailed(result);
        }

        /**
         * Success depends only on whether mFiles was set.
         */
        @Override
        protected void onPostExecute(PatchState result) {
            super.onPostExecute(result);
            removeTask(this);
            if (result.mFiles == null) {
                onPatchFailed(result);
            } else {
                onPatchSuccessed(result);
            }
        }

    }

    /**
     * Bookkeeping for one download. It holds the target and state files, the number of bytes
     * already on disk that are trusted (mLastSize), the running MD5 over those bytes, the recorded
     * block checksums, and the current location index with its retry budget.
     */
    class DownloadState {
        /**
         * One recorded range [start, end) of the download. Its md5 is the hex MD5 of the file from
         * byte 0 to end, taken from the running digest, so consecutive entries have to be checked
         * in order.
         */
        public class FileChecksum {
            long start;
            long end;
            String md5;
        }
        UpdateFile mUpdateFile;
        File mFile;
        File mStateFile;
        /**
         * Offset the next HTTP request resumes from; downloadFile seeks the file here and sends a
         * Range header when it is non-zero.
         */
        long mLastSize;
        /**
         * Running MD5 of every byte written so far. digest() reads it through a clone, so the
         * computation continues across chunks, blocks and retried requests.
         */
        MessageDigest mDigest;
        
        ArrayList<FileChecksum> mChecksums;
        
        /**
         * Index into mUrls; next() can move it to mUrls.length, which means no location is left.
         */
        int mIndex;

        /**
         * Retries left for the current location, reset to MAX_RETRY whenever next() moves on.
         */
        int mRetry;
        static final int MAX_RETRY = 5;

        public DownloadState(UpdateFile updateFile, File file, File stateFile) throws NoSuchAlgorithmException {
            mUpdateFile = updateFile;
            mFile = file;
            mStateFile = stateFile;            
            mLastSize = 0;
            mDigest = getMD5MessageDigest();
            mChecksums = new ArrayList<FileChecksum>();

            mIndex = 0;
            mRetry = MAX_RETRY;
        }

        /**
         * Returns the current location, or mUrl when there is no location array. The index can
         * equal mUrls.length after next(), so isURLAvailable has to be true before this is read.
         */
        public String getURL() {
            UpdateFile uf = mUpdateFile;
            if (uf == null) return null;
            if (uf.mUrls == null) return uf.mUrl;
            return uf.mUrls[mIndex];
        }

        /**
         * Also false when mUrls is null, so a file with only mUrl counts as having no location.
         * parseUpdateResult always fills mUrls.
         */
        public boolean isURLAvailable() {
            UpdateFile uf = mUpdateFile;
            if (uf != null && uf.mUrls != null && mIndex < uf.mUrls.length)
                return true;
            return false;
        }

        /**
         * Stops advancing once the index equals the array length, so repeated calls cannot go
         * further past the end.
         */
        public void next() {
            UpdateFile uf = mUpdateFile;
            if (uf != null && uf.mUrls != null && mIndex < uf.mUrls.length) {
                mIndex++;
                mRetry = MAX_RETRY;
            }            
        }

        /**
         * Each call spends one retry, and the call that reaches zero switches location. Traced
         * with MAX_RETRY 5: calls 1 to 4 leave 4 to 1 retries on the same URL, and call 5 moves to
         * the next one. Each location therefore gets the first attempt plus four repeats.
         */
        public void retry() {
            if (mRetry > 0) mRetry--;
            if (mRetry <= 0) {
                next();
            }            
        }

        /**
         * True only while the counter sits at zero, which happens when retry() reached zero but
         * next() could not advance.
         */
        public boolean isTooManyTries() {
            return mRetry <= 0;
        }
    }

    /**
     * Used when both a partial file and its state file exist. It re-reads the file block by block
     * against the recorded prefix digests and truncates it at the last block that matched.
     * onPostExecute then resumes the download from there.
     */
    protected class VerifyFileTask extends AsyncTask<DownloadState, Integer, DownloadState> {
        
        /**
         * Expected format: a line "1", then a header "0,<size>,<md5>" that has to match the
         * current UpdateFile, then one "start,end,md5" line per block, contiguous from 0. If the
         * server's size or MD5 changed, the header no longer matches and nothing is kept. A bad
         * block line, or any parse exception, stops reading and keeps the entries accepted before
         * it.
         */
        void parseStateFile(DownloadState state) {
            ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
            
            checksums.clear();
            
            UpdateFile uf = state.mUpdateFile;
            FileInputStream is = null;
            BufferedReader reader = null;
            
            try {
                is = new FileInputStream(state.mStateFile);
                
                InputStreamReader isr = new InputStreamReader(is);
                reader = new BufferedReader(isr);
                
                String line = reader.readLine();
                if (line == null)
                    return;
                
                int version = Integer.valueOf(line);
                if (version != 1)
                    return;

                line = reader.readLine();
                if (line == null)
                    return;

                String tokens[] = line.split(",");
                long start = Long.valueOf(tokens[0]);
                long end = Long.valueOf(tokens[1]);
                String md5 = tokens[2].trim();

                // The header has to describe exactly the file now requested. Example: a state file
                // saved for a 5242880-byte file is ignored once the server lists a different size
                // or MD5.
                if (start != 0)
                    return;
                if (end != uf.mSize)
                    return;
                if (!md5.equalsIgnoreCase(uf.mMD5))
                    return;

                // A block line has to start where the previous one ended, and the first one at 0.
                // Example: 0,2097152 followed by 2097152,4194304 is accepted, while a gap at
                // 3000000 ends parsing there.
                while ((line = reader.readLine()) != null) {
                    tokens = line.split(",");
                    if (tokens.length != 3)
                        return;
                    DownloadState.FileChecksum checksum = state.new FileChecksum();
                    checksum.start = Long.valueOf(tokens[0]);
                    checksum.end = Long.valueOf(tokens[1]);
                    checksum.md5 = tokens[2].trim();
                    if (checksums.isEmpty()) {
                        if (checksum.start != 0)
                            return;
                    } else {
                        DownloadState.FileChecksum last = checksums.get(checksums.size()-1);
                        if (checksum.start != last.end)
                            return;
                    }
                    checksums.add(checksum);
                }
                
            } catch (Exception e) {
            }finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Returns the same state object with mLastSize set to the verified length, mChecksums
         * trimmed to the verified entries and mDigest positioned after them, so downloadFile can
         * continue the running digest.
         */
        @Override
        protected DownloadState doInBackground(DownloadState... params) {
            DownloadState state = params[0];
            
            parseStateFile(state);
            
            if (isCancelled())
                return state;
            
            // An empty list means the state file was unreadable, had the wrong version or header,
            // or recorded no block. Both files go.
            if (state.mChecksums.isEmpty()) {
                state.mStateFile.delete();
                // nothing of the old file can be kept; the download starts over
                state.mFile.delete();
                return state;
            }
            
            // The state's digest is still fresh from the constructor, so re-reading the verified
            // blocks rebuilds exactly the running digest the resumed download continues from.
            MessageDigest digester = state.mDigest;
            
            RandomAccessFile file;
            try {
                // Opened "rw" because the finally block truncates the file to the verified length.
                file = new RandomAccessFile(state.mFile, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return state;
            }
            
            // Grows only as blocks match, so an early mismatch or a cancel leaves the resume point
            // at the last confirmed block.
            state.mLastSize = 0;
            
            byte[] bytes = new byte[BLOCK_SIZE];
            long totalCount = 0;
            int byteCount;
            
            int index = 0;
            ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
            MessageDigest prevDigester = null;
            
            try {
                // Blocks are checked in recorded order, because each stored MD5 covers the file
                // from byte 0 and depends on every block before it.
                while (!isCancelled() && index < checksums.size()) {
                    DownloadState.FileChecksum checksum = checksums.get(index++);
                    int count = (int)(checksum.end - checksum.start);

                    // These assert statements run only when assertions are enabled, so they are no
                    // guarantee in a normal build.
                    assert(file.getFilePointer() == checksum.start);
                    assert(count <= BLOCK_SIZE);
                    assert(checksum.start % BLOCK_SIZE == 0);

                    // Reads the block's length in a single call.
                    byteCount = file.read(bytes, 0, count);
                    // If nothing could be read, for example when the file ends before this block,
                    // the loop ends with mLastSize at the last verified block and the list is not
                    // trimmed.
                    if (byteCount > 0) {
                        totalCount += byteCount;
                        // save digest here for roll back
                        try {
                            prevDigester = (MessageDigest)digester.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        digester.update(bytes, 0, byteCount);
                        String d = digest(digester);
                        Log.i(TAG, String.format("# %d, %s vs %s", index, d, checksum.md5));
                        // A match moves the resume point to the end of this block and checks the
                        // next one.
                        if (d.equalsIgnoreCase(checksum.md5)) {
                            state.mLastSize = file.getFilePointer();
                            continue;
                        } else {
                            // The digest goes back to the clone taken before this block, so the
                            // resumed download adds these bytes again from a clean prefix state.
                            // The local digester variable still points to the advanced object.
                            state.mDigest = prevDigester;
                        }
                        // index was already incremented past the failing entry, so this removes it
                        // and everything after it. Example: with 5 entries and the third failing
                        // (index 3), the list shrinks to 2.
                        while (checksums.size() >= index) {
                            checksums.remove(checksums.size()-1);
                        }
                    }
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Runs on every path, including a cancel or a read error. It cuts off bytes
                    // that were not verified. Example: 3 verified blocks in a 7.3 MiB partial file
                    // leave 6291456 bytes, and the resumed request starts there.
                    file.setLength(state.mLastSize);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * A cancelled verification neither resumes the download nor tells the listener.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeTask(this);
        }


        /**
         * Continues with downloadFile on the UI thread. Exceptions thrown while starting it, such
         * as a file that cannot be opened, become a download error on the listener.
         */
        @Override
        protected void onPostExecute(DownloadState result) {
            super.onPostExecute(result);
            removeTask(this);
            try {
                downloadFile(result);
            } catch (Exception e) {
                e.printStackTrace();
                UpdateFile uf = result.mUpdateFile;
                if (mUpdateListener != null) {
                    mUpdateListener.onDownloadError(uf, result.mFile);
                }
            }
        }
        
    }
    
    /**
     * Values of mAction. They also name the download subdirectory and are what updateResource
     * passes to UpdateActivity.
     */
    public class Action {
        public static final int UPDATE_APK = 0;
        public static final int UPDATE_RESOURCE = 1;
    }
    
    /**
     * Decided once per process by the first call of getMD5MessageDigest.
     */
    static boolean mMessageDigesterIsCloneable = true;
    static SecurityProvider mSecurityProvider;
    
    /**
     * Clone support matters because digest() and VerifyFileTask clone running digests to read
     * intermediate values. The first call tests the platform MD5. If it cannot be cloned, this and
     * every later call use the SecurityProvider's MD5 instead.
     */
    synchronized MessageDigest getMD5MessageDigest() throws NoSuchAlgorithmException {
        MessageDigest digester = null;

        // mSecurityProvider is set on this first call in both cases, so every later call takes the
        // else branch and reuses the recorded decision.
        if (mSecurityProvider == null) {
            mSecurityProvider = SecurityProvider.getInstance();
            digester = MessageDigest.getInstance("MD5");
            try {
                digester.clone();
                mMessageDigesterIsCloneable = true;
            } catch (CloneNotSupportedException e) {
                // The platform digest can't be cloned, use our own provider instead.
                mMessageDigesterIsCloneable = false;
                SecurityProvider provider = SecurityProvider.getInstance();
                digester = MessageDigest.getInstance("MD5", provider);
            }
        } else {
            if (mMessageDigesterIsCloneable) {
                digester = MessageDigest.getInstance("MD5");
            } else {
                digester = MessageDigest.getInstance("MD5", mSecurityProvider);
            }
        }
        return digester;
    }
    
    /**
     * Splits a path string at the last separator and the last extension character; '/' and '.' are
     * the defaults.
     */
    class FileName {
        //the full file path contained in this FileName
        private String fullPath;
        private char pathSeparator, extensionSeparator;

        public FileName(String str) {
                fullPath = str;
                pathSeparator = '/';
                extensionSeparator = '.';
        }

        //constructor that takes parameters to customize pathSeparator and extensionSeparator
        public FileName(String str, char sep, char ext) {
            fullPath = str;
            pathSeparator = sep;
            extensionSeparator = ext;
        }
        
        /**
         * Without the extension character, lastIndexOf gives -1 and the whole string is returned.
         */
        public String extension() {
            int dot = fullPath.lastIndexOf(extensionSeparator);
            return fullPath.substring(dot + 1);
        }

        /**
         * Expects the last dot after the last separator; otherwise the end index comes before the
         * start and substring throws.
         */
        public String filename() {	
            int dot = fullPath.lastIndexOf(extensionSeparator);
            int sep = fullPath.lastIndexOf(pathSeparator);
            return fullPath.substring(sep + 1, dot);
        }

        /**
         * Expects a separator in the path, since without one substring gets an end index of -1 and
         * throws.
         */
        public String path() {
            int sep = fullPath.lastIndexOf(pathSeparator);
            return fullPath.substring(0, sep);
        }
        
        /**
         * Returns the last path component, or the whole string without a separator. Example:
         * "res/v2/data.zip" gives "data.zip".
         */
        public String name() {
            int sep = fullPath.lastIndexOf(pathSeparator);
            return sep >= 0 ? fullPath.substring(sep + 1) : fullPath;
        }
    }  
    
    /**
     * Rounds to the nearest whole unit by adding 0.5 before truncating. Examples: 1023 gives
     * "1023B", 1536 gives "2kB", and 1048575 gives "1024kB" because it stays below MEGA.
     */
    public static class FileSizeFormatter
    {
        
        private static final long KILO = 1024, MEGA = 1 << 20, GIGA = 1 << 30;
        private static final String BYTES = "B", KILOBYTES = "kB", MEGABYTES = "MB", GIGABYTES = "GB";
        
        public static String formatFileSize(long size)
        {
            String strSize = "";
            if (size < KILO)
                strSize = String.valueOf(size) + BYTES;
            else if (size < MEGA)
                strSize = String.valueOf((int)((double)size/KILO + 0.5)) + KILOBYTES;
            else if (size < GIGA)
                strSize = String.valueOf((int)((double)size/MEGA + 0.5)) + MEGABYTES;
            else 
                strSize = String.valueOf((int)((double)size/GIGA + 0.5)) + GIGABYTES;
            return strSize;
        }
    }

    /**
     * Receives every outcome that UpdateManager reports. Callbacks from AsyncTask results arrive
     * through onProgressUpdate, onPostExecute or onCancelled.
     */
    public interface UpdateListener {
        void onNewVersionAvailable();
        void onResourcesOutdated();
        void onResourcesUpdated();
        void onNoVersionAvailable();
        void onDownloadSuccess(UpdateFile uf, File file);
        void onDownloadError(UpdateFile uf, File file);
        void onDownloadProgress(UpdateFile uf, long pos);
        void onQueryResourcesSuccessed();
        void onQueryResourcesFailed();
        void onUnzipSuccessed(UnzipState state);
        void onUnzipFailed(UnzipState state);
        void onUnzipProgress(UnzipState state, int progress);
        void onMovePrepared(MovePrepareState state);
        void onMovePrepareProgress(MovePrepareState state, int current);
        void onMoveSuccessed();
        void onMoveFailed();
        void onMoveProgress(MoveState state, int current);
        void onDeleteFinished(DeleteState[] state);
        void onPatchProgress(PatchState state, int current);
        void onPatchSuccessed(PatchState state);
        void onPatchFailed(PatchState state);
        void onChecksumProgress(ChecksumState state, int progress);
        void onChecksumFinished(ChecksumState state);
        void onChecksumCancelled(ChecksumState state);
    }

    // Empty implementation of every callback; override only the ones you need.
    public static abstract class DefaultUpdateListener implements
            UpdateListener {

        public void onNewVersionAvailable() {
        }

        public void onNoVersionAvailable() {
        }
        
        public void onResourcesOutdated() {
        }

        public void onResourcesUpdated() {
        }

        public void onDownloadSuccess(UpdateFile uf, File file) {
        }

        public void onDownloadError(UpdateFile uf, File file) {
        }

        public void onDownloadProgress(UpdateFile uf, long pos) {
        }

        public void onQueryResourcesSuccessed() {
        }

        public void onQueryResourcesFailed() {
        }

        public void onUnzipSuccessed(UnzipState state) {
        }

        public void onUnzipFailed(UnzipState state) {
        }

        public void onUnzipProgress(UnzipState state, int progress) {
        }

        public void onMovePrepared(MovePrepareState state) {
        }

        public void onMovePrepareProgress(MovePrepareState state, int current) {
        }

        public void onMoveSuccessed() {
        }

        public void onMoveFailed() {
        }

        public void onMoveProgress(MoveState state, int current) {
        }

        public void onDeleteFinished(DeleteState[] state) {
        }

        public void onDeleteFinished(DeleteState state) {
        }

        public void onPatchProgress(PatchState state, int current) {
        }
        
        public void onPatchSuccessed(PatchState state) {
        }
        
        public void onPatchFailed(PatchState state) {
        }
        
        public void onChecksumProgress(ChecksumState state, int progress) {
        }

        public void onChecksumFinished(ChecksumState state) {
        }

        public void onChecksumCancelled(ChecksumState state) {
        }
    }

    /**
     * One downloadable item from the server reply. mUrls lists the <location> alternatives first
     * and the server-relative primary URL last. mSize is the exact expected length and is checked
     * as bytes arrive.
     */
    public class UpdateFile {
        public static final int TYPE_PATCH = 1;
        public static final int TYPE_APK = 2;
        public static final int TYPE_PACKAGE = 3;

        public String mName;
        public String mUrl;
        public String[] mUrls;
        /**
         * Stored in lower case by parseUpdateResult and compared case-insensitively with computed
         * hex digests.
         */
        public String mMD5;
        public long mSize;
        public int mType;
    }

    /**
     * Name of the properties file whose "version" and "files" entries describe the installed
     * resources. It lives in the external files directory, with a copy generated in the stage
     * directory.
     */
    private static final String MANIFEST = "manifest.properties";
    private static final String RESOURCES = "resources";

    /**
     * SharedPreferences keys for the last server reply; setLastVersion writes them only in APK
     * mode.
     */
    private static final String LAST_VERSION = "lastVersion";
    private static final String LAST_VERSION_NAME = "lastVersionName";
    private static final String LAST_VERSION_SIZE = "lastVersionSize";
    private static final String LAST_RES_VERSION = "lastResourceVersion";
    /**
     * Records which installed version made the last check, so isNewVersionAvailable can ignore a
     * result stored before the app itself changed.
     */
    private static final String LAST_CHECK_VERSION = "lastCheckVersion";
    private static final String LAST_EXTFILES_DIR = "lastExtFilesDir";

    /**
     * These directories sit beside the external files directory, as update/download and
     * update/stage, not inside it.
     */
    private static final String UPDATE_DIR = "update";
    private static final String DOWNLOAD_DIR = "download";
    private static final String STAGE_DIR = "stage";
    
    private String mApkName;
    private String mUpdateUrl;
    private String mVersionString;
    private String mGame;
    private String mCompany;
    private String mRemoter;
    private String mAuth;
    private String mNetwork;
    private String mAndroidId;
    private String mLastVersion;
    
    private boolean mUpdateEnabled;
    /**
     * Tasks started through addTask or the registering start methods. Each removes itself in
     * onPostExecute or onCancelled, and cancelAllTasks cancels whatever is left.
     */
    private HashSet<AsyncTask> mTasks;
    private AsyncHttpClient mHttpClient;
    /**
     * Replaced by every successful parseUpdateResult, and null while askForNewResources waits for
     * a reply.
     */
    private ArrayList<UpdateFile> mFiles;

    /**
     * Chooses between the app and resource flows. It also selects the download subdirectory and
     * whether setLastVersion persists anything.
     */
    private int mAction;
    private UpdateListener mUpdateListener;
    
    /**
     * From the externalResource meta-data; only when it is true does isResourcesUpdated compare
     * versions.
     */
    private boolean mExternalResource;
    /**
     * Never null after construction, because a missing meta-data value becomes "".
     */
    private String mVendorResourcesDir;
    
    /**
     * When set, getUpdateUrl appends "&action=current" to the query.
     */
    private boolean mCurrentAppVersionOnly;
    
    /**
     * True until a V_company meta-data value or setChannel supplies a channel.
     */
    private boolean mDefaultChannel;

    /**
     * Reads the <meta-data> of the app's own manifest entry. Updates stay enabled only if
     * "updateClient" is true and "updateURL" is non-empty. Version, APK name and game fall back to
     * the version code, "<package>.apk" and the package name.
     */
    public UpdateManager(Context context) {
        mHttpClient = new AsyncHttpClient();
        mUpdateEnabled = true;
        mExternalResource = false;
        mDefaultChannel = true;
        mAction = Action.UPDATE_APK;
        mUpdateListener = null;
        mLastVersion = "";
        mVendorResourcesDir = "";
        mCurrentAppVersionOnly = false;
        mTasks = new HashSet<AsyncTask>();
        // A 3000 ms timeout for every request of this client. A timeout reaches the download
        // handler as an error that onFailure treats as retryable.
        mHttpClient.setTimeout(3000);

        mContext = context;
        // Private preferences shared by every UpdateManager in the app; they keep the last server
        // reply and the remembered files directory.
        mPreferences = context.getSharedPreferences("com.trans.update", Context.MODE_PRIVATE);
        mAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ApplicationInfo ai = null;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Relies on the package lookup above succeeding; the catch leaves ai null.
        Bundle bundle = ai.metaData;
        if (bundle != null) {
            // A missing "updateClient" key counts as false, so the meta-data has to enable updates
            // explicitly.
            boolean enabled = bundle.getBoolean("updateClient", false); 
            if (!enabled) {
                Log.e(TAG, "Auto-update disabled in AndroidManifest.xml.");
                mUpdateEnabled = false;
            }
            // The channel defaults to the <vendor> text in the assets manifest.xml, or "trans"
            // without one; a V_company value replaces both.
            String defaultChannel = getChannelFromManifest();
            if (TextUtils.isEmpty(defaultChannel)) {
                defaultChannel = "trans";
            }
            mApkName = getString(bundle, "V_apkname", "");
            mVersionString = getString(bundle, "V_version", "");
            mUpdateUrl = getString(bundle, "updateURL", "");
            mGame = getString(bundle, "V_game", "");
            mCompany = getString(bundle, "V_company", defaultChannel);
            mRemoter = getString(bundle, "V_remoter", "msremote3");
            mLang = getString(bundle, "V_lang", "zh_cn");
            mAuth = getString(bundle, "V_use_auth", "noauth");
            mNetwork = getString(bundle, "V_use_network", "nonetwork");
            if (TextUtils.isEmpty(mVersionString)) {
                // The version is kept as a string, so every later comparison with the server's
                // version is string equality. Example: versionCode 12 becomes "12".
                mVersionString = String.valueOf(getVersionCode());
            }
            if (TextUtils.isEmpty(mApkName)) {
                mApkName = mContext.getPackageName() + ".apk";                
            }
            if (TextUtils.isEmpty(mGame)) {
                mGame = mContext.getPackageName();
            }
            // Decides whether getChannel still returns a default or an explicitly configured
            // channel.
            mDefaultChannel = !bundle.containsKey("V_company");
            mExternalResource = bundle.getBoolean("externalResource", false);
            mVendorResourcesDir = bundle.getString("vendorResourcesDir");
            if (mVendorResourcesDir == null) {
                mVendorResourcesDir = "";
            }
        }
        // Also reached when the manifest has no meta-data bundle, since mUpdateUrl then stays
        // null.
        if (TextUtils.isEmpty(mUpdateUrl)) {
            Log.e(TAG, "Missing metadata in AndroidManifest.xml, auto-update disabled.");
            mUpdateEnabled = false;
        }
    }
    
    public String getVersionName() {
        PackageInfo info;
        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return info.versionName;
    }
    
    /**
     * Returns 0 when the app's own package cannot be found.
     */
    public int getVersionCode() {
        PackageInfo info;
        try {
            info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
        return info.versionCode;
    }

    /**
     * Parses an XML stream with default settings and returns null after logging any parser or I/O
     * error.
     */
    public static Document getDomElement(InputStream is) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse(is);
        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage());
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }   
        return doc;
    }    
    
    /**
     * Looks for assets "manifest.xml", then "files/manifest.xml". It returns the trimmed text of
     * the first <vendor> inside the first <manifest> element, or "" if neither asset exists,
     * parsing fails or the element is missing. Example: <manifest><vendor> abc
     * </vendor></manifest> gives "abc".
     */
    public String getChannelFromManifest() {
        String channel="";
        AssetManager  assetManager =  mContext.getResources().getAssets();

        InputStream is = null;
        try {
            try {
                is = assetManager.open("manifest.xml");
            } catch (FileNotFoundException e) {
            }
            if(is==null) {
                try {
                    is = assetManager.open("files/manifest.xml");
                } catch (FileNotFoundException e) {
                }
            }
        } catch(Exception e){
            e.printStackTrace();
            return channel;
        }
        if (is == null) {
            return channel;
        }

        Document doc = getDomElement(is);
        try {
            is.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (doc == null) {
            return channel;
        }

        // Only the first <manifest> element and the first <vendor> below it are read, and further
        // matches are ignored.
        NodeList nl = doc.getElementsByTagName("manifest");
        if (nl != null && nl.getLength() > 0) {
            nl = ((Element)nl.item(0)).getElementsByTagName("vendor");
            if (nl != null && nl.getLength() > 0) {
                Element vendor = (Element)nl.item(0);
                channel = vendor.getTextContent();
                if (channel != null) {
                    channel = channel.trim();
                }
            }
        }
        return channel;        
    }

    /**
     * Bundle.getString gives null for a missing key, which is replaced by the default here.
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        String value = bundle.getString(key);
        return value != null ? value : defaultValue;
    }

    public void setListener(UpdateListener listener) {
        mUpdateListener = listener;
    }

    public boolean isUpdateEnabled() {
        return mUpdateEnabled;
    }
    
    /**
     * Creates the external files directory, then returns its sibling "update" without creating it;
     * getUpdateDir(String) creates the subdirectories. Example: .../files gives .../update.
     */
    public File getUpdateDir() {
        File dir = getExternalFilesDir();
        dir.mkdirs();
        File updateDir = new File(dir.getParent(), UPDATE_DIR);
        return updateDir;
    }
    
    /**
     * Creates the named subdirectory of the update directory and any missing parents.
     */
    public File getUpdateDir(String path) {
        File updateDir = getUpdateDir();
        File dir = new File(updateDir.getAbsolutePath(), path);
        dir.mkdirs();
        return dir;
    }
    
    public File getDownloadDir() {
        return getUpdateDir(DOWNLOAD_DIR);
    }
    
    public File getStageDir() {
        return getUpdateDir(STAGE_DIR);
    }
    
    public void setCurrentAppVersionOnly(boolean setting) {
        mCurrentAppVersionOnly = setting;
    }
    
    public boolean isCurrentAppVersionOnly() {
        return mCurrentAppVersionOnly;
    }

    /**
     * An empty or null channel is ignored and leaves the current channel and the default flag as
     * they are.
     */
    public void setChannel(String channel) {
        if (!TextUtils.isEmpty(channel)) {
            mCompany = channel;
            mDefaultChannel = false;
        }
    }

    public String getChannel() {
        return mCompany;
    }

    public boolean isDefaultChannel() {
        return mDefaultChannel;
    }

    /**
     * Starts UpdateActivity without an action extra. It returns false only when the activity
     * cannot be resolved.
     */
    public boolean updateApp(Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }        
    } 
    
    /**
     * Same launch as updateApp, with Action.UPDATE_RESOURCE under the
     * "com.velmenex.sdk.update.action" extra.
     */
    public boolean updateResource(Context context) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra("com.velmenex.sdk.update.action", Action.UPDATE_RESOURCE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException anfe) {
            return false;
        }
    } 
    
    /**
     * Appends the delimiter after every element, then cuts off the last one. Examples: {"a","b"}
     * with "," gives "a,b", and an empty array gives "".
     */
    public static String join(String[] a, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String s : a) {
            sb.append(s).append(delimiter);
        }
        final int length = sb.length();
        if (length > 0) {
            sb.setLength(length - delimiter.length());
        }
        return sb.toString();
    }  
    
    public void onStart() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void addTask(AsyncTask task) {
        mTasks.add(task);   
    }
    
    public void removeTask(AsyncTask task) {
        mTasks.remove(task);   
    }
    
    /**
     * cancel(true) also interrupts a running background step. onCancelled runs later and calls
     * removeTask on the already cleared set, which then does nothing.
     */
    public void cancelAllTasks() {
        for (AsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }
    
    /**
     * Only tasks registered through addTask are cancelled here; moveFiles and delete start tasks
     * without registering them. Pending download progress messages are dropped as well.
     */
    public void cancel() {
        cancelAllTasks();

        mHttpClient.cancelRequests(mContext, true);
        if (mHandler != null) {
            mHandler.removeMessages(WHAT_DOWNLOAD_PROGRESS);
        }
    }
    
    public void onDestroy() {
        cancel();
    }

    /**
     * The query is appended directly to the updateURL meta-data, so that value has to end in "?"
     * or "&". Values are inserted without URL encoding. A lookup that throws leaves an empty MAC
     * or IMEI, while a null returned by the platform is formatted as "null".
     */
    public String getUpdateUrl() {
        String mac = "";
        try {
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception e) {
        }
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);  
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        String action = "";
        // Only this query carries the optional action=current flag; getUrl always sends its own
        // action value.
        if (mCurrentAppVersionOnly) {
            action = "&action=current";
        }
        return String.format("%sgame=%s&company=%s&remoter=%s&lang=%s&use_auth=%s&use_network=%s&version=%s&board=android&macaddr=%s&device=%s&imei=%s",
                mUpdateUrl, mGame, mCompany, mRemoter, mLang, mAuth, mNetwork, mVersionString, mac, mAndroidId, imei) + action;
    }
    
    /**
     * Builds the same query as getUpdateUrl plus old_version and action, used to ask for resources
     * rather than the app.
     */
    public String getUrl(String action, String oldVersion) {
        String mac = "";
        try {
            WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            mac = info.getMacAddress();
        } catch (Exception e) {
        }
        String imei = "";
        try {
            TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);  
            imei = telephonyManager.getDeviceId();
        } catch (Exception e) {
        }
        return String.format("%sgame=%s&company=%s&remoter=%s&lang=%s&use_auth=%s&use_network=%s&version=%s&board=android&macaddr=%s&device=%s&imei=%s&old_version=%s&action=%s",
                mUpdateUrl, mGame, mCompany, mRemoter, mLang, mAuth, mNetwork, mVersionString, mac, mAndroidId, imei, oldVersion, action);
    }
    
    /**
     * old_version is the version of the installed resource manifest, or "" when there is none.
     */
    public String getResourcesUrl(String oldVersion) {
        String action = "resources";
        return getUrl(action, oldVersion);
    }
    
    /**
     * "" when nothing was stored; getExternalFilesDir then skips the remembered directory.
     */
    public String getLastExternalFilesDirectory() {
        return mPreferences.getString(LAST_EXTFILES_DIR, "");
    }
    
    @SuppressLint("CommitPrefEdits")
    public void setLastExternalFilesDirectory(String path) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(LAST_EXTFILES_DIR, path);
        applySharedPreferencesEditor(editor);
    }
    
    /**
     * APK mode trusts the stored server version only if the last check was made by this same
     * installed version. Resource mode compares the local manifest version instead. Examples:
     * installed "12" with stored "13" gives true, while stored "12" or an empty value gives false.
     */
    public boolean isNewVersionAvailable() {
        String lastVersion;
        if (getAction() == Action.UPDATE_APK) {
            // After the app is upgraded, LAST_CHECK_VERSION still holds the old version, so a
            // stale "new version" from before the upgrade is not reported again.
            String lastCheckVersion = mPreferences.getString(LAST_CHECK_VERSION, "");
            if (!lastCheckVersion.equals(mVersionString))
                return false;
            lastVersion = mPreferences.getString(LAST_VERSION, "");
        } else {
            lastVersion = getResourceVersion();
        }
        return lastVersion.length() != 0 && !lastVersion.equals(mVersionString);
    }

    public boolean isResourcesAvailable() {
        return true;
    }

    public String getLastVersionName() {
        return mPreferences.getString(LAST_VERSION_NAME, "");
    }

    public String getLastResourceVersion() {
        return mPreferences.getString(LAST_RES_VERSION, "");
    }

    public long getLastVersionSize() {
        return mPreferences.getLong(LAST_VERSION_SIZE, 0);
    }

    public ArrayList<UpdateFile> getFileList() {
        return mFiles;
    }

    // gets XML dom element to XML string
    public Document getDomElement(String xml) {
        // Parses a server reply held in a string and returns null after logging any error.
        // parseUpdateResult treats null as a failed reply.
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // reject DOCTYPE declarations where the parser supports it
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e(TAG, e.getMessage()); 
        } catch (SAXException e) {
            Log.e(TAG, e.getMessage()); 
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }

        return doc;
    }

    /**
     * Reached when the check fails, the reply cannot be parsed, or the server's version matches
     * the installed one.
     */
    private void onNoVersionAvailable() {
        Log.i(TAG, "This is the lastest version.");
        if (mUpdateListener != null) {
            mUpdateListener.onNoVersionAvailable();
        }            
    }

    private void onNewVersionAvailable() {
        Log.i(TAG, "New version is available.");    
        if (mUpdateListener != null) {
            mUpdateListener.onNewVersionAvailable();                            
        }
    }
    
    public String getVersion() {
        return mVersionString;
    }
    
    public String getLastVersion() {
        return mLastVersion;
    }    

    /**
     * Looked up once when the class loads; null means the platform's Editor has no apply() method.
     */
    private static final Method sApplyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            Class cls = SharedPreferences.Editor.class;
            return cls.getMethod("apply");
        } catch (NoSuchMethodException unused) {
            // fall through
        }
        return null;
    }

    /**
     * Uses apply() when it exists, which writes asynchronously. It falls back to the blocking
     * commit() when apply is missing or its invocation throws a checked reflection exception.
     */
    public static void applySharedPreferencesEditor(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException unused) {
                // fall through
            } catch (IllegalAccessException unused) {
                // fall through
            }
        }
        editor.commit();
    }

    /**
     * mLastVersion is always updated because generateResourceManifest writes it. Preferences are
     * written only in APK mode, so a resource query leaves the stored app-update state alone.
     */
    private void setLastVersion(String lastVersion, String lastVersionName, String resourceVersion, long lastVersionSize) {
        mLastVersion = lastVersion;
        if (mAction == Action.UPDATE_APK) {
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString(LAST_VERSION, lastVersion);
            editor.putString(LAST_VERSION_NAME, lastVersionName);
            editor.putLong(LAST_VERSION_SIZE, lastVersionSize);
            editor.putString(LAST_RES_VERSION, resourceVersion);
            editor.putString(LAST_CHECK_VERSION, mVersionString);
            applySharedPreferencesEditor(editor);
        }
    }

    ArrayList<String> parseLocations(String baseURL, Element element) {
        URL context = null;

        ArrayList<String> locations = new ArrayList<String>();
        try {
            context = new URL(baseURL);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }

        NodeList nl = element.getElementsByTagName("location");
        if (nl != null) {
            for (int i = 0; nl != null && i < nl.getLength(); i++) {
                Element e = (Element) nl.item(i);
                String s = e.getAttribute("url");
                String enc = e.getAttribute("encoding");
                if (s.length() > 0) {
                    try {
                        URL url = new URL(context, s);
                        locations.add(url.toString());
                    } catch (MalformedURLException e1) {
                        e1.printStackTrace();
                    }
                } else if (enc.equalsIgnoreCase("base64")) {
                    // Whitespace is removed so that base64 text wrapped over several lines in the
                    // XML decodes as one string.
                    String src = e.getTextContent().replaceAll("\\s", "");
                    if (src.length() > 0) {
                        String url = "data://" + src;
                        locations.add(url);
                    }
                }
            }
        }
        return locations;
    }
    
    private boolean parseUpdateResult(String response) {
        Log.i(TAG, "Response: " + response);
        Document doc = getDomElement(response);
        if (doc == null) {
            Log.e(TAG, "Failed to parse response from server.");
            return false;
        }

        NodeList nl = doc.getElementsByTagName("update");
        if (nl.getLength() != 1) {
            Log.e(TAG, "Unexpected rensponse from server.");
            return false;
        }

        Element element = (Element) nl.item(0);
        String version = element.getAttribute("version");
        String versionName = element.getAttribute("name");
        if (versionName == null) {
            versionName = "";
        }
        
        String resVersion = "";
        // The resource version stays "" unless a <resources> element carries a version attribute.
        nl = doc.getElementsByTagName("resources");
        if (nl != null && nl.getLength() > 0) {
            element = (Element) nl.item(0);
            if (element.hasAttribute("version")) {
                resVersion = element.getAttribute("version");
            }
        }

        String baseUrl = "";
        try {
            URL updateUrl = new URL(getUpdateUrl());
            baseUrl = updateUrl.getProtocol() + "://" + updateUrl.getAuthority() + "/";
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        mFiles = new ArrayList<UpdateFile>();
        nl = doc.getElementsByTagName("file");
        Element e;
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            e = (Element) nl.item(i);
            UpdateFile uf = new UpdateFile();
            String name = e.getAttribute("name");
            String path = e.getAttribute("path");
            String size = e.getAttribute("size");
            String md5 = e.getAttribute("md5");
            String type = e.getAttribute("type");
            ArrayList<String> urls = parseLocations(baseUrl, e);

            // An explicit type has to be apk, zip or patch, and unknown types skip the element.
            // Without a type, a path containing ".apk" means an APK and anything else a package.
            if (type.length() != 0) {
                if (type.equalsIgnoreCase("apk")) {
                    uf.mType = UpdateFile.TYPE_APK;
                } else if(type.equalsIgnoreCase("zip")) {
                    uf.mType = UpdateFile.TYPE_PACKAGE;
                } else if(type.equalsIgnoreCase("patch")) {
                    uf.mType = UpdateFile.TYPE_PATCH;                    
                }  else {
                    continue;
                }
            } else {
                if (path.indexOf(".apk") != -1) {
                    uf.mType = UpdateFile.TYPE_APK;
                } else {
                    uf.mType = UpdateFile.TYPE_PACKAGE;
                }
            }
            // Without a name attribute, the download is named after the last component of its
            // path.
            FileName fn = new FileName(path);
            if(name == null || name.length() == 0) {
                uf.mName = fn.name();
            } else {
                uf.mName = name;
            }
            if (!size.isEmpty() && !md5.isEmpty()) {
                uf.mSize = Long.valueOf(size);
                uf.mMD5 = md5.toLowerCase(Locale.US);
                uf.mUrl = baseUrl + path;
                // The primary URL goes last, so download attempts start with the <location>
                // entries and fall back to it.
                urls.add(uf.mUrl);
                uf.mUrls = urls.toArray(new String[urls.size()]);
                mFiles.add(uf);
            }
        }

        nl = doc.getElementsByTagName("patch");
        for (int i = 0; nl != null && i < nl.getLength(); i++) {
            e = (Element) nl.item(i);
            UpdateFile uf = new UpdateFile();
            String path = e.getAttribute("path");
            String size = e.getAttribute("size");
            String md5 = e.getAttribute("md5");
            ArrayList<String> urls = parseLocations(baseUrl, e);

            uf.mType = UpdateFile.TYPE_PATCH;
            uf.mName = new FileName(path).name();
            uf.mSize = Long.valueOf(size);
            uf.mMD5 = md5.toLowerCase(Locale.US);
            uf.mUrl = baseUrl + path;
            urls.add(uf.mUrl);
            uf.mUrls = urls.toArray(new String[urls.size()]);
            mFiles.add(uf);
        }

        // Keeps the smallest size, with 0 acting as "not set yet". Example: a 30 MB APK and a 4 MB
        // patch store 4 MB as LAST_VERSION_SIZE.
        long updateSize = 0;
        for (UpdateFile uf : mFiles) {
            Log.i(TAG, String.format("Update size: %d %d", updateSize, uf.mSize));
            if (updateSize == 0 || uf.mSize < updateSize) {
                updateSize = uf.mSize;
            }
        }

        Log.e(TAG,
                String.format("The lastest version: %s(%s) %s",
                        version, versionName, FileSizeFormatter.formatFileSize(updateSize)));

        setLastVersion(version, versionName, resVersion, updateSize);
        
        return true;
    }

    /**
     * Does nothing, and calls nothing back, when updates are disabled.
     */
    public void checkForNewVersion() {
        if (mUpdateEnabled) {
            String url = getUpdateUrl();
            Log.d(TAG, "Checking for new version: " + url);
            mHttpClient.get(mContext, url, new AsyncHttpResponseHandler() {

                // A network failure is reported to the listener as "no new version", not as an
                // error.
                @Override
                public void onFailure(Throwable error) {
                    Log.e(TAG, "Failure: " + error);
                    onNoVersionAvailable();
                }

                // A null response body produces no callback at all.
                @Override
                public void onSuccess(String response) {
                    if (response != null) {
                        System.out.println(response);
                        if (!parseUpdateResult(response) || !isNewVersionAvailable()) {
                            onNoVersionAvailable();
                        } else {
                            onNewVersionAvailable();
                        }
                    }
                }
            });      
        }
    }

    private static final int WHAT_DOWNLOAD_PROGRESS = 0;

    /**
     * Built with the thread that constructs this UpdateManager, so progress callbacks run on that
     * thread's looper and not on the HTTP thread.
     */
    private Handler mHandler = new Handler() {
        @Override  
        public void handleMessage(Message msg) {   
            switch (msg.what) {  
                case WHAT_DOWNLOAD_PROGRESS:
                    if (mUpdateListener != null) {
                        // Rebuilds the 64-bit position from the two int arguments. arg2 is masked
                        // so a low half with its top bit set does not sign-extend. Example: arg1 1
                        // and arg2 0x2A05F200 give 5000000000.
                        mUpdateListener.onDownloadProgress((UpdateFile)msg.obj, (long)msg.arg1 << 32 | (msg.arg2 & 0xFFFFFFFFL));
                    }
                    break;
                default:  
                    super.handleMessage(msg);  
                    break;  
            }      
        }
    };  

    /**
     * Can be called from the HTTP callback thread, since the handler passes the value on to its
     * own looper.
     */
    public void sendDownloadProgress(UpdateFile uf, long pos) {
        int upper = (int)(pos >> 32);
        // The cast keeps the lower 32 bits, which may turn negative as an int; handleMessage masks
        // them back. Example: 3 GiB (0xC0000000) gives upper 0 and low -1073741824.
        int low = (int)(pos & 0xFFFFFFFF);
        Message msg = mHandler.obtainMessage(WHAT_DOWNLOAD_PROGRESS, upper, low, uf);
        mHandler.sendMessage(msg);
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Example: {0x0f, (byte)0xa0}
     * gives "0fa0". A null array gives null.
     */
    final static String HEXES = "0123456789abcdef";
    public static String hexify(byte[] raw) {
        if (raw != null) {
            final StringBuilder hex = new StringBuilder(2 * raw.length);
            for (final byte b : raw) {
                hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
                        HEXES.charAt((b & 0x0F)));
            }
            return hex.toString();
        }
        return null;
    }

    /**
     * Computes the hex digest of a clone, so the caller's running digest keeps accumulating. This
     * needs a cloneable digest such as the ones getMD5MessageDigest returns.
     */
    public static String digest(MessageDigest digest) {
        MessageDigest cd = null;
        try {
            cd = (MessageDigest)digest.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return hexify(cd.digest());
    }

    /**
     * Turns a path under basePath into a relative one by counting leading components the two
     * share. Example: target "/a/stage/res/x.png" with base "/a/stage" and "/" splits into ["",
     * "a", "stage"] and ["", "a", "stage", "res", "x.png"]. Three components match, so no "../" is
     * added and the result is "res/x.png". Whether the target is a directory is read from the file
     * system.
     */
    public static String getRelativePath(String targetPath, String basePath,
            String pathSeparator) {

        // Get the file object.
        File f = new File(targetPath);

        // See if it's actually a dir.
        boolean targetIsDir = f.isDirectory();

        // Get a list of all the bits. split takes a reg expr so fix up the separator.
        String firstSplitPath[] = basePath.split(Pattern.quote(pathSeparator), -1);
        
        // Do the same for the target
        String secondSplitPath[] = targetPath.split(Pattern.quote(pathSeparator), 0);

        // Somewhere to put the result.
        String relative = "";
        // Somewhere to put the common dirs.
        String common = "";
        // Count of common bits.
        int common_count = 0;
        // Walk the paths.

        int i;

        // For absolute paths the empty string before the leading separator already counts as one
        // common part.
        for (i = 0; i < secondSplitPath.length; i++) {
            // First see if we've run out of base parts.
            // Second see if the bits match.
            if (i >= firstSplitPath.length 
                    || !secondSplitPath[i].equals(firstSplitPath[i])) {
                // Break out of the for loop.
                break;
            }
            common = common + secondSplitPath[i] + pathSeparator;            
            common_count++;
        }

        // Did we get anywhere?
        if (common_count == 0) {
            // With no common component, for example between two relative paths with different
            // first parts, the target comes back unchanged.
            return targetPath;
        }

        // Start with the relative path empty.
        relative = "";

        // This bit is easy, we need to go ../ for each of the remaining parts of the base.
        if (firstSplitPath.length == common_count) {
            relative = "";
        } else {
            // Add in the ../'s
           final int ups = firstSplitPath.length - common_count 
                   - (targetIsDir ? 0 : 1);
            // Adds one "../" per remaining base component, minus one when the target is not an
            // existing directory.
            for (i = 1; i <= ups; i++) {
                relative = relative + ".." + pathSeparator;
            }
        }

        // And now add in the path from the root that is unique to the target.
        if (targetPath.length() > common.length()) {
            // Appends the part of the target after the shared prefix; a target equal to that
            // prefix adds nothing.
            relative = relative + targetPath.substring(common.length());
        }

        return relative;
    }
    
    /**
     * Builds baseDir/name and throws IOException unless its canonical path is baseDir itself or
     * lies below it. Canonical paths resolve "..", "." and symbolic links before the comparison.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File f = new File(baseDir, name);
        String base = baseDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The prefix ends with a separator so that a sibling like "/out2/x" is not accepted for
        // base "/out" just because the strings share a beginning.
        if (!path.equals(base) && !path.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return f;
    }

    /**
     * Deletes every child, recursing into subdirectories, and keeps the directory itself. It
     * returns true in every case, so failed deletions go unreported.
     */
    public static boolean deleteDirectoryContent(File directory) {      
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files == null) {
                return true;
            } else {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        } else {
            return true;
        }
        return true;
    }     

    /**
     * Empties the directory recursively. The result comes only from deleting the directory itself,
     * which fails if any child could not be removed.
     */
    public static boolean deleteDirectory(File directory) {      
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteDirectory(file);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return directory.delete();
    } 

    /**
     * Both the data file and its ".st" state file have to exist before a previous download is
     * checked and resumed.
     */
    public boolean needVerifyFile(DownloadState state) {
        return state.mFile.exists() && state.mStateFile.exists();
    }
    
    /**
     * Rewrites the whole state file in the format parseStateFile reads: a version line "1", a
     * header "0,<size>,<md5>", then one line per recorded block. Locale.US keeps the numbers in
     * ASCII digits. Write errors are only logged, so a later verification may find fewer blocks
     * than were downloaded.
     */
    private void saveDownloadState(DownloadState state) {
        Log.i(TAG, "Saving download state for " + state.mUpdateFile.mName);

        UpdateFile uf = state.mUpdateFile;

        FileOutputStream os = null;
        try {
            os = new FileOutputStream(state.mStateFile);
            os.write("1\n".getBytes("UTF-8"));
            os.write(String.format(Locale.US, "%d,%d,%s\n", 0, uf.mSize, uf.mMD5).getBytes("UTF-8"));
            for (DownloadState.FileChecksum checksum: state.mChecksums) {
                os.write(String.format(Locale.US, "%d,%d,%s\n", checksum.start, checksum.end, checksum.md5).getBytes("UTF-8"));
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.i(TAG, "Saved download state for " + state.mUpdateFile.mName);
    }

    /**
     * Spends one retry of the current location before trying again.
     */
    private boolean retryToDownloadFile(DownloadState state) throws FileNotFoundException, IOException {
        return retryToDownloadFile(state, false);   
    }
    
    /**
     * With next set, the rest of the current location's retries are skipped. It returns false when
     * no location is left, so the caller reports the error. Otherwise a new request starts from
     * the state's resume point.
     */
    private boolean retryToDownloadFile(DownloadState state, boolean next) throws FileNotFoundException, IOException {
        if (next) {
            state.next();
        } else {
            state.retry();
        }
        if (!state.isURLAvailable()) {
            return false;
        }
        downloadFile(state);            
        return true;   
    }   

    private void onDownloadSuccess(UpdateFile uf, File file) {
        if (mUpdateListener != null) {
            mUpdateListener.onDownloadSuccess(uf, file);
        }   
    }
    
    private void onDownloadError(UpdateFile uf, File file) {
        if (mUpdateListener != null) {
            mUpdateListener.onDownloadError(uf, file);
        }
    }

    private void downloadFile(final DownloadState state) throws FileNotFoundException, IOException {
        Log.i(TAG, "Downloading " + state.getURL());
        
        final UpdateFile uf = state.mUpdateFile;
        final File file = state.mFile;

        // Opened before the checks below, so every early return closes it. On the HTTP path it
        // stays open until the handler's onSuccess or onFailure closes it.
        final RandomAccessFile os = new RandomAccessFile(state.mFile, "rw");
        os.seek(state.mLastSize);
         
        // Reached when every location has used its retries, or when the file has no location
        // array.
        if (!state.isURLAvailable()) {
            onDownloadError(uf, file);
            try {
                os.close();
            } catch (IOException e) {
            }
            return;
        } else if (state.mLastSize == uf.mSize) {
            onDownloadSuccess(uf, file);
            try {
                os.close();
            } catch (IOException e) {
            }
            return;
        }

        final String url = state.getURL();
        if (url.startsWith("data://")) {
            try {
                byte[] data = Base64.decode(url.substring(7));
                if (data != null && data.length == uf.mSize) {
                    MessageDigest digester = null;
                    try {
                        digester = getMD5MessageDigest();
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    digester.update(data);
                    String digest = hexify(digester.digest());
                    if (digest.equalsIgnoreCase(uf.mMD5)) {
                        // The inline content replaces whatever was on disk, so it is written from
                        // offset 0 and the recorded blocks are dropped.
                        os.seek(0);
                        state.mLastSize = 0;
                        state.mChecksums.clear();
                        os.write(data);
                        os.close();
                        onDownloadSuccess(uf, file);
                        return;
                    }
                }                    
            } catch (Exception e) {
                // Any exception while decoding or writing closes the file and counts as one failed
                // attempt on this location.
                try {
                    os.close();
                } catch (IOException e1) {
                }
                if (!retryToDownloadFile(state)) {
                    onDownloadError(uf, file);
                }
                return;
            }
        }

        // The handler edits this list in place; it is the same list that saveDownloadState writes
        // out.
        final ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
        
        // Its counters belong to this one request. totalCount is the number of bytes received in
        // this response, added to state.mLastSize to get file offsets.
        StreamingHttpResponseHandler responseHandler = new StreamingHttpResponseHandler(null) {
            long totalCount = 0;
            int statusCode = 0;
            long contentLength = 0;

            // Keeps the status and length of the response so that onProgress can check them before
            // writing.
            @Override
            protected void sendResponseMessage(int statusCode, long contentLength) {
                super.sendResponseMessage(statusCode, contentLength);
                this.statusCode = statusCode;
                this.contentLength = contentLength;
            }

            @Override
            public void onResponse(int statusCode, long contentLength){
                Log.i(TAG, "StatusCode: " + statusCode + " Length: " + contentLength);
            }

            // Discards all progress, including the file on disk, so the next attempt starts from
            // byte 0.
            void resetFileState() {
                state.mLastSize = 0;
                state.mChecksums.clear();
                state.mDigest.reset();
                file.delete();
            }
            
            // Called before a retry, after a failed request. It records the bytes received since
            // the last boundary as a partial block with the current running digest, so the retry
            // resumes there with a Range request. Example: last block ending at 4 MiB plus 1.5 MiB
            // received records [4194304, 5767168) and sets mLastSize to 5767168.
            void updateFileState() {
                
                ArrayList<DownloadState.FileChecksum> checksums = state.mChecksums;
                DownloadState.FileChecksum last = null;
                if (!checksums.isEmpty()) {
                    last = checksums.get(checksums.size()-1);
                }
                // Absolute file offset after the last byte written by this request.
                long pos = state.mLastSize + totalCount;
                
                // Nothing is recorded for an empty file or when the last entry already ends at
                // this offset.
                if (pos != 0 && (last == null || last.end != pos)){
                    DownloadState.FileChecksum checksum = state.new FileChecksum();
                    if (last != null) {
                        assert(pos - last.end <= BLOCK_SIZE);
                        checksum.start = last.end;
                        checksum.end = pos;
                    } else {
                        assert(pos <= BLOCK_SIZE);
                        checksum.start = 0;
                        checksum.end = pos;
                    }
                    
                    // The stored digest covers the file from byte 0 up to pos, like every other
                    // entry.
                    checksum.md5 = digest(state.mDigest);
                    
                    checksums.add(checksums.size(), checksum);
                    state.mLastSize = pos;
                    saveDownloadState(state);
                }
            }

            // Handles one received chunk. It checks that the response fits the resume point,
            // writes the chunk, feeds the running digest while closing a checksum entry at each 2
            // MiB boundary the chunk crosses, closes a final entry at mSize, and saves the state
            // file when an entry changed.
            @Override
            public void onProgress(byte[] binaryData, int byteCount) {
                // The response has to be 200 or 206. A known length plus the resume offset has to
                // equal mSize, and an unknown length (0) is allowed only for a download starting
                // at 0. Example: resuming at 6 MiB of a 10 MiB file needs a Content-Length of 4
                // MiB; a server that ignores Range and sends all 10 MiB fails the check. On any
                // mismatch the thread is interrupted instead of writing.
                if (statusCode != 200 && statusCode != 206) {
                    Thread.currentThread().interrupt();
                } else if (contentLength != 0 && contentLength +state.mLastSize != uf.mSize) {
                    Thread.currentThread().interrupt();
                } else if (contentLength == 0 && state.mLastSize != 0) {
                    Thread.currentThread().interrupt();
                } else {
                    try {
                        // Writes at the current file position, which downloadFile set to the
                        // resume offset.
                        os.write(binaryData, 0, byteCount);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        // the download fails rather than count bytes it did not keep
                        Thread.currentThread().interrupt();
                        return;
                    }

                    // The last entry may be a partial block, left by updateFileState after a
                    // failed request or by the end of a shorter file.
                    DownloadState.FileChecksum last = null;
                    if (!checksums.isEmpty()) {
                        last = checksums.get(checksums.size()-1);
                    }
                    int start = 0;

                    // updatePos is the file offset of this chunk's first byte, and pos is the
                    // offset just past its last byte.
                    long updatePos = state.mLastSize + totalCount;
                    long pos = state.mLastSize + totalCount + byteCount;
                    long count = 0;
                    boolean saveState = false;
                    if (last != null) {
                        count = last.end - last.start;
                        assert(count <= BLOCK_SIZE);
                    }

                    // Completes a partial last block once this chunk reaches its 2 MiB boundary.
                    // Example: last entry [4 MiB, 5.5 MiB) and a 1 MiB chunk from 5.5 MiB: padding
                    // is 2 MiB minus 1.5 MiB, that is 0.5 MiB, and the entry becomes [4 MiB, 6
                    // MiB) with the digest up to 6 MiB.
                    if (last != null && count < BLOCK_SIZE && pos >= (last.start + BLOCK_SIZE)) {
                        // Bytes from this chunk needed to reach the next multiple of BLOCK_SIZE
                        // from the chunk's start offset.
                        int padding = (int)(BLOCK_SIZE - (updatePos % BLOCK_SIZE));
                        state.mDigest.update(binaryData, 0, padding);
                        start += padding;
                        assert(start <= byteCount);

                        Log.i(TAG, "Digest updating " + padding);
                        // The entry is updated in place, so the list keeps one entry per block
                        // instead of gaining a second one for the same range.
                        last.end = last.start + BLOCK_SIZE;
                        last.md5 = digest(state.mDigest);
                        Log.i(TAG, String.format("New block: %d - %d %s", last.start, last.end, last.md5));
                        saveState = true;
                    }

                    // Bytes past the last recorded boundary, counting this chunk. A new block is
                    // closed only while more than a whole block is pending, so a chunk ending
                    // exactly on a boundary waits for the next chunk.
                    long remaining = pos;
                    if (last != null) {
                        remaining -= last.end;
                    }
                    // Example for a fresh download in 64 KiB chunks: the chunk from 2 MiB - 16 KiB
                    // to 2 MiB + 48 KiB has a remainder above 2 MiB. It digests 16 KiB, closes [0,
                    // 2 MiB), and leaves 48 KiB for the digest update below.
                    while (remaining > BLOCK_SIZE) {
                        int padding = ((int)updatePos % BLOCK_SIZE);
                        // 0 when the last read ended on the boundary: the block is whole
                        if (padding != 0) {
                            padding = BLOCK_SIZE - padding;
                        }
                        // Feeds exactly the bytes up to the boundary before the digest is read, so
                        // each stored MD5 ends precisely at its block end.
                        state.mDigest.update(binaryData, start, padding);
                        start += padding;
                        assert(start <= byteCount);

                        remaining -= BLOCK_SIZE;
                        updatePos += padding;

                        // Each new block starts where the previous entry ended, or at 0 when
                        // nothing is recorded yet.
                        DownloadState.FileChecksum checksum = state.new FileChecksum();
                        if (last != null) {
                            checksum.start = last.end;
                            checksum.end = checksum.start + BLOCK_SIZE;
                        } else {
                            checksum.start = 0;
                            checksum.end = BLOCK_SIZE;
                        }
                        checksum.md5 = digest(state.mDigest);
                        checksums.add(checksums.size(), checksum);
                        last = checksum;
                        Log.i(TAG, String.format("New block: %d - %d %s", last.start, last.end, last.md5));
                        saveState = true;
                    }

                    // The rest of the chunk still enters the digest, so the running digest always
                    // covers bytes 0 to pos.
                    if (start < byteCount) {
                        state.mDigest.update(binaryData, start, byteCount - start);                        
                    }
                    totalCount += byteCount;

                    // When the file reaches or passes its expected size, a larger size discards
                    // everything and reports an error, and an exact match closes the final entry.
                    if (pos >= uf.mSize) {
                        if (pos != uf.mSize) {
                            Log.i(TAG, "The file size is too large!");
                            resetFileState();
                            if (mUpdateListener != null) {
                                mUpdateListener.onDownloadError(uf, file);
                            }
                        } else {
                            // The final entry may be shorter than a block. Example: a 5 MiB file
                            // ends with [4 MiB, 5 MiB), while a file of exactly 4 MiB ends with
                            // the full block [2 MiB, 4 MiB).
                            DownloadState.FileChecksum checksum = state.new FileChecksum();
                            if (last != null) {
                                checksum.start = last.end;
                            } else {
                                checksum.start = 0;
                            }
                            checksum.end = pos;
                            checksum.md5 = digest(state.mDigest);
                            checksums.add(checksums.size(), checksum);
                            last = checksum;
                            assert(last.end - last.start <= BLOCK_SIZE); 
                            Log.i(TAG, String.format("New block: %d - %d %s", last.start, last.end, last.md5));
                            saveState = true;
                        }
                    }
                    // The state file is rewritten only when an entry was added or completed, not
                    // on every chunk.
                    if (saveState) {
                        saveDownloadState(state);
                    }
                    // Reports the absolute number of bytes on disk, including those from before
                    // the resume.
                    sendDownloadProgress(uf, state.mLastSize + totalCount);
                }
            }

            // A 404, a refused connection, a timeout or a socket error counts as retryable while a
            // location remains. Progress is recorded first and the request is repeated, on the
            // same location until its retries run out and then on the next one. Any other failure
            // is reported at once.
            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "Failure: " + error);
                if (error != null) {
                    error.printStackTrace();
                }
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if ((statusCode == 404 || error instanceof HttpHostConnectException || error instanceof SocketTimeoutException || error instanceof SocketException) 
                        && state.isURLAvailable()) {
                    try {
                        // Records the bytes received so far, so the retry continues with a Range
                        // request from the end of this response instead of from the start.
                        updateFileState();
                        if (!retryToDownloadFile(state)) {
                            onDownloadError(uf, file);
                        }                            
                    } catch (Exception e) {
                        e.printStackTrace();
                        onDownloadError(uf, file);
                    }                    
                } else {
                    onDownloadError(uf, file);
                }
            }
            
            // The full-file MD5 decides the result. On a mismatch all data is discarded and the
            // download restarts from byte 0 on the next location, skipping this location's
            // remaining retries.
            @Override
            public void onSuccess() {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String digest = digest(state.mDigest);
                if (digest.equalsIgnoreCase(uf.mMD5)) {
                    onDownloadSuccess(uf, file);
                } else {
                    // Missing chunk or wrong total md5 checksum
                    // Redownload from scratch
                    try {
                        resetFileState();
                        if (!retryToDownloadFile(state, true)) {
                            onDownloadError(uf, file);
                        }                            
                    } catch (Exception e) {
                        e.printStackTrace();
                        onDownloadError(uf, file);
                    }
                }
            }
        };

        // Example: 6291456 bytes on disk send "Range: bytes=6291456-", and onProgress then expects
        // a response length of mSize minus 6291456.
        if (state.mLastSize != 0) {
            Log.i(TAG, "Resume from " + state.mLastSize);
            String range = String.format(Locale.US, "bytes=%d-", state.mLastSize);
            Header[] headers = new Header[] { new BasicHeader("Range", range) };
            mHttpClient.get(mContext, state.getURL(), headers, null, responseHandler);
        } else {
            mHttpClient.get(mContext, state.getURL(), responseHandler);
        }
    }
    
    /**
     * Places the file at update/download/<action>/<name>, with its state in "<name>.st". If both
     * exist, they are verified asynchronously before resuming; otherwise the download starts at
     * byte 0. uf.mUrls has to be non-null, since the loop below iterates it.
     */
    public void downloadFile(UpdateFile uf) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        Log.i(TAG, "Downloading " + uf.mUrl);
        
        for (String url : uf.mUrls) {
            Log.i(TAG, "Avaiable location: " + url);
        }
        
        File dir = getDownloadDir();
        // The action code names the subdirectory, so app and resource downloads with the same name
        // do not overwrite each other.
        File downloadDir = new File(dir.getAbsoluteFile(), "" + getAction());
        downloadDir.mkdirs();
        File file = new File(downloadDir, uf.mName);
        File stateFile = new File(downloadDir, uf.mName + ".st");
            
        DownloadState state = new DownloadState(uf, file, stateFile);
        // The verifying task is added to mTasks, so cancelAllTasks can stop it before the download
        // resumes.
        if (needVerifyFile(state)) {
            VerifyFileTask task = new VerifyFileTask();
            mTasks.add(task);
            task.execute(state);     
        } else {
            Log.i(TAG, "No previous saved state for " + uf.mName);
            downloadFile(state);
        }
    }
    
    public int getAction() {
        return mAction;
    }
    
    public void setAction(int action) {
        mAction = action;
    }

    public void onResourcesOutdated() {
        if (mUpdateListener != null) {
            mUpdateListener.onResourcesOutdated();
        }        
    }
    
    public void onResourcesUpdated() {
        if (mUpdateListener != null) {
            mUpdateListener.onResourcesUpdated();
        }        
    }
    
    public void onQueryResourcesSuccessed() {
        if (mUpdateListener != null) {
            mUpdateListener.onQueryResourcesSuccessed();
        }        
    }

    public void onQueryResourcesFailed() {
        if (mUpdateListener != null) {
            mUpdateListener.onQueryResourcesFailed();
        }
    }

    /**
     * Overwrites output with a properties file holding "version" and the comma-joined "files"
     * list, and returns the file's absolute path.
     */
    public String generateResourceManifest(File output, String version, ArrayList<String> files) throws IOException {
        String[] names = files.toArray(new String[files.size()]);
        Properties properties = new Properties();
        properties.setProperty("version", version);
        properties.setProperty("files", join(names, ","));
        FileOutputStream os = new FileOutputStream(output);
        // Properties.store writes the text as a comment line and adds its own timestamp comment.
        properties.store(os, "#Don't Modify this file.");
        os.close();
        return output.getAbsolutePath();        
    }

    /**
     * Uses mLastVersion, the version from the last parsed server reply, so it is meaningful only
     * after parseUpdateResult has succeeded.
     */
    public String generateResourceManifest(ArrayList<String> files) throws IOException {
        File dir = getStageDir();
        File file = new File(dir, MANIFEST);
        return generateResourceManifest(file, mLastVersion, files);
    }

    /**
     * The installed manifest location in the external files directory, as opposed to the copy
     * generated in the stage directory.
     */
    public File getResourceManifestFile() {
        File dir = getExternalFilesDir();
        File file = new File(dir, MANIFEST);
        return file;
    }

    /**
     * Returns null when the manifest is missing or cannot be read; callers treat null as
     * "resources outdated" or as version "".
     */
    public Properties parseResourceManifest() {
        File dir = getExternalFilesDir();
        File file = new File(dir, MANIFEST);
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            Log.i(TAG, "Couldn't open: " + file.getPath());
            return null;
        }
        Properties properties = parseProperties(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * Returns null, not an empty Properties, when loading fails.
     */
    public Properties parseProperties(InputStream is) {
        Properties properties = new Properties();
        try {
            properties.load(is);
        } catch (IOException e) {
            e.printStackTrace();
            properties = null;
        }
        return properties;
    }

    /**
     * Resources count as current only if the installed manifest's version equals the app's version
     * string, compared case-insensitively. A missing manifest counts as outdated.
     */
    public void checkForNewResources() {
        if (mUpdateEnabled) {
            Properties properties = parseResourceManifest();
            if (properties == null) {
                onResourcesOutdated();
            } else {
                String version = properties.getProperty("version", "");
                if (version.equalsIgnoreCase(mVersionString)) {
                    onResourcesUpdated();
                } else {
                    onResourcesOutdated();
                }
            }
        }
    }

    /**
     * "" when there is no manifest or it has no version entry.
     */
    public String getResourceVersion() {
        Properties properties = parseResourceManifest();
        return properties == null ? "" : properties.getProperty("version", "");        
    }
    
    /**
     * Compares the installed resource version with the resource version the server last reported,
     * or with the app version if none was stored. Example: nothing stored, app "12" and manifest
     * "12" count as updated. Without external resources the answer is always true.
     */
    public boolean isResourcesUpdated() {
        if (mExternalResource) {
            String version = getResourceVersion();
            String lastVersion = getLastResourceVersion();
            if (TextUtils.isEmpty(lastVersion)) {
                lastVersion = mVersionString;
            }
            if (!version.equalsIgnoreCase(lastVersion)) {
                return false;
            }     
        }
        return true;
    }

    /**
     * Sends the installed resource version as old_version, "" without a manifest. On a successful
     * parse the listener can read the offered files from getFileList.
     */
    public void askForNewResources() {
        String version = "";
        Properties properties = parseResourceManifest();
        if (properties != null) {
            version = properties.getProperty("version", version);            
        }
        String url = getResourcesUrl(version);
        Log.d(TAG, "Querying resources location: " + url);
        // Cleared first so that getFileList returns null while the query is still pending or after
        // it failed before parsing.
        mFiles = null;
        mHttpClient.get(mContext, url, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "Failure: " + error);
                onQueryResourcesFailed();
            }

            @Override
            public void onSuccess(String response) {
                if (response != null) {
                    System.out.println(response);
                    if (!parseUpdateResult(response)) {
                        onQueryResourcesFailed();
                    } else {
                        onQueryResourcesSuccessed();
                    }
                }
            }
        });
    }

    /**
     * One instance per UnzipTask, reused for every publishProgress call.
     */
    class UnzipProgress {
        int mCurrent;
        UnzipState mState;
    }

    /**
     * mTotalFiles counts only file entries, while the progress value grows by 10 for every entry,
     * directories included.
     */
    public class UnzipState {
        public UpdateFile mUpdateFile;
        public File mFile;
        public File mOutputDir;
        /**
         * Counted before extraction so a listener can scale the progress values; it stays at what
         * was counted if the first pass fails.
         */
        public long mTotalFiles;
        public ArrayList<String> mFiles;
    }

    /**
     * Two passes over the archive: ZipFile counts the file entries, then ZipInputStream extracts
     * them in stream order into mOutputDir. mFiles lists the absolute paths written, and null
     * marks failure.
     */
    protected class UnzipTask extends AsyncTask<UnzipState, UnzipProgress, UnzipState> {

        @Override
        protected UnzipState doInBackground(UnzipState... params) {
            UnzipState state = params[0];
            // Reset because the same state object carries the result, and null is the failure
            // signal.
            state.mFiles = null;
            state.mTotalFiles = 0;
            try {
                // Errors in this counting pass are only logged, and extraction is still attempted
                // below.
                ZipFile zf = new ZipFile(state.mFile);
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    if (!ze.isDirectory()) {
                        state.mTotalFiles ++;
                    }
                }
                zf.close();
            } catch (ZipException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            // If the archive cannot be opened, the state goes back with mFiles still null, which
            // onPostExecute reports as failure.
            FileInputStream is;
            try {
                is = new FileInputStream(state.mFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return state;
            }

            // A stream read goes through entries in file order, so the progress below grows with
            // the order of entries in the archive.
            ZipInputStream zis = new ZipInputStream(is);
            ZipEntry ze;
            state.mFiles = new ArrayList<String>();
            int count;
            byte[] buffer = new byte[4096];

            UnzipProgress progress = new UnzipProgress();
            progress.mState = state;
            progress.mCurrent = 0;

            try {
                while((ze = zis.getNextEntry()) != null) {
                    int current = progress.mCurrent;
                    if (isCancelled()) {
                        break;
                    }
                    // An entry whose name would land outside mOutputDir throws here, and the catch
                    // below fails the whole unzip.
                    File f = resolveInside(state.mOutputDir, ze.getName());
                    if (!ze.isDirectory()) {
                        int total = 0;
                        state.mFiles.add(f.getAbsolutePath());
                        f.getParentFile().mkdirs();
                        FileOutputStream os = new FileOutputStream(f);
                        BufferedOutputStream bos = new BufferedOutputStream(os, buffer.length);
                        int prevProgress = progress.mCurrent;
                        // A cancel stops copying in the middle of an entry and leaves a partial
                        // file. The outer loop then stops at the next entry.
                        while(!isCancelled()) {
                            count = zis.read(buffer, 0, buffer.length);
                            if (count < 0) {
                                break;
                            }
                            bos.write(buffer, 0, count);
                            total += count;
                            // Each entry adds up to 10 to the progress in proportion to the bytes
                            // read. Example: after 2000 of 4000 bytes the value is the entry's
                            // start plus 5.
                            progress.mCurrent = (int)(current + total*10/ze.getSize());
                            // prevProgress is the value at the start of the entry, so once the
                            // entry's share has moved, every further read publishes.
                            if (prevProgress != progress.mCurrent) {
                                publishProgress(progress);
                            }
                        } 
                        bos.flush();
                        bos.close();
                    } else {
                        f.mkdirs();
                    }
                    // Sets the value exactly to the entry's end step, whatever rounding left after
                    // the copy loop.
                    progress.mCurrent = current + 10;
                    publishProgress(progress);
                }
            } catch (IOException e) {
                // An I/O or zip error ends the unzip with mFiles null, and files already written
                // stay on disk.
                e.printStackTrace();
                state.mFiles = null;
                return state;
            }

            try {
                if (zis != null)
                    zis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(UnzipProgress... values) {
            UnzipProgress progress = values[0];
            if (mUpdateListener != null) {
                mUpdateListener.onUnzipProgress(progress.mState, progress.mCurrent);
            }
        }

        /**
         * A cancelled unzip is always reported as failed.
         */
        @Override
        protected void onCancelled(UnzipState result) {
            super.onCancelled(result);
            removeTask(this);
            onUnzipFailed(result);
        }


        /**
         * Success is judged only by whether mFiles is non-null.
         */
        @Override
        protected void onPostExecute(UnzipState result) {
            super.onPostExecute(result);
            removeTask(this);
            if (result.mFiles == null) {
                onUnzipFailed(result);
            } else {
                onUnzipSuccessed(result);
            }
        }
    }

    /**
     * Always extracts into the stage directory and registers the task, so cancelAllTasks can stop
     * it.
     */
    public void unzipFile(UpdateFile uf, File zip) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
        Log.i(TAG, "Unzipping " + uf.mUrl);

        File dir = getStageDir();
        dir.mkdirs();

        UnzipState state = new UnzipState();
        state.mUpdateFile = uf;
        state.mFile = zip;
        state.mOutputDir = dir;

        UnzipTask task = new UnzipTask();
        task.execute(state);
        addTask(task);
    }

    /**
     * One instance per MovePrepareTask; mCurrent counts the files processed, not a percentage.
     */
    class MovePrepareProgress {
        int mCurrent;
        MovePrepareState mState;
    }

    /**
     * mFiles are absolute stage paths. mTopLevelFiles are the distinct first components of their
     * stage-relative paths. mOptimizedFiles is the list to move: the top-level paths alone when
     * that is possible, otherwise every file.
     */
    public class MovePrepareState {
        public File mBaseDir;
        public File mOutputDir;
        public ArrayList<String> mFiles;
        public ArrayList<String> mOptimizedFiles;
        public ArrayList<String> mTopLevelFiles;
    }
    
    /**
     * Works out whether whole top-level entries of the stage directory can be moved at once or
     * every file has to move separately. It moves nothing itself.
     */
    protected class MovePrepareTask extends AsyncTask<MovePrepareState, MovePrepareProgress, MovePrepareState> {

        @Override
        protected MovePrepareState doInBackground(MovePrepareState... params) {
            MovePrepareState state = params[0];
            MovePrepareProgress progress = new MovePrepareProgress();
            progress.mState = state;
            progress.mCurrent = 0;

            String baseDir = state.mBaseDir.getAbsolutePath();
            try {
                baseDir = state.mBaseDir.getCanonicalPath();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            ArrayList<String> files = new ArrayList<String>();
            HashSet<String> topLevels = new HashSet<String>();
            for (String name : state.mFiles) {
                // Converts each absolute stage path to its relative form. Example:
                // ".../stage/res/a.png" gives "res/a.png", with top level "res".
                String relative = getRelativePath(name, baseDir, File.separator);
                files.add(relative);

                // File.separator is used as a regular expression here, which matches literally for
                // "/".
                topLevels.add(relative.split(File.separator)[0]);

                progress.mCurrent ++;
                publishProgress(progress);
            }
            
            // The move counts as clean unless some top-level name already exists in the
            // destination as a directory with children. A top-level name that exists as a file, or
            // as an empty directory, still counts as clean.
            boolean clean = true;
            for (String topLevel: topLevels) {
                File f = new File(state.mOutputDir, topLevel);
                if (f.exists() && f.isDirectory()) {
                    String[] children = f.list();
                    if (children != null && children.length > 0) {
                        clean = false;
                        break;
                    }
                }
            }

            // Filled from a HashSet, so the order need not follow the order of mFiles.
            state.mTopLevelFiles = new ArrayList<String>();
            for (String topLevel: topLevels) {
                state.mTopLevelFiles.add(topLevel);
            }
            
            // When clean, each whole top-level entry in the stage directory stands in for all the
            // files under it.
            if (clean) {
                state.mOptimizedFiles = new ArrayList<String>();
                for (String topLevel: topLevels) {
                    File f = new File(state.mBaseDir, topLevel);
                    state.mOptimizedFiles.add(f.getAbsolutePath());
                }
            } else {
                // The same list object as mFiles, not a copy.
                state.mOptimizedFiles = state.mFiles;
            }

            return state;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(MovePrepareProgress... values) {
            MovePrepareProgress progress = values[0];
            if (mUpdateListener != null) {
                mUpdateListener.onMovePrepareProgress(progress.mState, progress.mCurrent);
            }
        }

        /**
         * A cancelled preparation is reported as a failed move.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeTask(this);
            onMoveFailed();
        }

        /**
         * The result always reaches the listener as prepared, since there is no failure path after
         * the background step.
         */
        @Override
        protected void onPostExecute(MovePrepareState result) {
            super.onPostExecute(result);
            removeTask(this);
            onMovePrepared(result);
        }
    }

    class MoveProgress {
        int mCurrent;
        MoveState mState;
    }

    /**
     * mResult is false as soon as one state fails; mStates is the full array passed in.
     */
    class MoveResult {
        boolean mResult;
        MoveState[] mStates;
    }

    /**
     * mFiles are absolute paths under mBaseDir; each moves to the same relative path under
     * mOutputDir.
     */
    public class MoveState {
        public File mBaseDir;
        public File mOutputDir;
        public ArrayList<String> mFiles;
    }
    
    /**
     * Moves by renaming, state by state, and stops at the first rename that fails. Files moved
     * before that point stay where they went.
     */
    protected class MoveTask extends AsyncTask<MoveState, MoveProgress, MoveResult> {
        
        /**
         * For every file, computes its destination from its path relative to mBaseDir, removes
         * anything at the destination, creates the parent directories and renames. It returns
         * false at the first failed rename, with one progress step published per file moved.
         */
        boolean moveFiles(MoveState state) {
            
            MoveProgress progress = new MoveProgress();
            progress.mState = state;
            progress.mCurrent = 0;

            String baseDir = state.mBaseDir.getAbsolutePath();
            try {
                baseDir = state.mBaseDir.getCanonicalPath();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            String relative;
            for (String name : state.mFiles) {
                relative = getRelativePath(name, baseDir, File.separator);

                // Example: ".../stage/res/a.png" with base ".../stage" goes to
                // "<mOutputDir>/res/a.png".
                File dst = new File(state.mOutputDir, relative);

                // Removes an existing file so the rename can take its place; a non-empty directory
                // is not removed by File.delete.
                dst.delete();

                String parent = dst.getParent();
                if (parent != null) {
                    new File(parent).mkdirs();                    
                }

                File n = new File(name);
                // Any rename failure ends this state's move without touching the remaining files.
                boolean success = n.renameTo(dst);
                if (!success) {
                    return false;
                }

                progress.mCurrent ++;
                publishProgress(progress);
            }
            
            return true;
        }

        /**
         * Runs the states in the given order and stops at the first one that fails.
         */
        @Override
        protected MoveResult doInBackground(MoveState... params) {
            MoveResult result = new MoveResult();
            result.mStates = params;
            result.mResult  = true;
 
            for (MoveState state: params) {
                if (!moveFiles(state)) {
                    result.mResult  = false;
                    break;
                }
            }
            
            return result;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(MoveProgress... values) {
            MoveProgress progress = values[0];
            onMoveProgress(progress.mState, progress.mCurrent);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeTask(this);
            onMoveFailed();
        }

        /**
         * The listener hears success only if every state's files were all moved.
         */
        @Override
        protected void onPostExecute(MoveResult result) {
            super.onPostExecute(result);
            removeTask(this);
            if (result.mResult) {
                onMoveSuccessed();
            } else {
                onMoveFailed();
            }
        }
    }
    
    /**
     * Only runs the preparation in the background; the result reaches onMovePrepared, and the
     * files are moved later by moveFiles.
     */
    public void optimizeMove(ArrayList<String> files, File dest) {
        Log.i(TAG, "Moving files to" + dest.getPath());
        dest.mkdirs();
        File dir = getStageDir();
        
        MovePrepareState state = new MovePrepareState();
        state.mFiles = files;
        state.mBaseDir = dir;
        state.mOutputDir = dest;

        MovePrepareTask task = new MovePrepareTask();
        task.execute(state);
        addTask(task);
    }
    
    /**
     * Moves stage files into dest. The task is not added to mTasks, so cancel() does not stop it.
     */
    public void moveFiles(ArrayList<String> files, File dest) {
        Log.i(TAG, "Moving files to" + dest.getPath());
        dest.mkdirs();
        File dir = getStageDir();
        MoveState state = new MoveState();
        state.mFiles = files;
        state.mBaseDir = dir;
        state.mOutputDir = dest;

        MoveTask task = new MoveTask();
        task.execute(state);
    }
    
    /**
     * Each state supplies its own base and output directories. This task is not registered in
     * mTasks either.
     */
    public void moveFiles(MoveState... states) {
        MoveTask task = new MoveTask();
        task.execute(states);
    }
    
    public void onMoveFailed() {
        if (mUpdateListener != null) {
            mUpdateListener.onMoveFailed();
        }        
    }
    
    public void onMoveSuccessed() {
        if (mUpdateListener != null) {
            mUpdateListener.onMoveSuccessed();
        }        
    }
    
    public void onMoveProgress(MoveState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onMoveProgress(state, current);
        }        
    }

    public void onMovePrepared(MovePrepareState result) {
        if (mUpdateListener != null) {
            mUpdateListener.onMovePrepared(result);
        }
    }

    public void onMovePrepareProgress(MovePrepareState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onMovePrepareProgress(state, current);
        }
    }

    /**
     * Overload that takes a MoveState and forwards to the listener's move progress callback.
     */
    public void onMovePrepareProgress(MoveState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onMoveProgress(state, current);
        }
    }
    
    public void onDeleteFinished(DeleteState[] state) {
        if (mUpdateListener != null) {
            mUpdateListener.onDeleteFinished(state);
        }        
    }
    
    /**
     * Deletes trees in the background and hands the same DeleteState array to onDeleteFinished.
     */
    protected class DeleteTask extends AsyncTask<DeleteState, Void, DeleteState[]> {
        
        /**
         * Removes everything below the directory. It deletes the directory itself only when remove
         * is set and returns that deletion's result, or true when the directory is kept.
         */
        public boolean deleteDirectory(File directory, boolean remove) {      
            if (directory.exists()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            deleteDirectory(file, true);
                        } else {
                            file.delete();
                        }
                    }
                }
            }
            // When the directory is kept, true comes back even if some children could not be
            // deleted.
            return remove ? directory.delete() : true;
        }
                
        /**
         * mRemoveSelf decides for each state whether the root directory goes as well; the results
         * of the deletions are not collected.
         */
        @Override
        protected DeleteState[] doInBackground(DeleteState... params) {
            for (DeleteState state: params) {
                deleteDirectory(state.mFile, state.mRemoveSelf);
            }

            return params;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            removeTask(this);
        }

        /**
         * Runs after every state has been processed, whatever was actually deleted.
         */
        @Override
        protected void onPostExecute(DeleteState[] result) {
            super.onPostExecute(result);
            removeTask(this);
            onDeleteFinished(result);
        }
    }
    
    /**
     * Tries in order the directory remembered in preferences if it still exists, the platform's
     * external files directory, and "<package>/files" under the vendor resources directory. Last
     * comes a "resources" directory beside the app's internal files directory. With allowInternal
     * false, the result may be null or a vendor path that could not be created.
     */
    public File getExternalFilesDir(boolean allowInternal) {

        // Prefer the directory remembered from a previous run
        String last = getLastExternalFilesDirectory();
        // A remembered path that no longer exists or is not a directory is ignored, not removed
        // from preferences.
        if (last.length() > 0) {
            File lastDir = new File(last);
            if (lastDir.exists() && lastDir.isDirectory()) {
                return lastDir;
            }
        }
        
        // Null when external storage is unavailable, which moves on to the fallbacks below.
        File dir = mContext.getExternalFilesDir(null);
        if (dir != null) {
            return dir;
        }

        // Fall back to the vendor resources directory
        if (mVendorResourcesDir != null && mVendorResourcesDir.length() > 0) {
            // The vendor root has to exist already; only the per-package subdirectory is created.
            File vendorDir = new File(mVendorResourcesDir);
            if (vendorDir.exists() && vendorDir.isDirectory()) {
                dir = new File(vendorDir, mContext.getPackageName() + "/files");
                dir.mkdirs();
                if (dir.exists() && dir.isDirectory()) {
                    return dir;
                }                    
            }
        }

        // At this point dir is null, or the vendor path whose creation failed.
        if (!allowInternal) {
            return dir;
        }

        // Last resort: internal storage
        dir = mContext.getFilesDir();
        // The internal fallback is a sibling of the files directory named "resources", created if
        // needed.
        if (dir != null) {
            dir = dir.getParentFile();
            dir = new File(dir, RESOURCES);
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * Allows falling back to internal storage, so a non-null directory comes back as long as the
     * app's files directory is available.
     */
    public File getExternalFilesDir() {
        return getExternalFilesDir(true);
    }

    /**
     * By default the directory itself is deleted too; deleteContent clears mRemoveSelf to keep it.
     */
    public class DeleteState {
        public File mFile;
        public boolean mRemoveSelf = true;
        public boolean mCancelable = false;
    }

    /**
     * Deletes each directory with its contents. The task is not added to mTasks, so cancel() does
     * not stop it.
     */
    public void delete(File... dests) {
        if (dests.length == 0) {
            return;
        }
        DeleteState[] states = new DeleteState[dests.length];
        int i = 0;
        for (File dest: dests) {
            states[i] = new DeleteState();
            states[i].mFile  = dest;
            i ++;
        }

        DeleteTask task = new DeleteTask();
        task.execute(states);
    }
    
    /**
     * Empties each directory and keeps it; this task is registered, so it can be cancelled.
     */
    public void deleteContent(File... dests) {
        if (dests.length == 0) {
            return;
        }
        DeleteState[] states = new DeleteState[dests.length];
        int i = 0;
        for (File dest: dests) {
            states[i] = new DeleteState();
            states[i].mFile  = dest;
            states[i].mRemoveSelf = false;
            i ++;
        }

        DeleteTask task = new DeleteTask();
        task.execute(states);
        addTask(task);
    }

    /**
     * A file in mBaseDir together with a non-null mRecord selects single-file patching, anything
     * else the directory mode driven by mPatch.
     */
    public class PatchState {
        public File mBaseDir;
        public File mPatchFile;
        public SolarPatch mPatch;
        public SolarPatch.Record mRecord;
        public File mOutputDir;
        
        /**
         * Null until the patch finishes. It then lists absolute output paths, with just mOutputDir
         * in single-file mode.
         */
        public ArrayList<String> mFiles;  
    }
    
    public void onPatchProgress(PatchState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onPatchProgress(state, current);
        }        
    }    
    
    public void onPatchSuccessed(PatchState result) {
        if (mUpdateListener != null) {
            mUpdateListener.onPatchSuccessed(result);
        }
    }
    
    public void onPatchFailed(PatchState result) {
        if (mUpdateListener != null) {
            mUpdateListener.onPatchFailed(result);
        }
    }

    /**
     * One instance per ChecksumTask; mCurrent is a percentage of the file length.
     */
    static class ChecksumProgress {
        public ChecksumState mState;
        int mCurrent;
    }

    public class ChecksumState {
        public File mFile;
        public byte[] mDigest;
        public String mHexDigest;
    }

    /**
     * Computes the MD5 of a whole file in 1 MiB reads and stores both the raw bytes and the
     * lowercase hex form.
     */
    protected class ChecksumTask extends AsyncTask<ChecksumState, ChecksumProgress, ChecksumState> {
        
        @Override
        protected ChecksumState doInBackground(ChecksumState... params) {
            
            ChecksumState state = params[0];

            // A task cancelled before it starts returns the state without a digest.
            if (isCancelled()) return state;
            
            ChecksumProgress progress = new ChecksumProgress();
            progress.mState = state;
            progress.mCurrent = 0;

            // Uses the shared MD5 choice, the platform digest or the SecurityProvider fallback.
            MessageDigest digester = null;
            try {
                digester = getMD5MessageDigest();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            RandomAccessFile file;
            try {
                file = new RandomAccessFile(state.mFile, "r");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A missing file returns the state with mDigest and mHexDigest null, and
                // onPostExecute still reports it as finished, so listeners check for null.
                return state;
            }
            byte[] bytes = new byte[1024 * 1024];
            long count;
            // For an empty file the first read returns -1, so the percentage division below is
            // never reached with a zero length.
            long fileLength = state.mFile.length();
            long total = 0;
            try {
                // Example: a 10 MiB file publishes 10, 20, and so on up to 100.
                while (!isCancelled() && (count = file.read(bytes)) > 0) {
                    total += count;
                    digester.update(bytes, 0, (int)count);
                    progress.mCurrent = (int)(total *100/fileLength);
                    publishProgress(progress);
                }
            } catch (IOException e) {
                // After a read error or a cancel, the digest computed below covers only the bytes
                // read so far.
                e.printStackTrace();
            } finally {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // mHexDigest is lowercase, the same case parseUpdateResult gives UpdateFile.mMD5.
            state.mDigest = digester.digest();
            state.mHexDigest = hexify(state.mDigest); 
            
            return state;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(ChecksumProgress... values) {
            ChecksumProgress progress = values[0];
           onChecksumProgress(progress.mState, progress.mCurrent);
        }
        
        @Override
        protected void onCancelled(ChecksumState result) {
           super.onCancelled(result);
           removeTask(this);
           onChecksumCancelled(result);
        }
        
        /**
         * Runs after every finished task, including one that could not open its file.
         */
        @Override
        protected void onPostExecute(ChecksumState result) {
           super.onPostExecute(result);
           removeTask(this);
           onChecksumFinished(result);
        }
    }
    
    public void onChecksumProgress(ChecksumState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onChecksumProgress(state, current);
        }        
    }

    public void onChecksumFinished(ChecksumState state) {
        if (mUpdateListener != null) {
            mUpdateListener.onChecksumFinished(state);
        }        
    }

    public void onChecksumCancelled(ChecksumState state) {
        if (mUpdateListener != null) {
            mUpdateListener.onChecksumCancelled(state);
        }        
    }

    /**
     * Hashes the file in the background and registers the task so cancelAllTasks can stop it.
     */
    public void checksum(File file) {
        ChecksumState state = new ChecksumState();
        state.mFile = file;
        
        ChecksumTask task = new ChecksumTask();
        task.execute(state);
        addTask(task);
    }

    /**
     * Patches in the background. A non-null record with a base that is a file writes output as a
     * single file; otherwise every added and changed record of patch goes into the output
     * directory.
     */
    public void applyPatch(File patchFile, SolarPatch patch, SolarPatch.Record record, File base, File output) {
        PatchState state = new PatchState();
        state.mPatchFile = patchFile;
        state.mPatch = patch;
        state.mRecord = record;
        state.mOutputDir = output;
        state.mBaseDir = base;
        
        PatchTask task = new PatchTask();
        task.execute(state);
        addTask(task);
    }

    public void onUnzipSuccessed(UnzipState result) {
        if (mUpdateListener != null) {
            mUpdateListener.onUnzipSuccessed(result);
        }
    }

    public void onUnzipFailed(UnzipState result) {
        if (mUpdateListener != null) {
            mUpdateListener.onUnzipFailed(result);
        }
    }

    public void onUnzipProgress(UnzipState state, int current) {
        if (mUpdateListener != null) {
            mUpdateListener.onUnzipProgress(state, current);
        }
    }
    
    /**
     * Without permission to read the network state, the SecurityException is treated as being
     * online.
     */
    public boolean isOnline() {
        boolean isOnline;
        ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        try{
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            isOnline = (netInfo != null && netInfo.isConnectedOrConnecting());
        }catch(SecurityException e){
            isOnline = true;
        }
        return isOnline;
    }
    
    /**
     * Tries the platform's hidden FileUtils.setPermissions by reflection, passing -1 for the two
     * trailing arguments. If that method cannot be found, it runs the chmod command with the mode
     * in octal. It returns the method's result or the process exit code. A missing FileUtils class
     * throws from Class.forName.
     */
    public int chmod(File path, int mode) throws Exception {
        Class<?> fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions = null;
        if (fileUtils != null) {
            try {
                setPermissions = fileUtils.getMethod("setPermissions", String.class, int.class, int.class, int.class);
            } catch (Exception e) {
            }
        } 
        int result;
        if (setPermissions != null) {
            // The reflective call is static, so the receiver argument is null.
            result = (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
        } else {
            // The mode is printed in octal with a leading zero. Example: 493 (0755) becomes
            // "0755".
            String[] prog = new String[] {
                "chmod", "0" + Integer.toOctalString(mode), path.getAbsolutePath()
            };
            Process process = Runtime.getRuntime().exec(prog);
            result = process.waitFor();
        }              
        return result;
    }
 
    /**
     * Adds up the uncompressed sizes listed in the zip directory for file entries only. An error
     * returns the sum counted so far, 0 if the archive could not be opened.
     */
    long getZipUncompressedSize(File file) {
        long uncompressedSize = 0;
        try {
            ZipFile zf = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry ze = entries.nextElement();
                if (!ze.isDirectory()) {
                    uncompressedSize += ze.getSize();
                }
            }
            zf.close();
        } catch (ZipException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return uncompressedSize;
    }

}
