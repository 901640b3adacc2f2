package com.obsatro.camera.preview;

import com.obsatro.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The phone's end of the preview stream: a TCP server on a free port, which the camera is asked to
 * connect to (PreviewCommand's port). The camera sends each asked clip on a connection of its own,
 * as frames of a 1-byte type, a 4-byte big-endian pts (milliseconds from the start of the original
 * video), a 4-byte big-endian payload length and the payload. Type 0 is a JPEG image and type 2
 * the end of the clip, after which the camera closes the connection. Type 1 is an AAC frame of
 * the clip's sound (AAC-LC, 48 kHz, stereo); the frames come in the order of their pts. A frame
 * of any other type is skipped. The frames go into the PreviewBuffer.
 */
public class CameraPreviewStreamServer {

    private static final String TAG = "CameraPreviewStreamServer";

    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_END = 2;

    private final PreviewBuffer mPreviewBuffer;
    private ServerSocket mServerSocket;
    private Socket mSocket;
    private Thread mThread;

    public CameraPreviewStreamServer(PreviewBuffer previewBuffer) {
        mPreviewBuffer = previewBuffer;
    }

    /**
     * Opens the server on a free port and accepts the camera's connections on a thread of its own.
     *
     * @return whether it listens
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return true;
        }
        try {
            mServerSocket = new ServerSocket(0);
        } catch (IOException e) {
            Logger.error(TAG, "Cannot open the preview stream server: " + e.getMessage());
            return false;
        }
        final ServerSocket serverSocket = mServerSocket;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve(serverSocket);
            }
        }, TAG);
        mThread.start();
        return true;
    }

    public synchronized boolean isRunning() {
        return mServerSocket != null;
    }

    /**
     * @return the port it listens on, 0 when it does not
     */
    public synchronized int getPort() {
        return mServerSocket != null ? mServerSocket.getLocalPort() : 0;
    }

    /**
     * Closes the server and the current connection; nothing more goes into the buffer.
     */
    public synchronized void stop() {
        if (mServerSocket == null) {
            return;
        }
        closeQuietly(mServerSocket);
        closeQuietly(mSocket);
        mThread.interrupt();
        mServerSocket = null;
        mSocket = null;
        mThread = null;
    }

    private void serve(ServerSocket serverSocket) {
        try {
            while (!serverSocket.isClosed()) {
                Socket socket = serverSocket.accept();
                synchronized (this) {
                    if (mServerSocket != serverSocket) {
                        closeQuietly(socket);
                        return;
                    }
                    mSocket = socket;
                }
                try {
                    readClip(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
                } catch (IOException e) {
                    Logger.warning(TAG, "Preview clip failed: " + e.getMessage());
                } finally {
                    closeQuietly(socket);
                }
            }
        } catch (IOException e) {
            if (!serverSocket.isClosed()) {
                Logger.error(TAG, "Preview stream failed: " + e.getMessage());
            }
        } catch (InterruptedException e) {
            Logger.debug(TAG, "Preview stream server stopped");
        }
    }

    /**
     * Reads one clip's frames into the buffer, up to its end.
     */
    private void readClip(DataInputStream in) throws IOException, InterruptedException {
        boolean first = true;
        while (true) {
            final int type;
            try {
                type = in.readUnsignedByte();
            } catch (EOFException e) {
                Logger.warning(TAG, "Preview stream closed before its end");
                return;
            }
            final int pts = in.readInt();
            final byte[] payload = readPayload(in, in.readInt());
            if (type == TYPE_IMAGE) {
                mPreviewBuffer.putImage(payload, pts, first);
                first = false;
            } else if (type == TYPE_AUDIO) {
                mPreviewBuffer.putAudio(payload, pts);
            } else if (type == TYPE_END) {
                mPreviewBuffer.putEnd(pts);
                return;
            }
        }
    }

    private static byte[] readPayload(DataInputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid frame length " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (read < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
