/*
 * Shared state of the file-backed buffer. BufferedStreamSession writes it and BufferedDataSource
 * reads it, and both access every field under this object's monitor.
 */
package app.fendetix;

import java.io.File;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;

public final class PlaybackBuffer {
    /**
     * Bytes written but not yet read, across all files.
     */
    public long available;
    public boolean closed;
    public final File directory;
    public final ArrayDeque<File> files = new ArrayDeque<>();
    public FileChannel readChannel;
    public int readOffset;
    public FileChannel writeChannel;
    public int writeOffset;

    public PlaybackBuffer(File directory) {
        this.directory = directory;
    }
}
