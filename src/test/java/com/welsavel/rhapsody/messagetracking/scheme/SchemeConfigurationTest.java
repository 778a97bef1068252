/*
 * Checks two configuration rules. A single default tracked message configuration is found through
 * ConfigurationIndex for a message name it was never given, and an override's own resend delay
 * wins over the base's.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Collections;

import org.junit.Test;

public class SchemeConfigurationTest {

    @Test
    public void defaultTrackedConfigurationAppliesWhenAnyResponseIsAccepted() {
        BaseSchemeConfiguration config = new BaseSchemeConfiguration("s1", "orders");
        config.setTrackedMessageConfigurations(Collections.singletonList(new BaseTrackedMessageConfiguration()));
        ConfigurationIndex index = new ConfigurationIndex(config);
        assertNotNull(index.getTrackedMessageConfiguration("ORM"));
    }

    @Test
    public void overrideKeepsItsOwnDelayBetweenResends() {
        BaseSchemeConfiguration base = new BaseSchemeConfiguration("s1", "orders");
        base.setDelayBetweenResends(30);
        OverrideSchemeConfiguration override = new OverrideSchemeConfiguration(base);
        override.setDelayBetweenResends(5);
        // The setter and getter names differ. setDelayBetweenResends on the override must feed the
        // response code action resend delay, giving 5 rather than the base's 30.
        assertEquals(5, override.getDelayBetweenResponseCodeActionResends());
    }
}
