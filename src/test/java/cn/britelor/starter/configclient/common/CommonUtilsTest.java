/*
 * Checks three helpers directly, without Spring: SecurityUtils encryption keyed by a property that
 * names another property, the JsonUtils mapping rules, and the lookup order of EnvUtils.
 */
package cn.britelor.starter.configclient.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommonUtilsTest {

    public static class Event {
        public String eventName;
        public LocalDate day;
    }

    @Test
    void securityUtilsEncryptsAndDecryptsWithTheNamedKey() {
        // The first property names the second, which holds the secret that encrypt and decrypt
        // use.
        System.setProperty(Const.ENCRYPT_KEY_NAME, "CONFIGCLIENT_TEST_KEY");
        System.setProperty("CONFIGCLIENT_TEST_KEY", "test-secret");
        String encrypted = SecurityUtils.encrypt("s3cret value");
        // Encrypted text carries the {Encrypt} prefix over a changed body, and isEncrypt
        // recognises that form.
        assertTrue(encrypted.startsWith("{Encrypt}"));
        assertNotEquals("{Encrypt}s3cret value", encrypted);
        assertTrue(SecurityUtils.isEncrypt(encrypted));
        assertEquals("s3cret value", SecurityUtils.decrypt(encrypted));
        // Already encrypted input comes back unchanged, plain input decrypts to itself, and empty
        // or null input gives an empty string.
        assertEquals(encrypted, SecurityUtils.encrypt(encrypted));
        assertEquals("plain", SecurityUtils.decrypt("plain"));
        assertFalse(SecurityUtils.isEncrypt("plain"));
        assertEquals("", SecurityUtils.encrypt(""));
        assertEquals("", SecurityUtils.decrypt(null));

        // Text encrypted under the old secret fails to decrypt under a new one, and with the named
        // property gone encrypt throws IllegalStateException.
        System.setProperty("CONFIGCLIENT_TEST_KEY", "another-secret");
        try {
            assertThrows(Exception.class, () -> SecurityUtils.decrypt(encrypted));
            System.clearProperty("CONFIGCLIENT_TEST_KEY");
            assertThrows(IllegalStateException.class, () -> SecurityUtils.encrypt("s3cret value"));
        } finally {
            // Puts the secret back for later tests that share the system properties.
            System.setProperty("CONFIGCLIENT_TEST_KEY", "test-secret");
        }
    }

    @Test
    void jsonUtilsUsesSnakeCaseSkipsUnknownFieldsAndReadsJavaTime() {
        Event event = new Event();
        event.eventName = "launch";
        event.day = LocalDate.of(2026, 12, 12);
        String json = JsonUtils.serialize(event);
        // Field names are written in snake case, and the date field survives a round trip.
        assertTrue(json.contains("\"event_name\":\"launch\""), json);
        assertEquals(event.day, JsonUtils.deserialize(json, Event.class).day);

        // The unknown field in the first element is skipped; JSON null reads as an empty list
        // rather than null.
        String list = "[{\"event_name\":\"a\",\"unknown\":1},{\"event_name\":\"b\"}]";
        assertEquals("b", JsonUtils.deserializeToList(list, Event.class).get(1).eventName);
        List<Event> typed = JsonUtils.deserialize(new TypeReference<List<Event>>() { }.getType(), list);
        assertEquals("a", typed.get(0).eventName);
        assertEquals("a", JsonUtils.deserialize(list).get(0).get("event_name").asText());
        assertTrue(JsonUtils.deserializeToList("null", Event.class).isEmpty());

        assertTrue(JsonUtils.isArray(list));
        assertFalse(JsonUtils.isObject(list));
        assertTrue(JsonUtils.isObject(json));
        // Malformed text raises a RuntimeException, from isArray as well, so isArray parses the
        // text instead of only checking its first character.
        assertThrows(RuntimeException.class, () -> JsonUtils.deserialize("{bad", Event.class));
        assertThrows(RuntimeException.class, () -> JsonUtils.isArray("[bad"));
    }

    @Test
    void envUtilsPrefersTheEnvironmentThenSystemPropertyThenDefault() {
        String name = "CONFIGCLIENT_TEST_ENV_UTILS";
        // Unset everywhere, the default is returned; once a system property exists it is used, but
        // for PATH the environment variable wins over a system property of the same name.
        assertEquals("default", EnvUtils.get(name, "default"));
        System.setProperty(name, "from property");
        System.setProperty("PATH", "from property");
        try {
            assertEquals("from property", EnvUtils.get(name, "default"));
            assertEquals(System.getenv("PATH"), EnvUtils.get("PATH", "default"));
        } finally {
            System.clearProperty(name);
            System.clearProperty("PATH");
        }
    }
}
