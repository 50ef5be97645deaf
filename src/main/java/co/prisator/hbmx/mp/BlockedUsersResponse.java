/*
 * Pairs a Status with a list of blocked user ID strings. The constructor keeps the caller's
 * ArrayList, and getBlockedUsers returns that same list, so a change made through either reference
 * shows up in the other.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

import java.util.ArrayList;

public final class BlockedUsersResponse
{
    final Status mStatus;

    final ArrayList<String> mBlockedUsers;

    public BlockedUsersResponse(Status status, 
                                ArrayList<String> blockedUsers)
    {
        this.mStatus = status;
        this.mBlockedUsers = blockedUsers;
    }

    public final Status getStatus()
    {
        return mStatus;
    }

    public final ArrayList<String> getBlockedUsers()
    {
        return mBlockedUsers;
    }

    @Override
    public final String toString()
    {
        return "BlockedUsersResponse{" + 
               "mStatus=" + mStatus + "," + 
               "mBlockedUsers=" + mBlockedUsers + "" + 
               "}";
    }
}
