/*
 * Checks the list that EnumEntriesFactory.enumEntries builds from an enum's values array: indexed
 * reads, size, contains and both index searches, which find constants by ordinal. A constant of
 * another enum is never found, and an index past the end throws.
 */
package enums

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EnumEntriesTest {
    enum class Color { RED, GREEN, BLUE }
    enum class Size { SMALL }

    @Test
    fun entriesLookUpConstantsByOrdinal() {
        val entries = EnumEntriesFactory.enumEntries(Color.values())

        assertEquals(3, entries.size)
        assertEquals(Color.GREEN, entries[1])
        assertTrue(entries.contains(Color.BLUE))
        assertEquals(2, entries.indexOf(Color.BLUE))
        assertEquals(0, entries.lastIndexOf(Color.RED))
        assertEquals(listOf(Color.RED, Color.GREEN, Color.BLUE), entries.toList())
    }

    @Test
    fun constantOfAnotherEnumIsNotFound() {
        // The cast lets a constant of a different enum be passed to contains and the index
        // searches.
        @Suppress("UNCHECKED_CAST")
        val entries = EnumEntriesFactory.enumEntries(Color.values()) as List<Any>

        assertFalse(entries.contains(Size.SMALL))
        assertEquals(-1, entries.indexOf(Size.SMALL))
        assertEquals(-1, entries.lastIndexOf(Size.SMALL))
    }

    @Test(expected = IndexOutOfBoundsException::class)
    fun indexOutOfRangeThrows() {
        // Index 3 is one past the last of three constants.
        EnumEntriesFactory.enumEntries(Color.values())[3]
    }
}
