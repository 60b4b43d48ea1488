package com.jalverex.sdk.model.cellholders;

import com.jalverex.sdk.internal.JalverexRecyclerView;

/**
 * ListCell object used in the listview for a bot content message
 */
public class ChatBotContentHolder {

    // Horizontal list showing the quick replies or cards of the bot message
    public JalverexRecyclerView recyclerView;
}
