// Stand-in for the service library's address of a user: a service id and an optional phone number.
package org.whispersystems.signalservice.api.push;

public class SignalServiceAddress {

    private final ServiceId serviceId;
    private final String e164;

    public SignalServiceAddress(ServiceId serviceId, String e164) {
        this.serviceId = serviceId;
        this.e164 = e164;
    }

    public SignalServiceAddress(ServiceId serviceId) {
        this(serviceId, null);
    }

    public ServiceId getServiceId() {
        return serviceId;
    }

    public String getIdentifier() {
        return serviceId.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignalServiceAddress a && a.serviceId.equals(serviceId);
    }

    @Override
    public int hashCode() {
        return serviceId.hashCode();
    }

    @Override
    public String toString() {
        return serviceId + (e164 == null ? "" : " (" + e164 + ")");
    }
}
