/*
 * Holds terminal and transfer settings under string keys: set parses each raw text value
 * into a typed field, and get reads it back as text. Three keys are checked on write. The
 * biller user and password report a missing-value message but are still stored, fileShipment is
 * clamped to 1..10, and host is kept only if it contains one of two domain strings. Unknown keys
 * are ignored on write and answered with a fixed message on read. Fields stay null until their key
 * is set, so reads before any write return null or the text "null".
 */
package ar.com.ralronia.ia;

public final class SettingsStore {
	private Integer longIdTerminal;
	private Integer terminalCount;
	private String  method;
	private String  url;
	private String  host;
	private String  xmlConfiguration;
	/**
	 * Used only by the host check, as one of two substrings an accepted host may contain;
	 * set never changes either of them.
	 */
	private String  secondaryDomain = "secondary.example";
	private String  platformDomain = "primary.example"; 
	/**
	 * Receives the SSE messages for missing biller credentials and a rejected host; set
	 * reports these and carries on rather than throwing.
	 */
	private SessionLogger errorReporter = ICSF.logger;
	private Boolean debug;

	private String  passwordBiller;
	private String  userBiller;
	private String  unity;
	private Boolean booleanUploadYdownload;
	private String  folderSeparator;
	private String  rootDirectory;
	private String  terminalName;
	private Integer shippingInterval;
	private Boolean booleanBackup;
	private Integer timeOutRead;
	private Integer timeOutConnection;
	private String  folderUpload;
	private String  folderDownload;
	private String  folderBackup;
	private String  folderTX;
	private Boolean booleanTX;
	private Boolean parseFolderTX;
	private Integer portCsf;
	private Boolean booleanReport;
	private Boolean debugParse;
	private Integer intFolderReport;
	private String  reportName;
	private Integer fileShipment;

	/**
	 * Parses value according to propertyString and stores it in the matching field; a key with no
	 * branch changes nothing. Integer keys throw NumberFormatException on non-numeric text, and
	 * the credential and host branches call methods on value, so a null value fails there.
	 */
	public final void set(String propertyString, String value) {
		// Interned, so the == comparisons below also match keys built at runtime.
		propertyString = propertyString.intern();
		/* variables de propiedades */
		if (propertyString == "xmlConfiguration") {
			this.xmlConfiguration = value;
		} else if (propertyString == "userBiller") {
			// The placeholder text or an empty string triggers a report, but the value is still
			// stored below, so get returns it unchanged.
			if (value.equals("usuarioFacturador") || value.equals("")) {
				errorReporter.log("SSE","Ingrese el usuario de facturador");
			}
			this.userBiller = value; 
		} else if (propertyString == "passwordBiller") {
			if (value.equals("claveFacturador") || value.equals("")) {
				errorReporter.log("SSE","Ingrese la clave de facturador");
			}
			this.passwordBiller = value;
		} else if (propertyString == "fileShipment") {
			// Clamps to the range 1 to 10: "15" gives 10, "0" or "-3" gives 1, "7" gives 7.
			if (Integer.parseInt(value) <= 10) {
				if(Integer.parseInt(value) > 0) {
					this.fileShipment = Integer.parseInt(value);
				} else {
					this.fileShipment = 1;
				}
			} else {
				this.fileShipment = 10;
			}
		
		} else if (propertyString == "host") {
			// Only the value is lowercased, so "Api.PRIMARY.example" passes; a host containing
			// neither string is rejected.
			if ((!value.toLowerCase().contains(this.platformDomain)) &&
			   (!value.toLowerCase().contains(this.secondaryDomain))) {
				// Clearing the field drops any host accepted earlier, so get("host")
				// returns null after a rejected write.
				this.host = null;
				errorReporter.log("SSE","Ingrese nuevamente el host en la configuracion");
		    } else {
			this.host = value;
		}
	
		/* varibles genericas */
		} else if (propertyString == "url") {
			this.url = value;
		} else if (propertyString == "method") {
			this.method = value;
		} else if (propertyString == "unity") {
			this.unity = value;
		} else if (propertyString == "folderSeparator") {
			this.folderSeparator = value;
		} else if (propertyString == "rootDirectory") {
			this.rootDirectory = value;
		} else if (propertyString == "terminalName") {
			this.terminalName = value;
		} else if (propertyString == "folderUpload") {
			this.folderUpload = value;
		} else if (propertyString == "folderDownload") {
			this.folderDownload = value;
		} else if (propertyString == "folderBackup") {
			this.folderBackup = value;
		} else if (propertyString == "folderTX") {
			this.folderTX = value;
		} else if (propertyString == "reportName") {
			this.reportName = value; 
		} else if (propertyString == "booleanUploadYdownload") {
			// Boolean.parseBoolean yields true only for "true" in any letter case; "yes", "1" or
			// null all store false.
			this.booleanUploadYdownload  = Boolean.parseBoolean(value);
		} else if (propertyString == "booleanBackup") {
			this.booleanBackup = Boolean.parseBoolean(value);
		} else if (propertyString == "booleanTX") {
			this.booleanTX = Boolean.parseBoolean(value);
		} else if (propertyString == "parseFolderTX") {
			this.parseFolderTX = Boolean.parseBoolean(value);
		} else if (propertyString == "booleanReport") {
			this.booleanReport = Boolean.parseBoolean(value);
		} else if (propertyString == "debug") {
			this.debug = Boolean.parseBoolean(value);
		} else if (propertyString == "debugParse") {
			this.debugParse = Boolean.parseBoolean(value);
 		} else if (propertyString == "shippingInterval") {
			this.shippingInterval = Integer.parseInt(value);
		} else if (propertyString == "port_csf") {
			this.portCsf = Integer.parseInt(value);
		} else if (propertyString == "timeOutConnetion") {
			this.timeOutConnection = Integer.parseInt(value);
 		} else if (propertyString == "timeOutRead") {
			this.timeOutRead = Integer.parseInt(value);
		} else if (propertyString == "terminalCount") {
			this.terminalCount = Integer.parseInt(value);
 		} else if (propertyString == "longIdTerminal") {
			this.longIdTerminal = Integer.parseInt(value);
		} else if (propertyString == "intFolderReport") {
			this.intFolderReport = Integer.parseInt(value);
		}
	}
	/**
	 * Null until set receives the debug key.
	 */
	public final Boolean getDebug() {
		return this.debug;
	}

	/**
	 * Reads back the field stored under the same key by set; text fields come back as
	 * stored, null included.
	 */
	public final String get(String propertyString) {
		propertyString = propertyString.intern();
		// los valores no textuales se devuelven convertidos a string
		if (propertyString == "xmlConfiguration") {
			return this.xmlConfiguration;
		} else if (propertyString == "userBiller") {
			return this.userBiller;
		} else if (propertyString == "passwordBiller") {
			return this.passwordBiller;
		} else if (propertyString == "host") {
			return this.host;
		} else if (propertyString == "url") {
			return this.url;
		} else if (propertyString == "method") {
			return this.method;
		} else if (propertyString == "unity") {
			return this.unity;
		} else if (propertyString == "folderSeparator") {
			return this.folderSeparator;
		} else if (propertyString == "rootDirectory") {
			return this.rootDirectory;
		} else if (propertyString == "terminalName") {
			return this.terminalName;
		} else if (propertyString == "folderUpload") {
			return this.folderUpload;
		} else if (propertyString == "folderDownload") {
			return this.folderDownload;
		} else if (propertyString == "folderBackup") {
			return this.folderBackup;
		} else if (propertyString == "folderTX") {
			return this.folderTX;
		} else if (propertyString == "reportName") {
			return this.reportName; 
		} else if (propertyString == "booleanUploadYdownload") {
			// String.valueOf on a field never set gives the text "null", not a null reference,
			// unlike the text fields above.
			return String.valueOf(this.booleanUploadYdownload);
		} else if (propertyString == "booleanBackup") {
			return String.valueOf(this.booleanBackup);
		} else if (propertyString == "booleanTX") {
			return String.valueOf(this.booleanTX);
		} else if (propertyString == "parseFolderTX") {
			return String.valueOf(this.parseFolderTX);
		} else if (propertyString == "booleanReport") {
			return String.valueOf(this.booleanReport);
		} else if (propertyString == "debug") {
			return String.valueOf(this.debug);
		} else if (propertyString == "debugParse") {
			return String.valueOf(this.debugParse);
 		} else if (propertyString == "shippingInterval") {
			return String.valueOf(this.shippingInterval);
		} else if (propertyString == "fileShipment") {
			return String.valueOf(this.fileShipment);
		} else if (propertyString == "port_csf") {
			return String.valueOf(this.portCsf);
		} else if (propertyString == "timeOutConnetion") {
			return String.valueOf(this.timeOutConnection);
 		} else if (propertyString == "timeOutRead") {
			return String.valueOf(this.timeOutRead);
		} else if (propertyString == "terminalCount") {
			return String.valueOf(this.terminalCount);
 		} else if (propertyString == "longIdTerminal") {
			return String.valueOf(this.longIdTerminal);
		} else if (propertyString == "intFolderReport") {
			return String.valueOf(this.intFolderReport);
		} else {
			// An unknown key gets this fixed message rather than null, so a null result only ever
			// means a text key that is unset or a rejected host.
			return "No se encontro la variable";
		}
	}
}
