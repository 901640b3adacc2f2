package com.obsatro.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.obsatro.logger.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Class contains utils for accessing disks.
 */
public class DiskUtils {

    private static final String TAG = "DiskUtils";
    /**
     * One megabyte here is 1024 * 1024 bytes. All megabyte results divide by this and truncate
     * toward zero.
     */
    private static final long MEGA_BYTE = 1048576L;
    private static int READ_FILE_BUFFER_SIZE = 1024;
    
    public static final int MIN_STORAGE_MB_REQUIRED = 4;

    /**
     * Gets total space.
     * 
     * @param external Indicates whether the total space is asked for external storage (true) or internal (false).
     * @return Total space AVAILABLE on storage, in megabytes.
     */
    public static int totalSpace(boolean external) {
        final StatFs stats = getStats(external);
        // This multiplies in long before dividing, so volumes over 2 GB do not overflow int.
        long retVal = stats.getBlockCountLong() * stats.getBlockSizeLong();
        // For example, 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes, which gives 7812 MB.
        // The 0.5 is truncated.
        retVal = retVal / MEGA_BYTE;
        return (int) retVal;
    }

    /*
     * Gets free space of the cache directory (in megabytes).
     * 
     * @return Free space, in megabytes. Returns -1 if no space information was found.
     */
    public static int freeSpaceInCache(Context context) {
        final StatFs stats = new StatFs(DiskUtils.getCacheFolderPath(context));
        int retVal = -1;
        if (stats == null) {
            return retVal;
        }
        final long units = stats.getAvailableBlocksLong();
        final long unitsSize = stats.getBlockSizeLong();
        retVal = (int) ((units * unitsSize) / MEGA_BYTE);
        return retVal;
    }

    /**
     * Gets free space for internal or external storage (in megabytes).
     * 
     * @param external Indicates whether the free space is asked for external storage (true) or internal (false).
     * @return Free space, in megabytes. Returns -1 if no space information was found.
     */
    public static int freeSpace(boolean external) {
        // This returns -1 only when external storage is requested but not mounted.
        final StatFs stats = getStats(external);
        int retVal = -1;
        if (stats == null) {
            return retVal;
        }
        final long units = stats.getAvailableBlocksLong();
        final long unitsSize = stats.getBlockSizeLong();
        retVal = (int) ((units * unitsSize) / MEGA_BYTE);
        return retVal;
    }

    /**
     * Gets free space for internal or external storage (in bytes).
     * 
     * @param external Indicates whether the free space is asked for external storage (true) or internal (false).
     * @return Free space, in bytes. Returns -1 if no space information was found.
     */
    public static long freeSpaceBytes(boolean external) {
        final StatFs stats = getStats(external);
        long retVal = -1;
        if (stats == null) {
            return retVal;
        }
        final long units = stats.getAvailableBlocksLong();
        final long unitsSize = stats.getBlockSizeLong();
        // This stays in bytes. There is no megabyte rounding, so small requirements can be
        // compared exactly.
        retVal = units * unitsSize;
        return retVal;
    }

    /**
     * Gets size used on storage.
     * 
     * @param external Indicates whether the busy space is asked for external storage (true) or internal (false).
     * @return Disk busy size, in megabytes.
     */
    public static int busySpace(boolean external) {
        final StatFs stats = getStats(external);
        long total = stats.getBlockCountLong() * stats.getBlockSizeLong();
        long free = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();

        // Available blocks exclude blocks reserved for the system, so those reserved blocks count
        // as used here.
        long used = total - free;
        return (int) (used / MEGA_BYTE);
    }

    /**
     * This returns null when external storage is not mounted. "Internal" means the system root
     * partition, not the app data partition.
     */
    private static StatFs getStats(boolean external) {
        String path = null;
        if (external) {
            if (!isExternalStorageAvailable()) {
                return null;
            }
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            path = Environment.getRootDirectory().getAbsolutePath();
        }
        return new StatFs(path);
    }

    /**
     * This gives stats for the data partition, where app-private files live. getStats(false) gives
     * the root partition instead.
     */
    public static StatFs getDataFolderStats() {
        return new StatFs(Environment.getDataDirectory().getAbsolutePath());
    }

    /**
     * Checks if required disk space is available on internal or external storage.
     * 
     * @param megabytes Quantity of free space required, in megabytes.
     * @param external Indicates whether checking free space on external storage (true) or internal (false).
     * @return true if required number of megabytes is available; false otherwise.
     */
    public static boolean hasAvailableMegabytes(int megabytes, boolean external) {
        // The comparison is strict, so exactly the requested amount counts as not enough. A result
        // of -1 fails any non-negative requirement.
        int freeSpace = freeSpace(external);
        return freeSpace > megabytes;
    }

    public static boolean hasEnoughCacheSpace(int minMegaBytes, Context context) {
        // The comparison is strict. For example, with 4 MB free, a minimum of 4 returns false.
        return minMegaBytes < freeSpaceInCache(context);
    }

    /**
     * Checks if required disk space (in bytes) is available on internal or external storage.
     * 
     * @param bytes Quantity of free space required, in bytes.
     * @param external Indicates whether checking free space on external storage (true) or internal (false).
     * @return true if required number of bytes is available; false otherwise.
     */
    public static boolean hasAvailableBytes(long bytes, boolean external) {
        long freeSpace = freeSpaceBytes(external);
        // The comparison is strict. If external storage is unmounted, -1 makes this false for any
        // non-negative byte count.
        return bytes < freeSpace;
    }

    /**
     * Checks if required disk space (in bytes) is available on the data folder.
     * 
     * @param bytes Quantity of free space required, in bytes.
     * @return true if required number of bytes is available; false otherwise.
     */
    public static boolean hasAvailableBytesInData(long bytes) {
        StatFs stats = getDataFolderStats();
        boolean result = false;
        // The check passes only when free bytes exceed the request. A request of 0 on a full
        // partition returns false.
        if (stats != null) {
            long units = stats.getAvailableBlocksLong();
            long unitsSize = stats.getBlockSizeLong();
            long freeSpace = units * unitsSize;
            result = bytes < freeSpace;
        }
        return result;
    }

    /**
     * Gets internal storage path on Android.
     * 
     * @return Application path to internal storage, as {@link String}
     */
    public static String getApplicationPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Gets the application's cache folder path.
     * 
     * @return Path to the cache folder, as {@link String}
     */
    public static String getCacheFolderPath(Context context) {
        return context.getCacheDir().getAbsolutePath();
    }

    /**
     * Gets external path on Android.
     * 
     * @return Application path to external storage as {@link String}.
     */
    public static String getExternalStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Checks if external storage is available for read and write.
     * 
     * @return True if external storage is available; false otherwise.
     */
    public static boolean isExternalStorageAvailable() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts. Read-only storage (MEDIA_MOUNTED_READ_ONLY) returns false,
        // because callers need write access.
        if (Environment.MEDIA_MOUNTED.equals(state))
            return true;
        else
            return false;
    }

    /**
     * Gets the DCIM folder's path.
     * 
     * @return DCIM folder path.
     */
    public static String getDcimFolderPath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    /**
     * Performs a quick copy of from  one file to other.
     * 
     * @param src source File.
     * @param dst destination file.
     * @return False, if file cannot be copied or an exception occurs; true otherwise.
     */
    public static boolean copyFile(File src, File dst) {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // An existing destination is not deleted. Opening the FileOutputStream below truncates
            // it.
            if (!dst.exists()) {
                dst.createNewFile();
            }
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            // The copy moves at most 1 MB per transferFrom call. For an empty source the chunk
            // size becomes 0 and the loop body never runs.
            long lastBlockBytes = MEGA_BYTE;
            long totalBytes =  inChannel.size();
            long pos = 0;
            lastBlockBytes = Math.min(lastBlockBytes, totalBytes);

            // The loop ends when transferFrom copies nothing, which happens once pos passes the
            // end of the source.
            while (outChannel.transferFrom(inChannel, pos, lastBlockBytes) > 0) {
                pos += lastBlockBytes;
            }
        } catch (IOException ioe) {
            Logger.error(TAG, "Exception in copyFile when doing transfer: " + ioe);
            Logger.exception(ioe);
            return false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Exception in copyFile when closing source channel: " + e);
                    Logger.exception(e);
                }
            }

            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                    Logger.error(TAG, "Exception in copyFile when closing dest channel: " + e);
                    Logger.exception(e);
                }
            }
        }

        return true;
    }

    /**
     * The method takes ownership of source and closes it on every path. It returns destFile even
     * if the copy failed, and errors are only logged.
     */
    public static File copyFile(BufferedInputStream source, String destPathName) {
        File destFile = new File(destPathName);

        OutputStream dest = null;
        BufferedOutputStream bufferedOut = null;
        try {
            dest = new FileOutputStream(destFile);
            bufferedOut = new BufferedOutputStream(dest);

            byte[] bytes = new byte[READ_FILE_BUFFER_SIZE];
            int read;
            while ((read = source.read(bytes)) != -1) {
                bufferedOut.write(bytes, 0, read);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "Exception in copyFile when closing dest stream: " + ex);
        } finally {
            // The buffered stream must close first so its pending bytes flush into dest before
            // dest is closed.
            try {
                if (bufferedOut != null)
                    bufferedOut.close();
                if (dest != null)
                    dest.close();
                if (source != null)
                    source.close();
            } catch (Exception e) {
                Logger.error(TAG, "Exception in copyFile when closing dest stream: " + e);
            }
        }
        return destFile;
    }
    
    /**
     * execute() is synchronous and blocks the calling thread. On Android, network calls on the
     * main thread throw.
     */
    public static void getFileFromHttpRequest(String urlString)
    {
            OkHttpClient client = new OkHttpClient();

            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            try {
                Response response;
                    // The response body stream is handed to copyFile, which closes it.
                    response = client.newCall(request).execute();
                // An error status has no file to save, only its error page.
                if (response.isSuccessful()) {
                    // Saved under the URL's file name in the external storage folder.
                    copyFile(new BufferedInputStream(response.body().byteStream()),
                            getExternalStoragePath() + File.separator + Uri.parse(urlString).getLastPathSegment());
                } else {
                    response.body().close();
                }
            } catch ( IOException e) {
                Log.e(TAG, e.getMessage());
                return;
            }

    }
}
