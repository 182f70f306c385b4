/*
 * Starts the validator. It builds the log folder path, reads the installed version from a Windows
 * uninstall registry key, logs a banner, loads the XML configuration and checks the parsing
 * interval. It then creates the working folder tree described by the settings and schedules a
 * ParseTask at a fixed rate. The settings returned by the loader drive every later path. The
 * static folder and baseDirectory are reused at each step, and main then sleeps in a loop while
 * state is 0.
 */
package ar.com.ralronia.ia;

import java.io.File;
import java.util.Timer;

// Entry point of the validator: prepares the log and working folders, loads the XML
// configuration and starts the periodic parsing timer.
public class ICSF {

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

	private static Timer timer;

	/**
	 * Shared flag polled by main: the process keeps waiting while it equals 0.
	 */
	private static Integer state;

	private static String configValue;

	public static void main(String[] args) {
		// ----------------------------
		// CREACION DEL LOG
		// ----------------------------
		String carpetaICSF = new File("").getAbsoluteFile().toString();
		// Used only in the banner; the default "" is used when the property is absent.
		String osName = System.getProperty("os.name", "").toLowerCase();
		// JVM data model, for example "64", which decides whether the Wow6432Node key is also
		// tried.
		String os = System.getProperty("sun.arch.data.model");

		//---------------------
		// seteo de la ruta
		//---------------------
		
		logPath = configValue + "\\Logs\\";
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
		version = RegistryReader.readRegistryValue(registry32,"DisplayVersion");
		
		// on 64-bit JVMs the 32-bit installer key lives under Wow6432Node
		if(version == null && os.contains("64"))
			version = RegistryReader.readRegistryValue(registry64,"DisplayVersion");
		

		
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

        if (showPharmacy) {
            String bff = readPharmacyCode();
            // Leading zeros are dropped, so "0123" is logged as 123; a non-numeric code throws
            // here.
            int farmacia = Integer.parseInt(bff);
            logger.log("IMI", "NUMERO DE FARMCIA: " + farmacia);
        }

		IcsfXmlConfigLoader loader = new IcsfXmlConfigLoader(xmlConfigPath);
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
					String temp = "0" + String.valueOf(i);
					// Keeps the last longIdTerminal characters. With a length of 2, i=7 gives "07"
					// and i=12 gives "012" cut to "12". A length of 3 with i=7 asks for index -1,
					// throws, and the catch below exits.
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

}
