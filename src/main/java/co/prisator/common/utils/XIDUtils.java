package co.prisator.common.utils;

import java.util.UUID;

/**
 * Ids of server objects (conversations, messages, videos, icons, sessions). An XID is a UUID
 * written as 32 lowercase hex digits, without dashes, so it maps one to one onto the UUID that
 * names the object's local files.
 */
public class XIDUtils {

    public static String createXID() {
        return toXID(UUID.randomUUID());
    }

    public static String toXID(UUID uuid) {
        return String.format("%016x%016x", uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
    }

    /**
     * Throws IllegalArgumentException when the text is not 32 hex digits.
     */
    public static UUID fromXID(String xid) {
        if (xid.length() != 32) {
            throw new IllegalArgumentException("Not an XID: " + xid);
        }
        long most = Long.parseUnsignedLong(xid.substring(0, 16), 16);
        long least = Long.parseUnsignedLong(xid.substring(16), 16);
        return new UUID(most, least);
    }
}
