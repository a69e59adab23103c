/*
 * Test helper that runs a servlet's service method on a Mockito request holding the given
 * parameters and returns what the servlet wrote to the response. getMethod is stubbed to POST, so
 * service dispatches to doPost.
 */
package com.calvodex.opmanager.agent;

import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Posts to a servlet as the container does, with the parameters given as name, value, ... */
public class AgentRequests {
	public static String post(HttpServlet servlet, HttpServletResponse response, String... nameValues) throws Exception {
		Map<String, String[]> params = new HashMap<>();
		// Names and values alternate; an odd count makes nameValues[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2) {
			// Each parameter has one value, and a repeated name keeps its last value.
			params.put(nameValues[i], new String[] { nameValues[i + 1] });
		}
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getMethod()).thenReturn("POST");
		when(request.getRemoteAddr()).thenReturn("127.0.0.1");
		when(request.getParameterMap()).thenReturn(params);
		// getParameter answers from the same map as getParameterMap so both views agree; unknown
		// names give null.
		when(request.getParameter(anyString())).thenAnswer(a -> params.containsKey(a.getArgument(0)) ? params.get(a.getArgument(0))[0] : null);
		StringWriter body = new StringWriter();
		// The writer wraps a StringWriter, and the returned body is whatever the servlet wrote by
		// the time service returns.
		when(response.getWriter()).thenReturn(new PrintWriter(body));
		servlet.service(request, response);
		return body.toString();
	}

	public static String post(HttpServlet servlet, String... nameValues) throws Exception {
		// A new mock response serves callers that only need the body.
		return post(servlet, mock(HttpServletResponse.class), nameValues);
	}
}
