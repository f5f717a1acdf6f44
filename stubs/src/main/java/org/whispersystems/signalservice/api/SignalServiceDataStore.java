// Stand-in for the service library's pair of protocol stores of an account (ACI and PNI).
package org.whispersystems.signalservice.api;

import org.whispersystems.signalservice.api.push.ServiceId;

public interface SignalServiceDataStore {

    SignalServiceAccountDataStore get(ServiceId accountIdentifier);

    SignalServiceAccountDataStore aci();

    SignalServiceAccountDataStore pni();

    boolean isMultiDevice();
}
