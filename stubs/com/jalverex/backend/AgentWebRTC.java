// Stand-in for the agent's WebRTC end behind the SDK's backend, not the real agent: it plays the
// agent's side of the SDP and ICE exchange with a peer connection of the org.webrtc stand-in,
// over the protocol requests of a WebRTC session id. No canned SDP: every description comes from
// the peer connection.
package com.jalverex.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * The agent's peer: made the backend's protocol handler, it answers the SDK's SDP offers on a
 * session id the backend gave out (sending what {@link BackendStandIn#agentMedia()} says the agent
 * sends, receiving what it receives), takes the SDK's ICE candidates, sends its own, and sends
 * offers of its own for calls the agent starts ({@link #openSession}, {@link #offer}).
 */
public final class AgentWebRTC implements BackendStandIn.ProtocolHandler {
    private final BackendStandIn backend;
    private final PeerConnectionFactory factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
    private final Map<String, PeerConnection> peers = new ConcurrentHashMap<>();
    private final Map<String, MediaStream> localStreams = new ConcurrentHashMap<>();
    /** The agent's offers waiting for their answer: protocol id -> session id. */
    private final Map<String, String> offers = new ConcurrentHashMap<>();
    private final List<IceCandidate> contactCandidates = new CopyOnWriteArrayList<>();
    /** "audio" and "video" while the contact sends them. */
    private final Set<String> contactTracks = ConcurrentHashMap.newKeySet();

    public AgentWebRTC(BackendStandIn backend) {
        this.backend = backend;
        backend.setProtocolHandler(this);
    }

    /** An agent-started call: a new session sent to the SDK as a WebRTC request; answers its id. */
    public String openSession() {
        try {
            JSONObject session = backend.newWebrtcSession();
            backend.sendProtocolRequest("WebRTC", session);
            return session.getString("id");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The agent's SDP offer on a session: sends and receives what media ({Voice:{tx,rx},
     * Video:{tx,rx}}, agent's side) says. The contact's answer is set when it comes. Answers the
     * protocol id.
     */
    public synchronized String offer(String session, JSONObject media) {
        PeerConnection pc = peer(session);
        attachLocalMedia(session, pc, media);
        Sdp created = new Sdp();
        pc.createOffer(created, receiveConstraints(media));
        Sdp set = new Sdp();
        if (created.description != null) {
            pc.setLocalDescription(set, created.description);
        }
        if (created.description == null || set.error != null) {
            throw new IllegalStateException("offer failed: " + created.error + " " + set.error);
        }
        String id = backend.sendProtocolRequest(session, sdpRequest(created.description));
        offers.put(id, session);
        return id;
    }

    /** The agent's signalling state on a session, or null before any exchange. */
    public PeerConnection.SignalingState signalingState(String session) {
        PeerConnection pc = peers.get(session);
        return pc != null ? pc.signalingState() : null;
    }

    /** The kinds ("audio", "video") the agent now receives from the contact. */
    public Set<String> contactTracks() {
        return Set.copyOf(contactTracks);
    }

    /** The ICE candidates the contact sent. */
    public List<IceCandidate> contactCandidates() {
        return new ArrayList<>(contactCandidates);
    }

    @Override
    public boolean onRequest(String id, String type, Object payload) {
        if (!backend.webrtcSessionIds().contains(type) || !(payload instanceof JSONObject)) {
            return false;
        }
        JSONObject data = (JSONObject) payload;
        switch (data.optString("code")) {
            case "sdp":
                answer(id, type, data.optJSONObject("desc"));
                return true;
            case "ice":
                JSONObject c = data.optJSONObject("candidate");
                if (c != null) {
                    IceCandidate candidate = new IceCandidate(c.optString("sdpMid"), c.optInt("sdpMLineIndex"), c.optString("candidate"));
                    contactCandidates.add(candidate);
                    peer(type).addIceCandidate(candidate);
                }
                backend.answerProtocol(id, null, null);
                return true;
            default:
                return false;
        }
    }

    @Override
    public synchronized void onResponse(String id, Object error, Object payload) {
        String session = offers.remove(id);
        if (session == null || error != null || !(payload instanceof JSONObject)) {
            return;
        }
        JSONObject desc = (JSONObject) payload;
        peer(session).setRemoteDescription(new Sdp(), new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(desc.optString("type")), desc.optString("sdp")));
    }

    /** The SDK's offer: set it, answer with the agent's media, send the answer. */
    private synchronized void answer(String id, String session, JSONObject desc) {
        PeerConnection pc = peer(session);
        JSONObject media = backend.agentMedia();
        attachLocalMedia(session, pc, media);
        Sdp remote = new Sdp();
        Sdp created = new Sdp();
        Sdp local = new Sdp();
        pc.setRemoteDescription(remote, new SessionDescription(
                SessionDescription.Type.fromCanonicalForm(desc != null ? desc.optString("type", "offer") : "offer"),
                desc != null ? desc.optString("sdp", null) : null));
        if (remote.error == null) {
            pc.createAnswer(created, receiveConstraints(media));
        }
        if (created.description != null) {
            pc.setLocalDescription(local, created.description);
        }
        String error = remote.error != null ? remote.error : created.error != null ? created.error : local.error;
        if (error != null) {
            backend.answerProtocol(id, error, null);
            return;
        }
        try {
            backend.answerProtocol(id, null, new JSONObject()
                    .put("sdp", created.description.description)
                    .put("type", created.description.type.canonicalForm()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One stream with a track per kind the agent sends, replacing the one attached before. */
    private void attachLocalMedia(String session, PeerConnection pc, JSONObject media) {
        MediaStream old = localStreams.remove(session);
        if (old != null) {
            pc.removeStream(old);
        }
        MediaStream stream = factory.createLocalMediaStream("agent");
        if (flag(media, "Voice", "tx")) {
            stream.addTrack(factory.createAudioTrack("agenta0", factory.createAudioSource(new MediaConstraints())));
        }
        if (flag(media, "Video", "tx")) {
            stream.addTrack(factory.createVideoTrack("agentv0", factory.createVideoSource(null)));
        }
        pc.addStream(stream);
        localStreams.put(session, stream);
    }

    private static MediaConstraints receiveConstraints(JSONObject media) {
        MediaConstraints mc = new MediaConstraints();
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", String.valueOf(flag(media, "Voice", "rx"))));
        mc.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(flag(media, "Video", "rx"))));
        return mc;
    }

    private static boolean flag(JSONObject media, String kind, String direction) {
        JSONObject v = media != null ? media.optJSONObject(kind) : null;
        return v != null && v.optBoolean(direction, false);
    }

    private JSONObject sdpRequest(SessionDescription description) {
        try {
            return new JSONObject().put("code", "sdp").put("desc", new JSONObject()
                    .put("sdp", description.description)
                    .put("type", description.type.canonicalForm()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private PeerConnection peer(String session) {
        return peers.computeIfAbsent(session, s -> factory.createPeerConnection(
                new PeerConnection.RTCConfiguration(new ArrayList<>()), new MediaConstraints(), new Observer(s)));
    }

    /** Result of one SdpObserver call (the stand-in calls them synchronously). */
    private static final class Sdp implements SdpObserver {
        SessionDescription description;
        String error;

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            description = sdp;
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String e) {
            error = e;
        }

        @Override
        public void onSetFailure(String e) {
            error = e;
        }
    }

    /** Sends the agent's ICE candidates and keeps which tracks the contact sends. */
    private final class Observer implements PeerConnection.Observer {
        private final String session;

        Observer(String session) {
            this.session = session;
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            try {
                backend.sendProtocolRequest(session, new JSONObject().put("code", "ice").put("candidate", new JSONObject()
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)
                        .put("candidate", candidate.sdp)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onAudioTrackAdded(AudioTrack track, MediaStream stream) {
            contactTracks.add("audio");
        }

        @Override
        public void onVideoTrackAdded(VideoTrack track, MediaStream stream) {
            contactTracks.add("video");
        }

        @Override
        public void onAudioTrackRemoved(AudioTrack track, MediaStream stream) {
            contactTracks.remove("audio");
        }

        @Override
        public void onVideoTrackRemoved(VideoTrack track, MediaStream stream) {
            contactTracks.remove("video");
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel channel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }
}
