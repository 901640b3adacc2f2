package com.obsatro.camera.api.download;

import android.content.Context;
import android.os.AsyncTask;

import com.obsatro.logger.Logger;
import com.obsatro.util.DiskUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * This singleton class caches files downloaded from the camera in a local temporary folder.
 */
public class CameraDownloadCache {

    private static final String TAG = "CameraDownloadCache";

    private static final String TEMPORARY_DOWNLOAD_FOLDER_SUFFIX = "/TomTom/Downloads";

    /**
     * Currently based on 10 minutes.
     */
    public static final long EXPIRY_TEN_MINUTES = (10 * 60 * 1000);

    private static CameraDownloadCache sInstance;

    /**
     * Thread safe init method that needs to be called at least once before the singleton can be accessed.
     * 
     * @param context
     */
    public static synchronized void init(Context context) {
        if (sInstance != null) {
            // A second init throws, so callers must use getInstance once any init has succeeded.
            throw new IllegalStateException("CameraDownloadCache is already initialized, call getInstance() instead of init");
        }

        sInstance = new CameraDownloadCache(context);
    }

    /**
     * Get the downloadcache instance. Make sure to call init(Context) before calling this method.
     * 
     * @return CameraDownloadCache
     */
    public static synchronized CameraDownloadCache getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("CameraDownloadCache not initialized please "
                    + "call init(Context) at least once before calling getInstance()");
        }
        return sInstance;
    }

    // mCache serves as a cache of file-names with the time they are added to cache.
    private HashMap<String, Long> mCache = new HashMap<String, Long>(0);
    private File mTempOutputFolder;

    protected CameraDownloadCache(Context context) {
        mTempOutputFolder = new File(DiskUtils.getCacheFolderPath(context) + TEMPORARY_DOWNLOAD_FOLDER_SUFFIX);
        // mkdirs returns false when the folder already exists, so false is the normal result on
        // later runs.
        boolean createdDirs = mTempOutputFolder.mkdirs();
        Logger.debug(TAG, "Created temp dirs : " + createdDirs);
    }

    /**
     * Get the folder where the cached files are located.
     */
    public File getCacheFolder() {
        return mTempOutputFolder;
    }

    /**
     * Gets a cached camera file from the cache.
     * 
     * @param key
     * @return The file if found, null otherwise
     */
    public File getCachedFile(String key) {
        File file = null;
        File tempFile = new File(mTempOutputFolder, key);
        // An empty file counts as not yet fully downloaded. A hit calls cache, which resets the
        // timestamp, so the ten-minute expiry restarts from this access.
        if (tempFile.exists() && tempFile.length() != 0) {
            // only if the file is not empty (when it is downloaded completely) the file will be cached.
            file = tempFile;
            // put it back into cache.
            cache(key);
            Logger.debug(TAG, "getCachedFile: Camera file exists: " + key);
        } else {
            Logger.debug(TAG, "getCachedFile: Camera file not exists: " + key);
        }
        return file;
    }

    /**
     * Method which adds each downloaded file to the cache.
     * 
     * @param fileName
     */
    public void cache(String fileName) {
        // only cache the fileName if the file exists and is not empty.
        File tempFile = new File(mTempOutputFolder, fileName);
        if (tempFile.exists() && tempFile.length() != 0) {
            // Caching a name that is already present overwrites its time, so expiry is measured
            // from the most recent call.
            mCache.put(fileName, System.currentTimeMillis());
            Logger.debug(TAG, "Cached camera file with name " + fileName);
        } else {
            Logger.debug(TAG, "Cannot cache camera file with name " + fileName);
        }
    }

    /**
     * This method clears the caches of those files which have expired the cache limit.
     */
    public void clearDirtyCache() {
        Logger.debug(TAG, "Clearing expired files from cache.");
        if (mCache.size() == 0) {
            Logger.debug(TAG, "Nothing to clear.");
        } else {
            new AsyncTask<Void, Void, Void>() {

                private ArrayList<String> filePathsToDelete;
                private int numberOfFilesDeleted = 0;
                private int numberOfFilesNotDeleted = 0;

                @Override
                protected void onPreExecute() {
                    // caching the file path which are about to be deleted
                    filePathsToDelete = new ArrayList<String>(0);
                    // The keys are copied to an array first because removing entries from mCache
                    // while iterating its key set would throw ConcurrentModificationException.
                    Set<String> keys = mCache.keySet();
                    String[] filePathKeys = new String[keys.size()];
                    keys.toArray(filePathKeys);

                    for (String path : filePathKeys) {
                        long currentTime = System.currentTimeMillis();
                        long cacheTime = mCache.get(path);
                        long timeLapse = (currentTime - cacheTime);

                        // The check is inclusive. Example: an entry cached at 1,000,000 ms and
                        // checked at 1,600,000 ms has a lapse of 600,000 ms, so it expires.
                        if (timeLapse >= getExpiryTenMinutes()) {
                            filePathsToDelete.add(path);
                            // removing the path from within the caches
                            mCache.remove(path);
                        }
                    }
                    // Selection runs in onPreExecute, on the main thread, so mCache is only
                    // changed from that thread here. Only the file deletion runs in the
                    // background.
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // deleting the files from the file system.
                    for (String path : filePathsToDelete) {
                        File fileToDelete = new File(mTempOutputFolder, path);
                        if (fileToDelete.delete()) {
                            numberOfFilesDeleted++;
                        } else {
                            numberOfFilesNotDeleted++;
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {

                    // Once no tracked entries remain, cleanCache empties the whole folder,
                    // including files that were never tracked.
                    if (mCache.size() == 0) {
                        Logger.debug(TAG, "clearDirtyCache: No files left in cache so calling clean.");
                        cleanCache();
                    }

                    Logger.debug(TAG, "clearDirtyCache: total Files expired: " + (numberOfFilesNotDeleted + numberOfFilesDeleted));
                    Logger.debug(TAG, "clearDirtyCache: expired Files that deleted successfully: " + numberOfFilesDeleted);
                    Logger.debug(TAG, "clearDirtyCache: expired Files for which deletion failed: " + numberOfFilesNotDeleted);
                    super.onPostExecute(result);
                };
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Public method to clean the caches and local files.
     */
    public void cleanCache() {
        // listFiles returns null when the folder is missing or cannot be read. That case and an
        // empty folder both skip cleaning.
        if (mTempOutputFolder == null || mTempOutputFolder.listFiles() == null || !(mTempOutputFolder.listFiles().length > 0)) {
            Logger.debug(TAG, "cleanCache: no temporary files!");
        } else {
            Logger.debug(
                    TAG,
                    "Will Delete this number of Files: "
                            + (mTempOutputFolder.listFiles() != null ? mTempOutputFolder.listFiles().length : 0));
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected void onPreExecute() {
                    // clearing the mCache caches
                    mCache.clear();
                    Logger.debug(TAG, "Cache cleaned!");
                    super.onPreExecute();
                };

                @Override
                protected Void doInBackground(Void... params) {
                    // delete the files within mTempOutputFolder
                    for (File f : CameraDownloadCache.this.mTempOutputFolder.listFiles()) {
                        f.delete();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Returns the number of file-names stored in cache.
     */
    public int getCacheSize() {
        return mCache.size();
    }

    /**
     * Returns the value of the cache-expiration constant.
     * 
     * @return The expiration value for ten minutes (ms)
     */
    protected long getExpiryTenMinutes() {
        // clearDirtyCache reads the expiry through this method, so a subclass can override it to
        // change the expiry time.
        return EXPIRY_TEN_MINUTES;
    }

}
