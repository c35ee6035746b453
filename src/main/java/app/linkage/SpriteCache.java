/*
 * Keeps a static map from size, flags and scale keys to built Sprite4 objects, building each on
 * first request and reusing it until clearCache. All drawing methods end in renderInternal, which
 * draws a cached sprite or falls back to getOrCreate. resolveOffset zeroes the flags for two
 * constant types before a sprite is built.
 */
package app.linkage;

import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Cache that stores and manages {@link Sprite4} instances mapped by size keys.
 *
 * <p>Sprites are cached to avoid rebuilding them if they have already been
 * created for given size and scale parameters.</p>
 */
public class SpriteCache {
    /**
     * Entries are only removed by clearCache.
     */
    static HashMap<SizeKey, Sprite4> cache = new HashMap();
    private static int[] fallbackIds = null;

    @Nullable
    public static Sprite4 getOrCreate(int size, int flags, float scale) {
        SizeKey sizeKey = new SizeKey(size, flags, scale);
        // On a miss the size is looked up as a type id; an empty result returns null and caches
        // nothing, so later calls repeat the lookup.
        if (!cache.containsKey(sizeKey)) {
            ClassFilter2 spec = ClassFilter2.byId(size);
            if (spec.isEmpty()) {
                return null;
            }
            // The flags are set on the handle before setup, so the built sprite reflects them.
            ValueHandle handle = ValueHandle.of(spec);
            handle.setFlags(flags);
            return SpriteCache.create(handle, sizeKey);
        }
        return cache.get(sizeKey);
    }

    public static int[] getFallbackIds() {
        return fallbackIds;
    }

    public static void renderTo(ValueHandle handle, float x, float y, int width, int height, float alpha) {
        ClassFilter2 type = handle.getType();
        SpriteCache.renderWith(handle, type, x, y, width, height, alpha);
    }

    public static void renderWith(ValueHandle handle, ClassFilter2 type, float x, float y, int width, int height, float alpha) {
        int classId = type.getId();
        int extraFlags = SpriteCache.resolveOffset(handle, type);
        SpriteCache.renderAtScaled(classId, extraFlags, x, y, width, height, alpha);
    }

    /**
     * Only warms the cache for this handle's type at scale 1; nothing is drawn.
     */
    public static void renderFrom(ValueHandle handle) {
        ClassFilter2 type = handle.getType();
        SpriteCache.getOrCreate(type.getId(), SpriteCache.resolveOffset(handle, type), 1.0f);
    }

    /**
     * Also only builds or fetches the sprite; nothing is drawn.
     */
    public static void renderAtUnit(int size, int flags) {
        SpriteCache.getOrCreate(size, flags, 1.0f);
    }

    public static void renderScaled(ValueHandle handle, float x, float y, int width, int height, float alpha, float scale) {
        ClassFilter2 type = handle.getType();
        SpriteCache.renderInternal(type.getId(), SpriteCache.resolveOffset(handle, type), x, y, width, height, alpha, scale);
    }

    /**
     * Fixes the scale at 1.0 and passes alpha through.
     */
    public static void renderAtScaled(int size, int flags, float x, float y, int width, int height, float alpha) {
        SpriteCache.renderInternal(size, flags, x, y, width, height, alpha, 1.0f);
    }

    /**
     * Draws fully opaque, with alpha 1.0.
     */
    public static void renderAt(int size, int flags, float x, float y, int width, int height) {
        SpriteCache.renderAtScaled(size, flags, x, y, width, height, 1.0f);
    }

    /**
     * Callers pass alpha in skewX and scale in skewY, so skewX reaches draw and skewY becomes the
     * cache key's scale.
     */
    private static void renderInternal(int size, int flags, float posX, float posY, int scaleX, int scaleY, float skewX, float skewY) {
        ClassFilter2 type;
        // The first lookup uses the raw flags. For a type that resolveOffset zeroes, flags 5 miss
        // here, and the sprite is then found or built under flags 0 by getOrCreate.
        SizeKey sizeKey = new SizeKey(size, flags, skewY);
        Sprite4 sprite = cache.get(sizeKey);
        if (sprite != null) {
            sprite.draw(posX, posY, scaleX, scaleY, skewX);
            return;
        }
        ValueHandle handle = ValueHandle.of(ClassFilter2.byId(size));
        handle.setFlags(flags);
        type = handle.getType();
        sprite = SpriteCache.getOrCreate(type.getId(), SpriteCache.resolveOffset(handle, type), skewY);
        // Null means the id resolved to an empty type, so nothing is drawn.
        if (sprite != null) {
            sprite.draw(posX, posY, scaleX, scaleY, skewX);
        }
    }

    /**
     * Stores under the caller's key, whose scale is also passed to setup.
     */
    private static Sprite4 create(ValueHandle handle, SizeKey key) {
        Sprite4 sprite = new Sprite4();
        Sprite4.setup(sprite, handle, key.getScale());
        cache.put(key, sprite);
        return sprite;
    }

    public static void clearCache() {
        cache.clear();
    }

    public static void setFallbackIds(int[] ids) {
        fallbackIds = ids;
    }

    /**
     * Returns 0 for the two UNFLAGGED types and the handle's own flags for all others.
     */
    private static int resolveOffset(ValueHandle handle, ClassFilter2 type) {
        if (type.matches(Constants.UNFLAGGED_FIRST)) {
            return 0;
        }
        if (type.matches(Constants.UNFLAGGED_SECOND)) {
            return 0;
        }
        return handle.getFlags();
    }
}
