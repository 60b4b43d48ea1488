// Stand-in for Google's WebRTC Android library (org.webrtc.CameraCapturer, package-private there too), not the real library.
package org.webrtc;

/**
 * The capturer both enumerators make: no camera is opened. startCapture gives the VideoSource its format,
 * switchCamera moves to the enumerator's next device.
 */
class CameraCapturer implements CameraVideoCapturer {

    private final CameraEnumerator enumerator;
    private final CameraEventsHandler eventsHandler;
    private String cameraName;
    private VideoSource source = null;
    private boolean capturing = false;
    private boolean disposed = false;

    CameraCapturer(CameraEnumerator enumerator, String cameraName, CameraEventsHandler eventsHandler) {
        // Fails for a name the enumerator does not know.
        enumerator.isFrontFacing(cameraName);

        this.enumerator = enumerator;
        this.cameraName = cameraName;
        this.eventsHandler = eventsHandler;
    }

    synchronized void setSource(VideoSource source) {
        this.source = source;
    }

    /**
     * The framerate argument is ignored here, and the events fire at once on the caller's thread;
     * the real capturer opens the camera and reports opening and the first frame later, from its
     * camera thread.
     */
    @Override
    public void startCapture(int width, int height, int framerate) {
        String name;

        synchronized (this) {
            if (disposed) {
                throw new IllegalStateException("Capturer has been disposed.");
            }

            if (capturing) {
                return;
            }

            capturing = true;
            name = cameraName;

            if (source != null) {
                source.setCaptureFormat(width, height);
            }
        }

        if (eventsHandler != null) {
            eventsHandler.onCameraOpening(name);
            eventsHandler.onFirstFrameAvailable();
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            if (!capturing) {
                return;
            }

            capturing = false;
        }

        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        String[] names = enumerator.getDeviceNames();
        String error = null;
        String next = null;

        synchronized (this) {
            if (names.length < 2) {
                error = "No camera to switch to.";
            } else if (!capturing) {
                error = "switchCamera: camera is not running.";
            } else {
                int index = 0;

                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(cameraName)) {
                        index = i;
                        break;
                    }
                }

                cameraName = names[(index + 1) % names.length];
                next = cameraName;
            }
        }

        if (switchEventsHandler == null) {
            return;
        }

        if (error != null) {
            switchEventsHandler.onCameraSwitchError(error);
        } else {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(next));
        }
    }

    /**
     * Only flags are set, so onCameraClosed never fires, unlike the real capturer, whose dispose
     * stops capture first.
     */
    @Override
    public synchronized void dispose() {
        capturing = false;
        disposed = true;
    }
}
