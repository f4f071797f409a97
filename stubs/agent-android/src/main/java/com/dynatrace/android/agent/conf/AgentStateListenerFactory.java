// Stand-in for the monitoring agent's AgentStateListenerFactory interface: supplied by the session
// replay agent so that it learns about the agent's state.
package com.dynatrace.android.agent.conf;

public interface AgentStateListenerFactory {
}
