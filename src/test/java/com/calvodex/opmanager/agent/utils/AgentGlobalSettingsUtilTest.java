/*
 * Checks the shared settings singleton against its table: values written with true survive
 * reloadSettings, trimmed; values set with false last only until the next reload; unknown keys are
 * refused; booleans hold only for "true"; versions compare part by part as numbers. All tests
 * share one instance, so restoreTable clears the one stored value and reloads after each test.
 */
package com.calvodex.opmanager.agent.utils;

import static com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil.MONAGENT_AUTOUPGRADE_ENABLE;
import static com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil.MONAGENT_EXECUTEWORKFLOW_ENABLE;
import static com.calvodex.opmanager.agent.utils.AgentGlobalSettingsUtil.MONAGENT_UPGRADE_WIN_MANDATORY_VERSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class AgentGlobalSettingsUtilTest {
	private final AgentGlobalSettingsUtil settings = AgentGlobalSettingsUtil.getInstance();

	@AfterEach
	void restoreTable() {
		// Reloading also drops the values the tests set with false, such as the workflow flag.
		settings.setValue(MONAGENT_UPGRADE_WIN_MANDATORY_VERSION, "", true);
		settings.reloadSettings();
	}

	@Test
	void settingsAreReadAndWrittenThroughTheTable() {
		assertEquals(4, settings.getAllSettings().size());
		assertTrue(settings.isAgentAutoUpgradeEnabled());
		assertTrue(settings.isExecuteWorkflowEnabled());

		assertTrue(settings.setValue(MONAGENT_UPGRADE_WIN_MANDATORY_VERSION, " 12.9 ", true));
		assertTrue(settings.setValue(MONAGENT_AUTOUPGRADE_ENABLE, "false", false));
		settings.reloadSettings();
		assertEquals("12.9", settings.getWindowsMandatoryVersion());
		// getValue with true still gives the empty string, while the getter above gives the
		// trimmed stored value.
		assertEquals("", settings.getValue(MONAGENT_UPGRADE_WIN_MANDATORY_VERSION, true));
		assertEquals("", settings.getLinuxMandatoryVersion());
		// The "false" set with false did not survive the reload.
		assertTrue(settings.isAgentAutoUpgradeEnabled());

		assertFalse(settings.setValue("Unknown_Setting", "1", true));
		settings.reloadSettings();
		assertNull(settings.getValue("Unknown_Setting"));
	}

	@Test
	void booleanValuesAreTrueOnlyForTrue() {
		// An unknown key gives the default passed in.
		assertTrue(settings.getBooleanValue("Unknown_Setting", true));
		settings.setValue(MONAGENT_EXECUTEWORKFLOW_ENABLE, "null", false);
		assertFalse(settings.isExecuteWorkflowEnabled());
		settings.setValue(MONAGENT_EXECUTEWORKFLOW_ENABLE, "yes", false);
		assertFalse(settings.isExecuteWorkflowEnabled());
		// Spaces and case are ignored, while "null" and "yes" above are false.
		settings.setValue(MONAGENT_EXECUTEWORKFLOW_ENABLE, " TRUE ", false);
		assertTrue(settings.isExecuteWorkflowEnabled());
	}

	@Test
	void versionsCompareByNumericParts() {
		assertFalse(settings.isVersionLessThan("12.8", "12.8.0"));
		// Parts compare as numbers, so 8 < 10 even though "10" sorts before "8" as text; a missing
		// part counts as zero, as with 12.8 against 12.8.0 above.
		assertTrue(settings.isVersionLessThan("12.8.1", "12.10"));
		assertFalse(settings.isVersionLessThan("13", "12.99.99"));
		// A non-numeric part or an empty version gives false without throwing.
		assertFalse(settings.isVersionLessThan("12.x", "12.8"));
		assertFalse(settings.isVersionLessThan("12.8", ""));
	}
}
