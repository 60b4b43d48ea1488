// Stand-in for Google's WebRTC Android library (org.webrtc.MediaStreamTrack), not the real library.
package org.webrtc;

/**
 * An audio or video track: an id and an enabled flag. Using a disposed track throws, as newer real versions do;
 * dispose itself may be called any number of times.
 */
public class MediaStreamTrack {

    private final String id;
    private boolean enabled = true;
    private boolean disposed = false;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public synchronized boolean enabled() {
        checkNotDisposed();
        return enabled;
    }

    public synchronized boolean setEnabled(boolean enable) {
        checkNotDisposed();
        enabled = enable;
        return true;
    }

    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
    }

    synchronized boolean isDisposed() {
        return disposed;
    }

    void checkNotDisposed() {
        if (isDisposed()) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }
}
