/*
 * Holds the on/off state of local and remote audio and video for a media session and answers
 * summary questions about it. set() replaces all four flags at once and is the only method that
 * updates the upgrade flag; the single-flag setters leave that flag untouched.
 */
package com.jalverex.sdk.internal;

public class JalverexMedia {
    private boolean localVideoEnabled = false;
    private boolean localAudioEnabled = false;

    private boolean remoteVideoEnabled = false;
    private boolean remoteAudioEnabled = false;

    /**
     * True only when the most recent set() call turned local video from off to on.
     */
    private boolean lastChangeWasUpgrade = false;

    /**
     * The upgrade test reads the old local video value, so it must run before the assignments
     * below; for example, old false with localV true gives true, while old true with localV true
     * gives false.
     */
    public void set(boolean localA, boolean localV, boolean remoteA, boolean remoteV) {
        lastChangeWasUpgrade = !localVideoEnabled && localV;

        localAudioEnabled = localA;
        localVideoEnabled = localV;
        remoteAudioEnabled = remoteA;
        remoteVideoEnabled = remoteV;
    }

    public boolean isLocalVideoEnabled() {
        return localVideoEnabled;
    }

    public void setLocalVideoEnabled(boolean localVideoEnabled) {
        this.localVideoEnabled = localVideoEnabled;
    }

    public boolean isLocalAudioEnabled() {
        return localAudioEnabled;
    }

    public void setLocalAudioEnabled(boolean localAudioEnabled) {
        this.localAudioEnabled = localAudioEnabled;
    }

    public boolean isRemoteVideoEnabled() {
        return remoteVideoEnabled;
    }

    public void setRemoteVideoEnabled(boolean remoteVideoEnabled) {
        this.remoteVideoEnabled = remoteVideoEnabled;
    }

    public boolean isRemoteAudioEnabled() {
        return remoteAudioEnabled;
    }

    public void setRemoteAudioEnabled(boolean remoteAudioEnabled) {
        this.remoteAudioEnabled = remoteAudioEnabled;
    }

    /**
     * True only when all four flags are false.
     */
    public boolean isAllOff() {
        return !isRemoteAudioEnabled() && !isRemoteVideoEnabled() && isLocalOff();
    }

    /**
     * Local media is off when neither local audio nor local video is enabled.
     */
    public boolean isLocalOff() {
        return !isLocalAudioEnabled() && !isLocalVideoEnabled();
    }

    public boolean lastChangeWasAnUpgrade() {
        return lastChangeWasUpgrade;
    }

    @Override
    public String toString() {
        return "LocalAudio:" + this.isLocalAudioEnabled()
                + " LocalVideo:" + this.isLocalVideoEnabled()
                + " RemoteAudio:" + this.isRemoteAudioEnabled()
                + " RemoteVideo:" + this.isRemoteVideoEnabled();
    }
}
