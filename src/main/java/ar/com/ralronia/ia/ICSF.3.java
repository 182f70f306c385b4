/*
 * Holds static helpers that delete, copy and read local files, logging each outcome under short
 * tags, plus a builder that wraps an XML payload and biller credentials from the settings into a
 * SOAP request string. A synchronized counter hands out sequence numbers from 1 up to MAX_SEQ and
 * then wraps. The helpers do not call one another.
 */
package ar.com.ralronia.ia;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;

import javax.net.ssl.SSLServerSocketFactory;

public class ICSF {
	private static String VERSION = "3.0";

	/**
	 * Static, so every instance draws from one shared counter.
	 */
	private static Long sequence;

	private static final Long MAX_SEQ = 999999999L;

	Integer callCount;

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

			deleted = true;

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
			if (settings.isLogEnabled()) {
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

		String userBiller = settings.getSetting("userBiller");
		String passwordBiller = settings.getSetting("passwordBiller");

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
				"<ser:" + settings.getSetting("method") + ">" + parameters + "</ser:" + settings.getSetting("method") + ">" +
				"</soapenv:Body>" +
				"</soapenv:Envelope>";
		// The password is masked in the logged request
		logger.log("IXI", "XML De Peticion: [" + soapEnvelope.replace("<ser:in1>" + passwordBiller + "</ser:in1>", "<ser:in1>****</ser:in1>") + "]");
		return soapEnvelope;
	}
}
