// Stand-in for the service library's answer to a verified registration: the new account's ids and device.
package org.whispersystems.signalservice.internal.push;

public record VerifyAccountResponse(String getUuid, String getPni, String getNumber, int getDeviceId) {
}
