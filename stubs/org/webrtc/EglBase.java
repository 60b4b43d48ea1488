// Stand-in for Google's WebRTC Android library (org.webrtc.EglBase), not the real library.
package org.webrtc;

/**
 * An EGL owner whose context is shared by renderers and the factory. The stand-in makes no EGL calls: the context
 * is a token that identifies the EglBase it came from.
 */
public class EglBase {

    public static class Context {
    }

    private final Context context = new Context();

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
