/*
 * Stand-in for the licensing library's client (outside code that can't be had here): it passes the
 * licence server's answer, always a refusal, to the caller's callback.
 */
package flar2.hbmwidget.licensing;

import android.content.Context;

public class LicenseClient {

    private LicenseChecker checker;

    public LicenseClient(Context context, LicenseChecker checker, String publicKey) {
        this.checker = checker;
    }

    public void checkAccess(LicenseCallback callback) {
        callback.onDenied(checker.check());
    }

    public void destroy() {
        checker = null;
    }
}
