// Stand-in for Google's WebRTC Android library (org.webrtc.MediaConstraints), not the real library.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

/**
 * Key/value constraints; PeerConnection reads OfferToReceiveAudio and OfferToReceiveVideo from the mandatory list.
 */
public class MediaConstraints {

    public static class KeyValuePair {

        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new LinkedList<>();

    public MediaConstraints() {
    }
}
