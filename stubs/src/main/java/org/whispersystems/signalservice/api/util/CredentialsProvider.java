// Stand-in for the service library's source of the account credentials (aci, pni, number, device, password).
package org.whispersystems.signalservice.api.util;

import org.whispersystems.signalservice.api.push.ServiceId;

public interface CredentialsProvider {

    ServiceId.ACI getAci();

    ServiceId.PNI getPni();

    String getE164();

    int getDeviceId();

    String getPassword();
}
