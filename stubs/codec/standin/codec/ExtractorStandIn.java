// Stand-in for the phone's media extractor (android.media.MediaExtractor), as a Robolectric shadow.
package standin.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stands in for the phone's media extractor (MediaExtractor): it reads the {@link ClipFile}s of
 * the codec stand-in. Samples come in file order, from the selected tracks only; selecting a
 * track twice is allowed, as on a phone.
 */
@Implements(MediaExtractor.class)
public class ExtractorStandIn {
    private ClipFile mClip;
    private final Set<Integer> mSelectedTracks = new HashSet<>();
    private int mPosition;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // Only the CLIP text format is read here, so an MP4 or other container file, which
        // MediaExtractor reads on a phone, fails with an IOException.
        mClip = ClipFile.read(path);
        mSelectedTracks.clear();
        mPosition = 0;
    }

    @Implementation
    protected int getTrackCount() {
        return mClip == null ? 0 : mClip.getTracks().size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(mClip.getTracks().get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        if (index < 0 || index >= getTrackCount()) {
            throw new IllegalArgumentException("No track " + index);
        }
        mSelectedTracks.add(index);
    }

    @Implementation
    protected void unselectTrack(int index) {
        mSelectedTracks.remove(index);
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        ClipFile.Sample sample = currentSample();
        if (sample == null) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(sample.mData);
        buffer.limit(offset + sample.mData.length);
        buffer.position(offset);
        return sample.mData.length;
    }

    @Implementation
    protected boolean advance() {
        if (currentSample() == null) {
            return false;
        }
        mPosition++;
        return currentSample() != null;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        ClipFile.Sample sample = currentSample();
        return sample == null ? -1 : sample.mTrack;
    }

    @Implementation
    protected long getSampleTime() {
        ClipFile.Sample sample = currentSample();
        return sample == null ? -1 : sample.mTimeUs;
    }

    @Implementation
    protected long getSampleSize() {
        ClipFile.Sample sample = currentSample();
        return sample == null ? -1 : sample.mData.length;
    }

    @Implementation
    protected int getSampleFlags() {
        ClipFile.Sample sample = currentSample();
        return sample == null ? -1 : sample.mFlags;
    }

    @Implementation
    protected void release() {
        mClip = null;
    }

    /**
     * Moves past the samples of tracks that are not selected.
     */
    private ClipFile.Sample currentSample() {
        if (mClip == null) {
            return null;
        }
        List<ClipFile.Sample> samples = mClip.getSamples();
        while (mPosition < samples.size() && !mSelectedTracks.contains(samples.get(mPosition).mTrack)) {
            mPosition++;
        }
        return mPosition < samples.size() ? samples.get(mPosition) : null;
    }
}
