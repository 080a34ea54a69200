/*
 * Keeps a RecyclerView from holding its adapter after it leaves the window; once detached, the
 * list has no adapter until one is set again.
 */
package fr.norvivan.sihrg;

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

        // Passing true removes and recycles the existing item views as the adapter is cleared.
        swapAdapter(null, true);
    }
}
