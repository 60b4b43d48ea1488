package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base object (common properties + serialization)
 */
public class JalverexChatObject {

  public String messageText;
  public String elementID;
  public Date timestamp;

  /**
   * Create an object for an internal usage (last message displayed in the conversations list, for instance)
   */
  public JalverexChatObject(String text, Date timestamp) {
    // this() runs first, so this object also gets a random elementID.
    this();
    this.messageText = text;
    this.timestamp = timestamp;
  }

  /**
   * Create a chat object from a JSONObject representation
   */
  public JalverexChatObject(JSONObject jsonObject) {
    // The random id from this() is replaced by the stored "elementID".
    this();
    this.messageText = JalverexUtils.getJSONString(jsonObject, "messageText");
    this.elementID = JalverexUtils.getJSONString(jsonObject, "elementID");
    // A missing or non-numeric "timestamp" is swallowed and leaves timestamp null. A stored 0
    // reads back as the epoch, not as null.
    try {
      long ts = jsonObject.getLong("timestamp");
      Date ddate = new Date(ts);
      this.timestamp = ddate;
    } catch (Exception e) {

    }
  }

  /**
   * Create a JalverexChatObject to be used as (the base for) a specific object
   */
  public JalverexChatObject() {
    elementID = UUID.randomUUID().toString();
  }

  /**
   * Get the JSONObject representation of the chat object
   */
  public JSONObject jsonObject() {
    JSONObject jsonObject = new JSONObject();
    JalverexUtils.putJSONString(jsonObject, "messageText", this.messageText);
    JalverexUtils.putJSONString(jsonObject, "elementID", this. elementID);
    try {
      if (this.timestamp != null) {
        jsonObject.put("timestamp", this.timestamp.getTime());
      } else {
        // A null timestamp is written as 0, so after a reload it becomes new Date(0) rather than
        // null.
        jsonObject.put("timestamp", 0);
      }

    } catch (JSONException ignored) {
    }
    return jsonObject;
  }

  /**
   * Get the class name of the current object
   */
  public String className() {
    // Class.toString yields "class " followed by the fully qualified name.
    Class<?> enclosingClass = getClass();
    return enclosingClass.toString();
  }
} // End JalverexChatObject class
