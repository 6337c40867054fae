/*
 * Exposes an enum constant array as a List, keeping the given array without copying it. Lookups
 * use a constant's ordinal as an array index and then check that the same instance sits in that
 * slot, so contains and indexOf need no scan. Non-enum arguments give false or -1.
 */
package enums;

import java.io.Serializable;
import java.util.Objects;

import kotlin.collections.AbstractList;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class EnumEntriesList<T extends Enum<T>> extends AbstractList<T> implements EnumEntries<T>, Serializable {
    public final T[] entries;

    public EnumEntriesList(T[] entries) {
        super();
        Intrinsics.checkNotNullParameter(entries, "entries");
        this.entries = entries;
    }

    // Size of the list.
    @Override
    public int getSize() {
        return this.entries.length;
    }

    @Override // java.util.Collection
    public final boolean contains(Object element) {
        if (!(element instanceof Enum)) {
            return false;
        }
        Enum element2 = (Enum) element;
        // The cast is unchecked; a constant of another enum type still fails the identity check in
        // containsEntry and yields false.
        return containsEntry((T) element2);
    }

    public boolean containsEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Assumes the array is in ordinal order; e.g. a constant with ordinal 2 matches only if
        // entries[2] is that constant, and an ordinal past the end makes getOrNull return null, so
        // the result is false.
        return ArraysKt.getOrNull(this.entries, element.ordinal()) == element;
    }

    @Override // java.util.List
    public T get(int index) {
        // Throws IndexOutOfBoundsException when index is negative or not below the array length.
        Objects.checkIndex(index, this.entries.length);
        return this.entries[index];
    }

    public int indexOfEntry(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        int ordinal = element.ordinal();
        if (ArraysKt.getOrNull(this.entries, ordinal) != element) {
            return -1;
        }
        return ordinal;
    }

    @Override // java.util.List
    public final int indexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum element2 = (Enum) element;
        return indexOfEntry((T) element2);
    }

    public int indexOfValue(T element) {
        Intrinsics.checkNotNullParameter(element, "element");
        // Delegates to indexOf, so lastIndexOf returns the same index as indexOf.
        return indexOf(element);
    }

    @Override // java.util.List
    public final int lastIndexOf(Object element) {
        if (!(element instanceof Enum)) {
            return -1;
        }
        Enum element2 = (Enum) element;
        return indexOfValue((T) element2);
    }
}
