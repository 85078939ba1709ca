/*
 * Builds a text-and-progress-bar layout in code, creates one UpdateManager, and picks the flow
 * from the intent's EXTRA_ACTION. Both flows advance only through listener callbacks. mPending is
 * the queue of files still to fetch, and downloadNext takes them one at a time, so each file is
 * downloaded and unpacked before the next starts. mStaged gathers every staged path for install.
 * Any failure shows a message, sets RESULT_CANCELED and finishes.
 */
package com.velmenex.sdk.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The update screen that UpdateManager.updateApp and updateResource start: it drives one
 * UpdateManager and shows what it does and how far it is.
 * APK: check, download the APK, hand it to the package installer.
 * Resources: ask, download each file, unzip packages or apply patches into the stage folder,
 * write the manifest and move everything into the resource folder.
 */
public class UpdateActivity extends Activity {
    private static final String TAG = "UpdateActivity";
    /**
     * Intent extra holding an UpdateManager.Action value; when it is absent, the flow is
     * UPDATE_APK.
     */
    public static final String EXTRA_ACTION = "com.velmenex.sdk.update.action";

    private UpdateManager mManager;
    private TextView mText;
    private ProgressBar mProgress;
    /**
     * Files still to download, taken from the front by downloadNext.
     */
    private final ArrayList<UpdateManager.UpdateFile> mPending = new ArrayList<UpdateManager.UpdateFile>();
    /**
     * Paths of files that unzipping or patching placed in the stage folder, plus the manifest that
     * install adds.
     */
    private final ArrayList<String> mStaged = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mText = new TextView(this);
        mProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        mProgress.setMax(100);
        layout.addView(mText);
        layout.addView(mProgress);
        setContentView(layout);

        mManager = new UpdateManager(this);
        mManager.setAction(getIntent().getIntExtra(EXTRA_ACTION, UpdateManager.Action.UPDATE_APK));
        mManager.setListener(new Listener());
        if (mManager.getAction() == UpdateManager.Action.UPDATE_RESOURCE) {
            show("Checking resources", 0);
            mManager.askForNewResources();
        } else {
            show("Checking for a new version", 0);
            mManager.checkForNewVersion();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the manager's tasks whenever the screen closes, including after fail() or a
        // successful finish().
        mManager.cancelAllTasks();
        super.onDestroy();
    }

    private void show(String text, int progress) {
        Log.i(TAG, text + " " + progress + "%");
        mText.setText(text);
        mProgress.setProgress(progress);
    }

    /**
     * Ends the whole flow; the message shows only briefly because finish follows.
     */
    private void fail(String text) {
        show(text, 0);
        setResult(RESULT_CANCELED);
        finish();
    }

    private void downloadNext() {
        // Only the resource flow gets here with an empty queue, because the APK flow finishes on
        // download success. That happens after the last unzip or patch succeeds, or at once when
        // the query listed no files.
        if (mPending.isEmpty()) {
            install();
            return;
        }
        // Removed before the download starts, so the next call moves on to the following file.
        UpdateManager.UpdateFile uf = mPending.remove(0);
        show("Downloading " + uf.mName, 0);
        try {
            mManager.downloadFile(uf);
        } catch (Exception e) {
            fail("Cannot download " + uf.mName + ": " + e);
        }
    }

    /** Writes the resource manifest beside the staged files and moves them all into place. */
    private void install() {
        try {
            String stage = mManager.getStageDir().getCanonicalPath();
            ArrayList<String> names = new ArrayList<String>();
            for (String path : mStaged) {
                // Each staged path becomes a name relative to the canonical stage folder before
                // the manifest lists it.
                names.add(UpdateManager.getRelativePath(path, stage, File.separator));
            }
            // The manifest's path joins mStaged so that it is moved along with the resources.
            mStaged.add(mManager.generateResourceManifest(names));
        } catch (IOException e) {
            fail("Cannot write the resource manifest: " + e);
            return;
        }
        show("Installing resources", 0);
        mManager.moveFiles(mStaged, mManager.getExternalFilesDir());
    }

    private class Listener extends UpdateManager.DefaultUpdateListener {
        @Override
        public void onNewVersionAvailable() {
            // Queues only the first APK entry; any other files in the list are ignored in this
            // flow.
            for (UpdateManager.UpdateFile uf : mManager.getFileList()) {
                if (uf.mType == UpdateManager.UpdateFile.TYPE_APK) {
                    mPending.add(uf);
                    downloadNext();
                    return;
                }
            }
            fail("No package for the new version");
        }

        @Override
        public void onNoVersionAvailable() {
            // setResult is not called here, so the caller gets Activity's default RESULT_CANCELED.
            show("Up to date", 100);
            finish();
        }

        @Override
        public void onQueryResourcesSuccessed() {
            // Queues every listed file in list order.
            mPending.addAll(mManager.getFileList());
            downloadNext();
        }

        @Override
        public void onQueryResourcesFailed() {
            fail("Cannot ask for resources");
        }

        @Override
        public void onDownloadProgress(UpdateManager.UpdateFile uf, long pos) {
            // Percent of bytes received: pos 3,000,000 of mSize 12,000,000 gives 25. Multiplying
            // before dividing keeps integer division from yielding 0, and an unknown size of 0
            // shows 0.
            show("Downloading " + uf.mName, uf.mSize > 0 ? (int) (pos * 100 / uf.mSize) : 0);
        }

        @Override
        public void onDownloadSuccess(UpdateManager.UpdateFile uf, File file) {
            // Hands the APK to the system installer as a file Uri in a new task and finishes with
            // RESULT_OK; installation continues outside this activity.
            if (uf.mType == UpdateManager.UpdateFile.TYPE_APK) {
                show("Installing " + uf.mName, 100);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                setResult(RESULT_OK);
                finish();
            } else if (uf.mType == UpdateManager.UpdateFile.TYPE_PATCH) {
                show("Patching", 0);
                SolarPatch patch = new SolarPatch();
                try {
                    // Parses the patch file first; a parse failure ends the flow before anything
                    // is written.
                    patch.parse(file);
                } catch (Exception e) {
                    fail("Bad patch " + uf.mName + ": " + e);
                    return;
                }
                // Completion comes back through onPatchProgress, onPatchSuccessed or
                // onPatchFailed.
                mManager.applyPatch(file, patch, null, mManager.getExternalFilesDir(), mManager.getStageDir());
            } else {
                show("Unzipping " + uf.mName, 0);
                try {
                    // Any type other than APK or PATCH is unpacked as a zip.
                    mManager.unzipFile(uf, file);
                } catch (Exception e) {
                    fail("Cannot unzip " + uf.mName + ": " + e);
                }
            }
        }

        @Override
        public void onDownloadError(UpdateManager.UpdateFile uf, File file) {
            fail("Download failed: " + uf.mName);
        }

        @Override
        public void onUnzipProgress(UpdateManager.UnzipState state, int progress) {
            // With 20 files, progress 100 gives 100 * 10 / 20 = 50. Math.max avoids dividing by
            // zero when the total is 0, and Math.min caps the value at 100.
            show("Unzipping " + state.mUpdateFile.mName, (int) Math.min(100, progress * 10 / Math.max(1, state.mTotalFiles)));
        }

        @Override
        public void onUnzipSuccessed(UpdateManager.UnzipState state) {
            // Staged paths accumulate across files until install uses them.
            mStaged.addAll(state.mFiles);
            downloadNext();
        }

        @Override
        public void onUnzipFailed(UpdateManager.UnzipState state) {
            fail("Cannot unzip " + state.mFile.getName());
        }

        @Override
        public void onPatchProgress(UpdateManager.PatchState state, int current) {
            show("Patching", current);
        }

        @Override
        public void onPatchSuccessed(UpdateManager.PatchState state) {
            mStaged.addAll(state.mFiles);
            downloadNext();
        }

        @Override
        public void onPatchFailed(UpdateManager.PatchState state) {
            fail("Cannot apply " + state.mPatchFile.getName());
        }

        @Override
        public void onMoveProgress(UpdateManager.MoveState state, int current) {
            // Counts moved files: 3 of 12 shows 25. Math.max avoids dividing by zero for an empty
            // list.
            show("Installing resources", current * 100 / Math.max(1, state.mFiles.size()));
        }

        @Override
        public void onMoveSuccessed() {
            show("Resources updated", 100);
            // Tells the manager that the resources are in place before returning RESULT_OK.
            mManager.onResourcesUpdated();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onMoveFailed() {
            fail("Cannot install the resources");
        }
    }
}
