// Stand-in for the phone's media store (Android's media provider, authority "media"), for its music.
package standin.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import standin.codec.ClipFile;

/**
 * The phone's media store (a stand-in for Android's media provider, authority "media"), for its
 * music: the audio files in the Music folder of the phone's storage, listed as
 * MediaStore.Audio.Media rows (_id, _data, _display_name, title, mime_type) whenever they are
 * asked for, with the caller's projection, selection and order. The phone comes with one song
 * there, a clip file of the codec stand-in (standin.codec.ClipFile): 30 s of MP3 sound, which is
 * what the codec stand-in plays.
 */
public class PhoneMediaStore extends ContentProvider {

    /** The song the phone comes with. */
    static final String SONG = "Summer Ride.mp3";

    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT)");
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File song = new File(music, SONG);
        music.mkdirs();
        if (!song.exists()) {
            ClipFile clip = new ClipFile();
            clip.addTrack(MediaFormat.createAudioFormat("audio/mpeg", 48000, 1));
            byte[] sound = new byte[256];
            for (int sample = 0; sample < 300; sample++) {
                sound[sample % sound.length] = (byte) sample;
                clip.addSample(0, sample * 100000L, 1, sound.clone());
            }
            try {
                clip.write(song);
            } catch (IOException e) {
                throw new IllegalStateException("The phone's storage can't hold its song", e);
            }
        }
        return true;
    }

    /** Audio rows as the files in the Music folder are now; other tables have no rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.getPath().startsWith("/external/audio/media")) {
            return null;
        }
        mDatabase.delete("audio", null, null);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("(?i).*\\.(mp3|m4a|aac|ogg|wav)")) {
                ContentValues row = new ContentValues();
                row.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
                row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
                row.put(MediaStore.Audio.Media.TITLE, name.substring(0, name.lastIndexOf('.')));
                row.put(MediaStore.Audio.Media.MIME_TYPE, name.toLowerCase().endsWith(".mp3") ? "audio/mpeg" : "audio/*");
                mDatabase.insert("audio", null, row);
            }
        }
        return mDatabase.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
