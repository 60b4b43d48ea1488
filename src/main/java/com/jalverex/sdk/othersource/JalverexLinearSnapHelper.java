/*
 * Snaps a RecyclerView to its edge items. When a LinearLayoutManager shows the first or last item
 * completely, that item's view is the snap target; otherwise LinearSnapHelper's centre-based
 * choice applies.
 */
package com.jalverex.sdk.othersource;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class JalverexLinearSnapHelper extends LinearSnapHelper {

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        //force on snap last card and first card
        if(layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            // When both ends are fully visible, the first item wins.
            if(llm.findFirstCompletelyVisibleItemPosition()==0) return layoutManager.getChildAt(0);
            if(llm.findLastCompletelyVisibleItemPosition()==layoutManager.getItemCount()-1) return layoutManager.findViewByPosition(layoutManager.getItemCount()-1);
        }
        return super.findSnapView(layoutManager);
    }
}
