// Stand-in for the service library's server configuration: the stand-in server needs no URLs, so it is empty.
package org.whispersystems.signalservice.internal.configuration;

public class SignalServiceConfiguration {
}
