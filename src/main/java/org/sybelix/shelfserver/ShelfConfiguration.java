/*
 * Loads and saves the application settings as one shared instance, created once during class
 * initialization from the properties file in the config directory. The constructor calls
 * readConfigFile, which fills the fields from the file, falling back to defaults when a key is
 * missing or malformed. Callers then read and change the fields through accessors, and
 * writeConfigFile persists them again under the same keys. Settings that are never written (debug
 * logging, GUI flag, running port, zeroconf failure) exist only in memory. When the server-run
 * system property is set, re-reading the file can also restart the server on a newly configured
 * port.
 */
package org.sybelix.shelfserver;

import com.distantchord.spider.SpiderDepthEnum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.servlets.RequestConstants;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.NoCaseStringComparator;
import org.sybelix.shelfserver.util.PathChecker;

/**
 * Singleton class for getting the configuration settings
 * for this application.
 */
public final class ShelfConfiguration {

	/**
	 * configuration directory.
	 */
	public static final String CONFIG_DIR = ConfigBootstrap.CONFIG_DIR;
	/**
	 * full pathanme of properties file.
	 */
	public static final String PROPS_FILE = ConfigBootstrap.PROPS_FILE;

	/**
	 * Property key for the log file location.
	 */
	public static final String LOG_FILE = "log.file";

	/**
	 * Keystore path for SSL, placed inside the config directory next to the properties file.
	 */
	private static final String KEYSTORE = CONFIG_DIR + File.separatorChar + "keystore.jks";
	/**
	 * Server key that indicates public access.
	 */
	public static final String PUBLIC_ACCESS_KEY = "PUBLIC";
	/**
	 * Setting to indicate that this is intended to be 24X7 server mode.
	 */
	public static final String JETTY_FLAG = "ever.run.jetty";
	/**
	 * Scheme for ShelfServer URLs.
	 */
	public static final String STORE_URL_SCHEME = "shelfserver:";
	
	/**
	 * System property name; any non-empty value makes class initialization log every system
	 * property.
	 */
	private static final String PRINT_ENVIRONMENT = "printenv";
	
	/**
	 * File name of the cache database; getCacheLocation joins it to CONFIG_DIR.
	 */
	private static final String CACHE_DB_NAME = "cache.db";
	
	// constants for properties
	private static final String SHELF_NAME_KEY = "shelf.name.";
	/**
	 * Shelf entries are stored as numbered pairs, e.g. shelf.name.1 and shelf.path.1, starting at
	 * 1.
	 */
	private static final String SHELF_PATH_KEY = "shelf.path.";

	private static final String SHELF_PASSWORD_KEY = "shelf.password";
	private static final String SHELF_PORT_KEY = "shelf.networkport";
	private static final String SHELF_SSL = "shelf.ssl";
	private static final String SERVER_NAME_KEY = "shelf.servername";
	private static final String SERVER_HOSTNAME_KEY = "shelf.hostname";
	private static final String USER_CONFIG_CLASS_KEY = "shelf.userconfigclass";
	private static final String SERVER_MODE_KEY = "shelf.servermode";
	private static final String SHELF_PASS_OPTIONAL_KEY = "shelf.optionalpassword";
	private static final String SHELF_REQUEST_LOG_KEY = "shelf.request.log";
	private static final String SHELF_COMPRESSION_ENABLED = "shelf.compression.enabled";
	private static final String SHELF_SEARCH_METADATA = "shelf.search.metadata";
	private static final String PLUCKER_SPLIT_TAGS = "plucker.split.tags";
	private static final String UPDATE_CHECK_DISABLED = "disable.update.check";
	private static final String SPIDER_DEPTH = "plucker.spider.depth";
	private static final String UPDATE_LAST_VERSION_RUN = "last.version";
	
	private static final String UPDATE_CHECK_LAST_NOTIFIED = "last.notified.update";
	
	/**
	 * Shelf display name mapped to its directory path; rebuilt by readConfigFile and numbered from
	 * 1 by writeConfigFile.
	 */
	private Map<String, String> m_roots = new HashMap<String, String>();
	/**
	 * PUBLIC_ACCESS_KEY stands for "no password"; isPasswordRequired compares against it.
	 */
	private String m_serverKey = PUBLIC_ACCESS_KEY;//default to public
	/**
	 * Null means no configured name, so getStoreName builds one from the service name and local
	 * host name.
	 */
	private String m_storeName = null;
	private String m_storeHostName = null;
	private String m_userConfigClass = null;
	/**
	 * Together with m_userConfigClass, decides whether usernames and passwords are required.
	 */
	private boolean m_serverMode = false;
	private boolean m_optionalPassword = false;
	private boolean m_bShelfRequestLog = false;
	private boolean m_bCompressionEnabled = true;//default to enabled
	private boolean m_bSearchMetadata = false;
	/**
	 * Used when the file has no spider depth or an unknown name.
	 */
	private SpiderDepthEnum m_spiderDepth = SpiderDepthEnum.DEEP;
	private List<String> m_pluckerSplitTags = new ArrayList<String>();
	private boolean m_bUpdateCheckDisabled = false;
	private int m_nLastVersionRun = 0;
	
	private boolean m_bDebugLogging = false;
	/**
	 * Not persisted; readConfigFile leaves it unchanged and only writeConfigFile-free callers
	 * change it.
	 */
	private String m_logfile = ConfigBootstrap.DEFAULT_LOG_FILE;
	private int m_lastUpdateNotification = 0;
	private boolean m_bZeroConfFailed = false;
	/**
	 * Port from the config file; 0 means no fixed port. Compared with m_runningPort when the file
	 * is re-read.
	 */
	private int m_setPort = 0;
	/**
	 * Port the server actually listens on, set through setRunningPort; getRunningPort returns it
	 * only under the server-run flag.
	 */
	private int m_runningPort = 0;
	private boolean m_isGui;
	private boolean m_useSsl = false;
	
	private static final Logger LOGGER;
	static {
		// Logging must be configured before the logger is obtained so the version line reaches the
		// configured output.
		LoggingConfigurator.configureLogging();
		LOGGER = LoggerFactory.getLogger(ShelfConfiguration.class.getName());
		LOGGER.info("ShelfServer version " + BuildInfoData.VERSION + " - Built on " + BuildInfoData.BUILD_DATE);
	}

	/**
	 * Starts as a placeholder controller; it must be replaced through setServerController before
	 * the port-restart logic in readConfigFile can affect a real server.
	 */
	private IServerController m_serverController = new DummyServerController();

	private static final ShelfConfiguration CONFIG_INSTANCE;
	static {
		// static initializer needs to be after the constants it references and
		// after the logger it uses.
		CONFIG_INSTANCE = new ShelfConfiguration();
		// Any non-empty value of the printenv system property turns on the dump below.
		if (System.getProperty(PRINT_ENVIRONMENT, "").length() > 0) {
			StringBuilder sb = new StringBuilder();
			final Properties props = System.getProperties();
			Set<Map.Entry<Object, Object>> items = props.entrySet();
			for (Map.Entry<Object, Object> ent: items) {
				// Carriage returns and line feeds inside keys and values become spaces, so each
				// property stays on its own line of the dump.
				sb.append(ent.getKey().toString().replace('\n', ' ').replace('\r', ' ')).append
				  (" = ").append
				  (ent.getValue().toString().replace('\n', ' ').replace('\r', ' ')).append('\n');
			}
			LOGGER.info(sb.toString());
		}
	}

	public static boolean s_bMinimal = false;

	/**
	 * Runs only once, from the static initializer; a missing or unreadable file is logged and the
	 * field defaults stay in place.
	 */
	private ShelfConfiguration() {
		try {
			readConfigFile();
		} catch (IOException ex) {
			LOGGER.error("Error reading config file: " + ex.getMessage());
		}
	}

	/**
	 * @return full path to the cache database.
	 */
	public String getCacheLocation() {
		// A fixed path; the database file is not checked or created here.
		return CONFIG_DIR + File.separatorChar
				+ CACHE_DB_NAME;
	}

	/**
	 * Writes the config file to disk.  Should probably
	 * run this in a thread outside of the main thread.
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void writeConfigFile() throws FileNotFoundException, IOException {
		// Built fresh from the current fields, so the whole file is replaced; comments and unknown
		// keys in the old file are not kept.
		final Properties props = new Properties();

		// Null hostname, user config class and store name are left out, so readConfigFile reads
		// them back as null.
		if (this.m_storeHostName != null) {
			props.put(SERVER_HOSTNAME_KEY, this.m_storeHostName);
		}

		if (this.m_userConfigClass != null) {
			props.put(USER_CONFIG_CLASS_KEY, this.m_userConfigClass);
		}
		props.put(SERVER_MODE_KEY, Boolean.toString(this.m_serverMode));
		props.put(SHELF_PASS_OPTIONAL_KEY, Boolean.toString(this.m_optionalPassword));
		props.put(SHELF_PASSWORD_KEY, this.m_serverKey);
		props.put(SHELF_PORT_KEY, Integer.toString(this.m_setPort));
		props.put(SHELF_REQUEST_LOG_KEY, Boolean.toString(this.m_bShelfRequestLog));
		props.put(SHELF_COMPRESSION_ENABLED, Boolean.toString(m_bCompressionEnabled));
		props.put(SHELF_SEARCH_METADATA, Boolean.toString(this.m_bSearchMetadata));
		props.put(UPDATE_CHECK_DISABLED, Boolean.toString(this.m_bUpdateCheckDisabled));
		props.put(SHELF_SSL, Boolean.toString(m_useSsl));
		props.put(LOG_FILE, this.m_logfile);
		props.put(UPDATE_CHECK_LAST_NOTIFIED, Integer.toString(this.m_lastUpdateNotification));
		props.put(UPDATE_LAST_VERSION_RUN, Integer.toString(this.m_nLastVersionRun));
		
		props.put(SPIDER_DEPTH, this.m_spiderDepth.name());
		// Tags are joined with commas, e.g. [p, div] gives "p,div", which readConfigFile splits
		// back on commas. An empty list gives "", which reads back as a list holding one empty
		// string.
		StringBuilder sb = new StringBuilder(m_pluckerSplitTags.size() * 4);
		boolean bIsFirst = true;
		for (String s: m_pluckerSplitTags) {
			if (!bIsFirst) {
				sb.append(",");
			} else {
				bIsFirst = false;
			}
			sb.append(s);
		}
		props.put(PLUCKER_SPLIT_TAGS, sb.toString());

		if (m_storeName != null) {
			props.put(SERVER_NAME_KEY, m_storeName);
		}

		// Numbers follow the HashMap iteration order, so the same shelves can be written with
		// different indexes between runs.
		int i = 1;
		for (String sName : m_roots.keySet()) {
			final String sI = Integer.toString(i);
			props.put(SHELF_NAME_KEY + sI, sName);
			props.put(SHELF_PATH_KEY + sI, m_roots.get(sName));
			i++;
		}

		// The directory is created on first save; a failed mkdirs stops the save before the file
		// is opened.
		File cfgDir = new File(CONFIG_DIR);
		if (!cfgDir.exists()) {
			if (!cfgDir.mkdirs()) {
				throw new IOException("Couldn't create prefs directory");
			} 
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(PROPS_FILE));
			// Properties.store writes its own header and timestamp line, then the key=value pairs.
			props.store(fos, "This file is re-written sans comments each time the GUI runs");
		} finally {
			// Closes the stream even when store throws.
			Closer.close(fos);
		}

	}

	/**
	 * Reads from the default config directory and reads in the file.
	 * @throws IOException if anything goes wrong with file IO.
	 */
	public void readConfigFile() throws IOException {
		// Throws FileNotFoundException before any field changes if the properties file does not
		// exist.
		LOGGER.info("Reading config file from " + PROPS_FILE);
		final Properties props = new Properties();

		FileInputStream fis = null;
		File propsFile = new File(PROPS_FILE);
		try {
			fis = new FileInputStream(propsFile);
			// The values come from this parsed copy; the second read below only echoes the raw
			// text to the debug log.
			props.load(fis);
		} finally {
			Closer.close(fis);
		}

		BufferedReader rdr = null;
		try {
			rdr = new BufferedReader(new FileReader(propsFile));
			String line = null;
			LOGGER.debug("Config file contents:");
			LOGGER.debug("===============================================================");
			while ((line = rdr.readLine()) != null) {
				LOGGER.debug(line);
			}
			LOGGER.debug("===============================================================");
		} finally {
			Closer.close(rdr);
		}
		
		// Every setting is assigned from the file or its default, so values set in memory since
		// the last read are overwritten.
		m_storeHostName = props.getProperty(SERVER_HOSTNAME_KEY, null);

		m_userConfigClass = props.getProperty(USER_CONFIG_CLASS_KEY, null);
		m_serverMode = Boolean.parseBoolean(props.getProperty(SERVER_MODE_KEY, "false"));
		m_optionalPassword = Boolean.parseBoolean(props.getProperty(SHELF_PASS_OPTIONAL_KEY, "false"));
		m_bShelfRequestLog = Boolean.parseBoolean(props.getProperty(SHELF_REQUEST_LOG_KEY, "false"));
		m_bSearchMetadata = Boolean.parseBoolean(props.getProperty(SHELF_SEARCH_METADATA, "false"));
		m_bCompressionEnabled = Boolean.parseBoolean(props.getProperty(SHELF_COMPRESSION_ENABLED, "true"));
		
		m_logfile = props.getProperty(LOG_FILE, ConfigBootstrap.DEFAULT_LOG_FILE);
		try {
			// getProperty returns null for a missing key, making valueOf throw
			// NullPointerException; an unknown name throws IllegalArgumentException. Both cases
			// fall back to DEEP.
			m_spiderDepth = SpiderDepthEnum.valueOf(props.getProperty(SPIDER_DEPTH));
		} catch (IllegalArgumentException ex) {
			m_spiderDepth = SpiderDepthEnum.DEEP;
		} catch (NullPointerException ex) {
			m_spiderDepth = SpiderDepthEnum.DEEP;
		}
		
		try {
			m_lastUpdateNotification = Integer.parseInt(props.getProperty(UPDATE_CHECK_LAST_NOTIFIED, "0"));
		} catch (NumberFormatException ex) {
			m_lastUpdateNotification = 0;
		}
		try {
			m_nLastVersionRun = Integer.parseInt(props.getProperty(UPDATE_LAST_VERSION_RUN, "0"));
		} catch (NumberFormatException ex) {
			m_nLastVersionRun = 0;
		}
		LOGGER.info("Response Compression " + (m_bCompressionEnabled ? "Enabled" : "DISABLED"));
		m_bUpdateCheckDisabled = Boolean.parseBoolean(props.getProperty(UPDATE_CHECK_DISABLED, "false"));

		m_useSsl = Boolean.parseBoolean(props.getProperty(SHELF_SSL, "false"));
		// Splitting keeps empty fields between commas, e.g. "a,,b" gives [a, "", b].
		String[] arSplitTags = props.getProperty(PLUCKER_SPLIT_TAGS, "").split(",");
		ArrayList<String> splitList = new ArrayList<String>();
		for (String s: arSplitTags) {
			splitList.add(s);
		}
		m_pluckerSplitTags = splitList;
		
		if (props.containsKey(SERVER_NAME_KEY)) {
			m_storeName = props.getProperty(SERVER_NAME_KEY);
		} else {
			m_storeName = null;
		}
		
		// Reads shelf.name.N and shelf.path.N for N = 1, 2, ... until a name key is missing or a
		// pair is empty, so a gap at index 3 hides entries 4 and later.
		int nRootNum = 1;
		HashMap<String, String> roots = new HashMap<String, String>();
		while (props.containsKey(SHELF_NAME_KEY + Integer.toString(nRootNum))) {
			String sName = props.getProperty(SHELF_NAME_KEY + Integer.toString(nRootNum));
			String sPath = props.getProperty(SHELF_PATH_KEY + Integer.toString(nRootNum));

			// an incomplete entry ends the list
			if ((sName == null) || (sPath == null) || (sName.length() <= 0) || (sPath.length() <= 0)) {
				break;
			}
			
			// Only the path is trimmed; the name is used exactly as stored.
			sPath = sPath.trim();
			

			try {
				// PathChecker signals a rejected path with IllegalArgumentException; that entry is
				// left out of m_roots, but the loop still goes on to the next index.
				PathChecker.checkPath(sPath);
				roots.put(sName, sPath);
			} catch (IllegalArgumentException ex) {
				// skip the invalid path.  It will remain in the config file in case
				// they mounted a ram disk or something and the path is valid if the
				// drive is mounted.
				LOGGER.warn("Path at index " + nRootNum + " contained invalid characters.  Skipping.");
			}
			
			nRootNum++;
		}
		// The new map replaces the old one only after the whole list is read.
		m_roots = roots;
		
		m_serverKey = props.getProperty(SHELF_PASSWORD_KEY, PUBLIC_ACCESS_KEY);
		if (m_serverKey.equals(PUBLIC_ACCESS_KEY)) {
			LOGGER.warn("Notice: Server will be accessible to the public (no password found in config).");
		}
		
		// Missing or non-numeric values leave the port at 0.
		String sPort = props.getProperty(SHELF_PORT_KEY, "0");
		int nPort = 0;
		try {
			nPort = Integer.parseInt(sPort);
		} catch (NumberFormatException ex) {
			LOGGER.warn("Network port not set - value in config is not a valid integer.  Using default of auto-detect");
		}
		m_setPort = nPort;

		/*
		 * In server mode, we can allow the user to change the port on the fly.
		 */
		if ("true".equals(System.getProperty(JETTY_FLAG, "false"))
		    && m_serverController.isServerRunning()
		    && (nPort != 0)
		    && (nPort != m_runningPort)) {
			// The outer condition has already checked isServerRunning; this check repeats it right
			// before stopping.
			if (m_serverController.isServerRunning()) {
				try {
					m_serverController.stopServer();
				} catch (Exception ex) {
					LOGGER.error("There was an error stopping the server: " + ex.getLocalizedMessage());
				}
			}
			
			try {
				// Waits two seconds between stopping and starting the server.
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				// If interrupted, the method returns without starting the server, though m_setPort
				// already holds the new port.
				return;
			}
			
			try {
				// Start failures are logged only; the method still completes normally.
				m_serverController.startServer(nPort);
			} catch (Exception ex) {
				LOGGER.error("There was an error starting the server: " + ex.getLocalizedMessage());
			}
		}
	}

	/**
	 * @return the keystore file for the embedded server.
	 */
	public String getSslKeyFile() {
		return KEYSTORE;
	}

	/**
	 * @return the top-level config directory for ShelfServer files.
	 */
	public String getConfigDirectory() {
		return CONFIG_DIR;
	}

	/**
	 * @return the string name for a class that implements IUserConfiguration.
	 */
	public String getUserConfigClass() {
		return m_userConfigClass;
	}

	/**
	 * @return true if we are running as a server and need to use a user config.
	 */
	public boolean isServerMode() {
		return m_serverMode;
	}

	/**
	 * Sets the server mode (used to expose certain methods).
	 * @param p_mode the server mode flag.
	 */
	public void setServerMode(boolean p_mode) {
		this.m_serverMode = p_mode;
	}

	/** 
	 * @return true if we should not looked for updates.
	 */
	public boolean isUpdateCheckDisabled() {
		return m_bUpdateCheckDisabled;
	}

	/**
	 * Persisted as disable.update.check by writeConfigFile.
	 */
	public void setUpdateCheckDisabled(boolean p_b) {
		m_bUpdateCheckDisabled = p_b;
	}

	/**
	 * Not persisted; set by the caller at startup.
	 */
	public boolean isGui() {
		return m_isGui;
	}

	public void setIsGui(boolean p_b) {
		m_isGui = p_b;
	}


	public boolean isPasswordOptional() {
		return m_optionalPassword;
	}

	/**
	 * Returns the single instance built during class initialization; there is no other way to
	 * construct one.
	 */
	public static ShelfConfiguration getInstance() {
		return CONFIG_INSTANCE;
	}

	public String getStoreName() {
		// With no configured name, e.g. host "myhost.example.com", the result is SERVICE_NAME
		// followed by "Myhost.local".
		return (m_storeName != null) ? m_storeName : (RequestConstants.SERVICE_NAME + getLocalHostname());
	}

	public String getStoreNameSetting() {
		return m_storeName;
	}

	/**
	 * A null or blank name clears the setting so getStoreName falls back to the generated name.
	 * Otherwise only letters, digits, space, underscore, apostrophe and hyphen are accepted.
	 */
	public void setStoreNameSetting(String p_name) {
                if ((p_name == null) || (p_name.trim().length() == 0)) {
                        m_storeName = null;
                } else {
                        if (!p_name.matches("^[0-9A-Za-z_ '-]+$")) {
                                throw new IllegalArgumentException("Shelf name must consist of letters, numbers, space, underscore, single quote, or hypen only.");
                        } else {
                                m_storeName = p_name;
                        }
                }
        }


	public String getHostNameSetting() {
		return m_storeHostName;
	}

	/**
	 * A null or blank value clears the setting; otherwise only letters, digits, underscore, dot
	 * and hyphen pass.
	 */
	public void setHostNameSetting(String p_name) {
                if ((p_name == null) || (p_name.trim().length() == 0)) {
                        m_storeHostName = null;
                } else {
                        if (!p_name.matches("^[0-9A-Za-z_\\.-]+$")) {
                                throw new IllegalArgumentException("Host name must be a valid Internet hostname or IP address.");
                        } else {
                                m_storeHostName = p_name;
                        }
                }



        }

	/**
	 * Gets the directory for the given shelf name.  For multi-user mode,
	 * this also checks the private shelf.
	 * @param p_name the name of the shelf.
	 * @param p_userConfig  the user configuration used with multi-user mode.
	 * @return the path for the given shelf for the current user.
	 */
	public String getRootPath(String p_name, IUserConfiguration p_userConfig) {
		// The user's private directory takes priority over a shared shelf with the same display
		// name; one trailing slash is removed, e.g. "/home/a/" becomes "/home/a".
		if ((p_userConfig != null) && (p_name.equals(p_userConfig.getUserDirectoryDisplayName()))) {
			String sUserDir = p_userConfig.getUserDirectory();
			if (sUserDir.endsWith("/")) {
				sUserDir = sUserDir.substring(0, sUserDir.length() - 1);
			}
			return sUserDir;
		}

		// Returns null for an unknown shelf name.
		return m_roots.get(p_name);
	}

	/**
	 * Changes only memory; writeConfigFile must be called to keep the shelf. An existing name has
	 * its path replaced.
	 */
	public void addRoot(String p_name, String p_path) {
		m_roots.put(p_name, p_path);
	}

	public void removeRoot(String p_name) {
		m_roots.remove(p_name);
	}

	public boolean hasRoot(String p_name) {
		return m_roots.containsKey(p_name);
	}


	/**
	 * Shared shelf names are sorted with NoCaseStringComparator; the user's private directory, if
	 * any, is put first, outside that sort.
	 */
	public List<String> rootNames(IUserConfiguration p_userConfig) {
		ArrayList<String> ret = new ArrayList<String>(m_roots.keySet());
		Collections.sort(ret, new NoCaseStringComparator());
		if (p_userConfig != null) {
			String sUserDirName = p_userConfig.getUserDirectoryDisplayName();
			if (sUserDirName != null) {
				ret.add(0, sUserDirName);
			}
		}
		return ret;
	}

	public String getServerKey() {
		return m_serverKey;
	}

	public void setServerKey(String p_serverKey) {

                // Null or blank means public access. Otherwise the key must be 1 to 10 ASCII
                // letters or digits, and a rejected key leaves the old value unchanged.
                if ((p_serverKey == null) || p_serverKey.trim().length() == 0) {
                        this.m_serverKey = PUBLIC_ACCESS_KEY;
                } else {
                        String key = p_serverKey;
                        if (!key.matches("^[0-9A-Za-z]{1,10}$")) {
                                throw new IllegalArgumentException("Server password must be between 1 and 10 letters or numbers only.");
                        }
                        m_serverKey = key;
                }
        }


	public String getLocalHostname() {
		String sSrvName = "???";		
		String sFullHost = getHostname();
		String[] sHostParts = sFullHost.split("\\.");
		if (sHostParts.length > 0) {
			// check if this looks like an IP
			try {
				Integer.parseInt(sHostParts[0]);
				// if we get to here, this looks like an IP address
				sSrvName = sFullHost;
			} catch (NumberFormatException ex) {
				String sFixCase = null;

				String sFirst = sHostParts[0];
				sFixCase = sFirst.substring(0, 1).toUpperCase();
				sFixCase += sFirst.substring(1).toLowerCase();

				sSrvName = sFixCase + ".local";
			}

		}
		
		return sSrvName;
	}

	/**
	 * Returns "???" when the local host cannot be resolved.
	 */
	public String getHostname() {
		try {
			InetAddress localMachine = InetAddress.getLocalHost();
			return localMachine.getHostName();
		} catch (UnknownHostException uhe) {
			return "???";
		}
	}

	public int getSetPort() {
		return m_setPort;
	}

	/**
	 * 0 clears the fixed port; any other value must lie from 1025 to 65534, so 1024 and 65535 are
	 * rejected.
	 */
	public void setSetPort(int p_port) {
		if (p_port == 0) {
			m_setPort = 0;
		} else {
			if ((p_port > 1024) && (p_port < 65535)) {
				m_setPort = p_port;
			} else {
				throw new IllegalArgumentException("Port must be a value from 1025 to 65534 (inclusive).");
			}
		}

	}

	/**
	 * Under the server-run flag the actual listening port is reported; otherwise the configured
	 * port is.
	 */
	public int getRunningPort() {
		if (System.getProperty(JETTY_FLAG, "false").equals("true")) {
			return m_runningPort;
		}
		
		return m_setPort;
	}
	
	public void setRunningPort(int p_port) {
		m_runningPort = p_port;
	}

	public boolean isUseSsl() {
		return m_useSsl;
	}

	public void setUseSsl(boolean p_useSsl) {
		this.m_useSsl = p_useSsl;
	}

	public String getServerUrl() {
		return (isUseSsl() ? "https://" :"http://") + ((m_storeHostName == null) ? getHostname() : m_storeHostName) + ':' + getRunningPort();
	}

	/**
	 * Usernames are needed only in server mode with a user configuration class.
	 */
	public boolean isUsernameRequired() {
		if (isServerMode()) {
			return (m_userConfigClass != null);
		} else {
			return false;
		}
	}

	/**
	 * @return true if a password is required to access this server.
	 */
	public boolean isPasswordRequired() {
		// A user configuration class forces a password only in server mode; in both modes, any key
		// other than PUBLIC_ACCESS_KEY requires one.
		if (isServerMode()) {
			return (m_userConfigClass != null)
				|| !PUBLIC_ACCESS_KEY.equals(getServerKey());
		} else {
			return !PUBLIC_ACCESS_KEY.equals(getServerKey());
		}
	}

	/**
	 * @return true if a zeroconf attempt failed.
	 */
	public boolean isZeroConfFailed() {
		return m_bZeroConfFailed;
	}

	public void setZeroConfFailed(boolean p_zeroConfFailed) {
		this.m_bZeroConfFailed = p_zeroConfFailed;
	}

	/**
	 * @return true if response compression is on.
	 */
	public boolean isCompressionEnabled() {
		return m_bCompressionEnabled;
	}

	/**
	 * Turns compression on or off.
	 * @param p_bEnabled the flag to determine compression state.
	 */
	public void setCompressionEnabled(boolean p_bEnabled) {
		m_bCompressionEnabled = p_bEnabled;
	}

	/**
	 * @return true if the search metadata setting is enabled.
	 */
	public boolean getSearchMetadata() {
		return m_bSearchMetadata;
	}

	/**
	 * Set the search all metadata setting.
	 * @param p_bSearchMeta the flag to turn it on or off.
	 */
	public void setSearchMetadata(boolean p_bSearchMeta) {
		m_bSearchMetadata = p_bSearchMeta;
	}

	public boolean verboseRequestLog() {
		return m_bShelfRequestLog;
	}

	public void setVerboseRequestLog(boolean p_shelfRequestLog) {
		this.m_bShelfRequestLog = p_shelfRequestLog;
	}

	/**
	 * Not read from or written to the config file.
	 */
	public boolean debugLogging() {
		return m_bDebugLogging;
	}

	public void setDebugLogging(boolean p_debugLogging) {
		this.m_bDebugLogging = p_debugLogging;
	}

	public String getLogfile() {
		return m_logfile;
	}

	public void setLogfile(String p_logfile) {
		this.m_logfile = p_logfile;
	}

	/**
	 * Returns the stored list itself, so changes by the caller alter the setting.
	 */
	public List<String> getPluckerSplitTags() {
		return m_pluckerSplitTags;
	}

	public void setPluckerSplitTags(List<String> p_pluckerSplitTags) {
		this.m_pluckerSplitTags = p_pluckerSplitTags;
	}

	/**
	 * @return the m_lastUpdateNotification
	 */
	public int getLastUpdateNotification() {
		return m_lastUpdateNotification;
	}

	/**
	 * @param p_lastUpdateNotification the m_lastUpdateNotification to set
	 */
	public void setLastUpdateNotification(int p_lastUpdateNotification) {
		m_lastUpdateNotification = p_lastUpdateNotification;
	}

	/**
	 * Conversion applies to every identified type except STREAMED and STARDICT, including when
	 * FileIdentifier cannot identify the file.
	 */
	public boolean shouldConvertToPlucker(ArchiveFile p_file) {
		DocumentType type = FileIdentifier.identifyFile(p_file, true);
		
		return (type != DocumentType.STREAMED) && (type != DocumentType.STARDICT);
	}

	/**
	 * @return the m_serverController
	 */
	public IServerController getServerController() {
		return m_serverController;
	}

	/**
	 * @param p_serverController the m_serverController to set
	 */
	public void setServerController(IServerController p_serverController) {
		// Must be set before readConfigFile is called again for the port-change restart to reach a
		// real server.
		m_serverController = p_serverController;
	}

	/**
	 * @return the m_nLastVersionRun
	 */
	public int getLastVersionRun() {
		return m_nLastVersionRun;
	}

	/**
	 * @param p_nLastVersionRun the m_nLastVersionRun to set
	 */
	public void setLastVersionRun(int p_nLastVersionRun) {
		m_nLastVersionRun = p_nLastVersionRun;
	}

	/**
	 * @return the m_spiderDepth
	 */
	public SpiderDepthEnum getSpiderDepth() {
		return m_spiderDepth;
	}

	/**
	 * @param p_spiderDepth the spiderDepth to set
	 */
	public void setSpiderDepth(SpiderDepthEnum p_spiderDepth) {
		this.m_spiderDepth = p_spiderDepth;
	}
}
