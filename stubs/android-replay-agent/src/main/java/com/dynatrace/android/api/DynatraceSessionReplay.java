// Stand-in for the session replay agent's DynatraceSessionReplay class: starts session replay and
// connects it to the monitoring agent.
package com.dynatrace.android.api;

import android.app.Application;

import com.dynatrace.android.agent.conf.AgentStateListenerFactory;

/**
 * Entry points of the session replay agent.
 */
public class DynatraceSessionReplay {

    /** Starts session replay for the app. */
    public static void start(Application application) {
        // the replay agent starts here
    }

    /** Returns the factory through which the monitoring agent tells session replay about its state. */
    public static AgentStateListenerFactory getAgentStateListenerFactory() {
        return new ReplayAgentStateListenerFactory();
    }

    /** Session replay's own agent state listener factory. */
    private static final class ReplayAgentStateListenerFactory implements AgentStateListenerFactory {
    }
}
