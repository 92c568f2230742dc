/*
 * Plain stand-in for Apple's DNS-SD Java library (com.apple.dnssd), a client of the machine's
 * mDNS responder, which this build has no access to. Only the members ShelfServer uses.
 */
package com.apple.dnssd;

/** Receives the outcome of DNSSD.register. */
public interface RegisterListener {
    void serviceRegistered(DNSSDRegistration p_registration, int p_flags, String p_serviceName,
            String p_regType, String p_domain);

    void operationFailed(DNSSDService p_service, int p_errorCode);
}
