// Stand-in for the agent framework's server utilities.
package com.site24x7.plus.server.util;

public class S247ServerUtil {
	public static boolean isNotEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
