/*
 * Checks ConfigHelper's string and boolean reads of the config properties. Strings come back
 * trimmed, only a true value reads as true, and a missing key gives null or false.
 */
package me.twig.twigme.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** ConfigHelper reads the shipped res/raw/config.properties. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelperTest {

    @Test
    public void readsTrimmedStringValues() {
        assertEquals("localhost:8765", ConfigHelper.getConfigValue(ConfigHelper.KEY_DOMAIN));
        assertEquals("5", ConfigHelper.getConfigValue(ConfigHelper.PROJECT_TO_BE_CACHED));
    }

    @Test
    public void onlyTrueIsTrue() {
        assertTrue(ConfigHelper.getConfigValueBoolean(ConfigHelper.IS_WORKFLOW_TYPE_BUSINESS));
        // A value set to false reads false.
        assertFalse(ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_IS_FLAT_LAYOUT));
        // a value that is not a boolean word
        assertFalse(ConfigHelper.getConfigValueBoolean(ConfigHelper.KEY_DOMAIN));
    }

    @Test
    public void missingKeyIsNullOrFalse() {
        // Missing keys give null rather than throwing, and the boolean read turns that into false.
        assertNull(ConfigHelper.getConfigValue("no_such_key"));
        assertFalse(ConfigHelper.getConfigValueBoolean("no_such_key"));
    }
}
