// Stand-in for Google's WebRTC Android library (org.webrtc.PeerConnection, with a fork's track events), not the real library.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A peer connection without media transport: it keeps the signalling state, writes offers and answers from the
 * attached local streams and the constraints, reads remote descriptions into remote streams and tracks, and
 * gives one host candidate per media section after each local description.
 *
 * Observer and SdpObserver calls are made synchronously on the calling thread, after the connection's own state
 * has been updated and outside its lock. onRenegotiationNeeded is never fired.
 */
public class PeerConnection {

    public static class IceServer {

        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {

        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    /**
     * Nothing in this stub fires onIceConnectionChange, onIceConnectionReceivingChange or
     * onIceGatheringChange, so these states never advance as they do in the real library once ICE
     * runs.
     */
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAudioTrackAdded(AudioTrack track, MediaStream stream);

        void onVideoTrackAdded(VideoTrack track, MediaStream stream);

        void onAudioTrackRemoved(AudioTrack track, MediaStream stream);

        void onVideoTrackRemoved(VideoTrack track, MediaStream stream);
    }

    private static final String CRLF = "\r\n";
    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String[] KINDS = { AUDIO, VIDEO };
    private static final String DEFAULT_STREAM = "default";
    /**
     * Each connection takes the next port from this counter for all its candidates. The real
     * library gathers actual host, server-reflexive and relay candidates instead, and this stub
     * never contacts the ICE servers.
     */
    private static final AtomicInteger nextCandidatePort = new AtomicInteger(50000);

    /** One m= section, as written or as read. */
    private static class MediaSection {
        final String kind;
        final int port;
        String mid = null;
        String direction = "sendrecv";
        String streamId = null;
        String trackId = null;

        MediaSection(String kind, int port) {
            this.kind = kind;
            this.port = port;
        }

        boolean sends() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("sendonly"));
        }

        boolean receives() {
            return port != 0 && (direction.equals("sendrecv") || direction.equals("recvonly"));
        }
    }

    private final Observer observer;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1L, Long.MAX_VALUE);
    private final int candidatePort = nextCandidatePort.getAndIncrement();
    private long sessionVersion = 1;
    private SignalingState signalingState = SignalingState.STABLE;

    private final List<MediaStream> localStreams = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Map<String, MediaStreamTrack> remoteTracks = new HashMap<>();
    private final Map<String, MediaStream> remoteTrackStreams = new HashMap<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private List<MediaSection> remoteSections = null;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public synchronized SignalingState signalingState() {
        return signalingState;
    }

    /**
     * A stream already attached is not added again (false), as in the real library; tracks added to an attached
     * stream later still go into the next offer or answer.
     */
    public synchronized boolean addStream(MediaStream stream) {
        if (stream == null || signalingState == SignalingState.CLOSED || localStreams.contains(stream)) {
            return false;
        }

        localStreams.add(stream);
        return true;
    }

    public synchronized void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /**
     * One section per kind that is sent (a local track) or asked for (OfferToReceiveAudio/Video, which defaults to
     * whether the kind is sent).
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;

        synchronized (this) {
            if (signalingState != SignalingState.CLOSED) {
                List<MediaSection> sections = new ArrayList<>();

                for (String kind : KINDS) {
                    boolean send = hasLocalTrack(kind);
                    boolean receive = wantsToReceive(constraints, kind, send);

                    if (send || receive) {
                        MediaSection section = new MediaSection(kind, 9);
                        section.mid = kind;
                        section.direction = direction(send, receive);
                        sections.add(section);
                    }
                }

                sdp = writeDescription(sections);
            }
        }

        if (sdp == null) {
            sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        }
    }

    /**
     * Answers each audio and video section of the remote offer, with the offer's mid: this side sends where the
     * offer receives and a local track exists, and receives where the offer sends and the constraints do not say
     * "false". Only valid while a remote offer is pending.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String sdp = null;
        String error = null;

        synchronized (this) {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
                error = "CreateAnswer called in wrong state: " + signalingState;
            } else {
                List<MediaSection> sections = new ArrayList<>();

                for (MediaSection offered : remoteSections) {
                    if (!offered.kind.equals(AUDIO) && !offered.kind.equals(VIDEO)) {
                        continue;
                    }

                    boolean send = offered.receives() && hasLocalTrack(offered.kind);
                    boolean receive = offered.sends() && wantsToReceive(constraints, offered.kind, true);

                    MediaSection section = new MediaSection(offered.kind, offered.port == 0 ? 0 : 9);
                    section.mid = offered.mid != null ? offered.mid : offered.kind;
                    section.direction = direction(send, receive);
                    sections.add(section);
                }

                sdp = writeDescription(sections);
            }
        }

        if (error != null) {
            sdpObserver.onCreateFailure(error);
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    /**
     * On success: onSignalingChange when the state changes, onSetSuccess, then one onIceCandidate per section.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        SignalingState changed = null;
        List<IceCandidate> candidates = new ArrayList<>();

        synchronized (this) {
            try {
                List<MediaSection> sections = readDescription(sdp);
                SignalingState next = nextState(true, sdp.type);

                if (next != signalingState) {
                    signalingState = next;
                    changed = next;
                }

                for (int i = 0; i < sections.size(); i++) {
                    MediaSection section = sections.get(i);

                    if (section.port != 0) {
                        String mid = section.mid != null ? section.mid : section.kind;
                        // This is always a loopback host candidate on the connection's one port,
                        // with the same priority for every section. The real library reports the
                        // addresses it actually gathers, asynchronously after the local
                        // description is set.
                        candidates.add(new IceCandidate(mid, i, "candidate:" + (i + 1) + " 1 udp 2122260223 127.0.0.1 "
                                + candidatePort + " typ host generation 0"));
                    }
                }
            } catch (IllegalArgumentException e) {
                error = "Failed to set local " + typeName(sdp) + " sdp: " + e.getMessage();
            }
        }

        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }

        if (changed != null) {
            observer.onSignalingChange(changed);
        }

        sdpObserver.onSetSuccess();

        for (IceCandidate candidate : candidates) {
            observer.onIceCandidate(candidate);
        }
    }

    /**
     * On success: onSignalingChange when the state changes, the remote stream and track events, then
     * onSetSuccess. A section the remote sends gives a remote track (stream and track ids from its a=msid, else
     * "default"); a track whose section is no longer sent is removed, and its stream once empty.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        String error = null;
        SignalingState changed = null;
        List<Runnable> events = new ArrayList<>();

        synchronized (this) {
            try {
                List<MediaSection> sections = readDescription(sdp);
                SignalingState next = nextState(false, sdp.type);

                if (next != signalingState) {
                    signalingState = next;
                    changed = next;
                }

                remoteSections = sections;
                updateRemoteTracks(sections, events);
            } catch (IllegalArgumentException e) {
                error = "Failed to set remote " + typeName(sdp) + " sdp: " + e.getMessage();
            }
        }

        if (error != null) {
            sdpObserver.onSetFailure(error);
            return;
        }

        if (changed != null) {
            observer.onSignalingChange(changed);
        }

        for (Runnable event : events) {
            event.run();
        }

        sdpObserver.onSetSuccess();
    }

    /**
     * Kept whether the remote description is set yet or not; false only when closed or for no candidate.
     */
    public synchronized boolean addIceCandidate(IceCandidate candidate) {
        if (candidate == null || signalingState == SignalingState.CLOSED) {
            return false;
        }

        // The stored candidates are only dropped by dispose; nothing checks them or connects over
        // them, where the real library uses them for connectivity checks.
        remoteCandidates.add(candidate);
        return true;
    }

    /**
     * Closes the connection (onSignalingChange(CLOSED)) and, like the real library, disposes the local streams
     * still attached and the remote streams. A second call does nothing.
     */
    public void dispose() {
        List<MediaStream> streams = new ArrayList<>();

        synchronized (this) {
            if (signalingState == SignalingState.CLOSED) {
                return;
            }

            signalingState = SignalingState.CLOSED;

            streams.addAll(localStreams);
            streams.addAll(remoteStreams.values());
            localStreams.clear();
            remoteStreams.clear();
            remoteTracks.clear();
            remoteTrackStreams.clear();
            remoteCandidates.clear();
            remoteSections = null;
        }

        observer.onSignalingChange(SignalingState.CLOSED);

        for (MediaStream stream : streams) {
            stream.dispose();
        }
    }

    // Signalling state

    /**
     * Offers are taken in STABLE or over a pending offer from the same side; answers and provisional answers only
     * when the other side's offer (or this side's provisional answer to it) is pending.
     */
    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        if (signalingState == SignalingState.CLOSED) {
            throw new IllegalArgumentException("PeerConnection is closed.");
        }

        SignalingState offered = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        SignalingState answerDue = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        SignalingState provisional = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;

        if (type == SessionDescription.Type.OFFER) {
            if (signalingState == SignalingState.STABLE || signalingState == offered) {
                return offered;
            }
        } else if (signalingState == answerDue || signalingState == provisional) {
            return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : provisional;
        }

        throw new IllegalArgumentException("Called in wrong state: " + signalingState);
    }

    private static String typeName(SessionDescription sdp) {
        return (sdp != null && sdp.type != null) ? sdp.type.canonicalForm() : "null";
    }

    // Remote streams and tracks

    private void updateRemoteTracks(List<MediaSection> sections, List<Runnable> events) {
        List<MediaStream> newStreams = new ArrayList<>();
        List<Runnable> addedTracks = new ArrayList<>();

        // Only the first section of each kind is looked at, so the stub keeps at most one remote
        // audio track and one remote video track. The real library makes a track for every track
        // the description signals.
        for (String kind : KINDS) {
            MediaSection section = null;

            for (MediaSection candidate : sections) {
                if (candidate.kind.equals(kind)) {
                    section = candidate;
                    break;
                }
            }

            boolean sends = section != null && section.sends();
            String streamId = (section != null && section.streamId != null) ? section.streamId : DEFAULT_STREAM;
            String trackId = (section != null && section.trackId != null) ? section.trackId
                    : DEFAULT_STREAM + kind.charAt(0) + "0";

            MediaStreamTrack track = remoteTracks.get(kind);

            if (track != null) {
                final MediaStream stream = remoteTrackStreams.get(kind);

                if (!sends || !track.id().equals(trackId) || !stream.label().equals(streamId)) {
                    remoteTracks.remove(kind);
                    remoteTrackStreams.remove(kind);

                    if (track instanceof AudioTrack) {
                        final AudioTrack audioTrack = (AudioTrack) track;
                        stream.removeTrack(audioTrack);
                        events.add(() -> observer.onAudioTrackRemoved(audioTrack, stream));
                    } else {
                        final VideoTrack videoTrack = (VideoTrack) track;
                        stream.removeTrack(videoTrack);
                        events.add(() -> observer.onVideoTrackRemoved(videoTrack, stream));
                    }

                    if (stream.isEmpty()) {
                        remoteStreams.remove(stream.label());
                        newStreams.remove(stream);
                        events.add(() -> observer.onRemoveStream(stream));
                    }

                    track = null;
                }
            }

            if (sends && track == null) {
                MediaStream found = remoteStreams.get(streamId);

                if (found == null) {
                    found = new MediaStream(streamId);
                    remoteStreams.put(streamId, found);
                    newStreams.add(found);
                }

                final MediaStream stream = found;

                if (kind.equals(AUDIO)) {
                    final AudioTrack audioTrack = new AudioTrack(trackId);
                    stream.addTrack(audioTrack);
                    track = audioTrack;
                    addedTracks.add(() -> observer.onAudioTrackAdded(audioTrack, stream));
                } else {
                    final VideoTrack videoTrack = new VideoTrack(trackId, null);
                    stream.addTrack(videoTrack);
                    track = videoTrack;
                    addedTracks.add(() -> observer.onVideoTrackAdded(videoTrack, stream));
                }

                remoteTracks.put(kind, track);
                remoteTrackStreams.put(kind, stream);
            }
        }

        for (final MediaStream stream : newStreams) {
            events.add(() -> observer.onAddStream(stream));
        }

        events.addAll(addedTracks);
    }

    // SDP text

    private boolean hasLocalTrack(String kind) {
        for (MediaStream stream : localStreams) {
            synchronized (stream) {
                if (!(kind.equals(AUDIO) ? stream.audioTracks.isEmpty() : stream.videoTracks.isEmpty())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * OfferToReceiveAudio / OfferToReceiveVideo from the mandatory constraints, else the given default.
     */
    private static boolean wantsToReceive(MediaConstraints constraints, String kind, boolean byDefault) {
        String key = kind.equals(AUDIO) ? "OfferToReceiveAudio" : "OfferToReceiveVideo";

        if (constraints != null) {
            // Only the mandatory constraints are searched. The real library also looks in the
            // optional ones, so an optional OfferToReceiveAudio or OfferToReceiveVideo is ignored
            // here.
            for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
                if (key.equalsIgnoreCase(pair.getKey())) {
                    return "true".equalsIgnoreCase(pair.getValue());
                }
            }
        }

        return byDefault;
    }

    private static String direction(boolean send, boolean receive) {
        if (send) {
            return receive ? "sendrecv" : "sendonly";
        }

        return receive ? "recvonly" : "inactive";
    }

    private String writeDescription(List<MediaSection> sections) {
        StringBuilder sdp = new StringBuilder();

        sdp.append("v=0").append(CRLF);
        // This is a minimal description. It has no ice-ufrag, ice-pwd, fingerprint or ssrc lines,
        // and one codec per kind at a fixed payload type, unlike the real library's output, which
        // carries all of these.
        sdp.append("o=- ").append(sessionId).append(' ').append(sessionVersion++).append(" IN IP4 127.0.0.1").append(CRLF);
        sdp.append("s=-").append(CRLF);
        sdp.append("t=0 0").append(CRLF);

        if (!sections.isEmpty()) {
            sdp.append("a=group:BUNDLE");

            for (MediaSection section : sections) {
                sdp.append(' ').append(section.mid);
            }

            sdp.append(CRLF);
        }

        sdp.append("a=msid-semantic: WMS");

        for (MediaStream stream : localStreams) {
            sdp.append(' ').append(stream.label());
        }

        sdp.append(CRLF);

        for (MediaSection section : sections) {
            boolean audio = section.kind.equals(AUDIO);
            String payload = audio ? "111" : "96";

            sdp.append("m=").append(section.kind).append(' ').append(section.port).append(" UDP/TLS/RTP/SAVPF ")
                    .append(payload).append(CRLF);
            sdp.append("c=IN IP4 0.0.0.0").append(CRLF);
            sdp.append("a=mid:").append(section.mid).append(CRLF);
            sdp.append("a=").append(section.direction).append(CRLF);

            if (section.direction.startsWith("send")) {
                for (MediaStream stream : localStreams) {
                    synchronized (stream) {
                        for (MediaStreamTrack track : audio ? stream.audioTracks : stream.videoTracks) {
                            sdp.append("a=msid:").append(stream.label()).append(' ').append(track.id()).append(CRLF);
                        }
                    }
                }
            }

            sdp.append("a=rtcp-mux").append(CRLF);
            sdp.append("a=rtpmap:").append(payload).append(audio ? " opus/48000/2" : " VP8/90000").append(CRLF);
        }

        return sdp.toString();
    }

    /**
     * Reads the sections of an SDP text. Lines may end in LF, CRLF or several CRs, and blank lines are skipped;
     * the first line must be v=, every line "x=...". Sections default to sendrecv.
     */
    private static List<MediaSection> readDescription(SessionDescription sdp) {
        if (sdp == null || sdp.type == null || sdp.description == null) {
            throw new IllegalArgumentException("SessionDescription is NULL.");
        }

        List<MediaSection> sections = new ArrayList<>();
        MediaSection current = null;
        boolean sawVersion = false;

        for (String rawLine : sdp.description.split("\n")) {
            String line = rawLine.trim();

            if (line.isEmpty()) {
                continue;
            }

            if (line.length() < 2 || line.charAt(1) != '=') {
                throw new IllegalArgumentException("Invalid SDP line: " + line);
            }

            if (!sawVersion) {
                if (!line.startsWith("v=")) {
                    throw new IllegalArgumentException("Expect line: v=");
                }

                sawVersion = true;
                continue;
            }

            // Only the m= kind and port and the mid, direction and msid attributes are kept. Every
            // other line, a=candidate lines and codec lines included, is read past, where the real
            // parser checks much more of the syntax and applies those lines.
            if (line.startsWith("m=")) {
                String[] fields = line.substring(2).split(" ");

                try {
                    current = new MediaSection(fields[0], Integer.parseInt(fields[1]));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Invalid SDP line: " + line);
                }

                sections.add(current);
            } else if (current != null && line.startsWith("a=")) {
                String attribute = line.substring(2);

                if (attribute.startsWith("mid:")) {
                    current.mid = attribute.substring(4);
                } else if (attribute.equals("sendrecv") || attribute.equals("sendonly")
                        || attribute.equals("recvonly") || attribute.equals("inactive")) {
                    current.direction = attribute;
                } else if (attribute.startsWith("msid:")) {
                    String[] ids = attribute.substring(5).trim().split(" ");
                    current.streamId = ids[0];
                    current.trackId = ids.length > 1 ? ids[1] : null;
                }
            }
        }

        if (!sawVersion) {
            throw new IllegalArgumentException("Expect line: v=");
        }

        return sections;
    }
}
