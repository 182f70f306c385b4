/*
 * Scans a configured root directory on each call to parseFolders, makes sure each terminal folder
 * has upload, download and optional backup subfolders, and passes pending files to processFiles.
 * Files are skipped for a terminal when a file named reportName sits in the folder chosen by
 * intFolderReport. The parseFolderTX setting picks one of two layouts: plain files in the TX
 * folder name the terminal folders, or the root's subdirectories are the terminals. Static fields
 * carry the log-cleanup timestamp and flag between calls. After parsing, old log files are deleted
 * at most every four hours when osName is "win".
 */
package ar.com.ralronia.ia;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class ICSF {
	/**
	 * Set to each folder passed to mkdirs by parseFolders.
	 */
	static File workDir;
	/**
	 * Folder scanned by the time-based log cleanup and passed to cleanLogDirectory.
	 */
	static String LogDirectory;
	/**
	 * Per-instance call counter for parseFolders; it is unboxed, so it must be non-null before the
	 * first call.
	 */
	Integer retryCount;
	/**
	 * Compared with "win"; any other value, including null, skips the log cleanup.
	 */
	static String osName;
	/**
	 * Time of the last log cleanup; before() is called on it, so it must be non-null when osName
	 * is "win".
	 */
	static Date lastRunTime;
	/**
	 * When set, forces the log cleanup on the next call even within four hours; cleared once the
	 * cleanup runs.
	 */
	static Boolean active;

	/**
	 * Recorre las carpetas de trabajo, crea las carpetas de subida, descarga y backup,
	 * procesa los archivos pendientes y, en Windows, borra los logs viejos.
	 */
	static void parseFolders(ICSF icsf, ParseTask task) {
		// A debug flag of 1 enables the same trace messages as the debugParse setting.
		Long debugFlag = icsf.getDebugFlag();
		try {
			if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
				LogWriter.write("IFI", "parseo las carpetas");
			}
			// Every call bumps the counter, so after 14999 calls the next call runs
			// cleanLogDirectory with 15 and restarts the count from 0.
			icsf.retryCount = icsf.retryCount.intValue() + 1;
			if (icsf.retryCount.intValue() >= 15000) {
				cleanLogDirectory(Integer.valueOf(15), LogDirectory);
				icsf.retryCount = 0;
			}
			if (Boolean.parseBoolean(Config.get("parseFolderTX"))) {
				// Paths are plain string concatenations of unity, rootDirectory and folder names,
				// so each configured piece must carry its own separator.
				String s = Config.get("unity").concat(Config.get("rootDirectory")).concat(Config.get("folderTX"));
				File file = new File(s);
				if (file.exists()) {
					if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
						LogWriter.write("IFI", "Carpeta a parsear: [" + s + "]");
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
											LogWriter.write("IFE", "Error creando las carpetas subida o descargas: [" + createFolderPath
													+ "]. Error: [" + e.getMessage() + "]");
										}
									}
								}
								LogWriter.write("IFI", "Nombre de la carpeta a para leer: [" + s2 + "]");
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
											LogWriter.write("IFI", "Origen de Lectura del Archivo De Reporte: ["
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
									logEntry("IFI", files[i].toString());
								}
							}
						} catch (Exception e) {
							// A failure on one entry is logged and the loop moves on to the next
							// entry.
							LogWriter.write("IFE", "Error al recorrer los archivos de la carpeta cuando no parsea TX: [" + s
									+ "]. Error: [" + e.getMessage() + "]");
						}
					}
				} else {
					LogWriter.write("IFE", "La farmacia trabaja con el metodo de parseoCarpetaTX. La carpeta: [" + s + "] no existe");
				}
			} else {
				String s = Config.get("unity").concat(Config.get("rootDirectory"));
				File file = new File(s);
				if (file.exists()) {
					if (Boolean.parseBoolean(Config.get("debugParse")) || debugFlag.longValue() == 1L) {
						LogWriter.write("IFI", "Carpeta a parsear: [" + s + "]");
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
											LogWriter.write("IFE", "Error creando las carpetas subida o descarga: [" + createFolderPath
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
												LogWriter.write("IFE", "Origen de Lectura del Archivo De Reporte: ["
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
										// se procesan como maximo maxFilesPerCycle archivos por pasada
										int i1;
										// For example, with 250 entries and a limit of 100, only
										// entries 0 to 99 are handled in this pass; directories
										// also count toward the limit.
										if (files1.length > icsf.maxFilesPerCycle) {
											i1 = icsf.maxFilesPerCycle;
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
												LogWriter.write("IFE", "Error al recorrer los archivos de la carpeta cuando parsea TX: [" + s1
														+ "]. Error: [" + e.getMessage() + "]");
											}
										}
									}
								}
							}
						} catch (Exception e) {
							LogWriter.write("IFE", "Error General al recorrer los archivos de la carpeta cuando no parsea TX: [" + s
									+ "]. Error: [" + e.getMessage() + "]");
						}
					}
				} else {
					LogWriter.write("IFE", "La farmacia trabaja con el metodo que NO se parsearCarpetaTX. La carpeta: [" + s
							+ "] no existe");
				}
			}
		} catch (Exception e) {
			// Failures outside the per-entry handlers are logged here, so the log cleanup below
			// still gets its chance to run.
			LogWriter.write("IFE", "Error en Funcion de parsear: [" + e.getMessage() + "]");
		}
		try {
			if (!"win".equals(osName)) {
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
			LogWriter.write("IMI", "Borrando Logs");
			File logDir = new File(LogDirectory);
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
							LogWriter.write("IME", "No se pudo borrar el archivo de log: " + logFile.getName());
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
			LogWriter.write("IMI", "Cantidad archivos log borrados: [" + deleted + "]");
		} catch (Exception e) {
			LogWriter.write("IME", "Error Borrando Logs: [" + e.getMessage() + "]");
		}
	}
}
