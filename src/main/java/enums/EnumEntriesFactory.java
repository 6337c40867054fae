package enums;

import ot.Intrinsics;

public final class EnumEntriesFactory {
    /**
     * The array is kept as given, so callers must not change it afterwards.
     */
    public static final <E extends Enum<E>> EnumEntries<E> enumEntries(E[] entries) {
        Intrinsics.h(entries, "entries");
        return new EnumEntriesList<>(entries);
    }
}
