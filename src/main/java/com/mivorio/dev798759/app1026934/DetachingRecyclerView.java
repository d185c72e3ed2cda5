/*
 * A RecyclerView that detaches its adapter whenever it leaves the window, so a detached list keeps
 * no adapter or item views.
 */
package com.mivorio.dev798759.app1026934;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also recycles the current item views; after reattaching, the list shows
        // nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
