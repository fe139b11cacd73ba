package com.bririria.cordn.client

/**
 * A recoverable, *expected* problem creating or joining a Cordn group — typed so a
 * UI can show a specific prompt rather than a generic crash.
 */
public class CordnGroupException(
    message: String,
    public val reason: Reason = Reason.OTHER,
) : IllegalStateException(message) {
    /**
     * Callers pick a prompt from this value; OTHER is the default when none is given, so the
     * message must carry the detail.
     */
    public enum class Reason {
        /** No KeyPackage is available yet. */
        NO_KEY_PACKAGE,

        /** A KeyPackage exists but it does not belong to the expected owner. */
        WRONG_KEY_PACKAGE_OWNER,

        /** The reply held no Welcome. */
        NO_WELCOME,

        /** The user is not a member. */
        NOT_A_MEMBER,

        /** Any other expected problem. */
        OTHER,
    }
}
