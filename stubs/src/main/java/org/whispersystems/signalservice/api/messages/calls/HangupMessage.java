// Stand-in for the service library's call hangup: call id, kind of hangup and the device it concerns.
package org.whispersystems.signalservice.api.messages.calls;

public record HangupMessage(long id, Type type, int deviceId, boolean isLegacy) {

    public enum Type { NORMAL, ACCEPTED, DECLINED, BUSY, NEED_PERMISSION }
}
