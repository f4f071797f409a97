// Stand-in for the session replay agent's RecyclerViewCallback class: the calls that instrumented
// code makes for RecyclerView scrolling and adapters.
package com.dynatrace.android.internal.api.recyclerview.callback;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Notification points for RecyclerView.
 */
public class RecyclerViewCallback {

    /** Adds session replay's own scroll listener to the view. */
    public static void addOnScrollListener(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new ReplayScrollListener());
    }

    /** Told about an adapter set on the view. */
    public static void setAdapter(RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        // the replay agent records this
    }

    /** Session replay's scroll listener. */
    private static final class ReplayScrollListener extends RecyclerView.OnScrollListener {
    }
}
