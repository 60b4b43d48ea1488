/*
 * Builds the colors, side-button placement, bubble corner radius and tiled chat background for the
 * chat UI by merging three theme sources: values from the remote configuration manager, the theme
 * held by the core, and hard-coded defaults. Each source is built lazily into a static instance on
 * first request and reused afterwards. Colors pass through the merge as strings: each candidate is
 * parsed to an ARGB int, the first candidate that counts as set wins, and the winner is written
 * back as a "#RRGGBB" string. The static helpers at the end hold the parse, format and
 * pick-first-set rules the three builders share.
 */
package com.jalverex.sdk.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.JalverexConfigurationManager;
import com.jalverex.sdk.internal.JalverexCore;

/**
 * Mutable holder of theme values; colors are kept as hex strings, and the string "0" or null marks
 * a color as unset for the merge.
 */
public class JalverexTheme {

	/**
	 * Lazily built caches, one per source; none is reset in this class, so each source is read
	 * once and later changes to it are not picked up.
	 */
	private static JalverexTheme sMergedTheme;
	private static JalverexTheme sRemoteTheme;
	private static JalverexTheme sDefaultTheme;

    /**
     * The side button background color
     */
	public String sideButtonBackgroundColor;

    /**
     * The side button text color
     */
	public String sideButtonTextColor;

    /**
     *  The side button position
     *  Default = 2
     */
	public int sideButtonPosition;

    /**
     * The side button side
     * Default = 3
     */
	public int sideButtonSide;

	/**
	 * The chat background color
	 */
	public String chatBackgroundColor;

    /**
     * The chat background image name
     */
	public String chatBackgroundName;

	/**
	 * The tiled background drawable loaded from chatBackgroundName
	 */
	public BitmapDrawable chatBackgroundDrawable;

	/**
     * The radius of borders for chat balloons
	 */
	public float chatBubbleCornerRadius = -1;

	/**
	 * The color of the incoming messages' balloons
	 */
	public String chatBubbleIncomingColor;

	/**
	 * The color of the incoming messages' text inside the balloons
	 */
	public String chatBubbleIncomingTextColor;

	/**
	 * The color of the outgoing messages' balloons
	 */
	public String chatBubbleOutgoingColor;

	/**
	 * The color of the outgoing messages' text inside the balloons
	 */
	public String chatBubbleOutgoingTextColor;

	/**
	 * The color of the text of status messages
	 */
	public String chatStatusTextColor;

	/**
	 * The background color of the "send chat message" button
	 */
	public String chatSendButtonBackgroundColor;

	/**
	 * The text color of the "send chat message" button
	 */
	public String chatSendButtonTextColor;

	/**
	 * The background color of the input view
	 */
	public String chatInputViewBackgroundColor;

	/**
	 * The text color of the input view text field
	 */
	public String chatInputViewTextColor;

	/**
	 * The background color of the chat popup's top view
	 */
	public String chatTopViewBackgroundColor;

	/**
	 * The text color of the buttons in the chat popup's top view
	 */
	public String chatTopViewButtonTextColor;

	/**
	 * The background color of the "Waiting for agent" popup
	 */
	public String chatLoadingBackgroundColor;

	/**
	 * The color of the spinner inside the "Waiting for agent" popup
	 */
	public String chatLoadingSpinnerColor;

	/**
	 * The text color of the "Waiting for agent" popup
	 */
	public String chatLoadingTextColor;

	/**
	 * Merge of default theme, the Core configuration and the remote configuration
	 * using the following priority:
	 *
	 * 1. Remote configuration
	 * 2. Core local configuration
	 * 3. Default theme
	 *
	 */
	public static JalverexTheme getMergedTheme() {
		// Built only on the first call; every later call returns the same instance.
		if (sMergedTheme == null) {
            // Assigned before any field is filled, so the nested getMergedTheme() calls in the
            // background step below return this same partly built object instead of building
            // another one.
            sMergedTheme = new JalverexTheme();

			JalverexTheme lConfigTheme = JalverexCore.getTheme();
			JalverexTheme defaultTheme = getDefaultTheme();

            JalverexTheme remoteTheme = getThemeFromConfig();

			// Without a core theme, the default fills both lower slots, so the merge falls
			// straight from the remote value to the default.
			if (lConfigTheme == null)
				lConfigTheme = defaultTheme;

			//SideButton
			sMergedTheme.sideButtonBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.sideButtonBackgroundColor), parseColorString(lConfigTheme.sideButtonBackgroundColor), parseColorString(defaultTheme.sideButtonBackgroundColor)));
			sMergedTheme.sideButtonTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.sideButtonTextColor), parseColorString(lConfigTheme.sideButtonTextColor), parseColorString(defaultTheme.sideButtonTextColor)));
			// Positions use 0 for unset, which is what the remote reader stores when the key is
			// absent.
			sMergedTheme.sideButtonPosition = correctValue(remoteTheme.sideButtonPosition, lConfigTheme.sideButtonPosition, defaultTheme.sideButtonPosition);
			sMergedTheme.sideButtonSide = correctValue(remoteTheme.sideButtonSide, lConfigTheme.sideButtonSide, defaultTheme.sideButtonSide);

			//Chat
			sMergedTheme.chatBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatBackgroundColor), parseColorString(lConfigTheme.chatBackgroundColor), parseColorString(defaultTheme.chatBackgroundColor)));
			// Must be assigned before the background step, which reads it back through
			// getMergedTheme().
			sMergedTheme.chatBackgroundName = correctString(remoteTheme.chatBackgroundName, lConfigTheme.chatBackgroundName, defaultTheme.chatBackgroundName);
			sMergedTheme.chatBackgroundDrawable = null; // set after chatBackgroundName
			// Radius uses -1 for unset, so a radius of 0 from a higher source still wins.
			sMergedTheme.chatBubbleCornerRadius = correctFloat(remoteTheme.chatBubbleCornerRadius, lConfigTheme.chatBubbleCornerRadius, defaultTheme.chatBubbleCornerRadius);
			sMergedTheme.chatBubbleIncomingColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatBubbleIncomingColor), parseColorString(lConfigTheme.chatBubbleIncomingColor), parseColorString(defaultTheme.chatBubbleIncomingColor)));
			sMergedTheme.chatBubbleIncomingTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatBubbleIncomingTextColor), parseColorString(lConfigTheme.chatBubbleIncomingTextColor), parseColorString(defaultTheme.chatBubbleIncomingTextColor)));
			sMergedTheme.chatBubbleOutgoingColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatBubbleOutgoingColor), parseColorString(lConfigTheme.chatBubbleOutgoingColor), parseColorString(defaultTheme.chatBubbleOutgoingColor)));
			sMergedTheme.chatBubbleOutgoingTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatBubbleOutgoingTextColor), parseColorString(lConfigTheme.chatBubbleOutgoingTextColor), parseColorString(defaultTheme.chatBubbleOutgoingTextColor)));
			sMergedTheme.chatStatusTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatStatusTextColor), parseColorString(lConfigTheme.chatStatusTextColor), parseColorString(defaultTheme.chatStatusTextColor)));
			sMergedTheme.chatSendButtonBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatSendButtonBackgroundColor), parseColorString(lConfigTheme.chatSendButtonBackgroundColor), parseColorString(defaultTheme.chatSendButtonBackgroundColor)));
			sMergedTheme.chatSendButtonTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatSendButtonTextColor), parseColorString(lConfigTheme.chatSendButtonTextColor), parseColorString(defaultTheme.chatSendButtonTextColor)));

			//Loader
			sMergedTheme.chatLoadingBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatLoadingBackgroundColor), parseColorString(lConfigTheme.chatLoadingBackgroundColor), parseColorString(defaultTheme.chatLoadingBackgroundColor)));
			sMergedTheme.chatLoadingSpinnerColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatLoadingSpinnerColor), parseColorString(lConfigTheme.chatLoadingSpinnerColor), parseColorString(defaultTheme.chatLoadingSpinnerColor)));
			sMergedTheme.chatLoadingTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatLoadingTextColor), parseColorString(lConfigTheme.chatLoadingTextColor), parseColorString(defaultTheme.chatLoadingTextColor)));

			// Without a merged image name, chatBackgroundDrawable stays null.
			if (sMergedTheme.chatBackgroundName != null) {
				Drawable lChatBackground = JalverexUtils.getResourceByName(JalverexTheme.getMergedTheme().chatBackgroundName);
				// A drawable that is already a BitmapDrawable is used as is; any other kind is
				// rebuilt from the same resource, decoded to a bitmap, so that it can be tiled.
				BitmapDrawable lChatBackgroundDrawable = lChatBackground instanceof BitmapDrawable ? (BitmapDrawable) lChatBackground : null;
				if (lChatBackground != null && !(lChatBackground instanceof BitmapDrawable )) {
					int resId = JalverexUtils.getResourceIDByName(JalverexTheme
							.getMergedTheme().chatBackgroundName);
					Bitmap lChatBackgroundBitmap = BitmapFactory.decodeResource(JalverexUtils.getResources(), resId);
					lChatBackgroundDrawable = new BitmapDrawable(JalverexUtils.getResources(), lChatBackgroundBitmap);
				}
				if (lChatBackgroundDrawable != null) {
					// Repeats the image in both directions to fill the chat background instead of
					// stretching it.
					lChatBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

                    sMergedTheme.chatBackgroundDrawable = lChatBackgroundDrawable;
				}
			}

			//Input
			sMergedTheme.chatInputViewBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatInputViewBackgroundColor), parseColorString(lConfigTheme.chatInputViewBackgroundColor), parseColorString(defaultTheme.chatInputViewBackgroundColor)));
			sMergedTheme.chatInputViewTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatInputViewTextColor), parseColorString(lConfigTheme.chatInputViewTextColor), parseColorString(defaultTheme.chatInputViewTextColor)));

			//TopView
			sMergedTheme.chatTopViewBackgroundColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatTopViewBackgroundColor), parseColorString(lConfigTheme.chatTopViewBackgroundColor), parseColorString(defaultTheme.chatTopViewBackgroundColor)));
			sMergedTheme.chatTopViewButtonTextColor = convertIntToHex(correctColor(parseColorString(remoteTheme.chatTopViewButtonTextColor), parseColorString(lConfigTheme.chatTopViewButtonTextColor), parseColorString(defaultTheme.chatTopViewButtonTextColor)));
		}
		return sMergedTheme;
	}

	/**
	 * Jalverex default theme
	 */
	public static JalverexTheme getDefaultTheme() {
		// Built once from fixed values; chatBackgroundName is left null, so the default theme adds
		// no background image.
		if (sDefaultTheme == null) {
            sDefaultTheme = new JalverexTheme();

			String lSideTabColor = "#3E78A6";
			sDefaultTheme.sideButtonBackgroundColor = lSideTabColor;
			sDefaultTheme.sideButtonTextColor = "#ECF0F1";
			sDefaultTheme.sideButtonPosition = JalverexValues.JalverexPositionMiddle;
			sDefaultTheme.sideButtonSide = JalverexValues.JalverexPositionSideLeft;
			sDefaultTheme.chatBackgroundColor = "#ECF0F1";
			sDefaultTheme.chatBubbleCornerRadius = 4;
			sDefaultTheme.chatBubbleIncomingColor = "#DEDED9";
			sDefaultTheme.chatBubbleIncomingTextColor = "#333333";
			sDefaultTheme.chatBubbleOutgoingColor = "#3E78A6";
			sDefaultTheme.chatBubbleOutgoingTextColor = "#ECF0F1";
			sDefaultTheme.chatStatusTextColor = "#333333";
			sDefaultTheme.chatSendButtonBackgroundColor = "#E4EAE7";
			sDefaultTheme.chatSendButtonTextColor = "#3E78A6";
			sDefaultTheme.chatInputViewBackgroundColor = "#B2C9DB";
			sDefaultTheme.chatInputViewTextColor = "#181818";
			sDefaultTheme.chatTopViewBackgroundColor = "#3E78A6";
			// Computed from the side-tab color through the utility helper, not fixed, so it
			// follows that color if it is changed above.
			sDefaultTheme.chatTopViewButtonTextColor = convertIntToHex(JalverexUtils.foregroundColorForBackground(parseColorString(lSideTabColor)));
			// The loader reuses the send-button colors with background and text swapped; these
			// lines must stay after the send-button assignments they copy.
			sDefaultTheme.chatLoadingBackgroundColor = sDefaultTheme.chatSendButtonTextColor;
			sDefaultTheme.chatLoadingSpinnerColor = convertIntToHex(Color.WHITE);
			sDefaultTheme.chatLoadingTextColor = sDefaultTheme.chatSendButtonBackgroundColor;
		}
		return sDefaultTheme;
	}

	/**
	 * Jalverex remote config theme
	 */
	public static JalverexTheme getThemeFromConfig() {
		// Reads each key once from the configuration manager on first call.
		if (sRemoteTheme == null) {
            sRemoteTheme = new JalverexTheme();

			// A 0 from getColor becomes the string "0", which the merge treats as unset; any other
			// value is stored without its alpha, so it parses back as opaque.
			sRemoteTheme.sideButtonBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("sidetab_background_color"));
			sRemoteTheme.sideButtonTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("sidetab_text_color"));
			// Fallback 0 matches the unset rule used for positions in the merge.
			sRemoteTheme.sideButtonPosition = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_position", 0);
			sRemoteTheme.sideButtonSide = JalverexConfigurationManager.manager().getConfigurationInt("sidetab_side_position", 0);
			sRemoteTheme.chatBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_background_color"));
			// Fallback -1 matches the unset rule used for the radius in the merge.
			sRemoteTheme.chatBubbleCornerRadius = JalverexConfigurationManager.manager().getConfigurationFloat("chat_balloon_corner_radius", -1);
			sRemoteTheme.chatBubbleIncomingColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_agent_background_color"));
			sRemoteTheme.chatBubbleIncomingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_agent_text_color"));
			sRemoteTheme.chatBubbleOutgoingColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_customer_background_color"));
			sRemoteTheme.chatBubbleOutgoingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_customer_text_color"));
			sRemoteTheme.chatStatusTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_balloon_system_text_color"));
			sRemoteTheme.chatSendButtonBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_send_button_background_color"));
			sRemoteTheme.chatSendButtonTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_send_button_text_color"));
			sRemoteTheme.chatLoadingBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_background_color"));
			sRemoteTheme.chatLoadingSpinnerColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_spinner_color"));
			sRemoteTheme.chatLoadingTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_loader_text_color"));

			String lChatBackground = JalverexConfigurationManager.manager().getConfigurationString("chat_background_image_path", null);

			// Left null when the key is absent, so the merge falls through to the core or default
			// name.
			if (lChatBackground != null) {
                sRemoteTheme.chatBackgroundName = lChatBackground;
			}

			sRemoteTheme.chatInputViewBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_view_background_color"));
			sRemoteTheme.chatInputViewTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_view_text_color"));
			sRemoteTheme.chatTopViewBackgroundColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_top_view_background_color"));
			sRemoteTheme.chatTopViewButtonTextColor = convertIntToHex(JalverexConfigurationManager.manager().getColor("chat_input_top_view_button_text_color"));
		}
		return sRemoteTheme;
	}

	public static int jalverexRed() {
		return Color.parseColor("#DD5654");
	}

	public static int jalverexGreen() {
		return Color.parseColor("#80BC7A");
	}

	public static int jalverexWhiteAlpha(double level) {
		// Levels outside 0 to 1 give opaque white instead of an invalid alpha.
		if (level < 0 || level > 1) return Color.WHITE;

		// alpha byte must always be two hex digits
		return Color.parseColor(String.format("#%02XFFFFFF", (int) Math.ceil(255 * level)));
	}

	public static String convertIntToHex(int color) {
		// 0 maps to the unset marker "0"; opaque black 0xFF000000 is not 0 and still becomes
		// "#000000".
		if (color == 0) return "0";
		// Keeps only the RGB bytes, so 0x80FF0000 and 0xFFFF0000 both become "#FF0000".
		return String.format("#%06X", 0xFFFFFF & color);
	}

	public static int parseColorString(String color) {
		try {
			// Accepts colors with or without the leading "#", so "ECF0F1" and "#ECF0F1" parse the
			// same.
			if (!color.startsWith("#")) color = "#" + color;
			return Color.parseColor(color);
		} catch (Exception e) {
			// Null strings, the marker "0" and malformed values all land here and yield 0, which
			// the merge treats as unset.
			return 0;
		}
	}

	private static int correctColor(int c1, int c2, int c3) {
		// A color counts as set only when its int is negative, meaning the alpha byte is at least
		// 0x80; every "#RRGGBB" string parses with alpha 0xFF and passes, while 0 and low-alpha
		// colors fall through to the next candidate.
		return (c1 < 0)?c1:(c2 < 0)?c2:c3;
	}

	private static float correctFloat(float c1, float c2, float c3) {
		// First non-negative value wins, so -1 marks unset.
		return (c1 >= 0)?c1:(c2 >= 0)?c2:c3;
	}

	private static String correctString(String c1, String c2, String c3) {
		// First non-null value wins; an empty string still counts as set.
		return (c1 != null)?c1:(c2 != null)?c2:c3;
	}

	private static int correctValue(int v1, int v2, int v3) {
		// First positive value wins, so 0 or negative marks unset and the default is returned even
		// if it is not positive.
		return (v1 > 0)?v1:(v2 > 0)?v2:v3;
	}
}
