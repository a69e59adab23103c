/*
 * Handles an agent's POST to register or re-register, and answers with a set of Properties flushed
 * through AgentUtil.flushResponse. The request must carry a non-empty agent key and session ID.
 * For the generic key "OPMAGENT", the session ID is checked against the framework's "AGENT"
 * communication key; for any other key, it is checked against the session stored for that key.
 * RegisterAgentImpl.checkAgentUpgrade then returns a code that picks the outcome: terminate,
 * register through doRegister, start an upgrade, or retry. Along the way the servlet updates
 * shared state: the version cache, the upgrade info, AgentAvailabilityHandler.agentVsTimeMap and
 * the agent status.
 */
package com.calvodex.opmanager.agent.servlets;

import com.adventnet.me.itom.plugin.PluginFrameworkUtil;
import com.adventnet.me.opmanager.networkpath.server.NetworkPathConstants;
import com.adventnet.me.opmanager.server.api.APIDBUtil;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentMsiHandler;
import com.calvodex.opmanager.agent.AgentRequestHandler;
import com.calvodex.opmanager.agent.AgentStatusHandler;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * RegisterAgent servlet gets invoked when the agent wants to register with OpManager.
 * <p>
 * It handles agent registration, upgrade operations, and session management.
 * The servlet processes POST requests from agents and returns appropriate responses
 * based on the processing result.
 * </p>
 *
 * @see HttpServlet
 * @see RegisterAgentImpl
 * @see AgentUpgradeHandler
 */
public class RegisterAgent extends HttpServlet {
	/**
	 * Nothing is set up here; every collaborator is reached through static calls or getInstance.
	 */
	public void init () {
	}

	/**
	 * Handles POST requests from agents for registration and upgrade operations.
	 *
	 * @param request The HTTP request containing agent information and parameters
	 * @param response The HTTP response to send back to the agent
	 * @throws IOException If an I/O error occurs during request/response processing
	 * @throws ServletException If a servlet-specific error occurs
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
		String agentKey = request.getParameter("monagentKey");
		AgentLogger.printLog(4, "[REGISTERAGENT] :: Inside RegisterAgent - AgentKey : " + agentKey);
		// The count goes up before any validation, so rejected requests are counted too.
		AgentRequestHandler.incrementReqCount();
		// Derived from the agent's timeStamp parameter and echoed back as TIMEDIFF in every
		// authorized response.
		String timediff = AgentUtil.calculateTimeDiff(request.getParameter("timeStamp"));
		String sessionID = AgentUtil.getAgentSessionId(request);
		// Both values must be non-null and non-empty, otherwise the request falls to the
		// invalid-parameters branch at the end.
		if (sessionID != null && !"".equals(sessionID) && (agentKey != null && !"".equals(agentKey))) {

			// "OPMAGENT" is the generic key; an agent sending it is checked against the shared
			// communication key instead of a per-agent session.
			if (agentKey.equals("OPMAGENT")) {
				String cacheCommKey = PluginFrameworkUtil.getInstance().getCommunicationKey("AGENT");
				if(!cacheCommKey.equals(sessionID)){	
					AgentLogger.printLog(1, "[REGISTERAGENT] :: Unauthorized Access Attempt - AgentKey : " + agentKey +  ", SessionId : ****");
					AgentUtil.sendUnAuthorizedErrResponse(response);
					return;
				}
			} else {
				if(!AgentUtil.checkIfSessionIdExists(sessionID, agentKey)){
					AgentLogger.printLog(1, "[REGISTERAGENT] :: Unauthorized Access Attempt - AgentKey : " + agentKey +  ", SessionId : ****");
					AgentUtil.sendUnAuthorizedErrResponse(response);
					return;
				}
			} 


			// queryPara feeds checkAgentUpgrade and doRegister, while prop collects the reply.
			Properties queryPara = AgentUtil.getRequestParameters(request);
			Properties prop = new Properties();
			AgentLogger.printLog(4, "[REGISTERAGENT] :: Agent Properties : " + queryPara.toString());
			try{
				APIDBUtil.getInstance().updateMETrackFeatureDetails("AgentMonitoring");
				// Code 4 terminates the agent, 2 registers it, 1 starts an upgrade and 3 asks for
				// a retry; any other code leaves prop holding only AGENT_KEY and TIMEDIFF.
				int result = RegisterAgentImpl.getInstance().checkAgentUpgrade(queryPara);
				if (result == 4) {
					prop.setProperty("STATUS", "failure");
					prop.setProperty("ERROR_CODE", "TERMINATE_AGENT");
					prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
				}else{
					String agentVersion = queryPara.getProperty("agentVersion", "");
					// Generic-key agents are tracked by their agentUniqueID parameter, all others
					// by their agent key.
					String agentUpgradeID = agentKey.equals("OPMAGENT") ? queryPara.getProperty("agentUniqueID") : agentKey;

					// The reported version is cached for every code except 4.
					RegisterAgentImpl.getInstance().addAgentVersionInCache(agentUpgradeID, agentVersion);

					if (result == 2) {
						// doRegister also receives the caller's address and the clock difference.
						queryPara.put("CLIENTADDRESS", request.getRemoteAddr());
						queryPara.setProperty("timeDiff", timediff);
						Properties agentMap = RegisterAgentImpl.getInstance().doRegister(queryPara);

						boolean isRetryRequired = agentMap.containsKey("RETRY_REQUIRED") && Boolean.parseBoolean(agentMap.getProperty("RETRY_REQUIRED"));
						// From here agentKey holds the key returned by doRegister, so AGENT_KEY in
						// the reply carries that returned key.
						agentKey = agentMap.getProperty("agentKey");

						AgentUpgradeHandler.getInstance().clearUpgradeInfo(agentKey);
						
						try {
							// If encryption throws, the error is logged and sessionID keeps the
							// value read from the request.
							sessionID = AgentUtil.getAESEncryptStr(agentMap.getProperty("sessionID", ""));
						} catch (Exception e) {
							AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.",e);
						}
						if (agentMap.getProperty("isVirtualHost") != null && agentMap.getProperty("isVirtualHost").equals("true")) {
							prop.setProperty("STATUS", "failure");
							prop.setProperty("ERROR_CODE", "TERMINATE_AGENT");
							prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");	
						} else if ("".equals(agentKey) || agentKey.equals("OPMAGENT") || isRetryRequired) {
							prop.setProperty("STATUS", "failure");
							prop.setProperty("ERROR_CODE", "RETRY");
							prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
						} else {
							prop.setProperty("STATUS", "success");
							prop.setProperty("ERROR_CODE", "0");
							prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
							prop.setProperty("MAX_NP_MONITOR_COUNT", String.valueOf(NetworkPathConstants.MAX_NP_PER_AGENT));
							prop.setProperty("MAX_SCRIPT_MONITOR_COUNT", String.valueOf(AgentConstants.agent_MAX_SCRIPT_MONITOR_COUNT));
							try{
								// Any failure here is logged and the checksums not yet set are
								// left out, but STATUS stays success.
								prop.setProperty("FILEOPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));	
								prop.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
								prop.setProperty("TT_CS", 	AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("tracetcp.exe")));
							}catch(Exception e){
								AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.",e);
							}
							// zipPassword is sent as FileID and then removed from agentMap.
							if(agentMap.containsKey("zipPassword")){
								prop.setProperty("FileID", agentMap.getProperty("zipPassword"));
								agentMap.remove("zipPassword");
							}
							if(agentMap.containsKey("sessionID")){
								// The reply carries the encrypted session ID computed above, not
								// the raw value in agentMap.
								prop.setProperty("AGENT_SESSIONID", sessionID);
							}
							if(agentMap.containsKey("AGENT_UID")){
								prop.setProperty("AGENT_UID", agentMap.getProperty("AGENT_UID"));
							}


						}
					} else if (result == 1 || result == 3){
						// Codes 1 and 3 both count as proof of life, so the agent's timestamp is
						// refreshed and it is marked AGENT_UP.
						AgentAvailabilityHandler.agentVsTimeMap.put(agentUpgradeID, String.valueOf(System.currentTimeMillis()));
						AgentStatusHandler.updateAgentStatus(agentUpgradeID, "AGENT_UP");
						if (result == 1) {
							prop.setProperty("STATUS", "success");
							prop.setProperty("ERROR_CODE", "0");
							prop.setProperty("INITIATE_AGENT_UPGRADE", "TRUE");

							if("OPMAGENT".equals(agentKey)){
								AgentLogger.printUgrdLog(3, "[ RegisterAgent ] :: Reupgrade Initiated for the Agent: "+ agentUpgradeID);
								// AGENT_KEY in the reply becomes the unique ID, which tells the
								// generic-key agent its own identity.
								agentKey = agentUpgradeID;
								try{
									prop.setProperty("FILEOPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FileOPM.vbs")));	
									prop.setProperty("FOLDEROPM_CHECKSUM", AgentUtil.getAESEncryptStr(AgentMsiHandler.getInstance().getExactFileChecksum("FolderOPM.vbs")));
								}catch(Exception e){
									AgentLogger.printErr(4, "[UPDATEMSI::] Error occured on enoding the string using Native code.",e);
								}
								Properties parameters = RegisterAgentImpl.getInstance().getPropsForReupgrade(agentUpgradeID);
								
								if(parameters.containsKey("sessionID")){
									// This session ID is passed on as returned by
									// getPropsForReupgrade, without the getAESEncryptStr call used
									// in the registration branch.
									prop.setProperty("AGENT_SESSIONID", parameters.getProperty("sessionID"));
								}
								if(parameters.containsKey("zipPassword")){
									prop.setProperty("FileID", parameters.getProperty("zipPassword"));
								}	
							}

						} else {
							AgentLogger.printUgrdLog(3, "[ RegisterAgent ] :: Upgrade Vector full. Hence dropping the request for Agent : " + agentKey);
							prop.setProperty("STATUS", "failure");
							prop.setProperty("ERROR_CODE", "RETRY");
							prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
						}
					}
				}
			} catch(Exception e){
				// Any exception turns into a retry reply. The availability time is still refreshed
				// under the key in use at that moment, which may already be the one returned by
				// doRegister.
				prop.setProperty("STATUS", "failure");
				prop.setProperty("ERROR_CODE", "RETRY");
				prop.setProperty("INITIATE_AGENT_UPGRADE", "FALSE");
				if(!"OPMAGENT".equals(agentKey)){
					AgentAvailabilityHandler.agentVsTimeMap.put(agentKey, String.valueOf(System.currentTimeMillis()));
				}
				e.printStackTrace();
			}

			// These two properties are added to every authorized reply, whatever the branch.
			prop.setProperty("AGENT_KEY", agentKey);
			prop.setProperty("TIMEDIFF", timediff);
			AgentUtil.flushResponse(response, prop);
		} else {
			// The session ID is masked in the log whenever one is present. This reply sets only
			// headers, with no Properties body.
			AgentLogger.printLog(1, "[REGISTERAGENT] :: Invalid Parameters - AgentKey : " + agentKey +  ", SessionId : " + (sessionID != null && !"".equals(sessionID) ? "****" : sessionID));
			response.setHeader("STATUS", "failure");
			response.setHeader("errorCode", "Parameters are Invalid");
		}
	}
}
