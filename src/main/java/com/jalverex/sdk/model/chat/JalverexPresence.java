package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.model.bot.JalverexBotMessage;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.nick.packet.Nick;
import org.json.JSONObject;

/**
 * Presence of a chat peer, built from an XMPP presence, from JSON, or from an agent message.
 */
public class JalverexPresence extends JalverexChatObject {
	
	//----------------------------------------
	//PUBLIC VARS
	//----------------------------------------
	public static int ONLINE = 1;
	public static int GONE = 2;
	
	/** Presence object relative to an agent; may be null if an empty {@link JalverexPresence} object 
	 * has been yet initialized or if the presence is not associated to an agent (visitor presence) */
	public JalverexAgent agent;
	
	/** Presence status; possible values are #ONLINE or #GONE */
	public int type;
	
	//----------------------------------------
	//PUBLIC METHODS
	//----------------------------------------
	/**
	 * Initializes an empty JalverexPresence object
	 */
	public JalverexPresence() {
		// No id; the timestamp is the moment of construction.
		super(null, new Date());
	}
	
	/**
	 * Initializes a JalverexPresence object from a {@link Presence} object
	 */
	public JalverexPresence(Presence presence) {
		this();
		// Any presence that is not available counts as GONE.
		this.type = presence.isAvailable() ? ONLINE : GONE;

		ExtensionElement nickEl = presence.getExtension("http://jabber.org/protocol/nick");
		ExtensionElement avatarEl = presence.getExtension("avatar", "http://jalverex.org/xmpp/avatar");
		StandardExtensionElement isBotEl = (StandardExtensionElement) presence.getExtension("is_bot", "jabber:client");

		String nick = null;
		// nick and imageUrl stay null when the extensions are absent or of another class. An agent
		// object is always created.
		if (nickEl != null && nickEl instanceof Nick) {
			nick = ((Nick) nickEl).getName();
		}
		String imageUrl = null;
		if (avatarEl != null && avatarEl instanceof StandardExtensionElement) {
			imageUrl = ((StandardExtensionElement) avatarEl).getAttributeValue("uri");
		}
		// Only the presence of the is_bot element counts; its text is ignored.
		boolean isBot = isBotEl != null;
		
		agent = new JalverexAgent(nick, imageUrl, isBot);
	}

	/**
	 * Initializes a JalverexPresence object from a JSON representation, such as the ones returned by {@link #jsonObject() jsonObject()}.
	 */
	public JalverexPresence(JSONObject json) {
		super(json);
		agent = new JalverexAgent(JalverexUtils.getJSONObject(json, "agent"));
		type = JalverexUtils.getJSONInt(json, "presencetype");
	}
	
	/**
	 * Method that can be used to simulate an agent presence given a {@link JalverexMessage} object. This method can
	 * return a null object if the message doesn't contain raw data (raw extension, see {@link JalverexMessage#originRaw originRaw} property) or if the message
	 * is not from an agent (the method checks the <em>agent</em> flag in raw data).
	 * @param msg An incoming {@link JalverexMessage} object
	 * @return An incoming {@link JalverexPresence} object or null if #msg doesn't have a valid raw data extension or isn't from an agent
	 */
	public static JalverexPresence presenceFromMessage(JalverexMessage msg) {
		JSONObject rawJSON = null;
		// Bot messages supply their raw JSON directly. Otherwise originRaw is parsed, and text
		// that fails to parse gives null.
		if (msg instanceof JalverexBotMessage) {
			rawJSON = ((JalverexBotMessage) msg).getRawJSON();
		} else if (msg.originRaw != null) {
			try {
				rawJSON = new JSONObject(msg.originRaw);
			} catch (Exception e) {
			}
		}
		
		if (rawJSON != null && JalverexUtils.getJSONBoolean(rawJSON, "agent")) {
			boolean isBot = JalverexUtils.getJSONBoolean(rawJSON, "is_bot");
			String nick = JalverexUtils.getJSONString(rawJSON, "from_nick");
			
			String ts = JalverexUtils.getJSONString(rawJSON, "ts");
			Date date = ts != null ? new Date(Long.parseLong(ts)) : null;
			
			JalverexPresence p = new JalverexPresence();
			// Places the presence strictly before the message; a message at 1000 ms gives a
			// presence at 999 ms.
			p.timestamp = new Date(msg.timestamp.getTime() - 1);
			// Raw data carries no avatar, so the image URL is null.
			p.agent = new JalverexAgent(nick, null, isBot);
			p.type = JalverexPresence.ONLINE;
			return p;
		} else {
			return null;
		}
	}

	@Override
	public JSONObject jsonObject() {
		JSONObject json = super.jsonObject();
		if (json != null) {
			// agent must be non-null here.
			JalverexUtils.putJSONObject(json, "agent", agent.jsonObject());
			JalverexUtils.putJSONInt(json, "presencetype", type);
		}
		return json;
	}

}
