/*
 * A RecyclerView that clears its adapter whenever it is detached from the window; in every other
 * respect it behaves like the stock widget.
 */
package com.velvino.lgumonaltumahina;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views, so none stay attached
        // after detach.
        this.swapAdapter(null, true);
    }
}
