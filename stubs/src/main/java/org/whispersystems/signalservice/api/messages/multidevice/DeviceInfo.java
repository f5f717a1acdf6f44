// Stand-in for the service library's description of one linked device.
package org.whispersystems.signalservice.api.messages.multidevice;

public record DeviceInfo(long getId, String getName, long getCreated, long getLastSeen) {
}
