/*
 * log stamps each message with the current time and takes its severity from the third character of
 * the code. Severity P gives a short line, and every other severity bumps a shared counter and
 * includes both the code and the count. Lines of severity P, E or W also go to standard output.
 * Every line is appended to an hourly file under ICSF.logPath.
 */
package ar.com.ralronia.ia;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A logger for console output and hourly log file output.
 */
public final class SessionLogger {

	/**
	 * The count of entries whose code is not of severity "P"; written into
	 * each such entry.
	 */
	private Integer count = 0;

	/**
	 * The log function.
	 * @param code the code passed; its third character is the severity
	 * @param message the message during execution
	 * @return true, or false if the entry could not be built
	 */
	public final Boolean log(final String code, final String message) {
		try {
			SimpleDateFormat longDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			SimpleDateFormat friendlyDate = new SimpleDateFormat("yyyy-MM-dd_HH");
			// The two Date objects are created separately, so right at the turn of an hour the
			// file name can fall in a different hour from the timestamp.
			String thisTime = longDate.format(new Date()).toString();
			String friendlyName = friendlyDate.format(new Date()).toString();
			// For code "01E" the severity is "E". A null code, or one shorter than three
			// characters, throws here, and the outer catch turns that into a false return.
			String severity = code.substring(2, 3);
			String output = null;
			if ("P".equals(severity)) {
				output = thisTime + " * " + message + " *";
			} else {
				// Codes with a severity other than P, E or W are counted too, even though they are
				// never printed.
				this.count++;
				output = thisTime + "|| " + code + " |||| " + this.count + " || * " + message + " *";
			}
			String logFileSuffix = "_log_ICSF.log";
			try {
				if ("P".equals(severity) || "E".equals(severity) || "W".equals(severity)) {
					System.out.println(output);
				}
				// ICSF.logPath is joined directly to the name, so it needs its own trailing
				// separator. Append mode adds to the current hour's file.
				FileWriter temp = new FileWriter(ICSF.logPath + friendlyName + logFileSuffix, true);
				try {
					temp.write(output + "\r\n");
					temp.flush();
				} finally {
					temp.close();
				}
			} catch (Exception e) {
				// log file not writable: ignore
			}
			// Also reached when writing the file failed, because that inner failure is swallowed.
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
