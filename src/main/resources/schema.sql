-- Runs on every connection: tables are created only when absent, seed rows added only when their key is absent.
CREATE TABLE IF NOT EXISTS AgentGlobalSettings (
	NAME VARCHAR(100) PRIMARY KEY,
	VALUE VARCHAR(255),
	DEFAULT_VALUE VARCHAR(255)
);
MERGE INTO AgentGlobalSettings T USING (VALUES
	('MonAgent_AutoUpgrade_Enable', 'true', 'true'),
	('MonAgent_Upgrade_Windows_MandatoryVersion', '', ''),
	('MonAgent_Upgrade_Linux_MandatoryVersion', '', ''),
	('MonAgent_ExecuteWorkflow_Enable', 'true', 'true')
) S(NAME, VALUE, DEFAULT_VALUE) ON T.NAME = S.NAME
WHEN NOT MATCHED THEN INSERT VALUES (S.NAME, S.VALUE, S.DEFAULT_VALUE);

-- The serial number custom field of a device.
CREATE TABLE IF NOT EXISTS DeviceSerialNoCustomField (
	DEVICE_NAME VARCHAR(255) PRIMARY KEY,
	SERIAL_NO VARCHAR(255)
);

-- The key each plugin's agents present. The AGENT row is a sample: change it (see README).
CREATE TABLE IF NOT EXISTS PluginCommunicationKey (
	PLUGIN_NAME VARCHAR(100) PRIMARY KEY,
	COMMUNICATION_KEY VARCHAR(255)
);
MERGE INTO PluginCommunicationKey T USING (VALUES ('AGENT', 'change-this-agent-key')) S(PLUGIN_NAME, COMMUNICATION_KEY)
ON T.PLUGIN_NAME = S.PLUGIN_NAME WHEN NOT MATCHED THEN INSERT VALUES (S.PLUGIN_NAME, S.COMMUNICATION_KEY);
