package de.velvetec.music.playback.cast

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** LocalMediaServer keeps request headers in a CaseInsensitiveMap: a header is found whatever case a client writes. */
class CaseInsensitiveMapTest {

    @Test
    fun namesAreFoundWhateverTheirCase() {
        val headers = CaseInsensitiveMap<String>()
        headers.putIgnoreCase("Range", "bytes=0-9")
        assertEquals("bytes=0-9", headers.getIgnoreCase("RANGE"))
        // Plain indexing ignores case too, so lookups do not depend on calling getIgnoreCase.
        assertEquals("bytes=0-9", headers["range"])

        // one entry per name, the last value wins
        headers["RANGE"] = "bytes=10-19"
        assertEquals(1, headers.size)
        assertEquals("bytes=10-19", headers.getIgnoreCase("Range"))

        // getOrDefault also ignores case, and a name that was never put gives the default rather
        // than null.
        assertEquals("bytes=10-19", headers.getOrDefault("rAnGe", "none"))
        assertEquals("none", headers.getOrDefault("Content-Type", "none"))

        // a name is there, and goes, under the case it was put with
        assertTrue(headers.containsKey("Range"))
        assertEquals("bytes=10-19", headers.remove("Range"))
        assertFalse(headers.containsKey("range"))
        headers["Range"] = "bytes=0-9"
        // The value-checked remove matches the name in any case when the value is equal.
        assertTrue(headers.remove("RANGE", "bytes=0-9"))
        assertEquals(0, headers.size)
    }
}
