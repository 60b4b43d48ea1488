// Stand-in for Google's WebRTC Android library (org.webrtc.MediaStream), not the real library.
package org.webrtc;

import java.util.LinkedList;

/**
 * A labelled group of audio and video tracks. PeerConnection writes the tracks of attached local streams into
 * its SDP and builds remote streams from the remote SDP.
 */
public class MediaStream {

    public final LinkedList<AudioTrack> audioTracks = new LinkedList<>();
    public final LinkedList<VideoTrack> videoTracks = new LinkedList<>();

    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public synchronized boolean addTrack(AudioTrack track) {
        if (track == null || audioTracks.contains(track)) {
            return false;
        }

        audioTracks.add(track);
        return true;
    }

    public synchronized boolean addTrack(VideoTrack track) {
        if (track == null || videoTracks.contains(track)) {
            return false;
        }

        videoTracks.add(track);
        return true;
    }

    public synchronized boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public synchronized boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track);
    }

    synchronized boolean isEmpty() {
        return audioTracks.isEmpty() && videoTracks.isEmpty();
    }

    /**
     * Like the real one, disposes the tracks still in the stream. Calling it again finds no tracks.
     */
    public void dispose() {
        LinkedList<MediaStreamTrack> tracks = new LinkedList<>();

        synchronized (this) {
            tracks.addAll(audioTracks);
            tracks.addAll(videoTracks);
            audioTracks.clear();
            videoTracks.clear();
        }

        for (MediaStreamTrack track : tracks) {
            track.dispose();
        }
    }

    @Override
    public synchronized String toString() {
        return "[" + label + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
