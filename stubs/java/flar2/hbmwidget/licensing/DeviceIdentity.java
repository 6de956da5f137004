/*
 * Stand-in for the licensing library's device identity (outside code that can't be had here):
 * it keeps what identifies this install to the licence server.
 */
package flar2.hbmwidget.licensing;

public class DeviceIdentity {

    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public DeviceIdentity(byte[] salt, String packageName, String deviceId) {
        this.salt = salt.clone();
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
