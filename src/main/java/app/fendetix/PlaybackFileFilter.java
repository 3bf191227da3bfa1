/*
 * Matches the prefix and suffix that BufferedStreamSession gives its temporary buffer files.
 */
package app.fendetix;

import java.io.File;
import java.io.FilenameFilter;

public final class PlaybackFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.startsWith("browser-share-playback-") && name.endsWith(".tmp");
    }
}
