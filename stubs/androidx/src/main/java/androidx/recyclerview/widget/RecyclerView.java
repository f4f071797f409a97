// Stand-in for androidx's RecyclerView: only the members the session replay sensors look up.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A view group showing a scrolling list; here it only keeps its adapter and scroll listeners.
 */
public class RecyclerView extends ViewGroup {

    private Adapter adapter;
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sets the adapter that supplies the items. */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    /** Adds a listener that is told about scrolling. */
    public void addOnScrollListener(OnScrollListener listener) {
        // Only stored; unlike androidx, these listeners are never called on scrolling.
        scrollListeners.add(listener);
    }

    /** Removes all scroll listeners. */
    public void clearOnScrollListeners() {
        scrollListeners.clear();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no children are laid out here
    }

    /** Supplies the items of a RecyclerView. */
    public abstract static class Adapter {
    }

    /** Told when a RecyclerView scrolls. */
    public abstract static class OnScrollListener {
    }
}
