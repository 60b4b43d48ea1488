package com.jalverex.sdk.model.cellholders;

import android.view.View;
import android.widget.TextView;

/**
 * ListCell object used in the listview for a status row
 */
public class ChatStatusHolder {

    // Status text (agent presence, typing and so on)
    public TextView statusTextView;
    // Online/offline circle beside the status text
    public View circle;
}
