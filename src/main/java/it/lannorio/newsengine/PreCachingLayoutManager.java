/*
 * Linear layout manager that asks the RecyclerView to lay out extra space beyond the screen, so
 * offscreen items are prepared early. It also reports each completed layout to an optional
 * listener. The extra space comes from a value given to the constructor or setter, falling back to
 * a fixed default.
 */
package it.lannorio.newsengine;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.lannorio.interfaces.LayoutCompletedListener;

/**
 *
* A {@link LinearLayoutManager} subclass which gives the {@link RecyclerView}
        * extra layout space so that the adapter prepares additional items
 * that are still offscreen.
 */
public class PreCachingLayoutManager extends LinearLayoutManager {

        private static final int DEFAULT_EXTRA_LAYOUT_SPACE = 600;
private Context context;
/**
 * -1 means unset; any value of zero or below makes getExtraLayoutSpace return the default.
 */
private int extraLayoutSpace = -1;
private LayoutCompletedListener onLayoutCompletedListener;


public PreCachingLayoutManager(Context context) {
        super(context);
        this.context = context;
        }

public PreCachingLayoutManager(Context context, int extraLayoutSpace) {
        super(context);
        this.context = context;
        this.extraLayoutSpace = extraLayoutSpace;
        }

public PreCachingLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
        }

@Override
public int getExtraLayoutSpace(RecyclerView.State state) {
        // For example, setExtraLayoutSpace(0) yields 600 pixels, while 1200 yields 1200.
        if (extraLayoutSpace > 0) {
        return extraLayoutSpace;
        }
        return DEFAULT_EXTRA_LAYOUT_SPACE;
        }

public void setExtraLayoutSpace(int extraLayoutSpace) {
        this.extraLayoutSpace = extraLayoutSpace;
        }

public void setOnLayoutCompletedListener(LayoutCompletedListener onLayoutCompletedListener) {
        this.onLayoutCompletedListener = onLayoutCompletedListener;
        }

@Override
public void onLayoutCompleted(RecyclerView.State state) {
        // The superclass runs first, so the listener sees the finished layout.
        super.onLayoutCompleted(state);
        if (onLayoutCompletedListener != null) {
                onLayoutCompletedListener.onLayoutCompleted(state);
                }
        }
}
