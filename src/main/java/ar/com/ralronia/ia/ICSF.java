/*
 * Holds shared state for the ICSF package in static fields, which are set in the order they are
 * written, plus shipment counters for each instance.
 */
package ar.com.ralronia.ia;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;

public class ICSF {
	private static String version = "3.0";
	static SessionState state = new SessionState();
	static SettingsStore settings;
	/**
	 * Runs before the static fields below it are set, so readEnabled sees baseDirectory,
	 * configFileName and the rest still null.
	 */
	private static Boolean enabled = ICSF.readEnabled();
	static String baseDirectory;
	static File configFile;
	private static String configFileName = "ICSF.xml";
	static String pharmacyCode = "";
	private static Long lastRun = (long) 0;
	private static Timer timer = new Timer();
	private static Integer callCount = 0;
	Integer retryCount;

	static String statusMessage = "";

	static Date startedAt = new Date();
	static Boolean active = true;
	static Integer timeout = 30;
	// Limit taken from the "fileShipment" setting when an instance is created.
	int fileShipmentLimit = Integer.parseInt(ICSF.settings.get("fileShipment"));
	/**
	 * Instance fields are set in order, so this starts equal to the limit parsed just above.
	 */
	int pendingShipments = fileShipmentLimit;

	ThreadGroup senderGroup = new ThreadGroup("Group sendXml");

	static {
		// These objects are created but never kept.
		new Date();
		Boolean.valueOf(true);
		new Properties();
	}

	/**
	 * Set last, after the static block, so readConfigValue sees every earlier static field already
	 * set.
	 */
	private static String configValue = ICSF.readConfigValue();
}
