package com.jalverex.sdk.model.protocol;

/**
 * Common fields of a protocol request and response: the id pairs them, type names a request,
 * error marks a failed response and payload carries the JSON value.
 */
public class JalverexProtocolObject {
    public String id;
    public String type;
    public String error;
    public Object payload;
}
