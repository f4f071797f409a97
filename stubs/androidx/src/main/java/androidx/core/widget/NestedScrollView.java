// Stand-in for androidx's NestedScrollView: only the members the session replay sensors look up.
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A scroll view that takes part in nested scrolling; here it only keeps its scroll change listener.
 */
public class NestedScrollView extends FrameLayout {

    // The build-time instrumentation reads and writes this field by name.
    private OnScrollChangeListener mOnScrollChangeListener;

    public NestedScrollView(Context context) {
        this(context, null);
    }

    public NestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the listener that is told when the scroll position changes. */
    public void setOnScrollChangeListener(OnScrollChangeListener l) {
        // Only stored; unlike androidx, this stub never calls it when scrolling.
        mOnScrollChangeListener = l;
    }

    /** Told when the scroll position of a NestedScrollView changes. */
    public interface OnScrollChangeListener {
        void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }
}
