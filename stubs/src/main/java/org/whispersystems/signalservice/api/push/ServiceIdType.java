// Stand-in for the service library's identity kinds of an account.
package org.whispersystems.signalservice.api.push;

public enum ServiceIdType { ACI, PNI }
