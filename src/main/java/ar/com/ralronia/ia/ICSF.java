/*
 * Holds shared state for the ICSF package in static fields, which are set in the order they are
 * written, plus shipment counters for each instance.
 */
package ar.com.ralronia.ia;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

// Entry point of the validator: prepares the log and working folders, loads the XML
// configuration and starts the periodic parsing timer.
public class ICSF {

	static SettingsStore settings;
	// Shared by every class of the package; set before enabled, whose check may log.
	static SessionLogger logger = new SessionLogger();
	/**
	 * Runs before the static fields below it are set, so hasPharmacyCode sees baseDirectory,
	 * configFileName and the rest still null.
	 */
	private static Boolean enabled = ICSF.hasPharmacyCode();
	static String baseDirectory;
	static File configFile;
	private static String configFileName = "ICSF.xml";
	static String pharmacyCode = "";
	// A debug flag of 1 enables the same trace messages as the debugParse setting.
	private static Long debugFlag = 0L;
	// A daemon, so the wait loop in main is what keeps the service running.
	private static Timer timer = new Timer(true);

	static String createFolderPath = "";

	static Integer logRetentionDays = 30;
	// Limit taken from the "fileShipment" setting when an instance is created.
	int fileShipmentLimit = Integer.parseInt(ICSF.settings.get("fileShipment"));
	/**
	 * Instance fields are set in order, so this starts equal to the limit parsed just above.
	 */
	int pendingShipments = fileShipmentLimit;

	static {
		// These objects are created but never kept.
		new Date();
		Boolean.valueOf(true);
		new Properties();
	}

	/**
	 * Set last, after the static block, so installDirectory sees every earlier static field already
	 * set.
	 */
	private static String installFolder = ICSF.installDirectory();

	/*
	 * Starts the validator. It builds the log folder path, reads the installed version from a Windows
	 * uninstall registry key, logs a banner, loads the XML configuration and checks the parsing
	 * interval. It then creates the working folder tree described by the settings and schedules a
	 * ParseTask at a fixed rate. The settings returned by the loader drive every later path. The
	 * static folder and baseDirectory are reused at each step, and main then sleeps in a loop while
	 * state is 0.
	 */


	/**
	 * Default only; replaced at startup by the registry value, or by an empty string when no key
	 * holds one.
	 */
	private static String version = "3.0";

	/**
	 * Reassigned for every directory created, so it ends up holding the last one.
	 */
	static File folder;

	static String logPath;

	/**
	 * Shared flag polled by main: the process keeps waiting while it equals 0.
	 */
	private static Integer state = 0;

	public static void main(String[] args) {
		// ----------------------------
		// CREACION DEL LOG
		// ----------------------------
		String carpetaICSF = new File("").getAbsoluteFile().toString();
		// Shown in the banner and read by the log cleanup; the default "" is used when the property
		// is absent.
		osName = System.getProperty("os.name", "").toLowerCase();
		// JVM data model, for example "64", which decides whether the Wow6432Node key is also
		// tried.
		String os = System.getProperty("sun.arch.data.model");

		//---------------------
		// seteo de la ruta
		//---------------------
		
		logPath = installFolder + "\\Logs\\";
		// mkdirs returns false rather than throwing when the folder exists, so the catch only sees
		// exceptions such as SecurityException.
		try {
			File crearFolder = new File(logPath);
			crearFolder.mkdirs();

		} catch (Exception e) {
		 System.out.println("Error creando el archivo para guardar los logs: ["
	                  + logPath + "]. Error: [" + e.getMessage() + "]");

		}
		
		String registry32 = "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{56976C696461646F72-6465-436F6D7061A46961}_is1";
		String registry64 = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{56976C696461646F72-6465-436F6D7061A46961}_is1";
		
		// A null result is treated as "not found" and triggers the second lookup or the empty
		// fallback.
		version = RegistryReader.queryRegistry(registry32,"DisplayVersion");
		
		// on 64-bit JVMs the 32-bit installer key lives under Wow6432Node
		if(version == null && os.contains("64"))
			version = RegistryReader.queryRegistry(registry64,"DisplayVersion");
		

		
		if(version == null)
			version = "";
		
		
		
		Long timeout = 0L;

		logger.log("IMI", "carpetaICSF: [" + carpetaICSF + "]");
		
		logger.log("IMP", "LOG: " + logPath +"     ");
		logger.log("IMP", "#----------------------------------------------#");
		logger.log("IMP", "#             VALIDADOR ICSF V" + version + "              #");
		logger.log("IMP", "#                                              #");
        logger.log("IMP", "#        ::::::::   ::::::::  ::::::::::       #");
		logger.log("IMP", "#       :+:    :+: :+:    :+: :+:              #");
		logger.log("IMP", "#       +:+        +:+        +:+              #");
		logger.log("IMP", "#       +#+        +#++:++#++ :#::+::#         #");
		logger.log("IMP", "#       +#+               +#+ +#+              #");
		logger.log("IMP", "#       #+#    #+# #+#    #+# #+#              #");
		logger.log("IMP", "#        ########   ########  ###              #");
		logger.log("IMP", "#                                              #");
		logger.log("IMP", "#                                              #");
		logger.log("IMP", "#----------------------------------------------#");
		logger.log("IMP", "#----------------------------------------------#");
		logger.log("IMP", "S.O: [" + osName + "]                              ");

        if (enabled) {
            String codFarmacia = readPharmacyCode();
            // Leading zeros are dropped, so "0123" is logged as 123; a non-numeric code throws
            // here.
            int farmacia = Integer.parseInt(codFarmacia);
            logger.log("IMI", "NUMERO DE FARMCIA: " + farmacia);
        }

		IcsfXmlConfigLoader loader = new IcsfXmlConfigLoader(configFileName);
        // A false result ends the process with -1 before any working folder is created.
        Boolean isLoaded = loader.load(timeout);
        
        if(isLoaded)
        	logger.log("IMI", "CONFIGURACION DEL XML CARGADA CORRECTAMENTE");
        else
        {
        	logger.log("IMI", "FIN DEL PROGRAMA");
        	System.exit(-1);
        }
		settings = new SettingsStore();
		// Replaces the empty store created just above with the loader's settings.
		settings = loader.getSettings();

		// Interval in seconds; for example "2" logs the error and exits with -1.
		if (Integer.parseInt(settings.get("shippingInterval")) < 3) {
			logger.log("IME",
					"El intervalo de parseo no puede ser menor a 3 segundos");
			logger.log("IME", "FIN DEL PROGRAMA");
			System.exit(-1);

		}
		
		
		try {
			// -----------------------------------------
			// Craecion de Folders
			// -----------------------------------------
			baseDirectory = settings.get("unity").concat(
					settings.get("rootDirectory"));
			
			
			// unity and rootDirectory are concatenated with no separator inserted between them.
			folder = new File(baseDirectory);
			logger.log("IMI", "Creo la Carpeta Principal: [" + baseDirectory
					+ "]");

			folder.mkdirs();

			// -----------------------------------------
			// Folder TX
			// -----------------------------------------
			if (Boolean.parseBoolean(settings.get("booleanTX"))) {
				// Created only when booleanTX parses as "true", compared ignoring case; any other
				// text counts as false.
				baseDirectory = settings.get("unity")
						.concat(settings.get("rootDirectory"))
						.concat(settings.get("folderTX"));
				
				folder = new File(baseDirectory);
				logger.log("IMI", "Creo la Carpeta TX: [" + baseDirectory
						+ "]");

				folder.mkdirs();
			}

			// -----------------------------------------
			// Folder para las Terminales
			// -----------------------------------------
			
			baseDirectory = "";
			logger.log("IMI", "Creo las Carpetas para las Terminales: ["
					+ baseDirectory + "]");

			Integer terminalCount = 0;
			Integer aux = 0;

			// with no terminals configured the loop still runs once, for the root folder
			if (Integer.parseInt(settings.get("terminalCount")) <= 0) {
				terminalCount = 0;

				aux = 1;
			} else {
				terminalCount = Integer.parseInt(settings.get("terminalCount"));
				aux = 0;
			}

			// With terminalCount 3 and aux 0, i runs from 1 to 3. With a count of 0, aux 1 gives
			// one pass with i=1, handled by the else branch.
			for (int i = 1; i < terminalCount + 1 + aux; i++) {
				if (terminalCount > 0) {
					// zero-padded terminal id, cut to "longIdTerminal" digits
					String temp = new String(new char[Integer.parseInt(settings.get("longIdTerminal"))]).replace('\0', '0') + String.valueOf(i);
					// Keeps the last longIdTerminal characters. With a length of 2, i=7 gives "007"
					// cut to "07" and i=12 gives "0012" cut to "12"; a length of 3 gives "007".
					String numero = temp.substring(temp.length()
							- Integer.parseInt(settings
									.get("longIdTerminal")), temp.length());
					// Each terminal folder is the root followed by terminalName and the padded
					// number.
					baseDirectory = settings.get("unity")
							.concat(settings.get("rootDirectory"))
							.concat(settings.get("terminalName")).concat(numero);
					folder = new File(baseDirectory);

					folder.mkdirs();

				} else {
					// With no terminals, the upload, download and backup folders go directly under
					// the root.
					baseDirectory = settings.get("unity").concat(
							settings.get("rootDirectory"));
				}

				// -----------------------------------------
				// Folder upload y download
				// -----------------------------------------
				if (Boolean.parseBoolean(settings.get("booleanUploadYdownload"))) {

					// Both subfolders sit under baseDirectory, joined by folderSeparator.
					String path = baseDirectory.concat(settings
							.get("folderSeparator"));
					path = path.concat(settings.get("folderUpload"));

					folder = new File(path);

					folder.mkdirs();

					path = baseDirectory.concat(settings
							.get("folderSeparator"));
					path = path.concat(settings.get("folderDownload"));

					folder = new File(path);

					folder.mkdirs();
				}

				// -----------------------------------------
				// Folder Backup
				// -----------------------------------------
				if (Boolean.parseBoolean(settings.get("booleanBackup"))) {
					String path = baseDirectory.concat(settings
							.get("folderSeparator"));
					path = path.concat(settings.get("folderBackup"));

					folder = new File(path);

					folder.mkdirs();
				}

			}

		} catch (Exception e) {
			// Any failure in folder setup aborts; baseDirectory shows the path in use when it
			// happened.
			logger.log("IME",
					"Error creando las carpetas de la estructura Principal: ["
							+ baseDirectory + "]. Error: [" + e.getMessage()
							+ "]");
			System.exit(-1);
		}

		try {
			ICSF request = new ICSF();
			ParseTask tarea1 = new ParseTask(request, loader);
			logger.log("IMI",
					"Ejecuto el Metodo Parseo cada: ["
							+ settings.get("shippingInterval") + "] segundos");
			// The period is in milliseconds, so an interval of 5 gives 5000 ms, with the first run
			// immediate.
			timer.scheduleAtFixedRate(tarea1, 0, Integer.parseInt(settings
					.get("shippingInterval")) * 1000);
		} catch (Exception e) {
			// A scheduling failure is only logged, and main still enters the wait loop.
			logger.log("IME", "Error Ejecutando el Timer: [" + e.getMessage()
					+ "]");
		}

		while (state == 0) {
			try {
				// Keeps main alive, checking state every 10 seconds.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				logger.log("IMW", "Error en For: [" + e.getMessage() + "]");
			}
		}
		// Reached only once state is no longer 0.
		logger.log("IMI", "-/-/-/-/-/- FIN DEL PARSEO -/-/-/-/-/-");
		return;
	}

	/*
	 * Holds static helpers that delete, copy and read local files, logging each outcome under short
	 * tags, plus a builder that wraps an XML payload and biller credentials from the settings into a
	 * SOAP request string. A synchronized counter hands out sequence numbers from 1 up to MAX_SEQ and
	 * then wraps. The helpers do not call one another.
	 */

	private static String VERSION = "3.0";

	/**
	 * Static, so every instance draws from one shared counter.
	 */
	private static Long sequence = 0L;

	private static final Long MAX_SEQ = 999999999L;

	// Increments the sequence, wrapping back to 1 once it passes MAX_SEQ
	final synchronized Long nextSequence() {
		sequence++;
		// For example, 999999999 increments to 1000000000, which exceeds MAX_SEQ, so the counter
		// resets and 1 is returned.
		if (sequence > MAX_SEQ) {
			sequence = 1L;
		}
		return sequence;
	}

	public ICSF() {
		SSLServerSocketFactory.getDefault();
		callCount = 0;
		new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	private static Boolean deleteFile(String tag, String filePath) {
		Boolean deleted = false;
		try {
			File file = new File(filePath);

			deleted = file.delete();

			if (deleted) {
				logger.log(tag, "El archivo: [" + filePath + "] se borro Correctamente");
			}
			else {
				logger.log(tag, "El archivo: [" + filePath + "] no se borro");
			}

		}
		catch (Exception e) {
			logger.log(tag, "Error borrando archivo: [" + filePath + "]. Error: [" + e.getMessage() + "]");
		}
		return deleted;
	}

	/**
	 * Copies one byte per read and write, and returns false only when an IOException occurs.
	 */
	private static Boolean copyFile(SettingsStore settings, String sourceFile, String destinationFile) {
		Boolean result = true;

		try {
			if (settings.getDebug()) {
				logger.log("ICI", "Copiar el archivo: [" + sourceFile + "] en: [" + destinationFile + "]");
			}

			File origen = new File(sourceFile);
			File destino = new File(destinationFile);
			FileInputStream in = new FileInputStream(origen);
			FileOutputStream out = new FileOutputStream(destino);

			int caracter;
			// The read yields -1 at end of stream, which ends the loop.
			while ((caracter = in.read()) != -1) {
				out.write(caracter);
			}

			in.close();
			out.close();
		}
		catch (IOException e) {
			logger.log("ICE", "Error copiando el archivo: [" + sourceFile + "] en: [" + destinationFile + "]. Error: [" + e.getMessage() + "]");
			result = false;
		}

		return result;
	}

	private static String readFile(String filePath) {
		String fileContent = "";
		try {
			BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath));
			String line;

			// Lines are joined without line breaks, so a two-line file "a" and "b" yields "ab". On
			// an IOException, the content read so far is returned.
			while ((line = bufferedReader.readLine()) != null) {
				fileContent += line;
			}
			bufferedReader.close();
			return fileContent;
		}
		catch (IOException e) {
			logger.log("IRE",
					"Error Leyendo el contenido del archivo: [" + filePath + "]. Error: [" + e.getMessage() + "]");
		}
		return fileContent;
	}

	private static String buildSoapEnvelope(String xmlAsString) {
		logger.log("IXI", "Armar XML para envio de Mensaje");

		String userBiller = settings.get("userBiller");
		String passwordBiller = settings.get("passwordBiller");

		// The user goes in in0, the password in in1, and the payload in in2. CDATA keeps the
		// payload's markup as text instead of parsing it as envelope elements.
		String parameters = "<ser:in0>" + userBiller + "</ser:in0>" +
		"<ser:in1>" + passwordBiller + "</ser:in1>" +
				"<ser:in2><![CDATA[" + xmlAsString + "]]></ser:in2>";

		// The "method" setting names the operation element that wraps the three parameters.
		String soapEnvelope = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
				"xmlns:ser=\"http://service.core.ia.example\">" +
				"<soapenv:Header/>" +
				"<soapenv:Body>" +
				"<ser:" + settings.get("method") + ">" + parameters + "</ser:" + settings.get("method") + ">" +
				"</soapenv:Body>" +
				"</soapenv:Envelope>";
		// The password is masked in the logged request
		logger.log("IXI", "XML De Peticion: [" + soapEnvelope.replace("<ser:in1>" + passwordBiller + "</ser:in1>", "<ser:in1>****</ser:in1>") + "]");
		return soapEnvelope;
	}

	/*
	 * Sends a SOAP request to the provider as a hand-written HTTP/1.1 POST over a plain socket and
	 * wraps the reply in a RespuestaCSF. Host, port, URL path and both timeouts come from config
	 * properties. The reply is read line by line until the SOAP envelope closes, and then its escaped
	 * angle brackets are decoded. Connection failures are recorded as Z0090 and other exceptions as
	 * Z0007, with the response set to null.
	 */


    /**
     * Returns a RespuestaCSF on every path, so failures reach the caller through setError and a
     * null response rather than as a thrown exception.
     */
    private RespuestaCSF enviarTrama(String soapRequest) {
        RespuestaCSF respuesta = new RespuestaCSF(this);
        BufferedWriter out;
        String linea, respuestaServidor = "";
        Boolean continuarLeyendo;
        // Closed in the finally below, so a failed request leaves no socket open.
        Socket clientSocket = new Socket();

        try {
            // A missing or non-numeric port or timeout property makes parseInt throw here, and the
            // outer catch reports that as Z0007.
            logger.log("ISI", "Datos de Conexion. Socket: [" + settings.get("host") + ":" + Integer.parseInt(settings.get("port_csf")) + "]. TimeOutConexion: [" + Integer.parseInt(settings.get("timeOutConnetion")) + "]. TimeOutReadSocket: [" + Integer.parseInt(settings.get("timeOutRead")) + "]");

            logger.log("ISI", "Socket Creado");

            try {
                // Binding to null lets the system pick an ephemeral local port and a local
                // address.
                clientSocket.bind(null);
                logger.log("ISI", "Puerto Bindeado");
                logger.log("ISI", "Conectar a: [" + settings.get("host") + ":" + Integer.parseInt(settings.get("port_csf")) + "]. TimeOutConexion: [" + Integer.parseInt(settings.get("timeOutConnetion")) + "]. TimeOutReadSocket: [" + Integer.parseInt(settings.get("timeOutRead")) + "]");

                clientSocket.connect((new InetSocketAddress(settings.get("host"), Integer.parseInt(settings.get("port_csf")))), Integer.parseInt(settings.get("timeOutConnetion")));
                logger.log("ISI", "Enviando contra: [" + settings.get("host") + ":" + Integer.parseInt(settings.get("port_csf")) + "]");

                logger.log("IMI", "Seteo el timeOut: [" + Integer.parseInt(settings.get("timeOutRead")) + "] milisegundos");
                // Each blocking read below waits at most this many milliseconds. A timeout throws
                // and ends up as Z0007, carrying whatever was read so far.
                clientSocket.setSoTimeout(Integer.parseInt(settings.get("timeOutRead")));

            } catch (Exception e) {
                // Records Z0090 with the connect failure message and returns without sending.
                respuesta.setRespuesta(null);
                logger.log("ISI", "Z0090, Fallo conectando al proveedor: [" + e.getMessage() + "]");
                respuesta.setError("Z0090", "Fallo conectando al proveedor: [" + e.getMessage() + "]");
                return respuesta;
            }
            logger.log("ISI", "Comienzo el Envio los Datos");
            out = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), "UTF-8"));
            out.write("POST http://" + settings.get("host") + settings.get("url") + " HTTP/1.1\r\n");
            out.write("Content-Type: text/xml;charset=UTF-8\r\n");
            out.write("SOAPAction: \"\"\r\n");
            out.write("User-Agent: Jakarta Commons-HttpClient/3.1\r\n");
            out.write("Host: " + settings.get("host") + "\r\n");
            // the body is sent as UTF-8, so the length is counted in bytes
            out.write("Content-Length: " + soapRequest.getBytes("UTF-8").length + "\r\n");
            // Asks the server to close after replying, so the end of the stream also ends the read
            // loop.
            out.write("Connection: close\r\n");
            out.write("\r\n");
            out.write(soapRequest);//TRAMA
            out.flush();

            // Decodes the reply as UTF-8, the charset the request declares.
            BufferedReader rd = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), "UTF-8"));
            logger.log("ISI", "Esperando respuesta de CSF");

            // skip the HTTP status line
            rd.readLine();
            continuarLeyendo = true;
            while ((linea = rd.readLine()) != null && continuarLeyendo) {
                // Lines of five characters or fewer, such as the blank line after the headers, are
                // dropped. Longer header lines are kept, and all kept lines are joined without
                // separators.
                if (linea.length() > 5) {
                    respuestaServidor = respuestaServidor.concat(linea);
                }
                // Matching is case-insensitive over the whole accumulated text, so a closing tag
                // written as </SOAP:Envelope> also stops reading.
                if (respuestaServidor.toLowerCase().contains("</soap:envelope>")) {
                    continuarLeyendo = false;
                }
            }
            rd.close();
            //DECODIFICO LAS ETIQUETAS
            respuestaServidor = respuestaServidor.replaceAll("&lt;", "<");
            respuestaServidor = respuestaServidor.replaceAll("&gt;", ">");
            logger.log("ISI", "Resultado: " + respuestaServidor);

            logger.log("ISI", "Cierro BufferedWriter");
            out.close();

            logger.log("ISI", "Cierro BufferedReader");
            logger.log("ISI", "Cierro el Socket de CSF");
            clientSocket.close();
            logger.log("ISI", "LEIDO DEL BUFFER: [" + respuestaServidor + "]");
            respuesta.setRespuesta(respuestaServidor);
            return respuesta;
        } catch (Exception e) {
            respuesta.setRespuesta(null);
            logger.log("ISI", "Error en la rutina enviarTrama: [" + e.getMessage() + "]");
            logger.log("ISI", "Z0007, Error de conexion contra el proveedor: [" + e.getMessage() + "]");
            // The message includes the partial text read so far, which is empty if the failure
            // came before any reply.
            respuesta.setError("Z0007", "Error de conexion contra el proveedor: [" + e.getMessage() + "] [" + respuestaServidor + "]");
            return respuesta;
        } finally {
            try {
                clientSocket.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

	/*
	 * Pulls the text between an XML tag's opening and closing markers by string search, logging
	 * a missing tag through the shared static logger when settings allow. It also hands the files to send
	 * to a background daemon thread placed in this instance's thread group.
	 */


	/**
	 * Every send thread started by processFiles is created in this group.
	 */
	ThreadGroup sendXmlGroup = new ThreadGroup("Group sendXml");
	
    /**
     * Encuentra un tag dentro de un xml y regresa el valor que tiene dentro.
     * Ejemplo: extractTagValue(xml, "tag_numero_2", false) regresara "123" para
     * el siguiente xml: <xml><tag3><tag_numero_2>123</tag_numero_2></tag3></xml>
     * @param xml El xml donde se buscara el tag
     * @param tagName Nombre del tag. Es muy importante respetar las mayusculas y minusculas del tag.
     * @param logFlag Indica si mostrara o no los mensajes de error por no encontrar el tag
     * @return El valor del tag encontrado
     */
    private static String extractTagValue(String xml, String tagName, Boolean logFlag) {
    	
    	// Retorno
    	String result = "";
    	
    	// Forma el openTag
    	String openTag = "<" + tagName;
    	
    	// Forma el closeTag
    	String closeTag = "</" + openTag.substring(1, openTag.length()) + ">";
    	
    	// Busca el openTag
    	// The name must end there, so "<out" does not match "<outX>".
    	Matcher openMatch = Pattern.compile(Pattern.quote(openTag) + "[\\s/>]").matcher(xml);
    	Integer firstIx = openMatch.find() ? openMatch.start() : -1;
    	
    	// Si no se encontro el openTag
    	if(firstIx < 0) {
    		
    		// A missing tag is logged only when settings are enabled and the caller passed logFlag
    		// true.
    		if(ICSF.settings.getDebug() && logFlag) {
    			ICSF.logger.log("IGE", "No se encontro el tag: [" + openTag + "]");
    		}
    		result = "";
    	} else {
              
	    	// Obtiene la porcion de texto en donde aparece el openTag
	    	String subString = xml.substring(firstIx);         

		    // Busca <fin de tag ">" y </cierre de tag...        
		    Integer finTag = subString.indexOf(">");
		    Integer finArroba = subString.indexOf(closeTag);
		    
		    // The whole test reduces to both '>' and the closing tag being found; otherwise result
		    // stays empty.
		    if ((finTag >= 0 || finArroba >= 0) && !(finTag < 0 && finArroba >= 0) && !(finTag >= 0 && finArroba < 0)) {
		        // Takes the text after the first '>' up to the closing tag, e.g. "<a x='1'>v</a>"
		        // gives '>' at 8 and "</a>" at 10, so "v".
		        result = subString.substring(finTag + 1, finArroba);
		    }
    	}
    	
    	// Valida nulos
    	if(result == null) {
    		
    		// Limpia el resultado
    		result = "";
    		    		
    		// Loguea que no encontro el tag
    		if(logFlag) {
    			ICSF.logger.log("IGI", "El tag: [" + openTag + "] no existe o tiene un valor vacio o nulo");
    		}
    	} else if(ICSF.settings.getDebug()) {
    		// Solo evalua el flag, sin loguear nada
    		logFlag.booleanValue();
    	}

    	return result;
    }
    
    private void processFiles(String dir, File[] files) {

        // The task gets this instance, the folder and its files, and the method returns
        // without waiting.
        Thread thread = new Thread(this.sendXmlGroup, new LogRotateTask(this, dir, files));     
        // As a daemon, an unfinished send does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Sends each file of one terminal folder to the provider, one request a file; dir is the
     * terminal folder and ends with the folder separator. With an answer, the message taken out of
     * the reply goes to the download folder, a copy of the file to the backup folder when
     * booleanBackup is set, and the file is deleted; with none, the file stays for the next pass.
     */
    void sendFiles(String dir, File[] files) {
        for (File file : files) {
            // Null slots and folders are skipped.
            if (file == null || !file.isFile()) {
                continue;
            }
            RespuestaCSF respuesta = enviarTrama(buildSoapEnvelope(readFile(file.getPath())));
            if (respuesta.getRespuesta() == null) {
                logger.log("ISE", respuesta.getCodigoError() + ", " + respuesta.getMensajeError() + ". Archivo: [" + file.getPath() + "]");
                continue;
            }
            try {
                logger.log("ISI", "Codigo de Resultado: [" + parseResultCode(respuesta.getRespuesta()) + "]. Archivo: [" + file.getPath() + "]");
                FileWriter writer = new FileWriter(dir + settings.get("folderDownload") + file.getName());
                writer.write(extractTagValue(respuesta.getRespuesta(), "out", true));
                writer.close();
                if (Boolean.parseBoolean(settings.get("booleanBackup"))) {
                    copyFile(settings, file.getPath(), dir + settings.get("folderBackup") + file.getName());
                }
                deleteFile("ISI", file.getPath());
            } catch (Exception e) {
                // Nothing is deleted, so the file is sent again on the next pass.
                logger.log("ISE", "Error guardando la respuesta del archivo: [" + file.getPath() + "]. Error: [" + e.getMessage() + "]");
            }
        }
    }

	/*
	 * Checks for and reads a numeric pharmacy code stored in a file named codFarmacia inside a Windows
	 * install folder, reads a numeric result code from a server's XML reply, and walks a log folder
	 * for files dated before a cutoff. Both pharmacy-code methods rebuild the same path through
	 * installDirectory, so they always agree on the file's location.
	 */

	static File dataFile;
	static String dataValue;

	/**
	 * The cutoff is today minus delDays, formatted as yyyy-MM-dd; for example, delDays 7 gives the
	 * date seven days back.
	 */
	private static void deleteOldLogs(Integer delDays, String folderPath)
	{
		try {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			cal.add(Calendar.DAY_OF_MONTH, -delDays);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String formatDate = sdf.format(cal.getTime()).toString();
			
			logger.log("ILI", "Borrar todos los Logs hasta el dia: [" + formatDate + "]");
			File folder = new File(folderPath);
			// listFiles returns null for a missing folder or a path that is not a directory, so
			// the loop then throws and the catch below logs the error.
			File[] listOfFiles = folder.listFiles(); 
			for (int i = 0; i < listOfFiles.length; i++) 
			{
				// A file name shorter than ten characters is skipped, and yyyy-MM-dd strings
				// compare in date order.
				if (listOfFiles[i].isFile() && listOfFiles[i].getName().length() >= 10) 
				{
					// log file names start with their date (yyyy-MM-dd)
					if(listOfFiles[i].getName().substring(0,10).compareTo(formatDate) < 0)
					{	
						deleteFile("ILI", listOfFiles[i].getAbsolutePath());
					}
				}
			}		
		} catch (Exception e) {
			logger.log("ILE", "Error borrando logs de la carpeta: [" + folderPath + "]. Error: [" + e.getMessage() + "]");
		}
	}

	
	/**
	 * For example, a header holding <Codigo>12</Codigo> gives 12, and an empty Codigo gives 0; a
	 * missing tag makes substring throw to the caller.
	 */
	private static int parseResultCode(String serverResponse) 
	{
		int resultCode = 0;
		String encabezadoStr = "<EncabezadoMensaje>";
		String encabezado = serverResponse.substring(serverResponse.indexOf(encabezadoStr)+(encabezadoStr.length()-1),serverResponse.indexOf("</EncabezadoMensaje>"));
		String codeStr = "<Codigo>";
		String code = encabezado.substring(encabezado.indexOf(codeStr)+codeStr.length(),encabezado.indexOf("</Codigo>"));
		
		if(code != null && !code.equals(""))
			resultCode = Integer.parseInt(code);

		return resultCode;
	}

	private static String installDirectory()
	{
		String arch                   = System.getProperty("sun.arch.data.model");
		String programFilesX86_Folder = System.getenv("ProgramFiles(X86)");
		String programFiles_Folder    = System.getenv("ProgramFiles");

		String icsfDirectory_x86 = programFilesX86_Folder + "\\ICSF\\ICSF";
		String icsfDirectory_x64 = programFiles_Folder + "\\ICSF\\ICSF";

		// Uses ProgramFiles(X86) when the data model contains "64", otherwise ProgramFiles.
		String icsfDirectory = (arch.contains("64") ? icsfDirectory_x86 : icsfDirectory_x64);

		return icsfDirectory;
	}
	
	private static Boolean hasPharmacyCode()
	{
		String icsfDirectory = installDirectory();			
		icsfDirectory = icsfDirectory + "\\codFarmacia";
		Boolean validCode = false;
		File codFarmacia = new File(icsfDirectory);

		if(codFarmacia.exists() && !codFarmacia.isDirectory()) 
		{ 
			String code = readPharmacyCode();

			if (code != null && !code.equals("") && code.matches("^[0-9]+$")) //valid pharmacy code
				validCode = true;
		}

		return validCode;
	}

	/**
	 * Returns the trimmed first line, or null when the file is empty or cannot be read, since
	 * either case throws before the assignment completes.
	 */
	private static String readPharmacyCode()
	{
		String icsfDirectory = installDirectory();
		icsfDirectory = icsfDirectory + "\\codFarmacia";
		String codFarmacia = null;
		File codFarmFile = new File(icsfDirectory);

		try {
			FileReader fr = new FileReader(codFarmFile );
			BufferedReader br = new BufferedReader(fr);
			codFarmacia= br.readLine();
			br.close();
			codFarmacia= codFarmacia.trim();			
		} catch (Exception e) {
			logger.log("IFE", "No se pudo leer el archivo codFarmacia");
		}

		return codFarmacia;
	}

	/*
	 * Scans a configured root directory on each call to parseFolders, makes sure each terminal folder
	 * has upload, download and optional backup subfolders, and passes pending files to processFiles.
	 * Files are skipped for a terminal when a file named reportName sits in the folder chosen by
	 * intFolderReport. The parseFolderTX setting picks one of two layouts: plain files in the TX
	 * folder name the terminal folders, or the root's subdirectories are the terminals. Static fields
	 * carry the log-cleanup timestamp and flag between calls. After parsing, old log files are deleted
	 * at most every four hours when osName starts with "win".
	 */

	/**
	 * Set to each folder passed to mkdirs by parseFolders.
	 */
	static File workDir;
	/**
	 * Per-instance call counter for parseFolders, set to 0 by the constructor; it is unboxed, so it
	 * must be non-null before the first call.
	 */
	Integer callCount;
	/**
	 * Set by main from os.name, lower-cased; only a value starting with "win" (any Windows)
	 * runs the log cleanup.
	 */
	static String osName;
	/**
	 * Time of the last log cleanup, starting at the time the class was loaded.
	 */
	static Date lastRunTime = new Date();
	/**
	 * When set, forces the log cleanup on the next call even within four hours; cleared once the
	 * cleanup runs.
	 */
	static Boolean active = true;

	/**
	 * Recorre las carpetas de trabajo, crea las carpetas de subida, descarga y backup,
	 * procesa los archivos pendientes y, en Windows, borra los logs viejos.
	 */
	static void parseFolders(ICSF icsf, ParseTask task) {
		// The pass reads its settings through this name.
		SettingsStore Config = settings;
		try {
			if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
				logger.log("IFI", "parseo las carpetas");
			}
			// Every call bumps the counter, so after 14999 calls the next call runs
			// deleteOldLogs with 15 and restarts the count from 0.
			icsf.callCount = icsf.callCount.intValue() + 1;
			if (icsf.callCount.intValue() >= 15000) {
				deleteOldLogs(Integer.valueOf(15), logPath);
				icsf.callCount = 0;
			}
			if (Boolean.parseBoolean(Config.get("parseFolderTX"))) {
				// Paths are plain string concatenations of unity, rootDirectory and folder names,
				// so each configured piece must carry its own separator.
				String s = Config.get("unity").concat(Config.get("rootDirectory")).concat(Config.get("folderTX"));
				File file = new File(s);
				if (file.exists()) {
					if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
						logger.log("IFI", "Carpeta a parsear: [" + s + "]");
					}
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						try {
							// Each plain file in the TX folder names a terminal folder under the
							// root; s1 is that folder with a trailing separator, and s2 becomes
							// the folder whose files are read.
							if (files[i].isFile()) {
								String s1;
								String s2 = s1 = Config.get("unity")
										.concat(Config.get("rootDirectory"))
										.concat(files[i].getName())
										.concat(Config.get("folderSeparator"));
								// With upload and download enabled, files are read from the
								// terminal's upload subfolder instead of from the terminal folder
								// itself.
								if (Boolean.parseBoolean(Config.get("booleanUploadYdownload"))) {
									s2 = s2.concat(Config.get("folderUpload"));
									// los nombres de carpeta configurados terminan en separador
									if (Config.get("folderTX").substring(0, Config.get("folderTX").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderUpload").substring(0, Config.get("folderUpload").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderDownload").substring(0, Config.get("folderDownload").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderBackup").substring(0, Config.get("folderBackup").length() - 1).compareTo(files[i].getName()) != 0) {
										// A failure while creating folders is logged and does not
										// stop processing of this entry.
										try {
											createFolderPath = Config.get("unity")
													.concat(Config.get("rootDirectory"))
													.concat(files[i].getName())
													.concat(Config.get("folderSeparator"))
													.concat(Config.get("folderUpload"));
											(workDir = new File(createFolderPath)).mkdirs();
											createFolderPath = Config.get("unity")
													.concat(Config.get("rootDirectory"))
													.concat(files[i].getName())
													.concat(Config.get("folderSeparator"))
													.concat(Config.get("folderDownload"));
											(workDir = new File(createFolderPath)).mkdirs();
											if (Boolean.parseBoolean(Config.get("booleanBackup"))) {
												createFolderPath = Config.get("unity")
														.concat(Config.get("rootDirectory"))
														.concat(files[i].getName())
														.concat(Config.get("folderSeparator"))
														.concat(Config.get("folderBackup"));
												(workDir = new File(createFolderPath)).mkdirs();
											}
										} catch (Exception e) {
											logger.log("IFE", "Error creando las carpetas subida o descargas: [" + createFolderPath
													+ "]. Error: [" + e.getMessage() + "]");
										}
									}
								}
								logger.log("IFI", "Nombre de la carpeta a para leer: [" + s2 + "]");
								File[] files1 = new File(s2).listFiles();
								Boolean b1 = false;
								String s3 = "";
								// A file named reportName blocks processing for this terminal;
								// intFolderReport selects where to look: 1 the terminal folder, 2
								// its upload folder, 3 its download folder, 4 the folder being
								// read.
								if (Boolean.parseBoolean(Config.get("booleanReport"))) {
									switch (Integer.parseInt(Config.get("intFolderReport"))) {
										case 1:
											s3 = s1;
											break;
										case 2:
											s3 = s1.concat(Config.get("folderUpload"));
											break;
										case 3:
											s3 = s1.concat(Config.get("folderDownload"));
											break;
										case 4:
											s3 = s2;
											break;
										default:
											logger.log("IFI", "Origen de Lectura del Archivo De Reporte: ["
													+ Config.get("intFolderReport") + "] no es valido");
											break;
									}
									File[] files2 = new File(s3).listFiles();
									for (int i1 = 0; i1 < files2.length; i1++) {
										if (files2[i1].isFile() && Config.get("reportName").equals(files2[i1].getName())) {
											b1 = true;
										}
									}
								}
								// Only when no report file was found are all listed entries passed
								// together with the terminal folder, and the entry logged.
								if (!b1) {
									icsf.processFiles(s1, files1);
									deleteFile("IFI", files[i].toString());
								}
							}
						} catch (Exception e) {
							// A failure on one entry is logged and the loop moves on to the next
							// entry.
							logger.log("IFE", "Error al recorrer los archivos de la carpeta cuando no parsea TX: [" + s
									+ "]. Error: [" + e.getMessage() + "]");
						}
					}
				} else {
					logger.log("IFE", "La farmacia trabaja con el metodo de parseoCarpetaTX. La carpeta: [" + s + "] no existe");
				}
			} else {
				String s = Config.get("unity").concat(Config.get("rootDirectory"));
				File file = new File(s);
				if (file.exists()) {
					if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
						logger.log("IFI", "Carpeta a parsear: [" + s + "]");
					}
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						try {
							// Only subdirectories count as terminals; names equal to the TX,
							// download or backup settings without their last character, which is
							// the trailing separator, are skipped.
							if (files[i].isDirectory()
									&& Config.get("folderTX").substring(0, Config.get("folderTX").length() - 1).compareTo(files[i].getName()) != 0
									&& Config.get("folderDownload").substring(0, Config.get("folderDownload").length() - 1).compareTo(files[i].getName()) != 0
									&& Config.get("folderBackup").substring(0, Config.get("folderBackup").length() - 1).compareTo(files[i].getName()) != 0) {
								String s1;
								// With terminalCount 0 the root itself is the terminal folder, so
								// every subdirectory resolves to the same s1; otherwise each
								// subdirectory is its own terminal.
								if (Integer.parseInt(Config.get("terminalCount")) == 0) {
									s1 = Config.get("unity").concat(Config.get("rootDirectory"));
								} else {
									s1 = Config.get("unity")
											.concat(Config.get("rootDirectory"))
											.concat(files[i].getName())
											.concat(Config.get("folderSeparator"));
								}
								// s2 keeps the terminal folder before the upload suffix is added,
								// so here s1 is the folder read and s2 the terminal folder, the
								// reverse of the TX branch.
								String s2 = s1;
								if (Boolean.parseBoolean(Config.get("booleanUploadYdownload"))) {
									s1 = s1.concat(Config.get("folderUpload"));
									// Subfolders are created only when there are terminals, and
									// never inside folders whose names match the TX, upload,
									// download or backup settings.
									if (Integer.parseInt(Config.get("terminalCount")) > 0
											&& Config.get("folderTX").substring(0, Config.get("folderTX").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderUpload").substring(0, Config.get("folderUpload").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderDownload").substring(0, Config.get("folderDownload").length() - 1).compareTo(files[i].getName()) != 0
											&& Config.get("folderBackup").substring(0, Config.get("folderBackup").length() - 1).compareTo(files[i].getName()) != 0) {
										try {
											createFolderPath = Config.get("unity")
													.concat(Config.get("rootDirectory"))
													.concat(files[i].getName())
													.concat(Config.get("folderSeparator"))
													.concat(Config.get("folderUpload"));
											(workDir = new File(createFolderPath)).mkdirs();
											createFolderPath = Config.get("unity")
													.concat(Config.get("rootDirectory"))
													.concat(files[i].getName())
													.concat(Config.get("folderSeparator"))
													.concat(Config.get("folderDownload"));
											(workDir = new File(createFolderPath)).mkdirs();
											if (Boolean.parseBoolean(Config.get("booleanBackup"))) {
												createFolderPath = Config.get("unity")
														.concat(Config.get("rootDirectory"))
														.concat(files[i].getName())
														.concat(Config.get("folderSeparator"))
														.concat(Config.get("folderBackup"));
												(workDir = new File(createFolderPath)).mkdirs();
											}
										} catch (Exception e) {
											logger.log("IFE", "Error creando las carpetas subida o descarga: [" + createFolderPath
													+ "]. Error: [" + e.getMessage() + "]");
										}
									}
								}
								// With terminals, every subdirectory except the one named like the
								// upload folder is read; with terminalCount 0 only that
								// upload-named subdirectory passes, so the shared root folder s1
								// is read once per pass rather than once per subdirectory.
								if (Integer.parseInt(Config.get("terminalCount")) > 0
										&& files[i].getName().compareTo(Config.get("folderUpload").substring(0, Config.get("folderUpload").length() - 1)) != 0
										|| Integer.parseInt(Config.get("terminalCount")) == 0
										&& files[i].getName().compareTo(Config.get("folderUpload").substring(0, Config.get("folderUpload").length() - 1)) == 0) {
									File[] files1 = new File(s1).listFiles();
									Boolean b = false;
									String s3 = "";
									if (Boolean.parseBoolean(Config.get("booleanReport"))) {
										switch (Integer.parseInt(Config.get("intFolderReport"))) {
											case 1:
												s3 = s2;
												break;
											case 2:
												s3 = s2.concat(Config.get("folderUpload"));
												break;
											case 3:
												s3 = s2.concat(Config.get("folderDownload"));
												break;
											case 4:
												s3 = s1;
												break;
											default:
												logger.log("IFE", "Origen de Lectura del Archivo De Reporte: ["
														+ Config.get("intFolderReport") + "] no es valido");
												break;
										}
										File[] files2 = new File(s3).listFiles();
										for (int i1 = 0; i1 < files2.length; i1++) {
											if (files2[i1].isFile() && Config.get("reportName").equals(files2[i1].getName())) {
												b = true;
											}
										}
										for (int i1 = 0; i1 < files2.length; i1++) {
											if (files2[i1].isFile() && Config.get("reportName").equals(files2[i1].getName())) {
												b = true;
											}
										}
									}
									if (!b) {
										// se procesan como maximo fileShipmentLimit archivos por pasada
										int i1;
										// For example, with 250 entries and a limit of 100, only
										// entries 0 to 99 are handled in this pass; directories
										// also count toward the limit.
										if (files1.length > icsf.fileShipmentLimit) {
											i1 = icsf.fileShipmentLimit;
										} else {
											i1 = files1.length;
										}
										// Each plain file is passed on its own in slot 0 of a
										// fresh array, so a failure in one file is logged and the
										// rest of the batch still runs.
										for (int i2 = 0; i2 < i1; i2++) {
											try {
												File[] files2 = new File[10];
												if (files1[i2].isFile()) {
													files2[0] = files1[i2];
													icsf.processFiles(s2, files2);
												}
											} catch (Exception e) {
												logger.log("IFE", "Error al recorrer los archivos de la carpeta cuando parsea TX: [" + s1
														+ "]. Error: [" + e.getMessage() + "]");
											}
										}
									}
								}
							}
						} catch (Exception e) {
							logger.log("IFE", "Error General al recorrer los archivos de la carpeta cuando no parsea TX: [" + s
									+ "]. Error: [" + e.getMessage() + "]");
						}
					}
				} else {
					logger.log("IFE", "La farmacia trabaja con el metodo que NO se parsearCarpetaTX. La carpeta: [" + s
							+ "] no existe");
				}
			}
		} catch (Exception e) {
			// Failures outside the per-entry handlers are logged here, so the log cleanup below
			// still gets its chance to run.
			logger.log("IFE", "Error en Funcion de parsear: [" + e.getMessage() + "]");
		}
		try {
			if (!String.valueOf(osName).startsWith("win")) {
				return;
			}
			// los logs se limpian cada 4 horas, o antes si se pide
			Integer interval = 14400;
			// 14400 seconds times 1000 is 14,400,000 ms, well within int range; the cleanup
			// proceeds when the last run is older than four hours or active is set.
			Date date = new Date(new Date().getTime() - interval.intValue() * 1000);
			if (!lastRunTime.before(date) && !active) {
				return;
			}
			// Clearing active and stamping lastRunTime before deleting means that a failure below
			// still waits another four hours before the next attempt.
			active = false;
			lastRunTime = new Date();
			logger.log("IMI", "Borrando Logs");
			File logDir = new File(logPath);
			Integer deleted = 0;
			if (logDir.exists()) {
				File[] logFiles = logDir.listFiles();
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// Files last modified more than logRetentionDays days before now are deleted; for
				// example, with 7, anything unchanged for over a week.
				calendar.add(Calendar.DAY_OF_MONTH, -logRetentionDays.intValue());
				long limit = calendar.getTimeInMillis();
				int length = logFiles.length;
				for (int i = 0; i < length; i++) {
					File logFile = logFiles[i];
					if (logFile.lastModified() < limit) {
						if (!logFile.delete()) {
							logger.log("IME", "No se pudo borrar el archivo de log: " + logFile.getName());
						} else {
							deleted = deleted.intValue() + 1;
						}
						// At most 500 files are deleted per run; failed deletions are logged but
						// do not count toward that cap.
						if (deleted.intValue() >= 500) {
							break;
						}
					}
				}
			}
			logger.log("IMI", "Cantidad archivos log borrados: [" + deleted + "]");
		} catch (Exception e) {
			logger.log("IME", "Error Borrando Logs: [" + e.getMessage() + "]");
		}
	}
}
