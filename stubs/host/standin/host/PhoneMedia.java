// Stand-in for the phone's media player (Android's media framework), for the app's own videos.
package standin.host;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's media player (a stand-in for Android's media framework): Robolectric's MediaPlayer
 * plays only media it has been told about. This tells it about the app's own videos
 * (android.resource://package/id or .../raw/name): each plays for the length its MP4 file states
 * (the movie header's duration), on the main looper's clock, then completes.
 */
final class PhoneMedia {

    private PhoneMedia() {
    }

    static void install(final Context context) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                Uri uri = Uri.parse((String) ReflectionHelpers.getField(dataSource, "dataSource"));
                if (!"android.resource".equals(uri.getScheme())) {
                    return null;
                }
                Resources resources = context.getResources();
                String last = uri.getLastPathSegment();
                int id = last.matches("\\d+") ? Integer.parseInt(last)
                        : resources.getIdentifier(last, "raw", uri.getAuthority());
                try (InputStream in = resources.openRawResource(id)) {
                    return new ShadowMediaPlayer.MediaInfo(durationMillis(readAll(in)), 0);
                } catch (IOException | Resources.NotFoundException e) {
                    return null;
                }
            }
        });
    }

    /** The duration in the MP4 movie header (mvhd): timescale units turned into milliseconds. */
    private static int durationMillis(byte[] mp4) throws IOException {
        for (int i = 4; i + 32 <= mp4.length; i++) {
            if (mp4[i] == 'm' && mp4[i + 1] == 'v' && mp4[i + 2] == 'h' && mp4[i + 3] == 'd') {
                ByteBuffer header = ByteBuffer.wrap(mp4, i + 4, mp4.length - i - 4);
                int version = header.get() & 0xff;
                header.position(header.position() + 3 + (version == 1 ? 16 : 8));
                long timescale = header.getInt() & 0xffffffffL;
                long duration = version == 1 ? header.getLong() : header.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / Math.max(1, timescale));
            }
        }
        throw new IOException("not an MP4 file");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
