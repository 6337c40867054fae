/*
 * Rejects a null array, then wraps it in an EnumEntriesList that keeps the array itself.
 */
package enums;

import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesFactory {
    public static final <E extends Enum<E>> EnumEntries<E> enumEntries(E[] entries) {
        Intrinsics.checkNotNullParameter(entries, "entries");
        return new EnumEntriesList<>(entries);
    }
}
