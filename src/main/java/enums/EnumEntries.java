/*
 * A List typed to hold only constants of the enum E; it adds no members to List.
 */
package enums;

public interface EnumEntries<E extends Enum<E>> extends java.util.List<E> {
}
