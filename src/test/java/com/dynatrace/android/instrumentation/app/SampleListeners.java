package com.dynatrace.android.instrumentation.app;

import android.view.View;

/**
 * An app interface whose static method creates a lambda listener.
 */
public interface SampleListeners {

    /**
     * Creates its lambda in an interface's static method, not in a class.
     */
    static View.OnClickListener disabling() {
        return view -> view.setEnabled(false);
    }
}
