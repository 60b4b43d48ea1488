package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.xmpp.JalverexXMPPMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONObject;

/**
 * A chat message exchanged with a remote peer; it converts to and from XMPP stanzas, its own JSON
 * form and the raw JSON form.
 */
public class JalverexMessage extends JalverexChatObject {
	//----------------------------------------
	//PUBLIC VARS
	//----------------------------------------
	/** True if the message has been written by current user, false otherwise */
	public boolean isOutgoing;
	
	/** Id of the other peer involved in the conversation. If {@link #isOutgoing} is true, this
	 * is the recipient of the message, otherwise it's the sender  */
	public String remotePeer;
	
	/** Custom data associated to the message; can be attached for any reason by the user */
	public String payload;
	
	/** Internal original message representation */
	public String originRaw;
	
	/** Content type */
	private String type;
	
	//----------------------------------------
	//PUBLIC METHODS
	//----------------------------------------
	/**
	 * Initializes an empty JalverexMessage
	 */
	public JalverexMessage() {
	}
	
	/**
	 * Initializes a JalverexMessage object with a message id and a date
	 */
	public JalverexMessage(String messageId, Date date) {
		super(messageId, date);
	}
	
	/**
	 * Initializes a JalverexMessage object with a message id, a date and the direction (inbound/outbound)
	 */
	public JalverexMessage(String messageId, Date date, boolean isOut) {
		super(messageId, date);
        isOutgoing = isOut;
    }

	/**
	 * Initializes a JalverexMessage object with a message id, the direction (inbound/outbound) and type
	 */
	public JalverexMessage(String messageId, boolean isOut, String type) {
        // The timestamp is the moment of construction; this constructor takes no date.
        this(messageId, new Date(), isOut);
        this.type = type;
    }
	
	/**
	 * Initializes a JalverexMessage object with a message id, the direction (inbound/outbound), the type and the payload of the message
	 */
	public JalverexMessage(String messageId, boolean isOut, String type, String payload) {
		this(messageId, isOut, type);
		this.payload = payload;
	}
	
	/**
	 * Initializes a JalverexMessage object with data from a {@link JalverexXMPPMessage} object
	 */
	public JalverexMessage(JalverexXMPPMessage xmppMessage) {
		this(xmppMessage, null);
	}

	/**
	 * Initializes a JalverexMessage object with data from a {@link Stanza} object
	 */
	public JalverexMessage(Stanza packet, String passwordForEncryption) {
		// Starts empty, so a stanza that is neither kind of message still gives a non-null text.
		String encryptedText = "";
		String originRaw = null;
		
		if (packet instanceof Message) {
			Message m = (Message) packet;
			encryptedText = m.getBody();
			StandardExtensionElement originRawElement = (StandardExtensionElement) m.getExtension("raw", "jabber:client");
			if (originRawElement != null) {
				originRaw = originRawElement.getText();
			}
		} else if (packet instanceof JalverexXMPPMessage) {
			JalverexXMPPMessage jalverexXmppMessage = (JalverexXMPPMessage) packet;
			encryptedText = jalverexXmppMessage.getBody();
			StandardExtensionElement originRawElement = (StandardExtensionElement) jalverexXmppMessage.getExtension("raw", "jabber:client");
			if (originRawElement != null) {
				originRaw = originRawElement.getText();
			}
		}
		
		String remotePeer = null;
		if (packet.getFrom() != null) {
			remotePeer = packet.getFrom().toString();
		}

		String msgId = packet.getStanzaId();
		
		boolean isEncrypted = false;
		// The body, payload and raw JSON are decrypted only when a password is given and the stanza
		// has an "encrypted" extension whose text is "true" in any case. Otherwise they are kept as
		// received.
		if (passwordForEncryption != null) {
			StandardExtensionElement isEncryptedItem = (StandardExtensionElement) packet.getExtension("encrypted", "jabber:client");
			if (isEncryptedItem != null) {
				String isEnc = isEncryptedItem.getText();
				if (isEnc != null && isEnc.equalsIgnoreCase("true")) {
					isEncrypted = true;
				}
			}
		}
		
		if (isEncrypted) {
			encryptedText = JalverexUtils.decryptString(encryptedText, passwordForEncryption);
			Object decryptedRaw = JalverexUtils.decryptJSON(originRaw, passwordForEncryption);
			originRaw = decryptedRaw != null ? decryptedRaw.toString() : null;
		}
		
		// The payload is decrypted like the body.
		StandardExtensionElement payloadItem = (StandardExtensionElement) packet.getExtension("payload", "jabber:client");
		if (payloadItem != null) {
			payload = isEncrypted ? JalverexUtils.decryptString(payloadItem.getText(), passwordForEncryption) : payloadItem.getText();
		}
		
		// The time of parsing, not the "ts" extension that xmppMessage writes.
		timestamp = new Date();
		messageText = encryptedText;
		// The stanza id becomes elementID, which xmppMessage writes back as the stanza id.
		elementID = msgId;
		this.remotePeer = remotePeer;
		this.originRaw = originRaw;
	}

	/**
	 * Initializes a JalverexMessage object from a JSON representation, such as the ones returned by {@link #jsonObject() jsonObject()}.
	 */
	public JalverexMessage(JSONObject json) {
		// Only these three fields are read beyond the base class, matching what jsonObject writes.
		// Payload and type are not restored.
		super(json);
		isOutgoing = JalverexUtils.getJSONBoolean(json, "isOutgoing");
		remotePeer = JalverexUtils.getJSONString(json, "remotePeer");
		originRaw = JalverexUtils.getJSONString(json, "originRaw");
	}

	/**
	 * Converts the JalverexMessage object to a JalverexXMPPMessage, a subclass of {@link Message} that can be 
	 * sent over the XMPP channel. 
	 * @return a {@link JalverexXMPPMessage} object
	 */
	public JalverexXMPPMessage xmppMessage() {
		return xmppMessage(null);
	}
	
	/**
	 * Converts the {@link JalverexMessage} object to a {@link JalverexXMPPMessage}, a subclass of {@link Message} that can be 
	 * sent over the XMPP channel. 
	 * @param passwordForEncryption Password for message encryption; text fields and payload will be encrypted.
	 * @return A {@link JalverexXMPPMessage} object
	 */
	public JalverexXMPPMessage xmppMessage(String passwordForEncryption) {
		Message msg = new Message();
		msg.setType(Message.Type.chat);
		
		String mText = messageText;
		// With a password, the body, the payload and the raw JSON are each encrypted. The
		// "encrypted" marker is what the Stanza constructor checks before decrypting the body.
		if (passwordForEncryption != null) {
			mText = JalverexUtils.encryptMessage(messageText, passwordForEncryption);
			msg.addExtension(StandardExtensionElement.builder("encrypted", "jabber:client").setText("true").build());
		}
		
		// Epoch milliseconds as decimal text, e.g. "1700000000000". Left out without a timestamp.
		if (timestamp != null) {
			msg.addExtension(StandardExtensionElement.builder("ts", "jabber:client").setText("" + timestamp.getTime()).build());
		}
		
		if (payload != null) {
			String payloadText = payload;
			if (passwordForEncryption != null) {
				payloadText = JalverexUtils.encryptMessage(payload, passwordForEncryption);
			}
			msg.addExtension(StandardExtensionElement.builder("payload", "jabber:client").setText(payloadText).build());
		}
		
		// Built from the plaintext fields before any encryption, so when a password is given the
		// encrypted raw JSON also covers the body and payload inside it.
		String rawPayload = getRawJSONString();
		if (rawPayload != null) {
			if (passwordForEncryption != null) {
				rawPayload = (String) JalverexUtils.encryptJSON(rawPayload, passwordForEncryption);
			}
			msg.addExtension(StandardExtensionElement.builder("raw", "jabber:client").setText(rawPayload).build());
		}
		msg.setBody(mText);
		
		msg.setStanzaId(elementID);
		
		// type may be null and is passed on as is.
		JalverexXMPPMessage finalObj = new JalverexXMPPMessage(msg, type);
		return finalObj;
	}

	@Override
	public JSONObject jsonObject() {
		JSONObject json = super.jsonObject();
		// When the base class returns null, nothing is added and null is returned.
		if (json != null) {
			JalverexUtils.putJSONBoolean(json, "isOutgoing", isOutgoing);
			JalverexUtils.putJSONString(json, "remotePeer", remotePeer);
			JalverexUtils.putJSONString(json, "originRaw", originRaw);
		}
		return json;
	}
	
	@Override
	public String className() {
		return this.getClass().toString();
	}
	
	/**
	 * Builds the raw representation. is_bot is always false, code is always "message", and type
	 * defaults to "text". Null fields are left out.
	 */
	public String getRawJSONString() {
		JSONObject json = new JSONObject();
		JalverexUtils.putJSONBoolean(json, "is_bot", false);
		JalverexUtils.putJSONString(json, "code", "message");

		String msgType = type != null ? type : "text";
		JalverexUtils.putJSONString(json, "type", msgType);
		
		// Messages written by the current user are marked as not coming from an agent.
		JalverexUtils.putJSONBoolean(json, "agent", !isOutgoing);
		if (timestamp != null) {
			JalverexUtils.putJSONLong(json, "ts", timestamp.getTime());
		}
		if (messageText != null) {
			JalverexUtils.putJSONString(json, "body", messageText);
		}
		if (elementID != null) {
			JalverexUtils.putJSONString(json, "_id", elementID);
		}
		if (payload != null) {
			JalverexUtils.putJSONString(json, "payload", payload);
		}
		return json.toString();
	}

	public static JalverexMessage jalverexMessageFromRawJSON(JSONObject rawJSON) {
		// A null input gives null rather than an empty message.
		if (rawJSON == null) return null;
		
		JalverexMessage msg = new JalverexMessage();
				
		// The raw writer marks the current user's messages with agent false.
		msg.isOutgoing = !JalverexUtils.getJSONBoolean(rawJSON, "agent");
		
		msg.elementID = JalverexUtils.getJSONString(rawJSON, "_id");
		msg.remotePeer = JalverexUtils.getJSONString(rawJSON, "from_id");
		msg.messageText = JalverexUtils.getJSONString(rawJSON, "body");
		// Defaults to now. It is replaced only when "ts" is present and parses as a long; a
		// malformed value is ignored.
		msg.timestamp = new Date();
		String ts = JalverexUtils.getJSONString(rawJSON, "ts");
		if (ts != null) {
			try {
				long tstamp = Long.parseLong(ts);
				msg.timestamp = new Date(tstamp);
			} catch (Exception e) {
			}
		}
		msg.payload = JalverexUtils.getJSONString(rawJSON, "payload");
		msg.type = JalverexUtils.getJSONString(rawJSON, "type");
		// Keeps the whole input, so presenceFromMessage can parse it again.
		msg.originRaw = rawJSON.toString();
		
		return msg;
	}

}
