/*
 * Checks for and reads a numeric pharmacy code stored in a file named codFarmacia inside a Windows
 * install folder, reads a numeric result code from a server's XML reply, and walks a log folder
 * for files dated before a cutoff. Both pharmacy-code methods rebuild the same path through
 * installDirectory, so they always agree on the file's location.
 */
package ar.com.ralronia.ia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ICSF {

	private static String version = "3.0";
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
				// A file name shorter than ten characters throws in substring and ends the whole
				// scan through the catch, and yyyy-MM-dd strings compare in date order.
				if (listOfFiles[i].isFile()) 
				{
					// log file names start with their date (yyyy-MM-dd)
					if(listOfFiles[i].getName().substring(0,10).compareTo(formatDate) < 0)
					{	
						writeLog("ILI", listOfFiles[i].getAbsolutePath());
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
			codFarmacia= codFarmacia.trim();			
		} catch (Exception e) {
			logger.log("IFE", "No se pudo leer el archivo codFarmacia");
		}

		return codFarmacia;
	}

}
