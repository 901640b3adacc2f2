/*
 * Tests MediaTranscoderEngine.mergeVideos on small clips written with ClipFile, whose samples
 * carry ASCII labels such as "A-v0" so the merged output can be searched as text. The first test
 * runs the merge twice, once at 1080p with a separate soundtrack and once at 720p keeping the
 * clips' own sound. Each run checks that the start callback fires once per clip in order, that
 * progress stays in (0, 1], that every frame of both clips is written with clip A before clip B,
 * and which audio ends up in the file. The second test checks that a clip with no video track is
 * refused.
 */
package com.obsatro.malibu.mediakit.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaFormat;

import com.obsatro.malibu.mediakit.model.VideoTranscodeModel;
import com.obsatro.malibu.mediakit.transcoder.format.Android1080pFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.Android720pFormatStrategy;
import com.obsatro.malibu.mediakit.transcoder.format.MediaFormatStrategy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.codec.ClipFile;

/**
 * Below the service: the engine transcodes and merges downloaded clips into one file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaTranscoderEngineTest {
    /**
     * Each clip holds five video frames and, when it has audio, five audio samples.
     */
    private static final int FRAMES = 5;
    /**
     * 33333 µs per frame is one frame at 30 fps, so five frames last 166665 µs.
     */
    private static final long FRAME_US = 33333;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void mergesAClipWithAudioAndOneWithout() throws Exception {
        File withAudio = clip("A", true, true);
        File withoutAudio = clip("B", true, false);
        File soundtrack = soundtrack();
        // As MyStoryUtil.getMediaFormatStrategy makes them for FHD and HD output; the 1080p run
        // has a soundtrack, the 720p run keeps the clips' own sound
        MediaFormatStrategy[] strategies = {new Android1080pFormatStrategy(30), new Android720pFormatStrategy(30)};
        // Indexed like strategies; null means the clips' own audio is kept.
        String[] soundtracks = {soundtrack.getPath(), null};
        for (int run = 0; run < strategies.length; run++) {
            // Each run builds its own engine and listener lists, so the started and progressed
            // checks see only this run's callbacks.
            MediaTranscoderEngine engine = new MediaTranscoderEngine();
            engine.setVideoTranscodeModels(new VideoTranscodeModel[]{
                    new VideoTranscodeModel(withAudio.getPath(), 30), new VideoTranscodeModel(withoutAudio.getPath(), 30)});
            final List<Integer> started = new ArrayList<>();
            final List<Integer> progressed = new ArrayList<>();
            engine.setOnStartedProcessing(new MediaTranscoderEngine.OnStartedProcessing() {
                @Override
                public void onStartedProcessing(int videoIndex) {
                    started.add(videoIndex);
                }
            });
            engine.setProgressCallback(new MediaTranscoderEngine.ProgressCallback() {
                @Override
                public void onProgress(int videoIndex, double progress) {
                    assertTrue(progress > 0 && progress <= 1);
                    progressed.add(videoIndex);
                }
            });
            File output = new File(mFolder.getRoot(), "story" + run + ".mp4");

            engine.mergeVideos(output.getPath(), soundtracks[run], strategies[run]);

            // ISO-8859-1 maps every byte to exactly one char, so the container's binary bytes
            // decode without loss and the ASCII labels can be found with contains and indexOf.
            String written = new String(Files.readAllBytes(output.toPath()), StandardCharsets.ISO_8859_1);
            // Exactly one start per clip, in the order the models were set.
            assertEquals(Arrays.asList(0, 1), started);
            assertTrue(progressed.contains(0) && progressed.contains(1));
            for (int i = 0; i < FRAMES; i++) {
                assertTrue("A-v" + i, written.contains("A-v" + i));
                assertTrue("B-v" + i, written.contains("B-v" + i));
            }
            // A's last frame ("A-v4") comes before B's first ("B-v0"), so the clips are joined in
            // order rather than interleaved.
            assertTrue(written.indexOf("A-v" + (FRAMES - 1)) < written.indexOf("B-v0"));
            // Without a soundtrack, clip A's own first audio sample must survive; with one, the
            // repeated "music" bytes must be present.
            if (soundtracks[run] == null) {
                assertTrue(written.contains("A-a0"));
            } else {
                assertTrue(written.contains("music"));
            }
        }
    }

    @Test
    public void refusesAClipWithoutVideo() throws Exception {
        MediaTranscoderEngine engine = new MediaTranscoderEngine();
        engine.setVideoTranscodeModels(new VideoTranscodeModel[]{new VideoTranscodeModel(clip("C", false, true).getPath(), 30)});

        IllegalArgumentException error = assertThrows(IllegalArgumentException.class, () ->
                engine.mergeVideos(new File(mFolder.getRoot(), "story.mp4").getPath(), null, new Android1080pFormatStrategy()));
        // The message is also the failure text, so an unexpected message shows up in the test
        // report.
        assertTrue(error.getMessage(), error.getMessage().contains("no video track"));
    }

    /**
     * A downloaded 720p30 clip of five frames, as the camera stand-in serves them.
     */
    private File clip(String name, boolean withVideo, boolean withAudio) throws IOException {
        ClipFile clip = new ClipFile();
        // Audio takes track 1 after the video track, or track 0 when the clip has no video; the
        // audio addSample call below uses this index.
        int audioTrack = 0;
        if (withVideo) {
            MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 720);
            video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            video.setLong(MediaFormat.KEY_DURATION, FRAMES * FRAME_US);
            clip.addTrack(video);
            audioTrack = 1;
        }
        if (withAudio) {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 1);
            // Each audio payload is a 4-byte label such as "A-a0", well under 512.
            audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 512);
            audio.setLong(MediaFormat.KEY_DURATION, FRAMES * FRAME_US);
            clip.addTrack(audio);
        }
        for (int i = 0; i < FRAMES; i++) {
            if (withVideo) {
                // The third argument is 1 only for frame 0 of the video, while every audio sample
                // gets 1.
                clip.addSample(0, i * FRAME_US, i == 0 ? 1 : 0, (name + "-v" + i).getBytes(StandardCharsets.US_ASCII));
            }
            if (withAudio) {
                clip.addSample(audioTrack, i * FRAME_US, 1, (name + "-a" + i).getBytes(StandardCharsets.US_ASCII));
            }
        }
        File file = mFolder.newFile(name + ".mp4");
        clip.write(file);
        return file;
    }

    private File soundtrack() throws IOException {
        ClipFile clip = new ClipFile();
        clip.addTrack(MediaFormat.createAudioFormat("audio/mpeg", 48000, 1));
        // 400 bytes hold "music" 80 times over, which gives the 1080p run's contains("music")
        // check its match.
        byte[] music = new byte[400];
        for (int i = 0; i < music.length; i++) {
            music[i] = (byte) "music".charAt(i % 5);
        }
        for (int i = 0; i < 100; i++) {
            // 100 samples 4167 µs apart span 0 to 412533 µs, longer than the two clips together (2
            // × 166665 = 333330 µs).
            clip.addSample(0, i * 4167L, 1, music);
        }
        File file = mFolder.newFile("soundtrack.mp3");
        clip.write(file);
        return file;
    }
}
