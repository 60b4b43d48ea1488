/*
 * Shows one generic chatbot card in a RecyclerView item whose root view is a LinearLayout: an
 * optional image, title and subtitle, and a column of action buttons. The constructor looks up the
 * child views once. setElement then runs on each bind: it hides every part, shows only the parts
 * the element supplies, and calls setupUI. setupUI reads the stored element to choose the title
 * weight and applies the theme colours to the card's background.
 */
package com.jalverex.sdk.model.cellholders.recyclerview.bot;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.internal.JalverexAPIManager;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexBotButton;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;

/**
 * View holder for the bot element view for the RecyclerView  implementation.
 */
public class ChatBotTemplateGenericCardHolder extends RecyclerView.ViewHolder {

  public CustomNetworkImageView imageView;
  public TextView titleLabel;
  public TextView subtitleLabel;
  public LinearLayout buttonsContainer;
  public LinearLayout mainLayout;
  private JalverexBotGenericElementKind element;

  public ChatBotTemplateGenericCardHolder(View convertView) {
    super(convertView);
    // setElement uses these fields with no null checks, so it needs a non-null view that contains
    // all four ids.
    if (convertView != null) {
      imageView = (CustomNetworkImageView)convertView.findViewById(R.id.botImageView);
      titleLabel = (TextView)convertView.findViewById(R.id.botTitleLabel);
      subtitleLabel = (TextView)convertView.findViewById(R.id.botSubtitleLabel);
      buttonsContainer = (LinearLayout)convertView.findViewById(R.id.botButtonsContainer);
      mainLayout = (LinearLayout)convertView;
    }
  }

  /**
   * Set the description of the element to be displayed
   */
  public void setElement(JalverexBotGenericElementKind newElement) {
    // This is kept in a field because setupUI reads element.subtitle after the views are filled.
    element = newElement;
    // Set defaults
    imageView.setVisibility(View.GONE);
    titleLabel.setVisibility(View.GONE);
    subtitleLabel.setVisibility(View.GONE);
    buttonsContainer.setVisibility(View.GONE);
    // Holders are reused. Without removing the old children, a rebound card would add its buttons
    // after the previous element's buttons.
    buttonsContainer.removeAllViews();
    // Then shows the correct items
    if (newElement.imageUrl != null) {
      // Image if any
      imageView.setDefaultImageResId(R.drawable.jalverex_bot_image_placeholder);
      // A null imageUrl leaves the image GONE. Otherwise the image loads through the network image
      // loader from JalverexAPIManager.
      imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
      imageView.setVisibility(View.VISIBLE);
      imageView.setBackgroundColor(Color.WHITE);
      imageView.setImageUrl(newElement.imageUrl, JalverexAPIManager.manager().getNetworkImageLoader());
    }
    if (newElement.title != null) {
      titleLabel.setText(newElement.title);
      titleLabel.setVisibility(View.VISIBLE);
    }
    if (newElement.subtitle != null) {
      subtitleLabel.setText(newElement.subtitle);
      subtitleLabel.setVisibility(View.VISIBLE);
    }
    // Buttons get zero margins, and a JalverexSpaceView goes between each pair. For example, three
    // buttons add five children: button, space, button, space, button. Only the last button rounds
    // its corners (the last two flags).
    if (newElement.getButtons() != null) {
      // An empty button list still makes the container visible, but the loop adds no children.
      buttonsContainer.setVisibility(View.VISIBLE);
      int dimension = 0;
      for (int j = 0; j < newElement.getButtons().size(); j++) {
        // The cast requires every entry in getButtons() to be a JalverexBotButtonKind.
        JalverexBotButtonKind button = (JalverexBotButtonKind) newElement.getButtons().get(j);
        JalverexBotButton buttonView = new JalverexBotButton(buttonsContainer.getContext());
        buttonView.setButtonDescriptor(button, true, dimension, dimension, dimension, dimension);
        // setPadding takes pixels, so each button gets 30 px above and below and none at the
        // sides.
        buttonView.setPadding(0, 30, 0, 30);
        if (j == newElement.getButtons().size() - 1) {
          buttonView.setRoundedCorners(false, false, true, true);
        }
        buttonsContainer.addView(buttonView);
        if (j != newElement.getButtons().size() - 1) {
          buttonsContainer.addView(new JalverexSpaceView(buttonsContainer.getContext()));
        }
      }
    }
    setupUI();
  }

  /**
   * Set the UI elements' colors and style based on the configured/selected theme (JalverexTheme)
   */
  private void setupUI() {
    // A new balloon drawable is built on each bind, with no pointer, from the merged theme's
    // incoming bubble radius and colour.
    JalverexBaloonDrawable baloonDrawable = new JalverexBaloonDrawable(JalverexBaloonDrawable.POSITION_NONE, 0, 0);
    baloonDrawable.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
    baloonDrawable.setColor(
      JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor)
    );
    baloonDrawable.setPadding(0, 2, 0, 0);
    int textColor = JalverexTheme.parseColorString(
      JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor
    );
    if (titleLabel != null) {
      titleLabel.setTextColor(textColor);
      titleLabel.setTextSize(16);
      // The title is bold only when a subtitle is present. A title with no subtitle stays normal
      // weight, so it matches the subtitle's style.
      titleLabel.setTypeface(
        Typeface.SANS_SERIF,
        element.subtitle != null ?
          Typeface.BOLD :
          Typeface.NORMAL
      );
    }
    if (subtitleLabel != null) {
      subtitleLabel.setTextColor(textColor);
      subtitleLabel.setTextSize(16);
      subtitleLabel.setTypeface(Typeface.SANS_SERIF);
    }
    // The background of the root view is replaced on each bind, so a reused card picks up the
    // current merged theme.
    mainLayout.setBackground(baloonDrawable);
  }
}
