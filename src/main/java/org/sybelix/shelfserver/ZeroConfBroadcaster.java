/*
 * Advertises the server's store name and port as a DNS-SD service, first through the JNI DNSSD
 * binding and, if that throws, by launching the dns-sd or avahi-publish-service command and
 * keeping its process. register chooses the path, and unregister stops whichever one is active,
 * depending on whether a native process is held. Failures that leave no registration, or that call
 * a native step in the wrong state, set the configuration's ZeroConf-failed flag. The listener
 * callbacks only log the outcome of the JNI registration.
 */
package org.sybelix.shelfserver;

import com.apple.dnssd.DNSSD;
import com.apple.dnssd.DNSSDException;
import com.apple.dnssd.DNSSDRegistration;
import com.apple.dnssd.DNSSDService;
import com.apple.dnssd.RegisterListener;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.servlets.RequestConstants;

/**
 * ZeroConfBroadcaster is used to advertise shelfserver on a network using 
 * Multicast DNS and DNS-SD.
 */
public class ZeroConfBroadcaster implements RegisterListener {

    private Logger m_log = LoggerFactory.getLogger(ZeroConfBroadcaster.class.getName());
    private int m_port;
    private DNSSDRegistration m_reg;
    /**
     * Non-null only while a command-line registration process is held, and its presence decides
     * which path unregister takes.
     */
    private Process m_nativeReg;

    /**
     * Constructor for specified port.
     * @param p_port TCP port number to register.
     */
    public ZeroConfBroadcaster(int p_port) {
        m_port = p_port;
    }

    /**
     * Register ZeroConf service.
     * @throws IOException if service cannot be registered
     * @throws DNSSDException if registration fails.
     */
    public void register() throws IOException, DNSSDException {
        try {
            m_reg = DNSSD.register(ShelfConfiguration.getInstance().getStoreName(),
                    RequestConstants.SERVICE_TYPE, m_port, this);
        } catch (Throwable ex) {
            m_log.info("mDNS registration failed via JNI.  Falling back to command line call.");
            registerNative();
        }
    }

    /**
     * Remove ZeroConf registration.
     */
    public void unregister() {
        if (m_nativeReg != null) {
            unregisterNative();
        } else {
            try {
                m_reg.stop();
                m_log.info("mDNS registration removed");
            } catch (Throwable ex) {
                m_log.warn("mDNS unregister failed", ex);
                // Nothing else can be done if it fails, so flag the failure
                ShelfConfiguration.getInstance().setZeroConfFailed(true);
            }
        }
    }

    protected void registerNative() {
        if (m_nativeReg == null) {
            try {
                // The registration lasts only while the spawned process runs, which is why
                // unregisterNative destroys it. avahi-publish-service is tried only if dns-sd
                // cannot be launched.
                m_nativeReg = Runtime.getRuntime().exec(new String[]{"dns-sd", "-R",
                            ShelfConfiguration.getInstance().getStoreName(), RequestConstants.SERVICE_TYPE,
                            "local", Integer.toString(m_port)});
            } catch (IOException ex) {
                m_log.info("dns-sd call failed.  Trying avahi");
                try {
                    m_nativeReg = Runtime.getRuntime().exec(new String[]{"avahi-publish-service",
                                ShelfConfiguration.getInstance().getStoreName(), RequestConstants.SERVICE_TYPE,
                                Integer.toString(m_port)});
                } catch (IOException e) {
                    m_log.error("Failed calling both dns-sd & avahi-publish-service.  "
                            + "Giving up on mDNS registration.", ex);
                    ShelfConfiguration.getInstance().setZeroConfFailed(true);
                }
            }
        } 
        else {
            // A process is already held, so no second one is started, and the call is flagged as a
            // failure.
            ShelfConfiguration.getInstance().setZeroConfFailed(true);
        }
    }

    protected void unregisterNative() {
        if (m_nativeReg != null) {
            m_nativeReg.destroy();
            m_nativeReg = null;
        } else {
            // No process is held, so there is nothing to stop, and the call is recorded as a
            // failure.
            ShelfConfiguration.getInstance().setZeroConfFailed(true);
        }
    }

    /**
     * Called back by DNSSD on success, and it only logs the name the service was registered under.
     */
    public void serviceRegistered(DNSSDRegistration p_registration, int p_flags,
            String p_serviceName, String p_regType, String p_domain) {
        m_log.info("mDNS registration for " + p_serviceName + " on port " + m_port + " completed.");
    }

    public void operationFailed(DNSSDService p_service, int p_errorCode) {
        m_log.warn("mDNS registration failed " + p_errorCode);
    }
}
