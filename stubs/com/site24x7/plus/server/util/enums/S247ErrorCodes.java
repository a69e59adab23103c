// Stand-in for the agent framework's error codes: the ones this project raises.
package com.site24x7.plus.server.util.enums;

public enum S247ErrorCodes {
	INVALID_AGENT_VERSION,
	INVALID_PARAM
}
