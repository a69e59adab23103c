/*
 * Servlet entry point for ITOM agent registration. Each POST passes its request and response to a
 * new ITOMAgentRegisterAgentImpl, and the class also keeps a shared request counter.
 */
package com.calvodex.itom.agent;

import com.calvodex.itom.agent.servletImpl.ITOMAgentRegisterAgentImpl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Registers ITOM agents: each POST runs a new ITOMAgentRegisterAgentImpl.
 */
public class ITOMAgentRequestProcessor extends HttpServlet {
	// The number of ITOM agent requests received.
	public static final AtomicLong reqCount = new AtomicLong();

	/**
	 * The counter rises only when callers call this method; doPost never calls it.
	 */
	public static void incrementReqCount() {
		reqCount.incrementAndGet();
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		new ITOMAgentRegisterAgentImpl().processRequest(request, response);
	}
}
