/*
 * Base broadcast receiver that runs periodic update checks and hands finished DownloadManager
 * downloads to a subclass. On a connectivity change or its own alarm action, it calls
 * downloadUpdate when the inherited network preference allows, and it keeps a one-shot alarm
 * re-armed every getAlarmDelay milliseconds. On DOWNLOAD_COMPLETE it looks up the download by id
 * and copies the local file into the app's files directory with Okio. It then calls
 * downloadCompleted with the copy's path, the status and the source URI. Subclasses supply the
 * alarm action, the delay, how a download starts and how a completion is handled.
 */
package com.obsatro.malibu.update;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.obsatro.logger.Logger;
import com.obsatro.util.connectivity.NetworkUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public abstract class AbstractUpdateDownloadReceiver extends AbstractUpdateReceiver
{
    private static final String TAG = "AbstractUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Logger.debug(TAG, "onReceived intent action:" + intent.getAction());
        if (isUpdateAction(intent)) {

            // getNetworkPreference comes from the inherited network receiver. For ephemeris it is
            // the stored 1-or-2 download setting.
            if (NetworkUtil.isUsableConnection(context, getNetworkPreference())) {
                Logger.debug(TAG, "Found usable connection, checking for update.");
                downloadUpdate(context);
            } else {
                Logger.debug(TAG, "No usable connection found, skipping check for update.");
            }

            // An alarm-triggered check re-arms the alarm, and the first check arms it. A later
            // connectivity change does not, so a single alarm chain is kept running.
            if (intent.getAction().equals(getAlarmIntentAction()) || !isAlarmSet(context)) {
                Logger.info(TAG, "Rescheduling alarm due to received alarm.");
                setAlarm(context);
            }
        }

        // DownloadManager sends this broadcast for every finished download, not just this app's,
        // so subclasses must filter by id.
        if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE"))
        {
            // Long.MIN_VALUE is the fallback when the extra is missing.
            long id = intent.getLongExtra("extra_download_id", Long.MIN_VALUE);

            Logger.debug(TAG, "Download COMPLETED!!! Download " +
                    "COMPLETED!!! Download COMPLETED!!! Download COMPLETED!!" +
                    "! Download COMPLETED!!! ");

            DownloadManager dlm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);
            Cursor cursor = dlm.query(query);

            if (cursor != null)
            {
                // The query filters on a single id, so the loop normally visits one row. When no
                // row matches, the body is skipped.
                while(cursor.moveToNext())
                {
                    int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    int status = cursor.getInt(columnIndex);
                    int fileUriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                    String downloadedFileLocalUri = cursor.getString(fileUriIdx);

                    if (downloadedFileLocalUri == null) {
                        // No file to copy (e.g. a failed download): the subclass still judges the status.
                        String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        downloadCompleted(context, id, null, status, Uri.parse(downloadUrl));
                        continue;
                    }
                    Uri uri = Uri.parse(downloadedFileLocalUri);
                    InputStream inputStream = null;
                    BufferedSink bufferedSink = null;
                    try {
                        inputStream = context.getContentResolver().openInputStream(uri);
                        Source downloadedFileSource = Okio.source(inputStream);

                        Logger.debug(TAG, "Creating copy of downloaded uri " + downloadedFileLocalUri + " in cachedir as " + uri.getLastPathSegment());

                        // The copy is named after the local URI's last path segment and replaces
                        // any earlier file of that name in getFilesDir().
                        File cachedCopy = new File(context.getFilesDir(), uri.getLastPathSegment());
                        bufferedSink = Okio.buffer(Okio.sink(cachedCopy));

                        // writeAll drains the whole source. flush pushes the buffered bytes to the
                        // file before the size is logged and the path is passed on.
                        bufferedSink.writeAll(downloadedFileSource);
                        bufferedSink.flush();

                        Logger.debug(TAG,"File has " + cachedCopy.length() + "bytes");
                        int urlIndex = cursor.getColumnIndex(DownloadManager.COLUMN_URI);
                        String downloadUrl = cursor.getString(urlIndex);
                        Uri downloadUri = Uri.parse(downloadUrl);
                        if (cachedCopy.getAbsolutePath() != null) {
                            Logger.debug(TAG, "Downloaded file path: " + cachedCopy.getAbsolutePath());
                            // The subclass receives the absolute path of the copy, not the
                            // DownloadManager local URI.
                            downloadCompleted(context, id, cachedCopy.getAbsolutePath(), status, downloadUri);
                        }

                    } catch (FileNotFoundException e) {
                        Logger.exception(e);
                    } catch (IOException e) {
                        Logger.exception(e);
                    } finally {
                        // Both streams are closed on every path. Either may still be null if
                        // opening failed.
                        closeQuietly(bufferedSink);
                        closeQuietly(inputStream);
                    }

                }

                cursor.close();
            } else {
                Logger.exception(new Exception("DownloadManager cursor is null..."));
            }
        }
    }

    private boolean isUpdateAction(@NonNull Intent intent)
    {
        return intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
               intent.getAction().equals(getAlarmIntentAction());
    }

    /**
     * FLAG_NO_CREATE returns null unless a matching PendingIntent already exists (same action,
     * request code 0). This detects an armed alarm without creating one.
     */
    private boolean isAlarmSet(@NonNull Context context)
    {
        Intent updateAlarmIntent = new Intent(getAlarmIntentAction());
        return PendingIntent.getBroadcast(context, 0, updateAlarmIntent, PendingIntent.FLAG_NO_CREATE) != null;
    }

    private void setAlarm(@NonNull Context context)
    {
        Intent updateAlarmIntent = new Intent();
        updateAlarmIntent.setAction(getAlarmIntentAction());
        // Request code 0 and an action-only intent match what isAlarmSet looks up.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateAlarmIntent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm is a one-shot wall-clock alarm that does not wake the device. It fires the
        // alarm action getAlarmDelay ms from now, for example six hours for ephemeris.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + getAlarmDelay(), pendingIntent);
    }

    /**
     * Close errors are logged rather than thrown, so a failed close does not hide the copy result.
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.exception(e);
            }
        }
    }

    /**
     * fileName is the absolute path of the copy, or null when DownloadManager reported no local
     * file. status is the DownloadManager COLUMN_STATUS value.
     */
    protected abstract void downloadCompleted(Context context, long id, String fileName, int status, Uri downloadFromUri);
}
