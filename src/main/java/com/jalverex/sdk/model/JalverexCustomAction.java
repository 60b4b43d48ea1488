/*
 * Wraps an app-defined action as a custom event whose subname is the action name and whose data is
 * passed through unchanged.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;

public class JalverexCustomAction {
    public String actionID;
    public String actionName;
    public Object actionData;

    public JalverexCustomAction() {
    }

    public JalverexCustomAction(String actionID, String name, Object data) {
        this.actionID = actionID;
        this.actionName = name;
        this.actionData = data;
    }

    public JalverexEvent getEvent() {
        JalverexEvent event = new JalverexEvent();
        event.eventName = "custom";
        event.eventSubname = this.actionName;
        event.packetID = this.actionID;
        // A null actionID gets a fresh random ID that is not stored back, so each call then yields
        // a different packetID.
        if ( this.actionID == null) {
            event.packetID = JalverexUtils.getRandomUUID();
        }
        event.eventData = this.actionData;
        return event;
    }
}
