/*
 * Node contract with an optional id and parent project. canAccept defers to the parent's accepts
 * check and accepts any bound when no parent is set.
 */
package app.linkage;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntityNode {

	@Nullable
	UUID getId();

	TextValue getState();

	void update();

	@NotNull
	SortableItemSource getOutput();

	@Nullable
	Project2 getParent();

	void setParent(@Nullable Project2 screen);

	void setRenderer(@Nullable SortableItemSource nodeRenderer);

	void tick();

	public SortableItemSource getChild();

	default boolean canAccept(ValueHandle newBound) {
		final Project2 screenWrapper = getParent();
		if (screenWrapper != null) {
			return screenWrapper.accepts(newBound);
		}
		return true;
	}
}
