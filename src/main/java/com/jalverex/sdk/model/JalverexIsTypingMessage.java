/*
 * Builds the placeholder incoming chat message shown while the other side is typing.
 */
package com.jalverex.sdk.model;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.chat.JalverexMessage;

import java.util.Date;

import org.json.JSONObject;

public class JalverexIsTypingMessage extends JalverexMessage
{
    public JalverexIsTypingMessage() {
        this.init();
    }

    /**
     * Each constructor calls this after the superclass, so whatever the event or JSON set is
     * replaced: a fresh elementID, the typing icon as text, the incoming direction and the current
     * time instead of eventTime.
     */
    void init() {
        this.elementID = JalverexUtils.getRandomUUID();
        this.messageText = JalverexIconFont.JalverexFontValues.IconTyping;
        this.isOutgoing = false;
        this.timestamp  = new Date();
    }

    public JalverexIsTypingMessage(String event, Date eventTime) {
        super(event, eventTime);
        this.init();
    }

    public JalverexIsTypingMessage(JSONObject eventObj) {
        super(eventObj);
        this.init();
    }
}
