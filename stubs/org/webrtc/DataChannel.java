// Stand-in for org.webrtc.DataChannel: one end of a loopback channel of the PeerConnection
// stand-in. send() hands a copy of the data to the other end's observer on the stand-in's thread.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private volatile Observer observer;
    private volatile State state = State.CONNECTING;
    private DataChannel other;
    private long messagesReceived;
    private long bytesReceived;

    /** Makes the other end of this channel; both are open. Runs on the stand-in's thread. */
    DataChannel connect() {
        other = new DataChannel();
        other.other = this;
        other.state = State.OPEN;
        return other;
    }

    void changeState(State newState) {
        if (state != State.CLOSED) {
            state = newState;
            Observer current = observer;
            if (current != null) {
                current.onStateChange();
            }
        }
    }

    Map<String, Object> received() {
        Map<String, Object> members = new HashMap<>();
        members.put("messagesReceived", messagesReceived);
        members.put("bytesReceived", bytesReceived);
        return members;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        PeerConnection.THREAD.execute(() -> {
            if (other.state != State.OPEN) {
                return;
            }
            other.messagesReceived++;
            other.bytesReceived += copy.remaining();
            Observer current = other.observer;
            if (current != null) {
                current.onMessage(new Buffer(copy, buffer.binary));
            }
        });
        return true;
    }

    /** Closes both ends, as the closing handshake does. */
    public void close() {
        PeerConnection.THREAD.execute(() -> {
            changeState(State.CLOSED);
            if (other != null) {
                other.changeState(State.CLOSED);
            }
        });
    }

    /**
     * Does nothing in this stub, while the library's dispose releases the native channel and later
     * calls on it throw.
     */
    public void dispose() {
    }
}
