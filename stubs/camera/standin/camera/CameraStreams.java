/*
 * Stand-in for the Wi-Fi action camera (a device): its two picture streams, the live viewfinder
 * (UDP) and the preview of a video or highlight (TCP). The pictures are plain JPEGs made here
 * with javax.imageio: a colour and a bar that tell the moment.
 */
package standin.camera;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Streams the camera's picture to the phone, at the address the last request came from, while
 * the camera's state asks for it; a frame every 100 ms.
 * <ul>
 * <li>Viewfinder, while it is active: one UDP datagram a frame to the viewfinder port, a 4-byte
 * big-endian float (the recording time in seconds, 0 when not recording) then the JPEG. The
 * picture is grey, or red with a bar growing over each minute while recording.</li>
 * <li>Preview, once for each preview request (video_id, start_secs, length_secs, port): a TCP
 * connection to the port carrying frames of a 1-byte type, a 4-byte pts (ms from the start of
 * the video), a 4-byte length and the payload: type 0 a JPEG for each 100 ms of the stretch (cut
 * at the video's end), each followed by the AAC samples of the video's sound in its 100 ms (type 1,
 * as the video's clip file holds them; none for a time or night lapse, which has no sound), then
 * type 2, the end, with no payload. The picture has the video's colour
 * and a bar as long as the time into the video. An unknown video gives the end alone. A preview
 * stopped or replaced ends its stream without the end.</li>
 * </ul>
 */
class CameraStreams {

    static final int FRAME_MILLIS = 100;
    static final int TYPE_IMAGE = 0;
    static final int TYPE_AUDIO = 1;
    static final int TYPE_END = 2;

    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;
    private static final int BAR_HEIGHT = 20;
    private static final Color IDLE = new Color(60, 60, 60);
    private static final Color RECORDING = new Color(180, 30, 30);

    private final CameraState mState;
    private volatile InetAddress mPhoneAddress;
    private volatile boolean mStopped;
    private Thread mThread;

    CameraStreams(CameraState state) {
        mState = state;
    }

    void setPhoneAddress(InetAddress phoneAddress) {
        mPhoneAddress = phoneAddress;
    }

    void start() {
        mStopped = false;
        mThread = new Thread(this::run, "camera streams");
        mThread.setDaemon(true);
        mThread.start();
    }

    void stop() {
        mStopped = true;
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private void run() {
        Object streamedPreview = null;
        try (DatagramSocket socket = new DatagramSocket()) {
            while (!mStopped) {
                if (mState.isViewfinderActive()) {
                    sendViewfinderFrame(socket);
                }
                Object preview = mState.getPreview();
                if (preview != streamedPreview) {
                    streamedPreview = preview;
                    if (preview != null) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> request = (Map<String, Object>) preview;
                        InetAddress phone = mPhoneAddress;
                        Thread thread = new Thread(() -> streamPreview(request, phone), "camera preview");
                        thread.setDaemon(true);
                        thread.start();
                    }
                }
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // stopped
        }
    }

    private void sendViewfinderFrame(DatagramSocket socket) {
        long recordingMillis = ((Number) mState.statusJson().get("recording_time_ms")).longValue();
        int port = mState.getViewfinderPort();
        InetAddress phone = mPhoneAddress;
        if (port == 0 || phone == null) {
            return;
        }
        float timeSecs = Math.max(0, recordingMillis) / 1000f;
        byte[] jpeg = recordingMillis >= 0 ? jpeg(RECORDING, timeSecs % 60 / 60) : jpeg(IDLE, 0);
        byte[] datagram = ByteBuffer.allocate(4 + jpeg.length).putFloat(timeSecs).put(jpeg).array();
        try {
            socket.send(new DatagramPacket(datagram, datagram.length, phone, port));
        } catch (IOException e) {
            // nobody listens: the frame is lost, as over the air
        }
    }

    private void streamPreview(Map<String, Object> request, InetAddress phone) {
        String videoId = String.valueOf(request.get("video_id"));
        int startMillis = Math.round(number(request, "start_secs") * 1000);
        int endMillis = Math.round((number(request, "start_secs") + number(request, "length_secs")) * 1000);
        float durationSecs;
        boolean muted;
        try {
            CameraState.Video video = mState.getVideo(videoId);
            durationSecs = video.durationSecs;
            muted = video.muted;
        } catch (CameraState.CameraError e) {
            durationSecs = 0;
            muted = true;
            endMillis = startMillis;
        }
        endMillis = Math.min(endMillis, Math.round(durationSecs * 1000));
        Color colour = Color.getHSBColor((videoId.hashCode() & 0xff) / 256f, 0.6f, 0.8f);
        try (Socket socket = new Socket(phone, (int) number(request, "port"));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()))) {
            long audioFrame = 0;
            while (FilesResource.audioFrameUs(audioFrame) < startMillis * 1000L) {
                audioFrame++;
            }
            for (int pts = startMillis; pts < endMillis; pts += FRAME_MILLIS) {
                if (mStopped || mState.getPreview() != request) {
                    return;
                }
                writeFrame(out, TYPE_IMAGE, pts, jpeg(colour, pts / 1000f / durationSecs));
                for (long audioUs; !muted && (audioUs = FilesResource.audioFrameUs(audioFrame))
                        < Math.min(pts + FRAME_MILLIS, endMillis) * 1000L; audioFrame++) {
                    writeFrame(out, TYPE_AUDIO, (int) (audioUs / 1000),
                        FilesResource.audioSample(videoId, audioUs).getBytes(StandardCharsets.UTF_8));
                }
                Thread.sleep(FRAME_MILLIS);
            }
            writeFrame(out, TYPE_END, Math.max(startMillis, endMillis), new byte[0]);
        } catch (IOException | InterruptedException e) {
            // the phone closed the stream
        }
    }

    private static float number(Map<String, Object> request, String key) {
        Object value = request.get(key);
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException("no " + key);
        }
        return ((Number) value).floatValue();
    }

    private static void writeFrame(DataOutputStream out, int type, int pts, byte[] payload) throws IOException {
        out.writeByte(type);
        out.writeInt(pts);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
    }

    /**
     * A picture of one colour with a white bar along the bottom, the given fraction of the width.
     */
    static byte[] jpeg(Color colour, float barFraction) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(colour);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, HEIGHT - BAR_HEIGHT, Math.round(WIDTH * Math.min(1, barFraction)), BAR_HEIGHT);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
