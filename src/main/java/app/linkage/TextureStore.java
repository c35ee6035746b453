package app.linkage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Account pictures by account id. */
public class TextureStore {
    private static final TextureStore INSTANCE = new TextureStore();
    private final Map<Long, GlTexture> textures = new ConcurrentHashMap<>();

    public static TextureStore getInstance() {
        return INSTANCE;
    }

    /** The picture of the account, or null when none has been stored. */
    public GlTexture getTexture(long accountId) {
        return textures.get(accountId);
    }

    public void putTexture(long accountId, GlTexture texture) {
        textures.put(accountId, texture);
    }
}
