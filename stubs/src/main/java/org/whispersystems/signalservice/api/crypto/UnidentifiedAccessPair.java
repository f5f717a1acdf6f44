// Stand-in for the service library's sealed-sender access: the access keys of recipient and sender.
package org.whispersystems.signalservice.api.crypto;

public record UnidentifiedAccessPair(byte[] targetAccessKey, byte[] selfAccessKey) {
}
