/*
 * On a background thread, unpacks the app's bundled zip raw resource into the garbevan_ui folder
 * and writes the current UI version string to a version file there. Unless extractOnly is set, it
 * then POSTs for a manifest of files with SHA-1 sums, downloads each missing or differing file
 * into a scratch folder, verifies every download, and only then copies the downloads over the
 * root. Progress for each phase and the single outcome are posted to the main looper. A volatile
 * cancel flag is checked before each step; once set, it suppresses progress and turns the final
 * result into a cancelled failure.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.garbevan.Config;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.InternalSettings;
import com.garbevan.api.networklmpl.http.HTTPService;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extracts the bundled web UI into the root folder and, online, brings it up to the server's manifest.
 * Callbacks run on the main looper.
 */
public class WebUiResourceUpdateManager {

    /**
     * Manifest endpoint on the game server; also used to build the uri attached to a manifest
     * error.
     */
    private static final String MANIFEST_PATH = "/api/webui/manifest";

    private final Context mContext;
    private final Config mConfig;
    /**
     * Bound to the main looper, so listener calls land on the main thread whichever thread posts
     * them.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private WebUiResourceUpdateManagerListener mListener;
    /**
     * Written by cancel() and read on both the worker and the main thread, hence volatile.
     */
    private volatile boolean mCancelled;

    public WebUiResourceUpdateManager(Context context, Config config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * Root folder of the web UI inside the app's private files directory.
     */
    private static File root(Context context) {
        return new File(context.getFilesDir(), "garbevan_ui");
    }

    /**
     * Static, so callers without an instance, such as ScreenURLs, resolve the same folder through
     * the controller's app context.
     */
    public static File getRootDirectory() {
        return root(GarbevanController.getInstance().getAppContext());
    }

    public static void deleteRootDirectory() {
        delete(getRootDirectory());
    }

    /**
     * Depth-first: children are removed first because File.delete removes only empty directories.
     * listFiles returns null for plain files and missing paths, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public String getHomeScreenUrl() {
        // A file: URI for index.html under the root, whether or not that file exists yet.
        return Uri.fromFile(new File(root(mContext), "index.html")).toString();
    }

    /**
     * Up to date only if the version file's exact UTF-8 text equals
     * InternalSettings.mUiResourceVersion; a missing or unreadable file counts as out of date.
     */
    public boolean isUpToDate() {
        File version = new File(root(mContext), "version");
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(new FileInputStream(version), out, true);
            return out.toString("UTF-8").equals(InternalSettings.mUiResourceVersion);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The field is read on the main thread at each callback, so replacing or clearing it
     * mid-update changes who receives the later events.
     */
    public void setUpdateResourceListener(WebUiResourceUpdateManagerListener listener) {
        mListener = listener;
    }

    /**
     * Only sets the flag; the worker stops at its next step() check, and a copy that is already
     * running finishes first.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Clears any earlier cancel, then runs the whole update on a new thread. Any exception,
     * including the CancellationException from step(), goes to end(null, e), which reports it as
     * cancelled while the flag is set.
     */
    public void automaticUpdateWithManifestUrl(final boolean extractOnly) {
        mCancelled = false;
        new Thread(new Runnable() {
            public void run() {
                try {
                    update(extractOnly);
                } catch (Exception e) {
                    PNLog.e(e);
                    end(null, e);
                }
            }
        }).start();
    }

    private void update(boolean extractOnly) throws Exception {
        File root = root(mContext);
        // The first pass only counts entries, so phase 0 can report i of n.
        int n = 0;
        ZipInputStream zip = new ZipInputStream(mContext.getResources().openRawResource(mConfig.getCustomUIResourceID()));
        while (zip.getNextEntry() != null) {
            n++;
        }
        zip.close();
        // The raw resource is opened again because a ZipInputStream cannot be rewound.
        zip = new ZipInputStream(mContext.getResources().openRawResource(mConfig.getCustomUIResourceID()));
        ZipEntry entry;
        for (int i = 1; (entry = zip.getNextEntry()) != null; i++) {
            step();
            File file = new File(root, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
            } else {
                // Parent folders are created for files too, since zip entries need not list their
                // folders first.
                file.getParentFile().mkdirs();
                // closeIn is false: only the FileOutputStream is closed, and zip stays open for
                // the next entry; the copy stops at the end of the current entry.
                copy(zip, new FileOutputStream(file), false);
            }
            // Phase 0 counts i from 1 to n; e.g. the third of 40 entries reports (0, 3, 40).
            progress(0, i, n);
        }
        zip.close();
        // Written only after all entries, so an extraction cut short does not record the current
        // version.
        copy(new ByteArrayInputStream(InternalSettings.mUiResourceVersion.getBytes("UTF-8")),
                new FileOutputStream(new File(root, "version")), true);
        PNLog.i(LogFilter.DASHBOARD, "Web UI extracted: " + n + " entries.");
        if (extractOnly) {
            end(null, null);
            return;
        }

        step();
        // Fetching the manifest has no measurable progress, so it reports -1 of 0.
        progress(1, -1, 0);
        // A synchronous POST on this worker thread, with an empty parameter list.
        JSONObject json = GarbevanController.getInstance().getHttpService().post(MANIFEST_PATH, new ArrayList<BasicNameValuePair>());
        if (!"ok".equals(json.optString("status"))) {
            // A non-ok status ends with a GarbevanError built as ApiTask builds one, carrying the
            // manifest uri.
            GarbevanError error = new GarbevanError(json.optString("code"), json.optString("message"));
            error.uri = HTTPService.getURI(MANIFEST_PATH);
            end(error, null);
            return;
        }

        JSONArray files = json.getJSONArray("files");
        // Downloads land in a separate scratch folder, cleared first, so the live root is not
        // touched until every download is verified.
        File tmp = new File(mContext.getFilesDir(), "garbevan_ui_download");
        delete(tmp);
        List<JSONObject> fetched = new ArrayList<JSONObject>();
        n = files.length();
        progress(2, 0, n);
        for (int i = 0; i < n; i++) {
            step();
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            File local = new File(root, path);
            // A file is fetched when it is missing locally or its SHA-1 differs; the hex
            // comparison ignores case.
            if (!local.exists() || !sha1(local).equalsIgnoreCase(file.getString("sha1"))) {
                HttpURLConnection connection = (HttpURLConnection) new URL(InternalSettings.mServerURL + "/webui/" + path).openConnection();
                File dst = new File(tmp, path);
                dst.getParentFile().mkdirs();
                try {
                    // For an HTTP error status, getInputStream throws, and the update ends through
                    // the thread's catch.
                    copy(connection.getInputStream(), new FileOutputStream(dst), true);
                } finally {
                    connection.disconnect();
                }
                fetched.add(file);
            }
            // Phase 2 counts every manifest entry, fetched or skipped; e.g. (2, 5, 12) after the
            // fifth of 12.
            progress(2, i + 1, n);
        }

        // Later phases count only fetched files; with none fetched they report 0 of 0 and install
        // nothing.
        n = fetched.size();
        progress(3, 0, n);
        for (int i = 0; i < n; i++) {
            step();
            String path = fetched.get(i).getString("path");
            // The first mismatch ends with invalid_checksum naming the path before any file
            // reaches root; the scratch folder stays until the next run clears it.
            if (!sha1(new File(tmp, path)).equalsIgnoreCase(fetched.get(i).getString("sha1"))) {
                end(new GarbevanError("invalid_checksum", path), null);
                return;
            }
            progress(3, i + 1, n);
        }

        progress(4, 0, n);
        for (int i = 0; i < n; i++) {
            step();
            String path = fetched.get(i).getString("path");
            File dst = new File(root, path);
            dst.getParentFile().mkdirs();
            copy(new FileInputStream(new File(tmp, path)), new FileOutputStream(dst), true);
            progress(4, i + 1, n);
        }
        // The scratch folder is removed only after a full install.
        delete(tmp);
        PNLog.i(LogFilter.DASHBOARD, "Web UI updated: " + n + " files.");
        end(null, null);
    }

    /**
     * Throws rather than returns, so cancellation unwinds any loop and lands in the thread's
     * catch.
     */
    private void step() {
        if (mCancelled) {
            throw new CancellationException();
        }
    }

    private static String sha1(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        // The file is streamed through a digest into a sink that discards its bytes.
        copy(new FileInputStream(file), new DigestOutputStream(new OutputStream() {
            @Override
            public void write(int b) {
            }
        }, digest), true);
        // Signum 1 makes BigInteger treat the digest as unsigned; %040x pads it to 40 hex digits,
        // so a digest starting with zero bytes keeps its leading zeros.
        return String.format("%040x", new BigInteger(1, digest.digest()));
    }

    /** Copies in to out, then closes out, and in too when closeIn. */
    private static void copy(InputStream in, OutputStream out, boolean closeIn) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            // out is closed even after a read or write failure; in is closed only when closeIn is
            // set.
            out.close();
            if (closeIn) {
                in.close();
            }
        }
    }

    /**
     * phase is 0 extract, 1 manifest, 2 download, 3 verify, 4 install.
     */
    private void progress(final int phase, final int progress, final int max) {
        mHandler.post(new Runnable() {
            public void run() {
                WebUiResourceUpdateManagerListener listener = mListener;
                // The flag is read when the post runs, so progress queued before cancel() is
                // dropped too.
                if (!mCancelled && listener != null) {
                    listener.onProgressChanged(phase, progress, max);
                }
            }
        });
    }

    /** Final callback: success when both are null; after cancel() always the cancelled failure. */
    private void end(final GarbevanError error, final Exception exception) {
        mHandler.post(new Runnable() {
            public void run() {
                WebUiResourceUpdateManagerListener listener = mListener;
                // With no listener, the result is dropped.
                if (listener == null) {
                    return;
                }
                // Cancellation is checked first, so even a success or a real error after cancel()
                // is reported as cancelled.
                if (mCancelled) {
                    listener.onFailed(new GarbevanError("cancelled", "Update was cancelled."));
                } else if (exception != null) {
                    listener.onException(exception);
                } else if (error != null) {
                    listener.onFailed(error);
                } else {
                    listener.onSuccess();
                }
            }
        });
    }
}
