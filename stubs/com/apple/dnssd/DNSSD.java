/*
 * Plain stand-in for Apple's DNS-SD Java library (com.apple.dnssd), a client of the machine's
 * mDNS responder, which this build has no access to. Registrations are kept in this process
 * only; nothing is announced on the network.
 */
package com.apple.dnssd;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DNSSD {

    /** The domain every registration is made in. */
    private static final String DOMAIN = "local.";

    /** Names of the registrations currently held, as "name.type.domain". */
    private static final Set<String> REGISTERED = Collections.synchronizedSet(new HashSet<String>());

    private DNSSD() {
    }

    /**
     * Registers the service in this process and reports it to the listener.
     */
    public static DNSSDRegistration register(final String p_serviceName, final String p_regType,
            final int p_port, final RegisterListener p_listener) throws DNSSDException {
        final String sFullName = p_serviceName + "." + p_regType + "." + DOMAIN;
        REGISTERED.add(sFullName);
        final DNSSDRegistration reg = new DNSSDRegistration() {
            @Override
            public void stop() {
                REGISTERED.remove(sFullName);
            }
        };
        p_listener.serviceRegistered(reg, 0, p_serviceName, p_regType, DOMAIN);
        return reg;
    }
}
