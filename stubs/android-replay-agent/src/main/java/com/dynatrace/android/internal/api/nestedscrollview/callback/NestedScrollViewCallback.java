// Stand-in for the session replay agent's NestedScrollViewCallback class: wraps the scroll change
// listener of a NestedScrollView.
package com.dynatrace.android.internal.api.nestedscrollview.callback;

import androidx.core.widget.NestedScrollView;

/**
 * Wraps NestedScrollView scroll change listeners.
 */
public class NestedScrollViewCallback {

    /**
     * Returns a listener that forwards to the given one; null stays null and an already wrapped
     * listener is returned as is.
     */
    public static NestedScrollView.OnScrollChangeListener wrapOnScrollChangeListener(
            NestedScrollView.OnScrollChangeListener listener) {
        if (listener == null || listener instanceof WrappedListener) {
            return listener;
        }
        return new WrappedListener(listener);
    }

    /** Forwards every scroll change to the wrapped listener. */
    private static final class WrappedListener implements NestedScrollView.OnScrollChangeListener {

        private final NestedScrollView.OnScrollChangeListener delegate;

        WrappedListener(NestedScrollView.OnScrollChangeListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX,
                int oldScrollY) {
            // the replay agent records the scroll here
            delegate.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
