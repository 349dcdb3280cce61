/*
 * A RecyclerView that drops its adapter when it leaves the window, so the list does not keep its
 * adapter and child views while detached.
 */
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the existing child views, so reattaching
        // shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
