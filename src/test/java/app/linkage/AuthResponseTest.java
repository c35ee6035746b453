/*
 * Checks that a JSON authentication answer parses into the token, the selected profile and the
 * list of available profiles.
 */
package app.linkage;

import com.google.gson.GsonBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class AuthResponseTest {
    @Test
    void readsProfilesFromAnswer() {
        AuthResponse response = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(
                "{\"accessToken\":\"abc\",\"clientToken\":\"t\",\"selectedProfile\":{\"name\":\"Alex\"},"
                        + "\"availableProfiles\":[{\"name\":\"Alex\"},{\"name\":\"Sam\"}]}", AuthResponse.class);
        assertEquals("abc", response.getAccessToken());
        assertEquals("Alex", response.getSelectedProfile().getName());
        // The second profile, at index 1, is read from the array.
        assertEquals("Sam", response.getAvailableProfiles().get(1).getName());
        // The input has no error field, so the error message stays null.
        assertNull(response.getErrorMessage());
    }
}
