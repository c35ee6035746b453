/*
 * A value model with no content: it accepts every value, copies itself as a new instance, and
 * reports null for both its type and its JSON.
 */
package app.linkage;

import com.google.gson.JsonObject;

public class EmptyModel implements ObjectValue<EmptyModel> {

    @Override
    public boolean accepts(ValueHandle value) {
        return true;
    }

    @Override
    public EmptyModel copy() {
        return new EmptyModel();
    }

    @Override
    public ItemCategory getType() {
        return null;
    }

    @Override
    public JsonObject toJson() {
        return null;
    }
}
