package com.jalverex.sdk.model.bot.templates.elementkinds;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * Base class that handles the data of a button of a template of a chatbot (to be rendered in a specific view)
 */
public class JalverexBotButtonKind {

  public String title; // The user visible text of the button
  public JalverexBotActionKind action; // The action associated with the button
  /**
   * Construct a button kind form a JSONObject
   */
  public JalverexBotButtonKind(JSONObject buttonJSONObject) {
    title = JalverexUtils.getJSONString(buttonJSONObject, "title");
    // The action is parsed from the same JSON object as the button, so the button's "title" also
    // becomes the action's userTitle.
    action = new JalverexBotActionKind(buttonJSONObject);
  }

}
