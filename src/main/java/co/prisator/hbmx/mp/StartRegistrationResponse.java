/*
 * Pairs a StartRegistrationStatus with a code prefix string; both fields are final and set only in
 * the constructor.
 */
package co.prisator.hbmx.mp;

public final class StartRegistrationResponse {

    final String mCodePrefix;

    final StartRegistrationStatus mStatus;

    public StartRegistrationResponse(
            String codePrefix,
            StartRegistrationStatus status) {
        mCodePrefix = codePrefix;
        mStatus = status;
    }

    public final String getCodePrefix() {
        return mCodePrefix;
    }

    public final StartRegistrationStatus getStatus() {
        return mStatus;
    }

    @Override
    public final String toString() {
        // Prints the fields in declaration order; a null field shows as "null".
        return "StartRegistrationResponse{" +
                "mCodePrefix=" + mCodePrefix +
                ",mStatus=" + mStatus +
                "}";
    }
}
