// Stand-in for androidx's Fragment: only the members the session replay sensors look up.
package androidx.fragment.app;

import android.animation.Animator;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;

/**
 * A piece of an activity's user interface.
 */
public class Fragment {

    private Context context;

    public Fragment() {
    }

    /** Called once the fragment's view has been created. */
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /** Returns the animation for a fragment transition; none by default. */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /** Returns the animator for a fragment transition; none by default. */
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /** Returns the context the fragment is attached to, or null. */
    public Context getContext() {
        // Always null here; androidx gives the host context once attached.
        return context;
    }
}
