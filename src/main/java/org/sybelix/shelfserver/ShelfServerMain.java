/*
 * Starts and stops one embedded Jetty server that serves the shelf servlets behind a logging
 * filter and a security handler, and advertises its port over mDNS. main makes the singleton the
 * configuration's server controller, then runServer starts the server, launches the update thread
 * and blocks until Jetty exits. startServer and stopServer are synchronized on the single instance
 * and share the running flag, the server and the broadcaster, so stopServer needs a successful
 * startServer before it.
 */
package org.sybelix.shelfserver;

import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.sybelix.shelfserver.servlets.DirectorySizeServlet;
import org.sybelix.shelfserver.servlets.FileListServlet;
import org.sybelix.shelfserver.servlets.FileSendServlet;
import org.sybelix.shelfserver.servlets.InstantServlet;
import org.sybelix.shelfserver.servlets.LoggingFilter;
import org.sybelix.shelfserver.servlets.ShelfNameServlet;
import org.sybelix.shelfserver.servlets.WelcomeServlet;
import org.sybelix.shelfserver.update.UpdateCheck;
import org.sybelix.shelfserver.util.UrlFileManager;

/**
 * Jetty webserver starter.
 */
public final class ShelfServerMain implements IServerController {

    /**
     * Set only after the start, the mDNS registration and the port recording have all succeeded,
     * and cleared by stopServer.
     */
    private boolean m_bServerIsRunning = false;

    private Server m_server;

    private ZeroConfBroadcaster m_zeroConf;
    
    /**
     * Created eagerly, and the private constructor keeps it the only instance.
     */
    private static final ShelfServerMain INSTANCE = new ShelfServerMain();
    
    private ShelfServerMain() {
        // Nothing to do in private constructor
    }
    
    public static ShelfServerMain getInstance() {
        return INSTANCE;
    }
    
    public boolean isServerRunning() {
        return m_bServerIsRunning;
    }
    
    /**
     * A second call while the server is running only prints a warning and returns, leaving the
     * first server bound to its port.
     */
    public synchronized void startServer(int p_port) throws Exception {
        if (m_bServerIsRunning) {
            System.err.println("Server is already running.");
            return;
        }
        // Make sure file manager instantiates first
        UrlFileManager.getInstance();

        System.setProperty(ShelfConfiguration.JETTY_FLAG, "true");

        ShelfConfiguration sc = ShelfConfiguration.getInstance();

        SocketConnector connector = new SocketConnector();
        connector.setPort(p_port);
        // Ten acceptor threads take connections, and the socket queues up to 100 pending ones.
        connector.setAcceptors(10);
        connector.setAcceptQueueSize(100);
        // Jetty takes this idle time in milliseconds: an idle connection is dropped after 900 s.
        connector.setMaxIdleTime(900000);

        m_server = new Server();
        
        // The SECURITY option gives the context a security handler, replaced below by
        // ShelfSecurityHandler, so requests pass through it before they reach a servlet.
        Context root = new Context(m_server, "/", Context.SECURITY);
        root.addFilter(new FilterHolder(new LoggingFilter()), "/*", Handler.DEFAULT);
        root.setSecurityHandler(new ShelfSecurityHandler());
        root.addServlet(new ServletHolder(new DirectorySizeServlet()), "/DirectorySize");
        root.addServlet(new ServletHolder(new FileListServlet()), "/FileList");
        root.addServlet(new ServletHolder(new FileSendServlet()), "/FileSend");
        root.addServlet(new ServletHolder(new ShelfNameServlet()), "/ShelfName.xml");
        root.addServlet(new ServletHolder(new InstantServlet()), "/i");
        // The servlet mapped to / is the default one and receives any path that the more specific
        // mappings above do not match.
        root.addServlet(new ServletHolder(new WelcomeServlet()), "/");

        m_server.addConnector(connector);

        try {
            m_server.start();

            // Give the server time to come up before the mDNS registration
            Thread.sleep(2000);
            // getLocalPort gives the port the connector actually bound, which is the port
            // advertised over mDNS and recorded in the configuration.
            m_zeroConf = new ZeroConfBroadcaster(connector.getLocalPort());
            m_zeroConf.register();

            sc.setRunningPort(connector.getLocalPort());
        } catch (Exception ex) {
            // A failed start or later step stops the server again, so neither its port nor its
            // threads outlive the failure while it is flagged not running.
            m_server.stop();
            throw ex;
        }
        m_bServerIsRunning = true;
    }

    public synchronized void stopServer() throws Exception {
        m_zeroConf.unregister();
        m_server.stop();
        m_bServerIsRunning = false;
    }

    /**
     * Blocks the calling thread, because join returns only once Jetty has stopped.
     */
    private void runServer(int p_nPort) throws Exception {
        startServer(p_nPort);
        UpdateCheck.startUpdateThread();
        m_server.join();
    }

    public static void main(String[] p_args) throws Exception {
        // Headless mode lets AWT classes run without a display.
        System.setProperty("java.awt.headless", "true");
        ShelfServerMain main = ShelfServerMain.getInstance();
        ShelfConfiguration config = ShelfConfiguration.getInstance();
        config.setServerController(main);
        main.runServer(config.getSetPort());
    }
}
