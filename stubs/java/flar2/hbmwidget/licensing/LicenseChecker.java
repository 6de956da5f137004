/*
 * Stand-in for the licensing library and its licence server (outside code and a server that can't
 * be had here). The server never grants a licence: every request is refused, so nothing is ever
 * recorded and isLicensed() stays false.
 */
package flar2.hbmwidget.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The answer of a server that refuses: this install holds no licence. */
    public static final int NOT_LICENSED = 561;

    public LicenseChecker(Context context, DeviceIdentity identity) {
    }

    /** No grant is ever recorded. */
    public boolean isLicensed() {
        return false;
    }

    /**
     * Asks the licence server for this identity and gives its answer. It always refuses, so no
     * licence is recorded.
     */
    public int check() {
        return NOT_LICENSED;
    }
}
