/*
 * Shows the elements of a bot content message's template in a RecyclerView, one item per element.
 * getItemViewType picks the view type from the element's class: button kinds map to quick-reply
 * cells and generic element kinds map to card cells. onCreateViewHolder inflates the layout for
 * that type, and onBindViewHolder casts the element at the position and hands it to the holder.
 * setContentMessage replaces the element list that getItemCount and both binding steps read.
 */
package com.jalverex.sdk.model.bot.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.jalverex.sdk.R;
import com.jalverex.sdk.model.bot.JalverexBotContentMessage;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotButtonKind;
import com.jalverex.sdk.model.bot.templates.elementkinds.JalverexBotGenericElementKind;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotButtonHolder;
import com.jalverex.sdk.model.cellholders.recyclerview.bot.ChatBotTemplateGenericCardHolder;

import java.util.ArrayList;

public class BotContentMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public JalverexBotContentMessage contentMessage = null;
    /**
     * A raw list because templates return a raw ArrayList. It holds either button kinds or generic
     * element kinds, and starting empty gives a count of 0 until content arrives.
     */
    private ArrayList elements = new ArrayList();
    private static int VIEW_TYPE_QUICK_REPLIES = 1;
    private static int VIEW_TYPE_TEMPLATE_GENERIC = 2;
    
    public BotContentMessageAdapter(JalverexBotContentMessage message) {
        setContentMessage(message);
    }

    @Override
    public int getItemViewType(int position) {
        Object contentItem = elements.get(position);
        if (contentItem != null) {
            if (contentItem instanceof JalverexBotButtonKind) {
                return VIEW_TYPE_QUICK_REPLIES;
            }
            if (contentItem instanceof JalverexBotGenericElementKind) {
                return VIEW_TYPE_TEMPLATE_GENERIC;
            }
        }
        // An element of any other class falls back to the base type, which matches neither
        // constant.
        return super.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_QUICK_REPLIES) {
            View cell = inflater.inflate(R.layout.jalverex_chat_bot_button, null);
            return new ChatBotButtonHolder(cell);
        }
        if (viewType == VIEW_TYPE_TEMPLATE_GENERIC) {
            View cellHolder = (View) inflater.inflate(R.layout.jalverex_chat_bot_template_generic_card, null);
            return new ChatBotTemplateGenericCardHolder(cellHolder);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object contentItem = elements.get(position);

        // The holder's view type came from getItemViewType for this element, so the cast matches
        // the element's class.
        if (holder.getItemViewType() == VIEW_TYPE_QUICK_REPLIES) {
            ChatBotButtonHolder buttonHolder = (ChatBotButtonHolder) holder;
            buttonHolder.setButtonDescriptor((JalverexBotButtonKind) contentItem);
        }
        if (holder.getItemViewType() == VIEW_TYPE_TEMPLATE_GENERIC) {
                    ChatBotTemplateGenericCardHolder cardHolder = (ChatBotTemplateGenericCardHolder) holder;
            cardHolder.setElement((JalverexBotGenericElementKind)contentItem);
        }
    }

    @Override
    public int getItemCount() {
        return (elements != null)? elements.size(): 0;
    }

    public void setContentMessage(JalverexBotContentMessage message) {
        this.contentMessage = message;
        // The template's own list is used, not a copy; a null message or template keeps the
        // previous list.
        if ((message != null) && (message.getContent() != null)) elements = message.getContent().getElements();
    }

}
