/*
 * Supplies the pieces a player needs to read buffered stream data, with one class covering three
 * factory roles. The single target field is cast differently by each role. An instance therefore
 * only works for the method that matches what it was built with: a PlaybackBuffer for data
 * sources, a format string for extractors, or an ExtractorsFactory for progressive extraction.
 */
package app.fendetix;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.BundledExtractorsAdapter;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;

/**
 * Factories for buffered playback chosen by mode: 18 data sources over a PlaybackBuffer, 19
 * extractors for a stream format, 20 progressive extractors over a mode 19 factory.
 */
public final class BufferedMediaFactory implements DataSource.Factory, ExtractorsFactory, ProgressiveMediaExtractor.Factory {
    public final int mode;
    public final Object target;

    public BufferedMediaFactory(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final DataSource createDataSource() {
        // Each call wraps the same buffer in a new data source, so every source reads from one
        // shared buffer.
        return new BufferedDataSource((PlaybackBuffer) this.target);
    }

    /**
     * "webm" is read as Matroska; every other format as fragmented MP4.
     */
    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {"webm".equals(this.target) ? new MatroskaExtractor() : new FragmentedMp4Extractor()};
    }

    @Override
    public final ProgressiveMediaExtractor createProgressiveMediaExtractor(PlayerId playerId) {
        // The adapter takes its extractors from the wrapped factory, so progressive playback uses
        // the single extractor that factory picks.
        return new BundledExtractorsAdapter((ExtractorsFactory) this.target);
    }
}
