/*
 * Reads the ICSF settings from an XML file kept in a fixed folder under the Windows program files
 * directory and copies the text of each setting into a SettingsStore under a fixed key. A caller
 * builds the loader with the file name, calls load, checks the Boolean it returns, and only then
 * reads values through getSettings. load hands off to readConfiguration, which resolves the path,
 * parses the file, and reads 29 child elements of the first ConfiguracionICSF element in a fixed
 * order, logging each value through the shared SessionLogger. Any exception stops reading at that
 * point and makes the result false.
 */
package ar.com.ralronia.ia;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the result of one configuration read; the store is replaced, not merged, each time a parse
 * succeeds.
 */
public final class IcsfXmlConfigLoader {
	/**
	 * Null until the first successful parse. It is assigned right after parsing and before any
	 * element is read, so after a failed read it can hold a store with only the keys read before
	 * the failure.
	 */
	private SettingsStore settings;

	/**
	 * The return value comes only from readConfiguration. A false result means settings may be
	 * null, may be an earlier store, or may be only partly filled.
	 */
	public final Boolean load(Long timeout) {
		logger.log("PCI", "CARGANDO CONFIGURACION DEL XML.....");
		return this.readConfiguration();
	}

	/**
	 * Returns the store object held in the field, so a store fetched before a later load keeps the
	 * values it had, while the field then points to a new store.
	 */
	public final SettingsStore getSettings() {
		return settings;
	}

	private SessionLogger logger = ICSF.logger;

	/**
	 * fileName is appended straight after the folder's trailing backslash, so it must be a bare
	 * name or a relative path under that folder. It is not checked until load runs.
	 */
	public IcsfXmlConfigLoader(String fileName) {
		this.fileName = fileName;
	}

	private String fileName;

	/**
	 * Reads every setting in one pass inside a single try. The order matters: a failure at any
	 * element leaves all later keys unset.
	 */
	private Boolean readConfiguration() {
		// Only the catch sets this to false, so reaching the end of the try is what makes the
		// result true.
		Boolean success = true;
		// Starts empty so the catch has a path to print even when the failure comes before the
		// path is built.
		String configPath = "";
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the configuration file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			String programFiles;
			// Prefers ProgramFiles(x86) and falls back to ProgramFiles when it is unset or empty.
			// If both are unset, String.valueOf turns null into the text "null", the folder
			// becomes "null\ICSF\ICSF\configCSF\", and the parse fails into the catch.
			if ((programFiles = System.getenv("ProgramFiles(x86)")) == null || programFiles.equals("")) {
				programFiles = System.getenv("ProgramFiles");
			}
			// For example, with ProgramFiles(x86) set to C:\Program Files (x86), the folder is
			// C:\Program Files (x86)\ICSF\ICSF\configCSF\.
			String configDir = (new StringBuilder(String.valueOf(programFiles))).append("\\ICSF\\ICSF\\configCSF\\")
					.toString();
			logger.log("PCI",
					(new StringBuilder("CarpetaConfiguracion del XML del ICSF: [")).append(configDir).append("]")
							.toString());
			// With fileName "config.xml" and the folder above, configPath is C:\Program Files
			// (x86)\ICSF\ICSF\configCSF\config.xml.
			configPath = configDir.concat(fileName);
			logger.log("PCI",
					(new StringBuilder("Archivo de Configuracion: [")).append(configPath).append("]").toString());
			// normalize merges adjacent text nodes, so each later item(0) on an element's children
			// sees the whole text rather than a fragment. The store is created only after the
			// parse succeeds, and its first key records the full path that was read.
			Document document;
			(document = builder.parse(new File(configPath))).getDocumentElement().normalize();

			(settings = new SettingsStore()).set("xmlConfiguration", configPath);
			logger.log("PCI", (new StringBuilder("LEO XML DE CONFIGURACION GENERAL: ["))
					.append(document.getDocumentElement().getNodeName()).append("]").toString());

			NodeList rootNodes;
			Node rootNode;

			Element configElement;
			NodeList debugNodes;
			Element debugElement;
			// Takes the first ConfiguracionICSF element in document order and then the first debug
			// element anywhere below it. getElementsByTagName searches all descendants, so a
			// nested element with the same name that comes first would be picked. If the root tag
			// is missing, item(0) is null and the next call throws a NullPointerException, which
			// the catch turns into false.
			NodeList debugChildren = (debugElement = (Element) (debugNodes = (configElement = (Element) (rootNode = (rootNodes = document
					.getElementsByTagName("ConfiguracionICSF")).item(0))).getElementsByTagName("debug")).item(0))
					.getChildNodes();

			// Each value is the first child of the element, normally its text node, trimmed, so
			// indented XML such as a line break, spaces, true, a line break gives "true". A
			// missing element or an empty one like <debug/> makes item(0) null, and the call on it
			// throws.
			settings.set("debug",
					debugChildren.item(0).getNodeValue().trim());

			logger.log("PCI", (new StringBuilder("debug: [")).append(settings.getDebug()).append("]")
					.toString());
			NodeList debugParseNodes;
			Element debugParseElement;
			NodeList debugParseChildren = (debugParseElement = (Element) (debugParseNodes = configElement
					.getElementsByTagName("debugEnvio")).item(0)).getChildNodes();

			settings.set("debugParse",
					debugParseChildren.item(0).getNodeValue().trim());
			// Reads the store's debug flag once, after debug and debugParse are stored. It gates
			// every detail log below, while the debug and debugParse lines are always logged.
			Boolean debugEnabled = settings.getDebug();

			logger.log("PCI",
					(new StringBuilder("debugParse: [")).append(settings.get("debugParse")).append("]").toString());
			NodeList shippingIntervalNodes;
			Element shippingIntervalElement;
			NodeList shippingIntervalChildren = (shippingIntervalElement = (Element) (shippingIntervalNodes = configElement
					.getElementsByTagName("intervaloEnvio")).item(0)).getChildNodes();

			// Stored as the raw trimmed text; nothing here parses it as a number, so a non-numeric
			// value is accepted at this stage.
			settings.set("shippingInterval",
					shippingIntervalChildren.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Intervalo de envio seg: ["))
						.append(settings.get("shippingInterval")).append("]").toString());
			}
			NodeList fileShipmentNodes;
			Element fileShipmentElement;

			NodeList fileShipmentChildren;

			settings.set("fileShipment",
					(fileShipmentChildren = (fileShipmentElement = (Element) (fileShipmentNodes = configElement
							.getElementsByTagName("archivosPorEnvio"))
									.item(0))
											.getChildNodes())
													.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Archivos por envios: [")).append(settings.get("fileShipment"))
						.append("]").toString());
			}
			NodeList userBillerNodes;
			Element userBillerElement;

			NodeList userBillerChildren;

			settings.set("userBiller",
					(userBillerChildren = (userBillerElement = (Element) (userBillerNodes = configElement
							.getElementsByTagName("usuarioFacturador")).item(0)).getChildNodes())
									.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Usuario Facturador: [")).append(settings.get("userBiller"))
						.append("]").toString());
			}
			NodeList passwordBillerNodes;
			Element passwordBillerElement;

			NodeList passwordBillerChildren;

			// Stored in plain text in the store like every other value; only the log line below
			// hides it.
			settings.set("passwordBiller",
					(passwordBillerChildren = (passwordBillerElement = (Element) (passwordBillerNodes = configElement
							.getElementsByTagName("claveFacturador")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				// Logs a fixed mask instead of the value, so debug output never contains the
				// stored text.
				logger.log("PCI", (new StringBuilder("Clave Facturador: [")).append("********")
						.append("]").toString());
			}
			NodeList hostNodes;
			Element hostElement;

			NodeList hostChildren;

			settings.set("host",
					(hostChildren = (hostElement = (Element) (hostNodes = configElement.getElementsByTagName("host"))
							.item(0)).getChildNodes())
									.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("host: [")).append(settings.get("host")).append("]").toString());
			}
			NodeList portNodes;
			Element portElement;

			NodeList portChildren;

			// The store key does not follow the tag name (puerto here, port_csf in the store).
			// Each key is chosen separately at its call, so the mapping can only be read from
			// these calls.
			settings.set("port_csf",
					(portChildren = (portElement = (Element) (portNodes = configElement.getElementsByTagName("puerto"))
							.item(0)).getChildNodes())
									.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Puerto: [")).append(settings.get("port_csf")).append("]").toString());
			}
			NodeList disconnectTimeoutNodes;
			Element disconnectTimeoutElement;

			NodeList disconnectTimeoutChildren;

			// The key is stored with exactly this spelling, and lookups must use the same text to
			// find the value.
			settings.set("timeOutConnetion",
					(disconnectTimeoutChildren = (disconnectTimeoutElement = (Element) (disconnectTimeoutNodes = configElement
							.getElementsByTagName("tiempoDeDesconexion")).item(0)).getChildNodes()).item(0)
									.getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Tiempo de desconexion: [")).append(settings.get("timeOutConnetion"))
						.append("]").toString());
			}
			NodeList readTimeoutNodes;
			Element readTimeoutElement;

			NodeList readTimeoutChildren;

			settings.set("timeOutRead",
					(readTimeoutChildren = (readTimeoutElement = (Element) (readTimeoutNodes = configElement
							.getElementsByTagName("tiempoDeLectura")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Tiempo de lectura: [")).append(settings.get("timeOutRead"))
						.append("]").toString());
			}
			NodeList methodNodes;
			Element methodElement;

			NodeList methodChildren;

			settings.set("method",
					(methodChildren = (methodElement = (Element) (methodNodes = configElement
							.getElementsByTagName("metodos")).item(0)).getChildNodes()).item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Metodo: [")).append(settings.get("method")).append("]").toString());
			}
			NodeList urlNodes;
			Element urlElement;

			NodeList urlChildren;

			// Values such as host, port and url are stored separately; this method does not
			// combine or validate them.
			settings.set("url",
					(urlChildren = (urlElement = (Element) (urlNodes = configElement.getElementsByTagName("url"))
							.item(0)).getChildNodes())
									.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Url: [")).append(settings.get("url")).append("]").toString());
			}
			NodeList unityNodes;
			Element unityElement;

			NodeList unityChildren;

			settings.set("unity",
					(unityChildren = (unityElement = (Element) (unityNodes = configElement.getElementsByTagName("unidad"))
							.item(0)).getChildNodes())
									.item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("unidad: [")).append(settings.get("unity")).append("]").toString());
			}
			NodeList folderSeparatorNodes;
			Element folderSeparatorElement;

			NodeList folderSeparatorChildren;

			settings.set("folderSeparator",
					(folderSeparatorChildren = (folderSeparatorElement = (Element) (folderSeparatorNodes = configElement
							.getElementsByTagName("separadorCarpetas")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Separador de carpetas: [")).append(settings.get("folderSeparator"))
						.append("]").toString());
			}
			NodeList rootDirectoryNodes;
			Element rootDirectoryElement;

			NodeList rootDirectoryChildren;

			settings.set("rootDirectory",
					(rootDirectoryChildren = (rootDirectoryElement = (Element) (rootDirectoryNodes = configElement
							.getElementsByTagName("directorioEnvio")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Directorio de envio: [")).append(settings.get("rootDirectory"))
						.append("]").toString());
			}
			NodeList terminalNameNodes;
			Element terminalNameElement;

			NodeList terminalNameChildren;

			// The only optional value: an empty nombreTerminal element has no first child and is
			// stored as an empty string. If the element is missing entirely, item(0) on the
			// element list is null, and getChildNodes still throws.
			if ((terminalNameChildren = (terminalNameElement = (Element) (terminalNameNodes = configElement
					.getElementsByTagName("nombreTerminal")).item(0)).getChildNodes()).item(0) == null) {
				settings.set("terminalName", "");
			} else {
				settings.set("terminalName", terminalNameChildren.item(0).getNodeValue().trim());
			}
			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Nombre de terminal: [")).append(settings.get("terminalName"))
						.append("]").toString());
			}
			NodeList terminalCountNodes;
			Element terminalCountElement;

			NodeList terminalCountChildren;

			settings.set("terminalCount",
					(terminalCountChildren = (terminalCountElement = (Element) (terminalCountNodes = configElement
							.getElementsByTagName("cantidadTerminales")).item(0)).getChildNodes()).item(0)
									.getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Cantidad de terminal: [")).append(settings.get("terminalCount"))
						.append("]").toString());
			}
			NodeList longIdTerminalNodes;
			Element longIdTerminalElement;

			NodeList longIdTerminalChildren;

			settings.set("longIdTerminal",
					(longIdTerminalChildren = (longIdTerminalElement = (Element) (longIdTerminalNodes = configElement
							.getElementsByTagName("longitudTerminal")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Longitud de terminal: [")).append(settings.get("longIdTerminal"))
						.append("]").toString());
			}
			NodeList booleanUploadDownloadNodes;
			Element booleanUploadDownloadElement;

			NodeList booleanUploadDownloadChildren;

			// Flag-like settings such as this one are kept as raw text; nothing here checks that
			// they read true or false.
			settings.set("booleanUploadYdownload",
					(booleanUploadDownloadChildren = (booleanUploadDownloadElement = (Element) (booleanUploadDownloadNodes = configElement
							.getElementsByTagName("validarCarpetasSubidaDescarga")).item(0)).getChildNodes()).item(0)
							.getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Validar carpeta de DESCARGA y SUBIDA: ["))
								.append(settings.get("booleanUploadYdownload")).append("]")
								.toString());
			}
			NodeList folderUploadNodes;
			Element folderUploadElement;

			NodeList folderUploadChildren;

			// Folder names are stored as written. The separadorCarpetas value read earlier is not
			// applied to them here.
			settings.set("folderUpload",
					(folderUploadChildren = (folderUploadElement = (Element) (folderUploadNodes = configElement
							.getElementsByTagName("carpetaSubida")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Nombre de carpeta de subida: [")).append(settings.get("folderUpload"))
						.append("]").toString());
			}
			NodeList folderDownloadNodes;
			Element folderDownloadElement;

			NodeList folderDownloadChildren;

			settings.set("folderDownload",
					(folderDownloadChildren = (folderDownloadElement = (Element) (folderDownloadNodes = configElement
							.getElementsByTagName("carpetaDescarga")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Nombre de carpeta de descarga: [")).append(settings.get("folderDownload"))
								.append("]").toString());
			}
			NodeList booleanBackupNodes;
			Element booleanBackupElement;

			NodeList booleanBackupChildren;

			settings.set("booleanBackup",
					(booleanBackupChildren = (booleanBackupElement = (Element) (booleanBackupNodes = configElement
							.getElementsByTagName("validarCarpetaBackUp")).item(0)).getChildNodes()).item(0)
									.getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Validar carpeta de BackUp: [")).append(settings.get("booleanBackup"))
						.append("]").toString());
			}
			NodeList folderBackupNodes;
			Element folderBackupElement;

			NodeList folderBackupChildren;

			settings.set("folderBackup",
					(folderBackupChildren = (folderBackupElement = (Element) (folderBackupNodes = configElement
							.getElementsByTagName("carpetaBackUp")).item(0)).getChildNodes()).item(0)
									.getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Nombre de carpeta de BackUp: [")).append(settings.get("folderBackup"))
						.append("]").toString());
			}
			NodeList folderTxNodes;
			Element folderTxElement;

			NodeList folderTxChildren;

			// Both carpetaTX and validarCarpetaTX are read even if the flag disables the folder,
			// so both elements must be present for the load to succeed.
			settings.set("folderTX",
					(folderTxChildren = (folderTxElement = (Element) (folderTxNodes = configElement
							.getElementsByTagName("carpetaTX")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Nombre de carpeta de TX: [")).append(settings.get("folderTX"))
						.append("]").toString());
			}
			NodeList booleanTxNodes;
			Element booleanTxElement;

			NodeList booleanTxChildren;

			settings.set("booleanTX",
					(booleanTxChildren = (booleanTxElement = (Element) (booleanTxNodes = configElement
							.getElementsByTagName("validarCarpetaTX")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Validar carpeta de TX: [")).append(settings.get("booleanTX")).append("]")
								.toString());
			}
			NodeList parseFolderTxNodes;
			Element parseFolderTxElement;

			NodeList parseFolderTxChildren;

			settings.set("parseFolderTX",
					(parseFolderTxChildren = (parseFolderTxElement = (Element) (parseFolderTxNodes = configElement
							.getElementsByTagName("parsearCarpetaTX")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Parsear carpeta TX: [")).append(settings.get("parseFolderTX")).append("]")
								.toString());
			}
			NodeList booleanReportNodes;
			Element booleanReportElement;

			NodeList booleanReportChildren;

			settings.set("booleanReport",
					(booleanReportChildren = (booleanReportElement = (Element) (booleanReportNodes = configElement
							.getElementsByTagName("validarReporte")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Validar Reporte: [")).append(settings.get("booleanReport"))
						.append("]").toString());
			}
			NodeList reportNameNodes;
			Element reportNameElement;

			NodeList reportNameChildren;

			settings.set("reportName",
					(reportNameChildren = (reportNameElement = (Element) (reportNameNodes = configElement
							.getElementsByTagName("nombreReporte")).item(0)).getChildNodes()).item(0).getNodeValue()
							.trim());

			if (debugEnabled) {
				logger.log("PCI",
						(new StringBuilder("Nombre de reporte: [")).append(settings.get("reportName")).append("]")
								.toString());
			}
			NodeList intFolderReportNodes;
			Element intFolderReportElement;

			NodeList intFolderReportChildren;

			// The last element read. Once it is stored without an exception, the try ends and
			// success stays true.
			settings.set("intFolderReport", (intFolderReportChildren = (intFolderReportElement = (Element) (intFolderReportNodes = configElement
					.getElementsByTagName("rutaReporte")).item(0)).getChildNodes()).item(0).getNodeValue().trim());

			if (debugEnabled) {
				logger.log("PCI", (new StringBuilder("Ruta reportes: [")).append(settings.get("intFolderReport"))
						.append("]").toString());
			}

		} catch (Exception e) {

			// The message names the path but not the element. For a missing or empty element the
			// exception is a NullPointerException, whose message may be null, and StringBuilder
			// then appends the text "null".
			logger.log("PCE", (new StringBuilder("Error Leyendo XML de configuracion: (")).append(configPath)
					.append("): ").append(e.getMessage()).toString());
			success = false;
		}

		// Returns false for any exception in the try, whether from locating the folder, parsing,
		// or reading an element.
		return success;
	}

}
