// Stand-in for the service library's answer to "who am I": the account's aci, pni and number.
package org.whispersystems.signalservice.internal.push;

public record WhoAmIResponse(String getAci, String getPni, String getNumber) {
}
