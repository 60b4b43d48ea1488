package com.jalverex.sdk.model;

/**
 * A callback kept together with the object that registered it, so that all the callbacks of one
 * owner can be removed at once.
 */
public class JalverexCallbackCapsule {
    public Object callback;
    public Object owner;

    public JalverexCallbackCapsule(Object callback, Object owner) {
        this.callback = callback;
        this.owner = owner;
    }
}
