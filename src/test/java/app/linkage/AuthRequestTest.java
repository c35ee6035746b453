/*
 * Checks which fields of an authentication request end up in its JSON body.
 */
package app.linkage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AuthRequestTest {
    @Test
    void bodyLeavesClientTokenOut() {
        // Only fields marked @Expose are serialized, which is why the test uses the same Gson
        // setup.
        JsonObject body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()
                .toJsonTree(new AuthRequest("alex", "secret", "token-1", new Agent("client", 1))).getAsJsonObject();
        assertEquals("alex", body.get("username").getAsString());
        assertEquals("secret", body.get("password").getAsString());
        assertEquals(1, body.getAsJsonObject("agent").get("version").getAsInt());
        // The client token is passed to the constructor yet is absent from the body.
        assertFalse(body.has("clientToken"));
    }
}
