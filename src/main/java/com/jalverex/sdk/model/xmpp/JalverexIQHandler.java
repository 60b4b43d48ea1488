/*
 * Routes incoming Smack IQ requests whose child element is named request to a callback supplied by
 * the caller, and returns the callback's IQ as the response, handled asynchronously. The public
 * constructor leaves the IQ type null. getSetTypeHandler and getGetTypeHandler each create a
 * sibling handler bound to type set or get, sharing the same callback, because Smack keys request
 * handlers by element, namespace and type.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.JalverexLog;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class JalverexIQHandler implements IQRequestHandler {
    @Override
    public String getElement() {
        return "request";
    }

    @Override
    public String getNamespace() {
        return null;
    }

    public interface JalverexIQHandlerI {
        IQ handleIQ(IQ iq);
    }

    private JalverexIQHandlerI customHandler;
    private IQ.Type type;

    /**
     * Each sibling is created on the first request and then reused, so repeated calls return the
     * same instance.
     */
    private JalverexIQHandler setHandler = null;
    private JalverexIQHandler getHandler = null;

    public JalverexIQHandler(JalverexIQHandlerI customHandler) {
        this.customHandler = customHandler;
    }

    private JalverexIQHandler(IQ.Type type, JalverexIQHandlerI customHandler) {
        this.type = type;
        this.customHandler = customHandler;
    }

    @Override
    public IQ handleIQRequest(IQ iq) {
        if (customHandler != null) {
            return customHandler.handleIQ(iq);
        } else {
            // With no callback the request is only logged, and null is returned, so no response IQ
            // comes from this handler.
            JalverexLog.VDLog("JalverexIQHandler", "customHandler not set " + iq.toXML(null).toString());
            return null;
        }
    }

    @Override
    public Mode getMode() {
        return Mode.async;
    }

    @Override
    public IQ.Type getType() {
        return type;
    }

    public JalverexIQHandler getSetTypeHandler() {
        if (setHandler == null) {
            setHandler = new JalverexIQHandler(IQ.Type.set, customHandler);
        }
        return setHandler;
    }

    public JalverexIQHandler getGetTypeHandler() {
        if (getHandler == null) {
            getHandler = new JalverexIQHandler(IQ.Type.get, customHandler);
        }
        return getHandler;
    }
}
