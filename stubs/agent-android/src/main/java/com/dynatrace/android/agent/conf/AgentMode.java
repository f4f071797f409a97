// Stand-in for the monitoring agent's AgentMode enum: which kind of server the agent reports to.
package com.dynatrace.android.agent.conf;

public enum AgentMode {
    SAAS,
    APP_MON
}
