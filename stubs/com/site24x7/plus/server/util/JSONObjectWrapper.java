// Stand-in for the agent framework's JSON object, handing on to org.json.
package com.site24x7.plus.server.util;

import org.json.JSONObject;

public class JSONObjectWrapper extends JSONObject {
}
