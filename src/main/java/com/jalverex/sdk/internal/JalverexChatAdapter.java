/*
 * Binds a list of chat entries (text messages, a typing indicator, attachments, bot content cards,
 * presence changes and info notices) to list rows. The constructor copies the entries into a
 * deduplicated list through setMessages, and getCount, getItem and getView all read that copy
 * rather than the list handed to the superclass. getItemViewType sorts each entry into one of four
 * row kinds. getView inflates the row layout for that kind, or reuses a recycled row and its
 * cached holder, then fills it from the entry and the merged theme. Text and attachment rows call
 * getAgent to choose the avatar for incoming entries.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.view.CustomNetworkImageView;
import com.jalverex.sdk.internal.view.RoundedNetworkImageView;
import com.jalverex.sdk.internal.view.JalverexBaloonDrawable;
import com.jalverex.sdk.internal.view.JalverexIconFont;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.adapters.BotContentMessageAdapter;
import com.jalverex.sdk.model.cellholders.ChatAttachmentHolder;
import com.jalverex.sdk.model.cellholders.ChatBotContentHolder;
import com.jalverex.sdk.model.cellholders.ChatMessageHolder;
import com.jalverex.sdk.model.cellholders.ChatStatusHolder;
import com.jalverex.sdk.model.chat.JalverexAgent;
import com.jalverex.sdk.model.chat.JalverexAttachment;
import com.jalverex.sdk.model.chat.JalverexChatInfoMessage;
import com.jalverex.sdk.model.chat.JalverexChatObject;
import com.jalverex.sdk.model.chat.JalverexMessage;
import com.jalverex.sdk.model.chat.JalverexPresence;
import com.jalverex.sdk.othersource.JalverexLinearSnapHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Custom ArrayAdapter to manage a chat dialog
 */
public class JalverexChatAdapter extends ArrayAdapter<JalverexChatObject> {

    /**
     * Deduplicated copy of the chat entries that every adapter method reads; it is replaced, not
     * updated, on each setMessages call.
     */
    private List<JalverexChatObject> messages;

    /**
     * Created lazily on the first getView call and reused for every later row.
     */
    private LayoutInflater inflater;
    private Context context;

    public JalverexChatAdapter(Context context, int resource,
                              int textViewResourceId, List<JalverexChatObject> objects) {
        // The superclass gets the caller's list, but the overrides below never read it;
        // setMessages builds the list they do read.
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        setMessages(objects);
    }

    /**
     * Counts the deduplicated list, so the ListView only sees entries that survived setMessages.
     */
    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public JalverexChatObject getItem(int position) {
        return messages.get(position);
    }

    /**
     * The position doubles as the id, so ids are only stable while the list order stays the same.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Must match the range of getItemViewType, which returns 0 to 3, so that the ListView keeps a
     * separate recycle pool for each row layout.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Set internal messages for the dialog, skipping duplicates
     */
    public void setMessages(List<JalverexChatObject> messages) {
        // Empties the previous internal list before a new one replaces it.
        if(this.messages != null) {
            this.messages.clear();
        }
        this.messages = new ArrayList<JalverexChatObject>();
        // Keeps the input order and checks each entry against the entries already kept, so only
        // the first of any repeated entry stays. For an input of A, B, A the result is A, B. An
        // empty input gives an empty list.
        for (int i = 0; i < messages.size(); i++) {
            JalverexChatObject message = messages.get(i);
            if(!JalverexChatStorageManager.manager().isAlreadyThere((ArrayList) this.messages, message)) {
                this.messages.add(message);
            }
        }
        // Tells the attached ListView to ask for the count and rebind its rows from the new list.
        this.notifyDataSetChanged();
    }

    /**
     * Internal method to search for an agent to put with a message:
     * the last agent that came online before the given timestamp,
     * otherwise the agent of the current contact
     */
    public JalverexAgent getAgent(Date messageTimestamp) {
        // Stays null; the method only returns it when no presence matches and there is no current
        // contact.
        JalverexAgent agent = null;

        // Entries without a timestamp get no agent, so their incoming rows fall back to the
        // default avatar icon.
        if(messageTimestamp == null) {
            return null;
        }

        int msize = messages.size();
        // Walks from newest to oldest and returns the first online presence strictly earlier than
        // the timestamp. With online presences for agents X at 10 and Y at 20, a message at 15
        // skips Y (20 is not before 15) and gets X. A presence at exactly 15 would also be
        // skipped, and offline presences are ignored.
        for (int i = msize - 1; i >= 0; i--) {
            JalverexChatObject message = messages.get(i);
            if(message instanceof JalverexPresence) {
                JalverexPresence presenceMessage = (JalverexPresence) message;
                if(presenceMessage.type == JalverexPresence.ONLINE &&
                        presenceMessage.timestamp.before(messageTimestamp)) {
                    return presenceMessage.agent;
                }
            }
        }

        // With no earlier online presence, the agent comes from the current contact, if there is
        // one.
        if(JalverexAPIManager.manager().contact() != null) {
            return JalverexAPIManager.manager().contact().getAgent();
        }

        return agent;
    }

    /**
     * Sorts entries by exact class, so subclasses of these types are not matched. Type 1 is the
     * text bubble, 2 the attachment bubble, 3 the bot content carousel, and 0 everything else,
     * which covers presence and info entries that share the status row.
     */
    @Override
    public int getItemViewType(int position) {
        JalverexChatObject message = getItem(position);
        if(message.getClass() == JalverexMessage.class || message.getClass() == JalverexIsTypingMessage.class) {
            return 1;
        } else if(message.getClass() == JalverexAttachment.class) {
            return 2;
        } else if(message.getClass() == JalverexBotContentMessage.class) {
            return 3;
        } else {
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JalverexChatObject message = getItem(position);

        ChatMessageHolder messageHolder = null;
        ChatStatusHolder statusHolder = null;
        ChatBotContentHolder botContentHolder = null;
        ChatAttachmentHolder attachmentHolder = null;

        // Read once per bind to choose between the current background setter and the older one
        // used before Jelly Bean.
        int androidVersion = JalverexUtils.getAndroidVersion();

        if(inflater == null) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // A fresh row is inflated and its child views are looked up once and cached in a holder
        // set as the tag. This saves repeated findViewById calls when the row is recycled.
        if(convertView == null) {
            if(message.getClass() == JalverexMessage.class || message.getClass() == JalverexIsTypingMessage.class) {
                //jalverex chat cell
                convertView = inflater.inflate(R.layout.jalverex_chat_cell, null);

                messageHolder = new ChatMessageHolder();
                messageHolder.baloonTextView = (TextView) convertView.findViewById(R.id.baloonTextView);
                messageHolder.avatarView = (RoundedNetworkImageView) convertView.findViewById(R.id.avatarView);
                messageHolder.defaultAvatarView = (TextView) convertView.findViewById(R.id.defaultAvatarView);

                convertView.setTag(messageHolder);
            } else if(message.getClass() == JalverexAttachment.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_attachment_cell, null);

                attachmentHolder = new ChatAttachmentHolder();
                attachmentHolder.avatarView = (RoundedNetworkImageView) convertView.findViewById(R.id.avatarView);
                attachmentHolder.defaultAvatarView = (TextView) convertView.findViewById(R.id.defaultAvatarView);
                attachmentHolder.attachmentView = (CustomNetworkImageView) convertView.findViewById(R.id.attachmentView);
                attachmentHolder.attachmentViewContainer = (RelativeLayout) convertView.findViewById(R.id.attachmentViewContainer);
                attachmentHolder.attachmentTxtViewRetry = (TextView) convertView.findViewById(R.id.buttonAttachmentRetry);
                attachmentHolder.attachmentProgressBar = (ProgressBar) convertView.findViewById(R.id.attachmentProgress);
                attachmentHolder.attachmentTextView = (TextView) convertView.findViewById(R.id.attachmentTextView);

                convertView.setTag(attachmentHolder);
            } else if(message.getClass() == JalverexBotContentMessage.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_bot_content_cell, null);

                botContentHolder = new ChatBotContentHolder();

                // Setup here runs only when the row is created: fixed size, overscroll, 5-unit
                // item margins, snapping, and the left and right arrow views. Rebinding a recycled
                // row keeps all of it.
                botContentHolder.recyclerView = (JalverexRecyclerView) convertView.findViewById(R.id.botContentCellRecyclerView);

                botContentHolder.recyclerView.setHasFixedSize(true);

                botContentHolder.recyclerView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
                botContentHolder.recyclerView.setItemMargins(5, 5, 5, 5);
                JalverexLinearSnapHelper gravitySnapHelper = new JalverexLinearSnapHelper();
                gravitySnapHelper.attachToRecyclerView(botContentHolder.recyclerView);

                View arrowLeft = convertView.findViewById(R.id.bot_content_left_arrow);
                View arrowRight = convertView.findViewById(R.id.bot_content_right_arrow);

                botContentHolder.recyclerView.setArrowIndicators(arrowLeft, arrowRight);

                convertView.setTag(botContentHolder);
            } else if(message.getClass() == JalverexPresence.class
                    || message.getClass() == JalverexChatInfoMessage.class) {
                convertView = inflater.inflate(R.layout.jalverex_chat_status_cell, null);

                statusHolder = new ChatStatusHolder();
                statusHolder.statusTextView = (TextView) convertView.findViewById(R.id.statusTextView);
                statusHolder.circle = convertView.findViewById(R.id.statusCircleView);
                convertView.setTag(statusHolder);
            }
        } else {
            // Reused rows only need their cached holder; each branch below resets every property
            // it sets, because the row may still show a different entry's state.
            if(message.getClass() == JalverexMessage.class || message.getClass() == JalverexIsTypingMessage.class) {
                messageHolder = (ChatMessageHolder) convertView.getTag();
            } else if(message.getClass() == JalverexAttachment.class) {
                attachmentHolder = (ChatAttachmentHolder) convertView.getTag();
            } else if(message.getClass() == JalverexBotContentMessage.class) {
                botContentHolder = (ChatBotContentHolder) convertView.getTag();
            } else if(message.getClass() == JalverexPresence.class
                || message.getClass() == JalverexChatInfoMessage.class) {
                statusHolder = (ChatStatusHolder) convertView.getTag();
            }
        }

        if(message.getClass() == JalverexMessage.class || message.getClass() == JalverexIsTypingMessage.class) {
            // The typing indicator shares type 1 and is cast to JalverexMessage here, so this
            // branch needs JalverexIsTypingMessage to be a JalverexMessage.
            JalverexMessage textMessage = (JalverexMessage) message;
            // Set in either the outgoing or incoming branch and then used to place the balloon's
            // arrow.
            int layoutAlign;

            // Looked up even for outgoing messages, though only the incoming branch uses the
            // result.
            JalverexAgent agent = getAgent(textMessage.timestamp);

            TextView textView = messageHolder.baloonTextView;
            RoundedNetworkImageView avatarView = messageHolder.avatarView;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
            TextView defaultAvatarView = messageHolder.defaultAvatarView;

            textView.setText(textMessage.messageText);
            textView.setTextSize(18);

            // Plain messages use the sans-serif face, while the typing indicator uses the icon
            // font at the same 18 size so its text renders as glyphs.
            if(message.getClass() == JalverexMessage.class) {
                textView.setTypeface(Typeface.SANS_SERIF);
            } else {
                JalverexIconFont.setupTextView(textView, 18);
            }

            // Runs after setText on every bind, so web links and email addresses in the new text
            // become tappable.
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

            // Outgoing bubbles have no avatar, align to the parent's right edge, and leave a wide
            // 80 margin on the left and 4 on the right. Incoming bubbles mirror this.
            if (textMessage.isOutgoing) {
                avatarView.setVisibility(View.GONE);
                defaultAvatarView.setVisibility(View.GONE);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                layoutParams.leftMargin = 80;
                layoutParams.rightMargin = 4;
                layoutAlign = JalverexBaloonDrawable.POSITION_RIGHT;
            } else {
                // Explicitly removes the right-align rule, because a recycled row may still carry
                // it from an earlier outgoing bind.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

                // Uses the agent's network avatar when a URL exists. Otherwise it shows an agent
                // icon glyph drawn in the chat background colour on a circle of fixed hex colour.
                if(agent != null && agent.avatarURL != null) {
                    avatarView.setVisibility(View.VISIBLE);
                    defaultAvatarView.setVisibility(View.GONE);

                    avatarView.setImageUrl(agent.avatarURL,
                            JalverexAPIManager.manager().getNetworkImageLoader());
                } else {
                    defaultAvatarView.setText(JalverexIconFont.JalverexFontValues.IconAgent);
                    defaultAvatarView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
                    JalverexIconFont.setupTextView(defaultAvatarView, 40);

                    GradientDrawable avatarViewDrawable = new GradientDrawable();
                    // A 40dp corner radius, converted to pixels, rounds the default avatar's
                    // background into a circle for a view of up to about 80dp.
                    avatarViewDrawable.setCornerRadius(JalverexUtils.getPixelFromDPI(40));
                    avatarViewDrawable.setColor(Color.parseColor("#34495E"));

                    // setBackground needs API 16; older devices use the deprecated
                    // setBackgroundDrawable with the same drawable.
                    if (JalverexUtils.isApiLevelAtLeast(16)) {
                        defaultAvatarView.setBackground(avatarViewDrawable);
                    } else {
                        defaultAvatarView.setBackgroundDrawable(avatarViewDrawable);
                    }

                    defaultAvatarView.setVisibility(View.VISIBLE);
                    avatarView.setVisibility(View.GONE);
                }

                layoutParams.leftMargin = 4;
                layoutParams.rightMargin = 80;
                layoutAlign = JalverexBaloonDrawable.POSITION_LEFT;
            }

            // Reapplies the edited params so the rule and margin changes take effect on the
            // recycled view.
            textView.setLayoutParams(layoutParams);

            // The arrow is on the right for outgoing and on the left for incoming, taken from the
            // branch above. A new drawable is made per bind, so colours never carry over between cells.
            JalverexBaloonDrawable balloonDrawable = new JalverexBaloonDrawable(
                    layoutAlign,
                    9,
                    4);
            // The corner radius comes from the merged theme and so is shared by every bubble.
            balloonDrawable.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

            // Text and link colours match so links stay readable on the bubble colour of that
            // direction.
            if(textMessage.isOutgoing) {
                //Outgoing
                balloonDrawable.setColor(
                        JalverexTheme.parseColorString(
                                JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
                textView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
                textView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));

            } else {
                //Incoming
                balloonDrawable.setColor(
                        JalverexTheme.parseColorString(
                                JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
                textView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
                textView.setLinkTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
            }

            // Same API 16 split as for the avatar background.
            if (androidVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                textView.setBackground(balloonDrawable);
            }
            else {
                textView.setBackgroundDrawable(balloonDrawable);
            }

        } else if(message.getClass() == JalverexPresence.class) {
            JalverexPresence presence = (JalverexPresence) message;

            // Online presences name their own agent; offline ones name the current contact's agent
            // instead, or none when there is no contact.
            JalverexAgent agent = presence.agent;

            if(presence.type == JalverexPresence.GONE) {
                if(JalverexCore.getContact() != null) {
                    agent = JalverexCore.getContact().getAgent();
                } else {
                    agent = null;
                }
            }

            TextView statusTextView = statusHolder.statusTextView;
            View circleView = statusHolder.circle;
            // Left-aligned at first; the gravity is set again further down before the row is
            // drawn.
            statusTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            // Defaults to the online wording and green-state circle; both switch to the offline
            // versions when the presence type is GONE.
            String agentState =
                    JalverexLocalizationManager.manager().getLocalizedString("agent_online");
            String agentLabel =
                    JalverexLocalizationManager.manager().getLocalizedString("agent");
            String status;
            Drawable statusCircleDrawable =
                    JalverexCore.getContext().getResources().getDrawable(
                            R.drawable.jalverex_chat_online_circle);

            if (presence.type == JalverexPresence.GONE) {
                agentState =
                        JalverexLocalizationManager.manager().getLocalizedString("agent_offline");
                statusCircleDrawable = JalverexCore.getContext().getResources().getDrawable(
                        R.drawable.jalverex_chat_offline_circle);
            }

            // Built from localized pieces as label, space, name, space, state. A null agent name
            // becomes empty, which leaves two spaces between label and state, and with no agent
            // the name part is dropped.
            if (agent != null) {
                String agentName = agent.name;
                if (agentName == null) {
                    agentName = "";
                }
                status = agentLabel + " " + agentName + " " + agentState;
            } else {
                status = agentLabel + " " + agentState;
            }

            if(androidVersion>= Build.VERSION_CODES.JELLY_BEAN) {
                circleView.setBackground(statusCircleDrawable);
            } else {
                circleView.setBackgroundDrawable(statusCircleDrawable);
            }

            // Must be made visible again because info rows that reuse this layout hide the circle.
            circleView.setVisibility(View.VISIBLE);

            statusTextView.setText(status);
            statusTextView.setGravity(Gravity.LEFT);
            statusTextView.setBackgroundColor(Color.TRANSPARENT);
            statusTextView.setTypeface(Typeface.SANS_SERIF);
            statusTextView.setTextSize(18);
            statusTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));
        } else if(message.getClass() == JalverexChatInfoMessage.class) {
            JalverexChatInfoMessage aMessage = (JalverexChatInfoMessage) message;
            TextView statusTextView = statusHolder.statusTextView;

            // Info notices share the status layout but show no presence circle, so it is hidden on
            // every bind.
            statusHolder.circle.setVisibility(View.GONE);

            String status = aMessage.messageText;

            statusTextView.setTypeface(null, Typeface.NORMAL);
            statusTextView.setText(status);
            statusTextView.setBackgroundColor(Color.TRANSPARENT);
            // Info notices are centred, unlike presence rows, which are left-aligned.
            statusTextView.setGravity(Gravity.CENTER);

            statusTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatStatusTextColor));

        } else if(message.getClass() == JalverexBotContentMessage.class) {
            JalverexBotContentMessage botContentMessage = (JalverexBotContentMessage) message;

            JalverexRecyclerView recyclerView = botContentHolder.recyclerView;

            BotContentMessageAdapter adapter;
            // A new adapter and layout manager are set on each bind, so a recycled carousel never
            // shows an earlier message's cards.
            adapter = new BotContentMessageAdapter(botContentMessage);
            recyclerView.setAdapter(adapter);

            // 0: horizontal orientation
            JalverexRecyclerLinearHorizontalLayoutManager manager =
                    new JalverexRecyclerLinearHorizontalLayoutManager(this.context,
                            0,
                            convertView.getMeasuredWidth(),
                            botContentMessage.getContent());
            // The layout manager gets the row's measured width and the message's content list; on
            // a freshly inflated row that width is read before the row has been measured in this
            // pass.
            recyclerView.setLayoutManager(manager);

        } else if(message.getClass() == JalverexAttachment.class) {
            JalverexAttachment textMessage = (JalverexAttachment) message;
            int layoutAlign;

            // As with text rows, the agent only matters for incoming entries' avatars.
            JalverexAgent agent = getAgent(textMessage.timestamp);

            CustomNetworkImageView attachmentView = attachmentHolder.attachmentView;
            RelativeLayout attachmentViewContainer = attachmentHolder.attachmentViewContainer;
            RoundedNetworkImageView avatarView = attachmentHolder.avatarView;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) attachmentViewContainer.getLayoutParams();
            TextView defaultAvatarView = attachmentHolder.defaultAvatarView;

            ProgressBar attachmentProgressBar = attachmentHolder.attachmentProgressBar;
            // The progress bar and retry badge start hidden on every bind and are shown below only
            // for the matching upload state.
            attachmentProgressBar.setVisibility(View.GONE);
            TextView attachmentTxtViewRetry = attachmentHolder.attachmentTxtViewRetry;
            attachmentTxtViewRetry.setVisibility(View.GONE);
            // Styles the retry badge as a 20-size alert glyph in white on the theme's red.
            JalverexIconFont.setupTextView(attachmentTxtViewRetry, 20, JalverexTheme.jalverexRed(), JalverexIconFont.JalverexFontValues.IconAlert, true, Color.WHITE);
            attachmentTxtViewRetry.setGravity(Gravity.CENTER);

            TextView attachmentTextView = attachmentHolder.attachmentTextView;

            attachmentView.setVisibility(View.VISIBLE);

            // Clearing the URL first drops any image left by a recycled row, so non-image
            // attachments show the default attachment picture.
            attachmentView.setDefaultImageResId(R.drawable.vvc_default_attachment);
            attachmentView.setImageUrl(null, JalverexAPIManager.manager().getNetworkImageLoader());

            if (JalverexUtils.isApiLevelAtLeast(16)) {
                attachmentView.setCropToPadding(true);
            }

            // Full opacity and a transparent background are reset each bind; the upload-state
            // checks below dim to half opacity while uploading or after a failure.
            attachmentView.setAlpha(1f);
            attachmentView.setBackgroundColor(Color.TRANSPARENT);
            // 1: uploading, 2: upload failed
            if(textMessage.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusUploading) {
                attachmentProgressBar.setVisibility(View.VISIBLE);
                attachmentView.setAlpha(0.5f);
            } else if (textMessage.attachmentStatus == JalverexAttachment.JalverexAttachmentStatusFailed) {
                attachmentTxtViewRetry.setVisibility(View.VISIBLE);
                attachmentView.setAlpha(0.5f);
            }
            // 1: picture attachment
            if(textMessage.attachmentType == JalverexAttachment.JalverexAttachmentTypeImage) {
                // Image attachments load from their URL onto a white background behind the
                // picture.
                attachmentView.setBackgroundColor(Color.WHITE);
                attachmentView.setImageUrl(textMessage.url, JalverexAPIManager.manager().getNetworkImageLoader());
            }
            // The caption prefers the description, falls back to the filename, and is cleared to
            // empty when both are null so recycled text does not remain.
            String description = textMessage.description;
            if(description == null) {
                description = textMessage.filename;
            }

            if(description != null) {
                attachmentTextView.setText(description);
                attachmentTextView.setTextSize(18);
                attachmentTextView.setTypeface(Typeface.SANS_SERIF);

                // Caption colour follows the bubble text colour of that direction.
                if (textMessage.isOutgoing) {
                    attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor));
                } else {
                    attachmentTextView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor));
                }
            } else {
                attachmentTextView.setText("");
            }

            // Placement mirrors the text bubble: right-aligned with margins 80 and 4 for outgoing,
            // left side with 4 and 80 for incoming. The balloon position is given as a raw number
            // instead of a named constant.
            if (textMessage.isOutgoing) {
                avatarView.setVisibility(View.GONE);
                defaultAvatarView.setVisibility(View.GONE);

                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                layoutParams.leftMargin = 80;
                layoutParams.rightMargin = 4;
                layoutAlign = 2;
            } else {
                // Removes any right-align rule left from an earlier outgoing bind of this recycled
                // row.
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                if(agent != null && agent.avatarURL != null) {
                    avatarView.setVisibility(View.VISIBLE);
                    defaultAvatarView.setVisibility(View.GONE);

                    avatarView.setImageUrl(agent.avatarURL,
                            JalverexAPIManager.manager().getNetworkImageLoader());
                } else {
                    defaultAvatarView.setText(JalverexIconFont.JalverexFontValues.IconAgent);
                    defaultAvatarView.setTextColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBackgroundColor));
                    JalverexIconFont.setupTextView(defaultAvatarView, 40);

                    GradientDrawable avatarViewDrawable = new GradientDrawable();
                    avatarViewDrawable.setCornerRadius(JalverexUtils.getPixelFromDPI(40));
                    avatarViewDrawable.setColor(Color.parseColor("#34495E"));

                    if (JalverexUtils.isApiLevelAtLeast(16)) {
                        defaultAvatarView.setBackground(avatarViewDrawable);
                    } else {
                        defaultAvatarView.setBackgroundDrawable(avatarViewDrawable);
                    }
                    defaultAvatarView.setVisibility(View.VISIBLE);
                    avatarView.setVisibility(View.GONE);
                }
                layoutParams.leftMargin = 4;
                layoutParams.rightMargin = 80;
                layoutAlign = 0;
            }

            // Applies the changed rule and margins to the container that holds the picture and
            // caption.
            attachmentViewContainer.setLayoutParams(layoutParams);

            // A new balloon is built on each bind so a recycled row never keeps another entry's
            // colour or arrow side.
            JalverexBaloonDrawable balloonDrawable = new JalverexBaloonDrawable(
                    layoutAlign,
                    9,
                    4);
            balloonDrawable.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);
            if(textMessage.isOutgoing) {
                //Outgoing
                balloonDrawable.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor));
            } else {
                //Incoming
                balloonDrawable.setColor(JalverexTheme.parseColorString(JalverexTheme.getMergedTheme().chatBubbleIncomingColor));
            }

            // The balloon goes behind the whole attachment container, not the image alone.
            if (androidVersion >= Build.VERSION_CODES.JELLY_BEAN) {
                attachmentViewContainer.setBackground(balloonDrawable);
            } else {
                attachmentViewContainer.setBackgroundDrawable(balloonDrawable);
            }
        }

        return convertView;
    }
}
