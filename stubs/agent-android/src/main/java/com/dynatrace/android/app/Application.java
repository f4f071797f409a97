// Stand-in for the monitoring agent's Application class: the class the manifest names so that the
// agent can start with the app.
package com.dynatrace.android.app;

import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.conf.Configuration;
import com.dynatrace.android.agent.conf.ConfigurationFactory;

/**
 * Starts the agent when a configuration is available; otherwise the app starts the agent itself.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Configuration configuration = ConfigurationFactory.getConfiguration();
        if (configuration != null) {
            Dynatrace.startup(this, configuration);
        }
    }
}
