package com.obsatro.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Streams a file in chunks and reports cumulative progress after each one. contentLength is not
 * overridden, so OkHttp's default of -1 leaves the length unknown.
 */
public abstract class AbstractFileUploadRequestBody extends RequestBody {
    private static final int PACKET_SIZE = 2048;

    private MediaType mMediaType;
    private final File mFile;

    /**
     * Constructor.
     *
     * @param mediaType Media type.
     * @param file File to upload.
     */
    public AbstractFileUploadRequestBody(MediaType mediaType, File file) {
        mMediaType = mediaType;
        mFile = file;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source fileSource = null;
        try {
            fileSource = Okio.source(mFile);
            long transferredBytes = 0L;
            while (true) {
                // Reads at most 2048 bytes straight into the sink's buffer. A result of -1 marks
                // the end of the file.
                long readBytes = fileSource.read(sink.buffer(), PACKET_SIZE);
                if(readBytes == -1) {
                    //completed
                    return;
                }
                transferredBytes += readBytes;
                // Flushing each chunk makes progress count bytes passed on from the sink, not
                // bytes merely buffered.
                sink.flush();
                // The total is re-read from the file for every chunk. With full reads, a 5000-byte
                // file reports 2048, 4096, then 5000.
                onProgress(transferredBytes, mFile.length());
            }
        } catch (FileNotFoundException ex) {
            //convert to general I/O exception
            throw new IOException("File doesn't exist!");
        } finally {
            Util.closeQuietly(fileSource);
        }
    }

    /**
     * Implement to catch onProgress === transfer progress events
     *
     * @param transferred Amount of transferred bytes.
     * @param total Total amount of bytes.
     */
    public abstract void onProgress(long transferred, long total);
}
