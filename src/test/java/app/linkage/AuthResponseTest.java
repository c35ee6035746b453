package app.linkage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

class AuthResponseTest {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    void requestLeavesClientTokenOut() {
        JsonObject body = gson.toJsonTree(new AuthRequest("alex", "secret", "token-1", new Agent("client", 1))).getAsJsonObject();
        assertEquals("alex", body.get("username").getAsString());
        assertEquals("secret", body.get("password").getAsString());
        assertEquals(1, body.getAsJsonObject("agent").get("version").getAsInt());
        assertFalse(body.has("clientToken"));
    }

    @Test
    void readsProfilesFromAnswer() {
        AuthResponse response = gson.fromJson("{\"accessToken\":\"abc\",\"clientToken\":\"t\","
                + "\"selectedProfile\":{\"id\":\"0123456789abcdef0123456789abcdef\",\"name\":\"Alex\"},"
                + "\"availableProfiles\":[{\"id\":\"01234567-89ab-cdef-0123-456789abcdef\",\"name\":\"Alex\"}]}", AuthResponse.class);
        UUID id = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
        assertEquals("abc", response.getAccessToken());
        assertEquals("Alex", response.getSelectedProfile().getName());
        assertEquals(id, response.getSelectedProfile().getLinkId());
        assertEquals(id, response.getAvailableProfiles().get(0).getLinkId());
        assertNull(response.getErrorMessage());
    }
}
