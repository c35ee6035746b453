package app.linkage;

import com.google.gson.JsonObject;

/** A rule on an item that compares one of its values with a bound. */
public interface Condition<T extends Condition<?>> extends ObjectValue<T> {
    Comparison getOperator();

    T setOperator(Comparison operator);

    /** The bound as it is shown and edited. */
    String describe();

    /** Sets the bound from its text. */
    T parse(String text);

    @Override
    default JsonObject toJson() {
        JsonObject json = ObjectValue.super.toJson();
        json.addProperty("operator", getOperator().getKey());
        return json;
    }
}
