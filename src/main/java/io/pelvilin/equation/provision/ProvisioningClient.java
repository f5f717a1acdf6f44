package io.pelvilin.equation.provision;

import org.whispersystems.signalservice.internal.push.ProvisioningProtos;

/**
 * Told by the provisioning flow what the user needs to link this device: first the URL to show
 * (as a QR code) to the primary device, then the provision message that device sent.
 */
public interface ProvisioningClient {

    /**
     * Called once per start, on the caller's thread, before the background wait begins.
     */
    void gotProvisioningUrl(String url);

    /**
     * Called on the provisioning thread, after createAccount can already see the message.
     */
    void gotProvisionMessage(ProvisioningProtos.ProvisionMessage provisionMessage);
}
