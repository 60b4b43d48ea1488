package com.jalverex.sdk.model.cellholders;

import android.widget.TextView;

import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

/**
 * ListCell object used in the listview
 */
public class ChatMessageHolder {

  // Avatar label to write the I when sending the message
  public TextView defaultAvatarView;
  // Avatar image for the sending agent
  public RoundedNetworkImageView avatarView;
  // Baloon view where the message text is written
  public TextView baloonTextView;
}
