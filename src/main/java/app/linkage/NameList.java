package app.linkage;

import java.util.Collection;

import org.jetbrains.annotations.UnmodifiableView;

/**
 * A collection of names.
 * <p>名称集合</p>
 */
public class NameList implements Event3 {

    /**
     * A collection of names.
     */
    private final Collection<String> names;
    
    /**
     * Gets the collection of names in the list.
     * <p>获取名称集合。</p>
     * @return A collection of names
     */
    public @UnmodifiableView Collection<String> getNames() {
        // The stored collection itself is returned; nothing here copies or wraps it.
        return names;
    }
    /**
     * A Listeners instance for all NameList objects.
     * <p>所有名称集合的通用监听器</p>
     */
    private static final UsageCounter sharedListeners = new UsageCounter();
    /**
     * Gets the shared Listeners instance for all NameList objects.
     * <p>获取用于所有名称集合的通用监听器</p>
     * @return The shared Listeners instance
     */
    public static UsageCounter getSharedListeners() {
        return sharedListeners;
    }
    
    /**
     * Gets the Listeners instance for this NameList.
     * <p>获取该名称集合的监听器。</p>
     * @return The Listeners instance
     */
    @Override
    public UsageCounter getListeners() {
        // Every instance returns the same static counter, so usage is counted across all NameList
        // objects together.
        return sharedListeners;
    }

    /**
     * @param names A collection of names
     */
    public NameList(Collection<String> names) {
        // The reference is kept as given, so later changes to the caller's collection show through
        // getNames.
        this.names = names;
    }
}
