/*
 * Caches per-entity values read from a ViewFloats source and the LocalPlayer context, so that
 * repeated queries for one entity do not recompute them. Boolean and float values are computed on
 * first request and kept in CachedBoolean and CachedFloat holders until reset. Object values are
 * cached in nullable fields, so a null result is fetched again on the next call. bind swaps in a
 * new source and context and clears every cache so one instance can be reused, while index and the
 * style helper stay as set at construction.
 */
package app.linkage;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class PropertyCache {

    private static boolean initialized;

    static {
        if (!isUninitialized()) {
            setInitialized(true);
        }
    }

    private final int index;
    /**
     * Backs isValid, which is keyed on index and not on the source.
     */
    private final CachedBoolean valid = new CachedBoolean();
    /**
     * Backs isSealed, despite the field's name.
     */
    private final CachedBoolean checked = new CachedBoolean();
    private final CachedBoolean allowed;
    private final CachedBoolean hidden;
    private final CachedBoolean featureOn;
    private final CachedBoolean ready;
    /**
     * Backs isVisible, not a method named after this field.
     */
    private final CachedBoolean enabled;
    private final CachedBoolean gateOpen;
    private final CachedBoolean ok;
    private final CachedFloat weight;
    private final CachedFloat margin;
    private final CachedFloat scale;
    private final CachedFloat ratio;
    private final CachedFloat size;
    @Nullable
    private final SourceAccessor helper;
    private ViewFloats source;
    private LocalPlayer context;
    @Nullable
    private String sourceId;
    @Nullable
    private String title;
    @Nullable
    private ValueHandle primary;
    @Nullable
    private ValueHandle secondary;
    @Nullable
    private String label;
    @Nullable
    private Cursor cursor;
    @Nullable
    private Style result;
    /**
     * Null means not yet built; loadItems fills it on first use.
     */
    private List<ValueHandle> items;
    public PropertyCache(int index, ViewFloats source, LocalPlayer context) {
        allowed = new CachedBoolean();
        hidden = new CachedBoolean();
        featureOn = new CachedBoolean();
        ready = new CachedBoolean();
        enabled = new CachedBoolean();
        gateOpen = new CachedBoolean();
        ok = new CachedBoolean();
        weight = new CachedFloat();
        margin = new CachedFloat();
        scale = new CachedFloat();
        ratio = new CachedFloat();
        size = new CachedFloat();
        this.index = index;
        this.source = source;
        this.context = context;
        // The helper is picked here once and bind does not replace it, so after rebinding it still
        // reflects the first source.
        helper = source.isInstanceOf(Constants.STYLED) ? new SourceAccessor(source) : null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        PropertyCache.initialized = initialized;
    }

    public static boolean isUninitialized() {
        return !isInitialized();
    }

    /**
     * Must be called before reusing this cache for a different entity, or every getter would keep
     * returning values from the previous source.
     */
    public void bind(ViewFloats source, LocalPlayer context) {
        this.source = source;
        this.context = context;
        valid.reset();
        checked.reset();
        allowed.reset();
        hidden.reset();
        featureOn.reset();
        ready.reset();
        enabled.reset();
        gateOpen.reset();
        ok.reset();
        weight.reset();
        margin.reset();
        scale.reset();
        ratio.reset();
        size.reset();
        sourceId = null;
        title = null;
        primary = null;
        secondary = null;
        label = null;
        cursor = null;
        result = null;
        items = null;
    }

    public int getIndex() {
        return index;
    }

    public boolean isAllowed() {
        // Computed once per binding; later calls return the stored value even if visibility
        // changes.
        if (!allowed.isSet()) {
            allowed.set(context.canSee(source));
        }
        return allowed.get();
    }

    public boolean isVisible() {
        if (!enabled.isSet()) {
            // Without a helper, this is false without querying the store.
            enabled.set(helper != null ? AppController.current.getStore().isVisible(context, source) : false);
        }
        return enabled.get();
    }

    public boolean isGateOpen() {
        if (!gateOpen.isSet()) {
            // Looks up getSourceId in the feed, which also fills the sourceId cache as a side
            // effect.
            gateOpen.set(helper != null ? AppController.current.getFeed().contains(getSourceId()) : false);
        }
        return gateOpen.get();
    }

    public boolean isOk() {
        if (!ok.isSet()) {
            ok.set(helper != null ? AppController.current.getEventBus().containsName(getSourceId()) : false);
        }
        return ok.get();
    }

    public boolean isValid() {
        if (!valid.isSet()) {
            // Depends only on index, so its value after bind is the same entity slot's result.
            valid.set(Config2.isValid(index));
        }
        return valid.get();
    }

    public boolean isHidden() {
        if (!hidden.isSet()) {
            hidden.set(source.isInvisible());
        }
        return hidden.get();
    }

    /** The entity itself, for what is not cached. */
    public ViewFloats getState() {
        return source;
    }

    public boolean isIgnored() {
        return source.isIgnored();
    }

    public boolean isFullOpacity() {
        return source.isFullOpacity();
    }

    public boolean isAlert() {
        return source.isAlert();
    }

    public boolean isSealed() {
        if (!checked.isSet()) {
            checked.set(AppController.current.getStore().isSealed(source));
        }
        return checked.get();
    }

    public boolean isFeatureOn() {
        if (!featureOn.isSet()) {
            featureOn.set(FeatureFlags.isEnabled(source));
        }
        return featureOn.get();
    }

    public boolean isReady() {
        if (!ready.isSet()) {
            ready.set(source.isReady());
        }
        return ready.get();
    }

    public float getMargin() {
        if (!margin.isSet()) {
            margin.set(source.getMargin());
        }
        return margin.get();
    }

    public float getScale() {
        if (!scale.isSet()) {
            scale.set(source.getScale());
        }
        return scale.get();
    }

    public float getSize() {
        if (!size.isSet()) {
            size.set(source.getHeight());
        }
        return size.get();
    }

    public double getRatio() {
        if (!ratio.isSet()) {
            ratio.set(context.distanceTo(source));
        }
        return ratio.get();
    }

    public float getWeight() {
        if (!weight.isSet()) {
            // Styled sources take their weight from Converter2 instead of from the source itself.
            float value = helper != null ? Converter2.INSTANCE.getHealth(helper) : source.getHealth();
            weight.set(value);
        }
        return weight.get();
    }

    public String getSourceId() {
        // If getName returns null, nothing is cached and the name is read again on the next call.
        if (sourceId == null) {
            sourceId = source.getName();
        }
        return sourceId;
    }

    public String getTitle() {
        if (title == null) {
            title = source.getDisplayName();
        }
        return title;
    }

    public String getLabel() {
        // Without a helper the label stays null and no module lookup is made.
        if (label == null && helper != null) {
            label = AppController.current.getModuleManager().getModule(NameTagsModule.class).getPriorityPrefix(context, this, helper);
        }
        return label;
    }

    public Style getResult() {
        if (result == null && helper != null) {
            result = helper.getStyle();
        }
        return result;
    }

    /**
     * @return the source's model if it is present, otherwise null
     */
    @Nullable
    public ValueHandle getPrimary() {
        if (primary == null) {
            // An empty held item is stored as null, so the source is queried again on each later
            // call until it holds something.
            ValueHandle stored = source.getHeldItem();
            primary = !stored.isEmptyValue() ? stored : null;
        }
        return primary;
    }

    /**
     * @return the cached secondary model, taken from the primary model when a style helper exists
     */
    @Nullable
    public ValueHandle selectSecondary() {
        if (secondary == null && helper != null) {
            // Reusing getPrimary means an empty held item makes this return the current secondary,
            // which is null when nothing has been cached.
            final ValueHandle primaryModel = getPrimary();
            if (primaryModel != null && !primaryModel.isEmptyValue()) {
                final ClassFilter2 primaryModelId = getPrimary().getType();
                // only models of these types are considered
                if (primaryModelId.has(Constants.ALLOWS_SECONDARY) || primaryModelId.has(Constants.STATIC_POSITION)) {
                    if (secondary == null || ItemScorer.rankValue(primaryModel) > ItemScorer.rankValue(secondary)) {
                        // keep the higher-scored model
                        secondary = primaryModel;
                    }
                }
            }
        }
        return secondary;
    }

    public List<ValueHandle> loadItems(ViewFloats source) {
        // Built only once; after that the cached list is returned for any argument until bind
        // clears it.
        if (items == null) {
            items = new ArrayList<>();
            for (Object target : source.getTargets()) {
                ValueHandle item = new ValueHandle(target);
                // Targets whose wrapped count is zero or less are left out, so the list holds only
                // non-empty items.
                if (item.getCount() > 0) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    @Nullable
    public Cursor getCursor(boolean include) {
        if (cursor == null) {
            // The include flag affects only the first lookup that returns non-null; once a cursor
            // is cached, later calls return it whatever flag they pass.
            cursor = AppController.current.getStore().findCursor(getTitle(), include);
        }
        return cursor;
    }

}
