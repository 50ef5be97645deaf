/*
 * Checks that XIDUtils writes a UUID as 32 lowercase hex digits without dashes, reads it back,
 * makes distinct random XIDs, and rejects text of the wrong length or with non-hex characters.
 */
package co.prisator.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.prisator.common.utils.XIDUtils;

import java.util.UUID;

import org.junit.Test;

public class XIDUtilsTest {
    @Test
    public void xidsAreHexUuidsThatRoundTrip() {
        UUID key = UUID.fromString("0123abcd-0000-4000-8000-00000000ffff");
        assertEquals("0123abcd00004000800000000000ffff", XIDUtils.toXID(key));
        assertEquals(key, XIDUtils.fromXID(XIDUtils.toXID(key)));

        String xid = XIDUtils.createXID();
        assertTrue(xid.matches("[0-9a-f]{32}"));
        assertNotEquals(xid, XIDUtils.createXID());
        assertEquals(xid, XIDUtils.toXID(XIDUtils.fromXID(xid)));
    }

    @Test
    public void textThatIsNotAnXidIsRejected() {
        assertThrows(IllegalArgumentException.class, () -> XIDUtils.fromXID("c1234"));
        // NumberFormatException extends IllegalArgumentException, so this checks the narrower type
        // that non-hex digits raise.
        assertThrows(NumberFormatException.class, () -> XIDUtils.fromXID("zz23abcd00004000800000000000ffff"));
    }
}
