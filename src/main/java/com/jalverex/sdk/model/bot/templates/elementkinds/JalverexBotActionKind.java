package com.jalverex.sdk.model.bot.templates.elementkinds;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * Base class to handle an action associated to a button in a Chatbot template.
 */
public class JalverexBotActionKind implements Parcelable {

  public static String BOT_ACTION_SELECTED_BROADCAST =
    "com.jalverex.bot.action.selected";
  public static String BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT =
    "com.jalverex.bot.action.bundle.extra";

  public String type; // Type of the action ("content_type" or "type")
  public String payload; // The payload of the action, interpretation depending on the action type
  public String userTitle; // The user visible title
  /**
   * Construct an action kind form a JSONObject (parsed by JalverexBotButtonKind for example)
   */
  public JalverexBotActionKind(JSONObject actionJSONObject) {
    userTitle = JalverexUtils.getJSONString(actionJSONObject, "title");
    // "content_type" is tried first and "type" is read only when it is absent, so an object
    // carrying both keys keeps "content_type".
    type = JalverexUtils.getJSONString(actionJSONObject, "content_type");
    if (type == null) {
      type = JalverexUtils.getJSONString(actionJSONObject, "type");
    }
    // Likewise "payload" wins over "url"; an action that has only a "url" stores that URL as its
    // payload.
    payload = JalverexUtils.getJSONString(actionJSONObject, "payload");
    if (payload == null) {
      payload = JalverexUtils.getJSONString(actionJSONObject, "url");
    }
  }

  /* Parcel implementation */

  private JalverexBotActionKind(Parcel in) {
    // Fields must be read in exactly the order writeToParcel writes them (type, payload,
    // userTitle). Reordering either side silently swaps the values.
    type = in.readString();
    payload = in.readString();
    userTitle = in.readString();
  }

  public static final Creator<JalverexBotActionKind> CREATOR = new Creator<JalverexBotActionKind>() {
    @Override
    public JalverexBotActionKind createFromParcel(Parcel in) {
      return new JalverexBotActionKind(in);
    }

    @Override
    public JalverexBotActionKind[] newArray(int size) {
      return new JalverexBotActionKind[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(type);
    out.writeString(payload);
    out.writeString(userTitle);
  }

  /**
   * Post an intent caused by the action selection
   * @param context - if null Jalverex.getContext() is used
   */
  public void sendIntentForActionSelected(Context context) {
    Intent bundledIntent = generateActionIntent(BOT_ACTION_SELECTED_BROADCAST);
    // The intent is built before the context is resolved, and a null context falls back to the
    // SDK-wide one.
    if (context == null) {
      context = Jalverex.getContext();
    }
    context.sendBroadcast(bundledIntent);
  }

  /**
   * Generate an intent for the action with the given action string
   */
  public Intent generateActionIntent(String action) {
    Intent bundledIntent = new Intent(action);
    Bundle bundle = new Bundle();
    // The whole action travels as a Parcelable extra, so receivers must read it back under this
    // same key.
    bundle.putParcelable(
      BOT_ACTION_INTENT_BUNDLE_EXTRA_OBJECT,
      this
    );
    bundledIntent.putExtras(bundle);
    return bundledIntent;
  }
}
