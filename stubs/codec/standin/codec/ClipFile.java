// Stand-in for the phone's media files (MP4 with AVC video and AAC audio): the codec stand-in's clip files.
package standin.codec;

import android.media.MediaFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stands in for the phone's media files (MP4 with AVC video and AAC audio): the clip files that
 * the codec stand-in's extractor reads. A clip is UTF-8 text, one item a line:
 * <pre>
 * CLIP
 * track mime=video/avc width=1280 height=720 frame-rate=30 durationUs=166666L
 * track mime=audio/mp4a-latm sample-rate=48000 channel-count=1 max-input-size=512 durationUs=166666L
 * sample 0 0 1 QS12MA==
 * sample 1 0 1 QS1hMA==
 * </pre>
 * A track line holds the MediaFormat of a track (tracks are numbered from 0 in their order): a
 * value of digits is an int, digits with an L a long, anything else a string. A sample line holds
 * the track, the time in microseconds, the flags (1 = sync) and the Base64 payload, in the order
 * the extractor gives them. The clip lasts the longest durationUs of its tracks.
 */
public final class ClipFile {
    public static final String MAGIC = "CLIP";

    private final List<MediaFormat> mTracks = new ArrayList<>();
    private final List<Sample> mSamples = new ArrayList<>();

    /**
     * One sample of one track.
     */
    public static final class Sample {
        final int mTrack;
        final long mTimeUs;
        final int mFlags;
        final byte[] mData;

        Sample(int track, long timeUs, int flags, byte[] data) {
            mTrack = track;
            mTimeUs = timeUs;
            mFlags = flags;
            mData = data;
        }
    }

    /**
     * @throws IOException when the file can't be read or is not a clip
     */
    public static ClipFile read(String path) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            if (!MAGIC.equals(reader.readLine())) {
                throw new IOException("Not a clip file: " + path);
            }
            ClipFile clip = new ClipFile();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split(" ");
                if (parts[0].equals("track")) {
                    MediaFormat format = new MediaFormat();
                    for (int i = 1; i < parts.length; i++) {
                        String[] keyValue = parts[i].split("=", 2);
                        String value = keyValue[1];
                        if (value.matches("-?\\d+")) {
                            format.setInteger(keyValue[0], Integer.parseInt(value));
                        } else if (value.matches("-?\\d+L")) {
                            format.setLong(keyValue[0], Long.parseLong(value.substring(0, value.length() - 1)));
                        } else {
                            format.setString(keyValue[0], value);
                        }
                    }
                    clip.addTrack(format);
                } else if (parts[0].equals("sample")) {
                    clip.addSample(Integer.parseInt(parts[1]), Long.parseLong(parts[2]), Integer.parseInt(parts[3]),
                            Base64.getDecoder().decode(parts.length > 4 ? parts[4] : ""));
                } else if (!parts[0].isEmpty()) {
                    throw new IOException("Bad clip line: " + line);
                }
            }
            return clip;
        }
    }

    /**
     * Adds a track; only int, long and string values are kept.
     */
    public ClipFile addTrack(MediaFormat format) {
        mTracks.add(format);
        return this;
    }

    public ClipFile addSample(int track, long timeUs, int flags, byte[] data) {
        mSamples.add(new Sample(track, timeUs, flags, data));
        return this;
    }

    public void write(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(MAGIC + "\n");
            for (MediaFormat format : mTracks) {
                StringBuilder line = new StringBuilder("track");
                for (String key : format.getKeys()) {
                    switch (format.getValueTypeForKey(key)) {
                        case MediaFormat.TYPE_INTEGER:
                            line.append(' ').append(key).append('=').append(format.getInteger(key));
                            break;
                        case MediaFormat.TYPE_LONG:
                            line.append(' ').append(key).append('=').append(format.getLong(key)).append('L');
                            break;
                        case MediaFormat.TYPE_STRING:
                            line.append(' ').append(key).append('=').append(format.getString(key));
                            break;
                        default:
                    }
                }
                writer.write(line.append('\n').toString());
            }
            for (Sample sample : mSamples) {
                writer.write("sample " + sample.mTrack + " " + sample.mTimeUs + " " + sample.mFlags + " "
                        + Base64.getEncoder().encodeToString(sample.mData) + "\n");
            }
        }
    }

    List<MediaFormat> getTracks() {
        return mTracks;
    }

    List<Sample> getSamples() {
        return mSamples;
    }

    long getDurationUs() {
        long durationUs = 0;
        for (MediaFormat format : mTracks) {
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
            }
        }
        return durationUs;
    }
}
