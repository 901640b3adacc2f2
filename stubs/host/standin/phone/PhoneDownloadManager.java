/*
 * Stand-in for the phone's download service behind android.app.DownloadManager (Robolectric only
 * records requests): an enqueued download really fetches its URL over HTTP, on a background
 * thread, into its destination file, or into the download service's own storage when it has none;
 * query() reports status, reason, sizes and local URI as Android does (a file URI for a file
 * destination, content://downloads/my_downloads/<id> otherwise, which the content resolver opens);
 * remove() deletes a download and its file; when a download ends, successful or not,
 * ACTION_DOWNLOAD_COMPLETE is broadcast to the app with its id.
 */
package standin.phone;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download service, one per app run: downloads are shared by every DownloadManager instance,
 * and their ids grow over all runs, as the phone's do.
 */
@Implements(DownloadManager.class)
public class PhoneDownloadManager {
    private static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * The cursor has only these columns, so asking it for another column, such as
     * COLUMN_LOCAL_FILENAME or COLUMN_MEDIAPROVIDER_URI, throws in this stub, unlike Android,
     * whose download cursor includes them.
     */
    private static final String[] COLUMNS = {
            DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE, DownloadManager.COLUMN_DESCRIPTION,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP};

    private static final Object sLock = new Object();
    private static final Map<Long, Download> sDownloads = new LinkedHashMap<>();
    private static Application sApplication;
    private static File sStorage;
    private static long sLastId;

    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Download download;
        synchronized (sLock) {
            Application application = RuntimeEnvironment.getApplication();
            if (sApplication != application) {
                sApplication = application;
                sDownloads.clear();
                sStorage = createStorage();
            }
            download = new Download(++sLastId, request, application);
            sDownloads.put(download.mId, download);
        }
        if (download.mDestination == null) {
            final File file = download.mFile;
            // On the main thread, where the app opens it: the resolver's table is for one thread
            new Handler(Looper.getMainLooper()).post(() -> Shadows.shadowOf(download.mApplication.getContentResolver())
                    .registerInputStreamSupplier(download.getLocalUri(), () -> {
                        try {
                            return new FileInputStream(file);
                        } catch (final FileNotFoundException e) {
                            // No file (the download failed): the provider reports it as Android's does
                            return new InputStream() {
                                @Override
                                public int read() throws IOException {
                                    throw e;
                                }
                            };
                        }
                    }));
        }
        Thread thread = new Thread(download::run, "Download " + download.mId);
        thread.setDaemon(true);
        thread.start();
        return download.mId;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (sLock) {
            // Rows come in enqueue order, and any ordering set on the query is ignored, unlike
            // Android, which sorts by last-modified time, newest first, unless the query asks
            // otherwise.
            for (Download download : sDownloads.values()) {
                if ((ids == null || contains(ids, download.mId))
                        && (statusFlags == null || (statusFlags & download.mStatus) != 0)) {
                    cursor.addRow(download.row());
                }
            }
        }
        return cursor;
    }

    @Implementation
    protected int remove(long... ids) {
        int removed = 0;
        synchronized (sLock) {
            for (long id : ids) {
                Download download = sDownloads.remove(id);
                if (download != null) {
                    download.mRemoved = true;
                    download.mFile.delete();
                    removed++;
                }
            }
        }
        return removed;
    }

    private static File createStorage() {
        try {
            return Files.createTempDirectory("downloads").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean contains(long[] ids, long id) {
        for (long value : ids) {
            if (value == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * One download: its request, where it goes and how far it got.
     */
    private static class Download {
        final long mId;
        final Application mApplication;
        final Uri mUri;
        final Uri mDestination;
        final File mFile;
        final CharSequence mTitle;
        final CharSequence mDescription;
        final String mMimeType;
        final List<Pair<String, String>> mHeaders;
        int mStatus = DownloadManager.STATUS_PENDING;
        int mReason;
        long mTotalSize = -1;
        long mBytesSoFar;
        long mLastModified = System.currentTimeMillis();
        volatile boolean mRemoved;

        Download(long id, DownloadManager.Request request, Application application) {
            mId = id;
            mApplication = application;
            mUri = ReflectionHelpers.getField(request, "mUri");
            mDestination = ReflectionHelpers.getField(request, "mDestinationUri");
            mTitle = ReflectionHelpers.getField(request, "mTitle");
            mDescription = ReflectionHelpers.getField(request, "mDescription");
            mMimeType = ReflectionHelpers.getField(request, "mMimeType");
            mHeaders = new ArrayList<>(ReflectionHelpers.<List<Pair<String, String>>>getField(request, "mRequestHeaders"));
            String name = mUri.getLastPathSegment() != null ? mUri.getLastPathSegment() : "download";
            mFile = mDestination != null ? new File(mDestination.getPath()) : new File(sStorage, id + "-" + name);
        }

        Uri getLocalUri() {
            return mDestination != null ? Uri.fromFile(mFile) : Uri.withAppendedPath(DOWNLOADS_URI, String.valueOf(mId));
        }

        Object[] row() {
            return new Object[] {mId, mTitle != null ? mTitle.toString() : mUri.getLastPathSegment(),
                    mDescription != null ? mDescription.toString() : "", mUri.toString(), mMimeType, mTotalSize,
                    getLocalUri().toString(), mStatus, mReason, mBytesSoFar, mLastModified};
        }

        void run() {
            synchronized (sLock) {
                mStatus = DownloadManager.STATUS_RUNNING;
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(mUri.toString()).openConnection();
                for (Pair<String, String> header : mHeaders) {
                    connection.addRequestProperty(header.first, header.second);
                }
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    finish(DownloadManager.STATUS_FAILED,
                            code >= 400 && code < 600 ? code : DownloadManager.ERROR_UNHANDLED_HTTP_CODE);
                    return;
                }
                synchronized (sLock) {
                    mTotalSize = connection.getContentLengthLong();
                }
                mFile.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(mFile)) {
                    byte[] buffer = new byte[8192];
                    for (int read; !mRemoved && (read = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, read);
                        synchronized (sLock) {
                            mBytesSoFar += read;
                        }
                    }
                }
                synchronized (sLock) {
                    mTotalSize = mBytesSoFar;
                }
                finish(DownloadManager.STATUS_SUCCESSFUL, 0);
            } catch (IOException e) {
                // Every IOException, from the network or from writing the file, fails the download
                // at once with ERROR_HTTP_DATA_ERROR, unlike Android, which reports storage
                // problems with their own reasons such as ERROR_FILE_ERROR.
                finish(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_HTTP_DATA_ERROR);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        private void finish(int status, int reason) {
            synchronized (sLock) {
                mStatus = status;
                mReason = reason;
                mLastModified = System.currentTimeMillis();
            }
            synchronized (sLock) {
                if (mRemoved || RuntimeEnvironment.getApplication() != mApplication) {
                    mFile.delete();
                    return;
                }
            }
            final Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(mApplication.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, mId);
            new Handler(Looper.getMainLooper()).post(() -> mApplication.sendBroadcast(intent));
        }
    }
}
