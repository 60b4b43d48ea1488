/*
 * Attaches one chatbot button descriptor to the JalverexBotButton in a RecyclerView item, with two
 * lines of text, 10 px padding and rounded corners.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;

public class ChatBotButtonHolder extends RecyclerView.ViewHolder {
  JalverexBotButton botButton;
  JalverexBotButtonKind buttonDescriptor;

  public ChatBotButtonHolder(View convertView) {
    super(convertView);
    if (convertView != null) {
      botButton = (JalverexBotButton)convertView.findViewById(R.id.botButton);
    }
  }

  /**
   * The descriptor is stored even if it is null. Styling runs only when both the view and the
   * descriptor exist, so a null leaves the button as it was.
   */
  public void setButtonDescriptor(JalverexBotButtonKind newDescriptor) {
    buttonDescriptor = newDescriptor;
    if (botButton != null && newDescriptor != null) {
      botButton.setLines(2);
      botButton.setButtonDescriptor(newDescriptor, false);
      botButton.setPadding(10, 10, 10, 10);
      botButton.setRoundedCorners(true, true, true, true);
    }
  }
}
