package com.jalverex.sdk.model.chat;

import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * Model object represent a Jalverex Agent, a human/bot operating on the opposite side of the chat.
 * It holds the agent name, the avatar URL to be loaded asynchronously and an Android Drawable for the avatar
 */
public class JalverexAgent {
  public String name;
  public String avatarURL;
  public Drawable avatar;
  public boolean isBot;

  /**
   * Construct an agent with a given name, an URL of the avatar and a isBot information (bot/human)
   */
  public JalverexAgent(String newName, String newAvatarURL, boolean isBot) {
    name = newName;
    avatarURL = newAvatarURL;
    this.isBot = isBot;
  }

  /**
   * Construct an agent from a JSONObject
   */
  public JalverexAgent(JSONObject jsonObject) {
    name = JalverexUtils.getJSONString(jsonObject, "name");
    avatarURL = JalverexUtils.getJSONString(jsonObject, "avatarURL");
    // Keys must match those written by jsonObject(), so a stored agent reads back the same. The
    // avatar Drawable is never serialized and stays null here.
    isBot = JalverexUtils.getJSONBoolean(jsonObject, "is_bot");
  }

  /**
   * Return a JSONObject representation of the Agent
   * @return JSONObject
   */
  public JSONObject jsonObject() {
    JSONObject jsonObject = new JSONObject();
    JalverexUtils.putJSONString(jsonObject, "name", name);
    JalverexUtils.putJSONString(jsonObject, "avatarURL", avatarURL);
    JalverexUtils.putJSONBoolean(jsonObject, "is_bot", isBot);
    return jsonObject;
  }
} // End - JalverexAgent class
