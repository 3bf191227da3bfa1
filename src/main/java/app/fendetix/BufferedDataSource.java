/*
 * Media3 data source that gives the player bytes from a PlaybackBuffer filled by
 * BufferedStreamSession.handleMessage. open accepts only position 0 and reports an unknown length.
 * read blocks on the buffer's monitor until bytes arrive or the buffer closes, then reads from the
 * oldest 8 MiB file and deletes that file once it is fully read. The writer and this reader share
 * available, files and both channels under that monitor, and the writer's notifyAll wakes the
 * reader.
 */
package app.fendetix;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

public final class BufferedDataSource extends BaseDataSource {
    public final PlaybackBuffer buffer;
    public Uri uri;

    public BufferedDataSource(PlaybackBuffer playbackBuffer) {
        // true marks this source as a network source for its transfer listeners.
        super(true);
        this.buffer = playbackBuffer;
    }

    @Override
    public final void close() {
        // transferEnded() runs only once per open, while a uri is set.
        if (this.uri != null) {
            this.uri = null;
            transferEnded();
        }
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final long open(DataSpec dataSpec) throws IOException {
        // Any nonzero dataSpec.position is rejected as a seek.
        if (dataSpec.position != 0) {
            throw new IOException("Cannot seek in a live stream.");
        }
        transferInitializing(dataSpec);
        this.uri = dataSpec.uri;
        transferStarted(dataSpec);
        // The length is unknown, so the extractor keeps reading until read returns end of input.
        return C.LENGTH_UNSET;
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count;
        if (length == 0) {
            return 0;
        }
        PlaybackBuffer playbackBuffer = this.buffer;
        synchronized (playbackBuffer) {
            // A loop rather than a single wait re-checks the condition after any wakeup that still
            // leaves nothing to read.
            while (playbackBuffer.available == 0 && !playbackBuffer.closed) {
                try {
                    playbackBuffer.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // The interrupt status is restored before the I/O error is thrown, so callers
                    // further up can still see it.
                    throw new InterruptedIOException();
                }
            }
            // Once the buffer is closed, read returns end of input even if unread bytes remain.
            count = C.RESULT_END_OF_INPUT;
            if (!playbackBuffer.closed) {
                if (playbackBuffer.readChannel == null) {
                    // The reader always uses the head of files, which exists whenever available is
                    // above 0 because the writer creates a file before counting bytes.
                    playbackBuffer.readChannel = FileChannel.open(playbackBuffer.files.getFirst().toPath(), StandardOpenOption.READ);
                }
                // Each buffer file holds at most 8 MiB.
                count = playbackBuffer.readChannel.read(ByteBuffer.wrap(buffer, offset, (int) Math.min(Math.min(length, playbackBuffer.available), 8388608 - playbackBuffer.readOffset)));
                // A zero or negative count means the file holds fewer bytes than available
                // claimed.
                if (count <= 0) {
                    throw new IOException("Buffered video data is missing.");
                }
                playbackBuffer.readOffset += count;
                playbackBuffer.available -= count;
                // At the 8 MiB boundary the head file is fully read, so it is closed, deleted and
                // dropped, and the next read opens the following file. With readOffset 8388000, a
                // 1000-byte request reads only 608 bytes and reaches the boundary.
                if (playbackBuffer.readOffset == 8388608) {
                    playbackBuffer.readChannel.close();
                    playbackBuffer.readChannel = null;
                    playbackBuffer.readOffset = 0;
                    BufferedStreamSession.deleteBufferFile(playbackBuffer.files.removeFirst());
                }
            }
        }
        // bytesTransferred(count) runs outside the lock, and only for bytes actually read.
        if (count > 0) {
            bytesTransferred(count);
        }
        return count;
    }
}
