/*
 * Plain stand-in for Apple's DNS-SD Java library (com.apple.dnssd), a client of the machine's
 * mDNS responder, which this build has no access to. Only the members ShelfServer uses.
 */
package com.apple.dnssd;

/** A running DNS-SD operation. */
public interface DNSSDService {
    /** Halts the operation. */
    void stop();
}
