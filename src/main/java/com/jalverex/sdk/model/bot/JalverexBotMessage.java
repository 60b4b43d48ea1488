/*
 * Represents a message from a bot, built either from an XMPP stanza plus its raw JSON, or from
 * JSON this class serialized earlier. Both paths go through setMessageJSON, which reads code, type
 * and body, and builds a content message holding any template. jsonObject stores body, content and
 * raw JSON under "_vvc__" keys that the JSON constructor reads back. For display,
 * getMessageForBody and getMessageForContent split the message into a plain text message and a
 * template message.
 */
package com.jalverex.sdk.model.bot;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.JalverexLog;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

public class JalverexBotMessage extends JalverexMessage {
	
	private String body;
	private String code;
	private String type;
	/**
	 * Null unless setMessageJSON found a template.
	 */
	private JalverexBotContentMessage contentMessage;
	/**
	 * Kept as given and preferred by getRawJSONString over the superclass value.
	 */
	private JSONObject rawJSON;

	/**
	 * Passing a null key means the body is never decrypted.
	 */
	public JalverexBotMessage(Stanza message, JSONObject rawJSON) {
		this(message, null, rawJSON);
	}
	
	public JalverexBotMessage(Stanza message, String key, JSONObject rawJSON) {
		// Stays empty when the stanza is neither a Message nor a JalverexXMPPMessage.
		String body = "";
		if (message instanceof Message) body = ((Message) message).getBody();
		else if (message instanceof JalverexXMPPMessage) body = ((JalverexXMPPMessage) message).getBody();
		String from = message.getFrom().toString();
		String id = message.getStanzaId();
		// Decryption needs both a key and a "jabber:client" "encrypted" extension whose
		// "encrypted" attribute equals "true", ignoring case.
		if (key != null) {
			// decrypt the body when the stanza is flagged as encrypted
            StandardExtensionElement xencrypted = (StandardExtensionElement) message.getExtension("encrypted", "jabber:client");
            boolean encrypted = false;
            if (xencrypted != null) {
                String enc = xencrypted.getAttributeValue("encrypted");
                encrypted = (enc != null && enc.equalsIgnoreCase("true"));
            }
            if (encrypted) body = JalverexUtils.decryptString(body, key);
		}
        // The timestamp must be set before setMessageJSON, which derives the content message's
        // timestamp from it.
        this.timestamp = new Date();
        this.messageText = body;
        this.body = body;
        this.elementID = id;
        this.remotePeer = from;
        this.rawJSON = rawJSON;
        //try to parse rawJSON
        setMessageJSON(rawJSON);
	}
	
	/**
	 * Restores the state written by jsonObject; base fields come from the superclass, and without
	 * "_vvc__content" no content message is rebuilt.
	 */
	public JalverexBotMessage(JSONObject json) {
		super(json);
        String body = JalverexUtils.getJSONString(json, "_vvc__body");
        JSONObject message = JalverexUtils.getJSONObject(json, "_vvc__content");
        JSONObject rawjson = JalverexUtils.getJSONObject(json, "_vvc__rawjson");
        this.body = body;
        this.messageText = body;
        this.rawJSON = rawjson;
        if (message != null) {
            // "_vvc__content" holds the content message's own JSON, which keeps the template under
            // "raw", so the lookup in setMessageJSON finds it.
            setMessageJSON(message);
        }
    }
	
	void setMessageJSON(JSONObject messageJSON) {
        // Accepts either an object wrapping the payload in "raw" or the payload itself.
        JSONObject message = JalverexUtils.getJSONObject(messageJSON, "raw");
        if (message == null) message = messageJSON;
        this.code = JalverexUtils.getJSONString(message, "code");
        this.type = JalverexUtils.getJSONString(message, "type");
        // Replaces body and messageText with the JSON's "body", including a body the constructor
        // took from the stanza.
        this.body = JalverexUtils.getJSONString(message, "body");
        this.messageText = body;
        contentMessage = new JalverexBotContentMessage(null);
        contentMessage.setTemplateJSON(message);
        JalverexLog.VDLog("timestamp is " + timestamp);
        if (timestamp != null) {
            // Makes the content message one millisecond later than the bot message, for example
            // 1000 ms becomes 1001 ms.
            contentMessage.timestamp = new Date(timestamp.getTime() + 1);
        }
        // Dropped when no template matched, so jsonObject and getMessageForContent skip it.
        if (contentMessage.getContent() == null) contentMessage = null;
    }
	
	/**
	 * Returns a new plain message carrying the body and this message's timestamp, or null when
	 * there is no body.
	 */
	public JalverexMessage getMessageForBody() {
		if (body == null) return null;
        JalverexMessage message = new JalverexMessage(body, isOutgoing, null);
        message.timestamp = timestamp;
        return message;
    }

    public JalverexBotContentMessage getMessageForContent() {
        // Only a template with at least one element is returned; an empty template yields null.
        if ((contentMessage != null) && (contentMessage.getContent() != null) && (contentMessage.getContent().getElements() != null) && (contentMessage.getContent().getElements().size() > 0)) return contentMessage;
        else return null;
    }

    public JSONObject getRawJSON() {
        return rawJSON;
    }

    public JSONObject jsonObject() {
        JSONObject json = super.jsonObject();
        if (json != null) {
            if (body != null) {
                JalverexUtils.putJSONString(json, "_vvc__body", body);
            }
            if (contentMessage != null) {
                JalverexUtils.putJSONObject(json, "_vvc__content", contentMessage.jsonObject());
            }
            if (rawJSON != null) {
                JalverexUtils.putJSONObject(json, "_vvc__rawjson", rawJSON);
            }
        }
        return json;
    }

    public String getRawJSONString() {
        if (getRawJSON() != null) {
            return getRawJSON().toString();
        } else {
            return super.getRawJSONString();
        }
    }
}
