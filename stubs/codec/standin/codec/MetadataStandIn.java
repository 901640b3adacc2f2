// Stand-in for the phone's metadata reader (android.media.MediaMetadataRetriever), as a Robolectric shadow.
package standin.codec;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.IOException;

/**
 * Stands in for the phone's metadata reader (MediaMetadataRetriever) on the codec stand-in's
 * {@link ClipFile}s: their duration in milliseconds and their video rotation. Other files keep
 * Robolectric's behaviour (metadata registered by a test, else none).
 */
@Implements(MediaMetadataRetriever.class)
public class MetadataStandIn extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        try {
            ClipFile clip = ClipFile.read(path);
            addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(clip.getDurationUs() / 1000));
            for (MediaFormat format : clip.getTracks()) {
                if (format.containsKey("rotation-degrees")) {
                    addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(format.getInteger("rotation-degrees")));
                }
            }
        } catch (IOException e) {
            // not a clip
        }
        super.setDataSource(path);
    }
}
