/*
 * Keeps one shared WebRTC session for the app and routes signalling messages to it. manager()
 * creates the single instance on first use, and getWebRTC either hands back currentRTC or creates
 * a new one. With servers given, the new session is initialised at once. Otherwise createWebRTC
 * asks the API for a token, sends a "WebRTC" protocol request to the current contact, and
 * initialises the session when that request completes. onProtocolEvent passes sdp and ice messages
 * for the current session id to the session and clones it on sdpreq, while stop clears it. Static
 * helpers turn ICE candidates and session descriptions into JSON and back, and mungeOffer rewrites
 * media directions in an offer from the media flags.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * WebRTC is a singleton to handle all the WebRTC process
 */
public class JalverexWebRTCManager {

    public interface JalverexWebRTCMakerCallback {
        public void onWebRTCCreated(JalverexWebRTC webrtc);
    }

    private static JalverexWebRTCManager sInstance = null;

    /**
     * The one active session, or null. It is set as soon as creation starts and replaced by
     * reInit. stop, a failed token request or a missing contact clear it.
     */
    JalverexWebRTC currentRTC = null;

    public static JalverexWebRTCManager manager() {
        // Created on the first call and then reused; init has an empty body.
        if (sInstance == null) {
            sInstance = new JalverexWebRTCManager();
            sInstance.init();
        }

        return sInstance;
    }


    public void getWebRTC(final JalverexWebRTCMakerCallback cb) {
        getWebRTC(null, cb);
    }

    public void getWebRTC(final JSONObject servers, final JalverexWebRTCMakerCallback cb) {


        // A later call gets the same instance at once, even while the earlier init is still
        // running, and its servers argument is ignored.
        if (currentRTC != null) {
            // reuse the existing instance
            if (cb != null) {
                cb.onWebRTCCreated(currentRTC);
            }
            return;

        }
        //init the new one!
        currentRTC = new JalverexWebRTC();

        if (servers == null) {
            createWebRTC(cb);
        } else {
            // The callback reads the field currentRTC, not a captured copy, so it sees any
            // replacement made while init was running.
            currentRTC.init(servers, new Runnable() {
                @Override
                public void run() {
                    if (cb != null) {
                        cb.onWebRTCCreated(currentRTC);
                    }
                }
            });
        }
    }


    public void stop(final Runnable done) {
        if (currentRTC != null) {
            // currentRTC is cleared only after the session reports that it has stopped, and done
            // runs after that, or at once when there is no session.
            currentRTC.stop(new Runnable() {
                @Override
                public void run() {
                    currentRTC = null;

                    if (done != null) {
                        done.run();
                    }

                }
            });
        } else {
            if (done != null) {
                done.run();
            }
        }
    }

    public String getWebRTCId() {
        return (currentRTC != null) ? currentRTC.sessionId : null;
    }

    void createWebRTC(final JalverexWebRTCMakerCallback cb) {
        final JalverexContactCore contact = JalverexCore.getContact();
        if (contact != null) {
            // The token request returns the server configuration, which is both sent to the
            // contact in the request and used to initialise the session.
            JalverexAPIManager.manager().asyncRequestWebRTCToken(contact.contactID, new JalverexAPIManager.JalverexWebRTCTokenCallback() {
                @Override
                public void onTokenSuccess(final JSONObject servers) {
                    JalverexProtocolRequest req = JalverexProtocolRequest.request(JalverexUtils.getRandomUUID(), "WebRTC", servers);
                    contact.sendProtocolRequest(req, new JalverexContact.JalverexProtocolCallBack() {
                        @Override
                        public void onProtocolCompleteEvent(JalverexProtocolRequest request, JalverexProtocolResponse response) {
                            // The response content is not read: any completion initialises the
                            // session. If currentRTC was cleared in the meantime, for instance by
                            // stop, the callback gets null.
                            if (currentRTC != null) {
                                currentRTC.init(servers, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (cb != null) {
                                            cb.onWebRTCCreated(currentRTC);
                                        }
                                    }
                                });
                            } else {
                                if (cb != null) {
                                    cb.onWebRTCCreated(null);
                                }
                            }
                        }
                    });

                }

                @Override
                public void onTokenFailure() {
                    // The session never initialised: the next getWebRTC tries again.
                    currentRTC = null;
                    if (cb != null) {
                        cb.onWebRTCCreated(null);
                    }
                }
            });

        } else {
            // no contact!
            currentRTC = null;
            if (cb != null) {
                cb.onWebRTCCreated(null);
            }
        }
    }

    public void setLocalView(JalverexVideoView videoView) {
        if (currentRTC != null) {
            currentRTC.setLocalVideoView(videoView);
        }
    }

    public void setRemoteView(JalverexVideoView videoView) {
        if (currentRTC != null) {
            currentRTC.setRemoteVideoView(videoView);
        }
    }

    public void switchCamera(Runnable done) {

        if (currentRTC != null) {
            currentRTC.switchCamera(done);
        }

    }

    public boolean isLocalVideoEnabled() {
        return (currentRTC != null) ? currentRTC.isLocalVideoEnabled() : false;

    }

    public boolean isLocalAudioEnabled() {
        return (currentRTC != null) ? currentRTC.isLocalAudioEnabled() : false;

    }

    public boolean isRemoteAudioEnabled() {
        return (currentRTC != null) ? currentRTC.isRemoteAudioEnabled() : false;

    }

    public boolean isRemoteVideoEnabled() {
        return (currentRTC != null) ? currentRTC.isRemoteVideoEnabled() : false;

    }

    public boolean isUsingFrontCamera() {
        return (currentRTC != null) ? currentRTC.isUsingFrontCamera() : false;
    }

    public boolean isUsingBackCamera() {
        // Returns false when there is no session, so isUsingFrontCamera and isUsingBackCamera are
        // then both false.
        return (currentRTC != null) ? !currentRTC.isUsingFrontCamera() : false;
    }

    void init() {

    }

    public void onProtocolEvent(final Object protocolObject, String protocol, String event, final Object obj) {
        JalverexLog.VDLog("JalverexWebRTC", "WebRTC Protocol Event (" + event + ") - payload " + obj);

        if (currentRTC == null) {
            // no active WebRTC session to handle the message
            return;
        }

        // check for your WebRTC message
        if (protocol == null || !protocol.equalsIgnoreCase(currentRTC.sessionId)) {
            // the message belongs to another session
            return;
        }

        // Only JSON payloads that carry a string code are handled; any other payload is ignored.
        if (obj != null && obj instanceof JSONObject) {
            final JSONObject data = (JSONObject) obj;
            String code = JalverexUtils.getJSONString(data, "code");
            if (code == null) {
                //mandatory fields
                return;
            }

            // currentRTC is non-null at this point, so getWebRTC calls back at once with it and
            // the offer is processed before this method returns.
            if (code.equals("sdp")) {
                //get the remote sdp
                manager().getWebRTC(null, new JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC rtc) {
                        if (rtc != null) {
                            // protocolObject must be a JalverexProtocolRequest, otherwise the cast
                            // throws.
                            rtc.processOffer((JalverexProtocolRequest) protocolObject);
                        }

                    }
                });

            } else if (code.equals("ice")) {
                //add the remote ice candidate
                JalverexLog.VDLog("ice", data.toString());
                // data is read in the form {"code":"ice","candidate":{...}}, as built by
                // jsonObjectFromIceCandidate with addProtocol set.
                manager().getWebRTC(null, new JalverexWebRTCMakerCallback() {
                    @Override
                    public void onWebRTCCreated(JalverexWebRTC rtc) {
                        if (rtc != null) {
                            rtc.setNewIceCandidate(iceCandidateFromJSONObject(data));
                        }
                    }
                });
            } else if (code.equals("media.constraints")) {

                //not going to be used.
            } else if (code.equals("signallingstate")) {

                JalverexLog.VDLog("signallingstate", data.toString());
                //not going to be used.

            } else if (code.equals("icestate")) {

                JalverexLog.VDLog("icestate", data.toString());
                //not going to be used.

            } else if (code.equals("sdpreq")) {
                //reset the connection.

                JalverexLog.VDLog("sdpreq", data.toString());
                // A request for a new offer replaces the session with a clone of it.
                reInit();


            }
        }

    }

    void reInit() {

        JalverexLog.VDLog("JalverexWebRTC", "ReINIT called");
        if (currentRTC != null) {
            JalverexLog.VDLog("JalverexWebRTC", "ReINIT called - cloning...");
            // currentRTC takes whatever instance clone reports, only once clone finishes; until
            // then the old session stays in place.
            currentRTC.clone(true, new JalverexWebRTCMakerCallback() {
                @Override
                public void onWebRTCCreated(JalverexWebRTC webrtc) {

                    currentRTC = webrtc;
                    JalverexLog.VDLog("JalverexWebRTC", "ReINIT called - cloning... cloned!");
                }
            });
        }

    }


    public boolean isActive() {
        // Returns false with no session; otherwise it reads the session's isActive field.
        return currentRTC != null && currentRTC.isActive;
    }

    // these methods needs to be called when pausing the view / on pause
    public void onPause() {

        if (currentRTC != null) {
            currentRTC.onPause();
        }
    }

    // these methods needs to be called when pausing the view / on resume
    public void onResume() {
        if (currentRTC != null) {
            currentRTC.onResume();
        }
    }

    // if true the session is an audio (only) call
    public boolean isAudioCall() {
        // An audio call means no video in either direction and audio in at least one. With local
        // audio on and both video flags off, this returns true. Turning remote video on makes it
        // false, because isVideoCall is checked first.
        JalverexContact contact = JalverexCore.getContact();
        if (contact != null) {

            JalverexMedia medias = JalverexCore.getContactCore().getMedia();

            if (!isVideoCall()) {
                return (medias.isLocalAudioEnabled() || medias.isRemoteAudioEnabled());
            }
        }
        return false;
    }

    // if true the session is (at least) a video call
    public boolean isVideoCall() {
        // Without a contact, the call is reported as neither video nor audio.
        JalverexContact contact = JalverexCore.getContact();
        if (contact != null) {

            JalverexMedia medias = JalverexCore.getContactCore().getMedia();

            return (
                    medias.isLocalVideoEnabled() ||
                            medias.isRemoteVideoEnabled());
        }
        return false;
    }


    /**
     * Reads the nested form {"candidate":{"sdpMid","sdpMLineIndex","candidate"}}, the shape
     * jsonObjectFromIceCandidate writes with addProtocol true; the outer code field is ignored.
     */
    public static IceCandidate iceCandidateFromJSONObject(JSONObject json) {
        IceCandidate iceCandidate = null;
        JSONObject candidate = JalverexUtils.getJSONObject(json, "candidate");
        String sdpMid = JalverexUtils.getJSONString(candidate, "sdpMid");
        Integer sdpMLineIndex = JalverexUtils.getJSONInt(candidate, "sdpMLineIndex");
        String rtcCandidate = JalverexUtils.getJSONString(candidate, "candidate");

        iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, rtcCandidate);

        return iceCandidate;
    }

    /**
     * Reads a flat {"type","sdp"} object, the shape jsonObjectFromSDP writes with addProtocol
     * false; type is read as a canonical form such as "offer" or "answer".
     */
    public static SessionDescription sdpFromJSONObject(JSONObject json) {

        String sdpType = JalverexUtils.getJSONString(json, "type");

        String description = JalverexUtils.getJSONString(json, "sdp");

        return new SessionDescription(SessionDescription.Type.fromCanonicalForm(sdpType), description);

    }

    /**
     * A null candidate gives an empty object. With addProtocol the result is
     * {"code":"ice","candidate":{...}}, the shape onProtocolEvent reads; without it only the inner
     * object is returned.
     */
    public static JSONObject jsonObjectFromIceCandidate(IceCandidate iceCandidate, boolean addProtocol) {
        JSONObject js = new JSONObject();

        if (iceCandidate != null) {
            JSONObject candidate = new JSONObject();
            JalverexUtils.putJSONString(candidate, "sdpMid", iceCandidate.sdpMid);
            JalverexUtils.putJSONInt(candidate, "sdpMLineIndex", iceCandidate.sdpMLineIndex);
            JalverexUtils.putJSONString(candidate, "candidate", iceCandidate.sdp);

            if (addProtocol) {
                JalverexUtils.putJSONString(js, "code", "ice");
                JalverexUtils.putJSONObject(js, "candidate", candidate);
            } else {
                js = candidate;
            }
        }

        return js;
    }

    /**
     * Follows the same pattern as for ICE. With addProtocol the result is
     * {"code":"sdp","desc":{"sdp","type"}}, otherwise just the inner description; a null sdp gives
     * an empty object.
     */
    public static JSONObject jsonObjectFromSDP(SessionDescription sdp, boolean addProtocol) {
        JSONObject js = new JSONObject();

        if (sdp != null) {
            JSONObject desc = new JSONObject();

            String sdpType = sdp.type.canonicalForm();
            JalverexUtils.putJSONString(desc, "sdp", sdp.description);
            JalverexUtils.putJSONString(desc, "type", sdpType);

            if (addProtocol) {
                JalverexUtils.putJSONString(js, "code", "sdp");
                JalverexUtils.putJSONObject(js, "desc", desc);
            } else {
                js = desc;
            }
        }

        return js;
    }

    public String getValidStreamId() {
        // Each call returns a fresh random UUID.
        return JalverexUtils.getRandomUUID();

    }

    static SessionDescription mungeOffer(SessionDescription sdp, JalverexMedia media) {
        JalverexLog.VDLog("JalverexWebRTC", "Munge offer");
        JalverexLog.VDLog("JalverexWebRTC", "Munge offer... before " + sdp.description);

        // Without media flags, the offer is returned unchanged.
        if (media == null) {
            return sdp;
        }

        // Splitting on "\nm=" leaves the session header in the first piece and one media section
        // in each later piece, each without its leading "m=", which the loop puts back.
        String[] sdpParts = sdp.description.split("\nm=");
        boolean sendrecv = false;
        boolean recvonly = false;
        // the session header is kept as is, ended with one "\r\n"
        String finalSDP = sdpParts[0].trim() + "\r\n";

        for (int i = 1; i < sdpParts.length; i++) {
            String part = "m=" + sdpParts[i];
            String mySdpPart;
            // sendrecv is set to whether this side sends the media, and recvonly to whether it
            // receives it.
            if (part.contains("m=audio")) {
                //i need to send audio?
                sendrecv = media.isLocalAudioEnabled();
                //i need to receive audio?
                recvonly = media.isRemoteAudioEnabled();

            } else if (part.contains("m=video")) {
                //i need to send video?
                sendrecv = media.isLocalVideoEnabled();
                //i need to receive video?
                recvonly = media.isRemoteVideoEnabled();

            } else {
                // any other section (a data channel) is kept as is
                sendrecv = true;
                recvonly = true;
            }

            // Worked case: local audio on, remote audio off, both video flags off. The audio
            // section's a=sendrecv becomes a=sendonly and the video section is dropped, leaving
            // the header plus the audio section. Local off with remote on leaves a section as it
            // was.
            if (sendrecv && !recvonly) {
                // send only: nothing to receive for this media
                mySdpPart = part.replace("a=sendrecv", "a=sendonly");

            } else if (!sendrecv && !recvonly) {
                // media neither sent nor received: drop the section
                mySdpPart = "";
            } else {
                //no  changes!
                mySdpPart = part;
            }


            // Trimming strips the "\r" that the split left at the end of each piece, so every kept
            // section ends with exactly one "\r\n" and a dropped section adds nothing.
            mySdpPart = mySdpPart.trim();
            if (!mySdpPart.equals("")) {
                mySdpPart += "\r\n";
            }

            finalSDP += mySdpPart;


        }
        finalSDP.trim();
        JalverexLog.VDLog("JalverexWebRTC", "\nMunge offer... after " + finalSDP);
        // The offer type is kept; only the description text changes.
        return new SessionDescription(sdp.type, finalSDP);

    }

}
