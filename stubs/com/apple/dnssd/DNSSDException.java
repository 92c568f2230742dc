/*
 * Plain stand-in for Apple's DNS-SD Java library (com.apple.dnssd), a client of the machine's
 * mDNS responder, which this build has no access to. Only the members ShelfServer uses.
 */
package com.apple.dnssd;

/** A checked failure of a DNS-SD operation. */
public class DNSSDException extends Exception {
    private static final long serialVersionUID = 1L;

    public DNSSDException(String p_message) {
        super(p_message);
    }
}
