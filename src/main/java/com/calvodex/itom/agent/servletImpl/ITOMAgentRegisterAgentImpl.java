/*
 * Processes an agent's registration request. isMonitorAdded decides whether the reporting agent is
 * already known, is a reinstall, or must be added as new. It returns the existing key as the
 * monitor id, or null after flagging monConfig. addMonitor and doExistingMonitorActions build a
 * Properties set from the RaInput through setDeviceProperties and pass it to RegisterAgentImpl.
 * setDeviceConfiguration then copies the keys, monitor id and poll interval into the
 * MonitorConfig. postAdditionActions caches the session id and zip password by agent key so that a
 * later doExistingMonitorActions for that key can read them back.
 */
package com.calvodex.itom.agent.servletImpl;

import com.adventnet.me.opmanager.server.cache.ITOMCacheUtil;
import com.adventnet.me.opmanager.server.util.CustomFieldsDBUtil;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.itom.agent.ITOMAgentRequestProcessor;
import com.calvodex.itom.agent.logger.ITOMAgentLogger;
import com.calvodex.opmanager.agent.AgentAvailabilityHandler;
import com.calvodex.opmanager.agent.AgentConstants;
import com.calvodex.opmanager.agent.AgentUpgradeHandler;
import com.calvodex.opmanager.agent.RegisterAgentImpl;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;
import com.calvodex.opmanager.agent.utils.AgentUtil;
import com.me.opmanager.server.cache.DeviceCache;
import com.me.opmanager.server.cache.DeviceCacheHandler;
import com.site24x7.plus.client.api.handler.RegisterAgentHandler;
import com.site24x7.plus.client.util.dto.RaInput;
import com.site24x7.plus.server.util.JSONObjectWrapper;
import com.site24x7.plus.server.util.S247Exception;
import com.site24x7.plus.server.util.S247ServerUtil;
import com.site24x7.plus.server.util.enums.S247ErrorCodes;
import com.site24x7.plus.server.util.enums.ServerSettings;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ITOMAgentRegisterAgentImpl extends RegisterAgentHandler {
    @Override
    public void setLogRequestId() {
        // Each call advances the shared request counter in ITOMAgentRequestProcessor rather than
        // storing an id on this handler.
        ITOMAgentRequestProcessor.incrementReqCount();
    }

    @Override
    public Long isMonitorAdded(RaInput raInput, RegisterAgentHandler.MonitorConfig monConfig) throws S247Exception {
        String monAgentKey = raInput.getMonAgentKey();

        String agentVersion = raInput.getVersion();
        String domainName = raInput.getDomainName();
        String agentDNS = raInput.getHostname();
        // The trailing dot of the domain is stripped, as in setDeviceProperties. Hostname
        // "web1" with domain "corp.local." gives "web1.corp.local" for the DNS checks below.
        if (S247ServerUtil.isNotEmpty(domainName)) {
            if (domainName.charAt(domainName.length() - 1) == '.')
                domainName = domainName.substring(0, domainName.length() - 1);
            agentDNS = agentDNS + "." + domainName;
        }

        // "MEAGENT" is the key sent by an agent that has none yet. It is accepted only when its
        // version equals the current Linux central version; any other version is rejected with
        // INVALID_AGENT_VERSION.
        if ("MEAGENT".equals(monAgentKey)) {
            if (agentVersion.equals(AgentUpgradeHandler.getInstance().getLinCentralVersion())) {
                String agentUniqueID = raInput.getAgentUniqueId();
                // Records the contact time under the unique id, whether or not a reinstall is
                // detected.
                AgentAvailabilityHandler.agentVsTimeMap.put(agentUniqueID, String.valueOf(System.currentTimeMillis()));
                String reInstallAgentKey = null;
                // A reinstall is recognised either by the unique id already being an agent device
                // or by an agent already registered under the same DNS name. The old details are
                // deleted and reInstall is set, and null is still returned so that addMonitor
                // creates the agent afresh.
                if (AgentUtil.isAgentDevice(agentUniqueID)) {
                    reInstallAgentKey = agentUniqueID;
                } else {
                    reInstallAgentKey = AgentDetailsUtil.getAgentKeyForDnsName(agentDNS);
                }
                if (reInstallAgentKey != null) {
                    AgentDetailsUtil.deleteAgentDetails(reInstallAgentKey);
                    monConfig.setReInstall(true);
                }
            } else {
                throw new S247Exception(S247ErrorCodes.INVALID_AGENT_VERSION);
            }
        } else if (AgentUtil.isAgentDevice(monAgentKey)) {

        	
        	boolean isCloneAgent = false;
        	
        	// Clone checks run only when detection is enabled and the key is not queued in
        	// defaultUpgradeVec. Otherwise isCloneAgent stays false and the key is accepted as is.
        	if(AgentConstants.isVMClonedAgentDetectionEnabled && !AgentUpgradeHandler.defaultUpgradeVec.contains(monAgentKey)) {
        		String devMoName = AgentDetailsUtil.getDeviceNameForAgentKey(monAgentKey);
                // With no device mapped to the key, only the stored HOSTNAME property is compared,
                // case-insensitively. A different name marks a clone, while a missing property
                // leaves it not a clone.
                if (devMoName == null) {
                    Object agentHostObj = AgentUtil.getAgentProperty(monAgentKey, "HOSTNAME");
                    if (agentHostObj != null && !raInput.getHostname().equalsIgnoreCase((String) agentHostObj)) {
                        isCloneAgent = true;
                    }
                }else {
                	 DeviceCache deviceCache = DeviceCacheHandler.getInstance().getDevice(devMoName);
                     if (deviceCache == null) {
                         AgentLogger.printErr(3, "doRegister :: Device Cache not found for Device : " + devMoName + " for agentKey : " + monAgentKey + " agentDNS : " + agentDNS + ". Hence sending retry request by exception Throw.");
                         // Throwing here rejects this attempt instead of registering against an
                         // uncached device; the log text treats it as a request for the agent to
                         // retry.
                         throw new S247Exception(S247ErrorCodes.INVALID_PARAM);
                     } else {
                    	String agentIP = raInput.getIpAddress();
                        String agentSerialNo = raInput.getSerialNo();
                        String devIpInDB = deviceCache.getIpAddress();
                        String devDNSInDB = deviceCache.getDnsName();

						String devCustomSerialNoInDB = CustomFieldsDBUtil.getInstance().getSerialNoCFsForDevice(devMoName);
						
						// The cached serial number wins. The serial custom field is used only when
						// the cached value is null or empty.
						String devSerialNoInDB = deviceCache.getSerialNumber() != null && !"".equals(deviceCache.getSerialNumber()) ? deviceCache.getSerialNumber() : devCustomSerialNoInDB;
						
                        AgentLogger.printErr(3, "doRegister :: VM Clone Detection for agentKey : " + monAgentKey + " DBSerialNo : "+ devSerialNoInDB + " devCustomSerialNoInDB : "+ devCustomSerialNoInDB + " AgentSerialNo : "+ agentSerialNo + " DBIP : " + devIpInDB + " AgentIP : " + agentIP + " DBDNS : " + devDNSInDB + " agentDNS : " + agentDNS);
                        
                        // A null on either side counts as no match. For IP and DNS only the stored
                        // value is null-checked, because equalsIgnoreCase(null) returns false.
                        boolean isSerialNoMatched = (devSerialNoInDB != null && agentSerialNo != null && devSerialNoInDB.equalsIgnoreCase(agentSerialNo));
                        boolean isIpMatches = (devIpInDB != null && devIpInDB.equalsIgnoreCase(agentIP));
                        boolean isDNSMatches = (devDNSInDB != null && devDNSInDB.equalsIgnoreCase(agentDNS));
                        
                        AgentLogger.printErr(3, "doRegister :: VM Clone Detection for agentKey : "+ monAgentKey +" -> isSerialNoMatched : "+isSerialNoMatched+" isIpMatches : "+isIpMatches+" isDNSMatches : "+isDNSMatches);
                        // Decision table. If the serial number matches, the agent is a clone only
                        // when IP and DNS both differ. If the serial number differs, both matching
                        // means same device and both differing means clone. With exactly one
                        // match, the agent is rejected unless partition-update is allowed.
                        // Example: serial X vs Y, IP equal, DNS different gives the mixed branch.
                        if(isSerialNoMatched){
                        	
                        	
                        	//Serial number matches but both IP and DNS differ - treated as a new agent
                        	if (!isIpMatches && !isDNSMatches) {
								isCloneAgent = true;
							}
                        	
                        }else{
                        	if(isIpMatches && isDNSMatches){
                        		//Serial number differs but both IP and DNS match - same device
                        		AgentLogger.printErr(3, "doRegister :: Both IP/DNS matched for agentKey : " + monAgentKey + ". Hence Proceeding with Same Device Update. DevMoName : " + devMoName);
                        		
                        	}else if(!isIpMatches && !isDNSMatches){
                        		//Serial number, IP and DNS all differ - treated as a new agent
                        		isCloneAgent = true;
                        	} else {
								AgentLogger.printErr(3,
										"doRegister :: Either IP/DNS matched for agentKey : " + monAgentKey
												+ ". Hence, Based on isvmCloneWithPartitionDetailsUpdateAllowed flag, Proceeding with Same Device Update or VM Clone Detected. DevMoName : "
												+ devMoName);
								
								 if (!AgentConstants.isVMCloneWithPartitionDetailsUpdateAllowed) { 
									 // With the flag off, a partial match is rejected outright
									 // rather than guessed as either case.
									 throw new S247Exception(S247ErrorCodes.INVALID_PARAM); 
								 } else {
									 AgentLogger.printErr(3,
											 "doRegister :: Proceeding with Same Device Update since isvmCloneWithPartitionDetailsUpdateAllowed flag is enabled for agentKey : " + monAgentKey
													 + " agentDNS : " + agentDNS + " DevMoName : " + devMoName);
								 }
							}
                        }
                     }
                }
        	}
        	
        
            // For a clone, forceAddition is set and control falls through to return null, so
            // addMonitor runs and sends NewAgentID=YES. Otherwise the key must parse as a long.
            if(isCloneAgent){
            	//Agent identified as a VM clone, so it is registered as a new agent
            	ITOMAgentLogger.printLog(1, "[ITOMAgentRegisterAgentImpl] isMonitorAdded - Identified the Agent as vm clone case., Since Proceeding the New Registration. Agent : "+monAgentKey+" agentDNS : "+agentDNS);
            	monConfig.setForceAddition(true);
            }else{
            	//normal scenario 
            	monConfig.setAgentKey(monAgentKey);
            	return Long.parseLong(monAgentKey);
            }
            
        }
        // Reached for MEAGENT registrations, for clones, and for keys that are not agent devices,
        // all of which lead to a new addition.
        return null;
    }

    @Override
    public Long addMonitor(RaInput raInput, RegisterAgentHandler.MonitorConfig monConfig) throws Exception {
        // Builds the properties for a new agent. A fresh session id and zip password are generated
        // on each call. The NewAgentID and reinstall flags mirror what isMonitorAdded set on
        // monConfig.
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        agentProps.setProperty("agentSessionID", AgentUtil.generateAgentAuthkey());
        agentProps.setProperty("zipPassword", AgentUtil.generateAgentAuthkey());
        if (monConfig.isForceAddition()) {
            agentProps.setProperty("NewAgentID", "YES");
        }
        if (monConfig.isReInstall()) {
            agentProps.setProperty("reinstall", "true");
        }
        // AGENT_ADD_NEW makes setDeviceConfiguration take the key from agentUniqueID instead of
        // the request's monAgentKey.
        agentProps.setProperty("AGENT_ADD_NEW","true");
        if (RegisterAgentImpl.getInstance().addAgentDevice(agentProps)) {
            setDeviceConfiguration(agentProps, monConfig);
        } else {
            monConfig.setMonitorId(null);
            // On failure the monitor id is cleared first, so no stale id remains on the config
            // that is shared with the caller.
            throw new Exception();
        }
        return monConfig.getMonitorId();
    }

    @Override
    protected void postAdditionActions() {
        // Stores both secrets under the agent key; doExistingMonitorActions reads them back from
        // these same two caches.
        ITOMCacheUtil.getInstance().put("AgentZipPassword", monitorConfig.getAgentKey(), monitorConfig.getZKey());
        AgentConstants.agentKeyVsSessionId.put(monitorConfig.getAgentKey(), monitorConfig.getSessionKey());
    }

    public void doExistingMonitorActions() {
        // Handles a known agent: it refreshes the stored properties and clears any pending upgrade
        // once the agent reports the central version. It then restores the cached secrets and
        // fills monitorConfig.
        String monAgentKey = raInput.getMonAgentKey();
        Properties agentProps = new Properties();
        setDeviceProperties(agentProps, raInput);
        // AGENT_ADD_NEW is not set here, so setDeviceConfiguration keeps the request's monAgentKey
        // as the key and monitor id.
        agentProps.setProperty("monagentKey", monAgentKey);
        RegisterAgentImpl.getInstance().updateAgentProps(monAgentKey, agentProps);
        AgentUpgradeHandler upgrdHandler = AgentUpgradeHandler.getInstance();

        if (raInput.getVersion().equals(upgrdHandler.getLinCentralVersion())) {
            upgrdHandler.removeUpgradeEntry(monAgentKey);
        }
        // Both values come from the caches filled by postAdditionActions. Properties rejects null
        // values, so a missing cache entry makes setProperty throw.
        agentProps.setProperty("agentSessionID", AgentConstants.agentKeyVsSessionId.get(monAgentKey));
        agentProps.setProperty("zipPassword", (String) ITOMCacheUtil.getInstance().get("AgentZipPassword", monAgentKey));
        setDeviceConfiguration(agentProps, monitorConfig);
    }

    @Override
    public void doPostProcessingActions(HttpServletRequest req, HttpServletResponse response) {
        // The reported version is cached under whatever agent key monitorConfig ended up with,
        // whether new or existing.
        RegisterAgentImpl.getInstance().addAgentVersionInCache(monitorConfig.getAgentKey(), raInput.getVersion());
    }

    private void setDeviceProperties(Properties agentProps, RaInput raInput) {
        // Builds the full DNS name the same way isMonitorAdded does, while monagentID keeps the
        // bare hostname.
        String domainName = raInput.getDomainName();
        String dnsName = raInput.getHostname();
        if (S247ServerUtil.isNotEmpty(domainName)) {
            int dnLen = domainName.length();
            if (domainName.charAt(dnLen - 1) == '.')
                domainName = domainName.substring(0, dnLen - 1);
            dnsName = dnsName + "." + domainName;
        }
        agentProps.setProperty("monagentDNS", dnsName);
        agentProps.setProperty("agentUniqueID", raInput.getAgentUniqueId());
        agentProps.setProperty("monagentID", raInput.getHostname());
        // The difference is server time minus agent timestamp; a server clock at 1,000,500 and an
        // agent stamp of 1,000,000 give "500".
        agentProps.setProperty("timeDiff", String.valueOf(System.currentTimeMillis() - raInput.getTimestamp()));
        // put instead of setProperty stores the uptime with whatever type getUptime returns, not
        // as a string.
        agentProps.put("uttSec", raInput.getUptime());
        agentProps.setProperty("agentVersion", raInput.getVersion());
        agentProps.setProperty("IpAddress", raInput.getIpAddress());
        // MAC address and serial number are written only when present, so their keys may be absent
        // from the properties.
        if (S247ServerUtil.isNotEmpty(raInput.getMacAddress())) {
            agentProps.setProperty("MACAddress", raInput.getMacAddress());
        }
        if (S247ServerUtil.isNotEmpty(raInput.getSerialNo()))
            agentProps.setProperty("serialNo", raInput.getSerialNo());
        agentProps.setProperty("osName", getUNIXDeviceType(raInput.getOsType()));
    }


    private String getUNIXDeviceType(String agentOS) {
        // Matches the agent's OS case-insensitively; "sunos" gives "Solaris". A null, empty or
        // unlisted value yields "Unknown".
        String type = "Unknown";
        if (agentOS == null || agentOS.isEmpty()) return type;
        if (agentOS.equalsIgnoreCase("Linux")) {
            type = "Linux";
        } else if (agentOS.equalsIgnoreCase("SunOS")) {
            type = "Solaris";
        } else if (agentOS.equalsIgnoreCase("AIX")) {
            type = "IBM AIX";
        } else if (agentOS.equalsIgnoreCase("FreeBSD")) {
            type = "Linux FreeBSD";
        } else if (agentOS.equalsIgnoreCase("OSX")) {
            type = "Mac OS";
        }
        return type;
    }

    private void setDeviceConfiguration(Properties agentProps, RegisterAgentHandler.MonitorConfig monConfig) {
        String monAgentKey = raInput.getMonAgentKey();
        // A new agent is keyed by its unique id and an existing one by the request's key. Either
        // must be numeric, or the parseLong call below throws.
        if (Boolean.parseBoolean(agentProps.getProperty("AGENT_ADD_NEW"))) {
            monAgentKey = agentProps.getProperty("agentUniqueID");
        }
        if (agentProps.containsKey("agentSessionID")) {
            // The same session id fills both the session key and the SKey.
            monConfig.setSessionKey(agentProps.getProperty("agentSessionID"));
            monConfig.setSKey(agentProps.getProperty("agentSessionID"));
        }
        if (agentProps.containsKey("zipPassword")) {
            monConfig.setZKey(agentProps.getProperty("zipPassword"));
        }
        monConfig.setAgentKey(monAgentKey);
        monConfig.setMonitorId(Long.parseLong(monAgentKey));
        monConfig.setPollInterval(AgentDetailsUtil.getDataCollPollIntervalForItomAgent(monAgentKey));
        if (NmsUtil.isOPMStandardEdition || NmsUtil.isOPMLiteEdition) {
            monitorConfig.setUptimeMonitor(true);
        }
    }

    @Override
    protected JSONObjectWrapper updateAgentSettings(JSONObjectWrapper settingsJSON) {
        // Enables the automation, plugin and data-collection modules by setting each key to "1" on
        // the same object that is returned.
        settingsJSON.put(ServerSettings.IT_AUTOMATION_MODULE.getKeyName(), "1");
        settingsJSON.put(ServerSettings.PLUGIN_MODULE.getKeyName(), "1");
        settingsJSON.put(ServerSettings.DATA_COLLECTION.getKeyName(), "1");
        return settingsJSON;
    }
}
