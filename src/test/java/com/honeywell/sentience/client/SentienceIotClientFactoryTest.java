/*
 * Checks that a factory built with no arguments takes its settings from its properties resource
 * and that a system property overrides one of them. It also checks that equals and both hash
 * strings match for equal settings and change when one setting changes.
 */
package com.honeywell.sentience.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SentienceIotClientFactoryTest {

    @Test
    public void readsPropertiesWithSystemPropertyOverride() {
        // The property is set before the factory is built, since the override is expected at
        // construction.
        System.setProperty("sentienceDeviceType", "Controller");
        try {
            SentienceIotClientFactory factory = new SentienceIotClientFactory();
            assertEquals("https://localhost/tenant", factory.getAuthTokenEndpoint());
            assertEquals("device-1", factory.getDeviceId());
            assertEquals("MQTT", factory.getDeviceMessagingProtocol());
            assertEquals("Controller", factory.getDeviceType());
        } finally {
            // Cleared in finally so later tests see the unchanged setting.
            System.clearProperty("sentienceDeviceType");
        }
    }

    @Test
    public void hashStringsIdentifyTheConfiguration() {
        SentienceIotClientFactory a = new SentienceIotClientFactory();
        SentienceIotClientFactory b = new SentienceIotClientFactory();
        assertEquals(a, b);
        assertEquals(24, a.hashString().length());
        assertEquals(44, a.longHashString().length());
        assertEquals(a.hashString(), b.hashString());
        assertEquals(a.longHashString(), b.longHashString());

        // Changing one setting is enough to change equals and both hash strings.
        b.setSystemGuid("system-2");
        assertNotEquals(a, b);
        assertNotEquals(a.hashString(), b.hashString());
        assertNotEquals(a.longHashString(), b.longHashString());
    }
}
