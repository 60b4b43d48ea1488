package com.jalverex.sdk.model.cellholders;

import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;

/**
 * ListCell object used in the listview
 */
public class ChatAttachmentHolder {

  // Avatar label to write the I when sending the message
  public TextView defaultAvatarView;
  // Avatar image for the sending agent
  public RoundedNetworkImageView avatarView;
  // Container view of the attachment
  public RelativeLayout attachmentViewContainer;
  // Attached image contents
  public CustomNetworkImageView attachmentView;
  /**
   * Caption, retry label and progress bar of the attachment cell. Like the fields above, these are
   * plain view references that are filled in from outside.
   */
  public TextView attachmentTextView;
  public TextView attachmentTxtViewRetry;
  public ProgressBar attachmentProgressBar;
}
