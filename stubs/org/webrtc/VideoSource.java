// Stand-in for org.webrtc.VideoSource: frames given to its capturer observer go to its tracks.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoSource {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    public CapturerObserver getCapturerObserver() {
        return frame -> {
            for (VideoTrack track : tracks) {
                track.send(frame);
            }
        };
    }
}
