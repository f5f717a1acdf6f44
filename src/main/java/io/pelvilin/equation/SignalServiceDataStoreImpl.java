package io.pelvilin.equation;

import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * The ACI and PNI protocol stores of the account.
 */
public class SignalServiceDataStoreImpl implements SignalServiceDataStore {

    private final WaveStore aci;
    private final WaveStore pni;

    public SignalServiceDataStoreImpl(WaveStore aci, WaveStore pni) {
        this.aci = aci;
        this.pni = pni;
    }

    @Override
    public SignalServiceAccountDataStore get(ServiceId accountIdentifier) {
        // Anything that is not a PNI, null included, selects the ACI store.
        return accountIdentifier instanceof ServiceId.PNI ? pni : aci;
    }

    @Override
    public SignalServiceAccountDataStore aci() {
        return aci;
    }

    @Override
    public SignalServiceAccountDataStore pni() {
        return pni;
    }

    /**
     * True on a linked device, and on a primary device with a session to one of its own linked
     * devices.
     */
    @Override
    public boolean isMultiDevice() {
        // Device id 1 is the primary. isInitialized() is checked first, so the credentials and
        // sessions are read only from an initialized store.
        return aci.isInitialized() && (aci.getCredentialsProvider().getDeviceId() != 1
                || !aci.getSubDeviceSessions(aci.getMyUuid()).isEmpty());
    }
}
