/*
 * Holds the result of creating a share link: a status, share ID, link and message. The constructor
 * sets all four once, and the getters read them.
 */
package co.prisator.hbmx.mp;

import co.prisator.hbmx.Status;

public final class ShareLinkResponse {

    /**
     * Package-private and final, so other classes in this package can read it directly without the
     * getter.
     */
    final Status mStatus;

    final String mShareID;

    final String mLink;

    final String mMessage;

    public ShareLinkResponse(
            Status status,
            String shareID,
            String link,
            String message) {
        mStatus = status;
        mShareID = shareID;
        mLink = link;
        mMessage = message;
    }

    public final Status getStatus() {
        return mStatus;
    }

    public final String getShareID() {
        return mShareID;
    }

    public final String getLink() {
        return mLink;
    }

    public final String getMessage() {
        return mMessage;
    }

    @Override
    public final String toString() {
        // A null field prints as "null", because string concatenation converts it that way.
        return "ShareLinkResponse{" +
                "mStatus=" + mStatus +
                ",mShareID=" + mShareID +
                ",mLink=" + mLink +
                ",mMessage=" + mMessage +
                "}";
    }
}
