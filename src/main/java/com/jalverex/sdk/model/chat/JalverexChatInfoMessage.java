package com.jalverex.sdk.model.chat;

import java.util.Date;

import org.json.JSONObject;

/**
 * An informational chat message
 */
public class JalverexChatInfoMessage extends JalverexChatObject {

  public JalverexChatInfoMessage() {
  }

  /**
   * Adds no fields; state and serialization come entirely from JalverexChatObject, and the subclass
   * itself marks the message as informational.
   */
  public JalverexChatInfoMessage(String text, Date time) {
    super(text, time);
  }

  public JalverexChatInfoMessage(JSONObject jsonObject) {
    super(jsonObject);
  }
}
