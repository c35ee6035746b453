package app.linkage;

import java.util.List;

/** An item rule that holds a list of names and the way they are matched. */
public interface Filter3<T extends Filter3<T>> extends ObjectValue<T> {
    T clearValues();

    T addValue(String value);

    T removeValue(String value);

    T setMatchMode(MatchMode matchMode);

    List<String> getValues();

    MatchMode getMatchMode();

    T clone();
}
