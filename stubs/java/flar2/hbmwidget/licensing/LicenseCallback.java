/*
 * Stand-in for the licensing library's callback (outside code that can't be had here): the answer
 * to LicenseClient.checkAccess.
 */
package flar2.hbmwidget.licensing;

public interface LicenseCallback {

    void onAllowed(int code);

    void onDenied(int code);

    void onError(int code);
}
