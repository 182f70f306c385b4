/*
 * Tests the validator end to end: setUp starts a loopback HTTP provider on a free port, writes a
 * config derived from the shipped sample into the path the loader reads, and loads it into the
 * static ICSF settings, so each test runs against shared static state. pass() drives one timer
 * pass in-process and waits for its send threads, while start() and startUntilFirstPass() launch
 * the program in a separate JVM and judge it by its log files. Private methods are reached by
 * reflection through call().
 */
package ar.com.ralronia.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ICSFTest {

	/**
	 * The answer the test provider sends, unescaped; tests compare written answer files with it,
	 * so the program must unescape the provider's reply.
	 */
	static final String ANSWER = "<R><EncabezadoMensaje><Codigo>7</Codigo></EncabezadoMensaje></R>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ServerSocket provider;
	String root;

	/** The shipped sample ICSF.xml with its folders moved under unity and the port of the test provider. */
	static String sample(String unity, int port, String interval) throws Exception {
		// Each replace matches an exact fragment of the shipped file; if that fragment changes
		// there, the substitution silently does nothing.
		return new String(Files.readAllBytes(Paths.get("src/main/resources/ICSF.xml")), StandardCharsets.UTF_8)
				.replace("<unidad>.</unidad>", "<unidad>" + unity + "</unidad>")
				.replace("<puerto>18080</puerto>", "<puerto>" + port + "</puerto>")
				.replace("<intervaloEnvio>5<", "<intervaloEnvio>" + interval + "<");
	}

	static void write(String path, String text) throws Exception {
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
	}

	static Object call(String name, Object target, Object... args) throws Exception {
		// Picks the first declared method with the name, ignoring parameter types, so overloads
		// would be ambiguous; a null target works only for static methods.
		for (Method m : ICSF.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A provider that answers every request with ANSWER escaped inside out, as the stand-in does. */
	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port and the loopback address keeps it local; tests read the
		// chosen port from getLocalPort.
		provider = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = provider.accept()) {
					InputStream in = socket.getInputStream();
					StringBuilder request = new StringBuilder();
					// The request is read one byte at a time until the closing envelope tag
					// arrives, so the reply is only sent after the whole request.
					while (request.indexOf("</soapenv:Envelope>") < 0) {
						request.append((char) in.read());
					}
					OutputStream out = socket.getOutputStream();
					// The reply has no Content-Length, so its body ends when the socket closes at
					// the end of the try block.
					out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n<soap:Envelope><soap:Body><out>"
							+ ANSWER.replace("<", "&lt;").replace(">", "&gt;")
							+ "</out></soap:Body></soap:Envelope>\r\n").getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					// Once tearDown closes the server socket, accept throws and this ends the loop
					// and the thread.
					return;
				}
			}
		});
		// A daemon thread does not keep the JVM alive after the tests finish.
		thread.setDaemon(true);
		thread.start();
		root = tmp.getRoot().getPath();
		String configDir = System.getenv("ProgramFiles(x86)") + "\\ICSF\\ICSF\\configCSF\\";
		new File(configDir).getParentFile().mkdirs();
		write(configDir + "ICSF.xml", sample(root, provider.getLocalPort(), "5"));
		// The trailing slash matters if the program joins file names directly onto logPath.
		ICSF.logPath = tmp.newFolder("logs").getPath() + "/";
		IcsfXmlConfigLoader loader = new IcsfXmlConfigLoader("ICSF.xml");
		assertTrue(loader.load(0L));
		ICSF.settings = loader.getSettings();
		// Off Windows the periodic log cleanup stays off; logHousekeeping switches it on by
		// setting a Windows name.
		ICSF.osName = "linux";
		for (String folder : new String[] { "subida", "descarga", "backup" }) {
			new File(root + "/envios/Terminal01/" + folder).mkdirs();
		}
		new File(root + "/envios/TX").mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		provider.close();
	}

	/** Runs one pass as the timer does and waits for its send threads. */
	static ICSF pass(ICSF icsf) throws Exception {
		new ParseTask(icsf, null).run();
		// Waits at most 100 × 100 ms = 10 s for the send thread group to empty; a pass that still
		// has live threads after that is simply returned.
		for (int i = 0; i < 100 && icsf.sendXmlGroup.activeCount() > 0; i++) {
			Thread.sleep(100);
		}
		return icsf;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	static Process start(File dir, String pf) throws Exception {
		// A fresh JVM with the same classpath runs ICSF's main in dir, and the hosts-file property
		// makes it resolve host names from that file; the output goes to out.txt.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath(),
				"ar.com.ralronia.ia.ICSF").directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt"));
		builder.environment().put("ProgramFiles(x86)", pf);
		// Both spellings are set so the child finds the value whichever case it looks the name up
		// with.
		builder.environment().put("ProgramFiles(X86)", pf);
		return builder.start();
	}

	static String logs(File dir) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File f : dir.listFiles()) {
			// Where backslash is not a path separator, a path built as pf followed by
			// backslash-joined parts names a single file directly in dir, so the program's logs
			// show up here under this prefix.
			if (f.getName().startsWith("pf\\ICSF\\ICSF\\Logs\\") && f.isFile()) {
				text.append(read(f.getPath()));
			}
		}
		return text.toString();
	}

	/** Starts the program in dir on settings and pharmacy code 0123, until its first pass or its exit. */
	static String startUntilFirstPass(File dir, String settings) throws Exception {
		String pf = dir.getPath() + "/pf";
		write(pf + "\\ICSF\\ICSF\\configCSF\\ICSF.xml", settings);
		write(pf + "\\ICSF\\ICSF\\codFarmacia", "0123\n");
		Process process = start(dir, pf);
		try {
			// Polls for up to 150 × 100 ms = 15 s, stopping early if the process exits or logs its
			// first folder to parse; the finally block kills it either way.
			for (int i = 0; i < 150 && process.isAlive() && !logs(dir).contains("Carpeta a parsear"); i++) {
				Thread.sleep(100);
			}
		} finally {
			process.destroy();
		}
		return logs(dir);
	}

	@Test
	public void startLoadsSettingsBuildsTheTreeAndSchedulesThePass() throws Exception {
		File dir = tmp.newFolder("start");
		String log = startUntilFirstPass(dir, sample(".", provider.getLocalPort(), "3"));
		assertTrue(log, log.contains("VALIDADOR ICSF V3.0.7"));
		// The pharmacy code file holds 0123 and the log shows 123, so the leading zero is dropped
		// when the number is read.
		assertTrue(log.contains("NUMERO DE FARMCIA: 123"));
		assertTrue(log.contains("CONFIGURACION DEL XML CARGADA CORRECTAMENTE"));
		assertTrue(log.contains("Carpeta a parsear: [./envios/]"));
		// The sample settings yield at least two terminals, and each gets its subida, descarga and
		// backup folders plus the shared TX folder.
		for (String folder : new String[] { "TX", "Terminal01/subida", "Terminal02/descarga", "Terminal02/backup" }) {
			assertTrue(folder, new File(dir, "envios/" + folder).isDirectory());
		}
	}

	@Test
	public void startPadsTerminalIdsToTheirLength() throws Exception {
		File dir = tmp.newFolder("start");
		startUntilFirstPass(dir, sample(".", provider.getLocalPort(), "3")
				.replace("<longitudTerminal>2<", "<longitudTerminal>3<"));
		assertTrue(new File(dir, "envios/Terminal002/backup").isDirectory());
	}

	@Test
	public void startRefusesAnIntervalBelowThreeSeconds() throws Exception {
		File dir = tmp.newFolder("start");
		String pf = dir.getPath() + "/pf";
		write(pf + "\\ICSF\\ICSF\\configCSF\\ICSF.xml", sample(".", provider.getLocalPort(), "2"));
		Process process = start(dir, pf);
		assertEquals(255, process.waitFor());
		assertTrue(logs(dir).contains("El intervalo de parseo no puede ser menor a 3 segundos"));
		// No envios folder exists, so the interval is checked before the folder tree is built.
		assertFalse(new File(dir, "envios").exists());
	}

	@Test
	public void loaderRefusesAMissingElement() throws Exception {
		String configPath = System.getenv("ProgramFiles(x86)") + "\\ICSF\\ICSF\\configCSF\\ICSF.xml";
		// Removing the puerto element makes load return false instead of falling back to a
		// default.
		write(configPath, read(configPath).replaceAll("<puerto>.*</puerto>", ""));
		assertFalse(new IcsfXmlConfigLoader("ICSF.xml").load(0L));
	}

	@Test
	public void aPassSendsEachFileAndWritesTheAnswer() throws Exception {
		write(root + "/envios/Terminal01/subida/a.xml", "<Trama>1</Trama>");
		pass(new ICSF());
		assertEquals(ANSWER, read(root + "/envios/Terminal01/descarga/a.xml"));
		assertEquals("<Trama>1</Trama>", read(root + "/envios/Terminal01/backup/a.xml"));
		assertFalse(new File(root + "/envios/Terminal01/subida/a.xml").exists());
	}

	@Test
	public void aTerminalHoldingTheReportFileIsSkipped() throws Exception {
		// A reporte.txt file in a terminal folder makes the pass leave that terminal's files
		// untouched.
		write(root + "/envios/Terminal01/reporte.txt", "");
		write(root + "/envios/Terminal01/subida/a.xml", "<Trama>1</Trama>");
		pass(new ICSF());
		assertTrue(new File(root + "/envios/Terminal01/subida/a.xml").exists());
		assertFalse(new File(root + "/envios/Terminal01/descarga/a.xml").exists());
	}

	@Test
	public void txMarkerLayoutSendsTheNamedTerminalAndConsumesTheMarker() throws Exception {
		ICSF.settings.set("parseFolderTX", "true");
		// With parseFolderTX on, an empty file in TX named after a terminal selects that terminal,
		// and the pass deletes the marker afterwards.
		write(root + "/envios/TX/Terminal01", "");
		write(root + "/envios/Terminal01/subida/a.xml", "<Trama>1</Trama>");
		pass(new ICSF());
		assertEquals(ANSWER, read(root + "/envios/Terminal01/descarga/a.xml"));
		assertFalse(new File(root + "/envios/TX/Terminal01").exists());
		assertFalse(new File(root + "/envios/Terminal01/subida/a.xml").exists());
	}

	@Test
	public void aFailedSendKeepsTheFileWithItsErrorCode() throws Exception {
		ICSF icsf = new ICSF();
		try (Socket refusing = new Socket()) {
			// bound and never listening: every connection to it is refused and no other socket can draw its port
			refusing.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			ICSF.settings.set("port_csf", String.valueOf(refusing.getLocalPort()));
			// A refused connection gives no reply and error code Z0090, and a pass with the same
			// port keeps the file in subida.
			RespuestaCSF refused = (RespuestaCSF) call("enviarTrama", icsf, "<x/>");
			assertNull(refused.getRespuesta());
			assertEquals("Z0090", refused.getCodigoError());

			write(root + "/envios/Terminal01/subida/a.xml", "<Trama>1</Trama>");
			pass(icsf);
			assertTrue(new File(root + "/envios/Terminal01/subida/a.xml").exists());
			assertFalse(new File(root + "/envios/Terminal01/descarga/a.xml").exists());
		}

		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			ICSF.settings.set("port_csf", String.valueOf(silent.getLocalPort()));
			// The silent server accepts connections but never answers, so the read times out and
			// the answer carries Z0007.
			ICSF.settings.set("timeOutRead", "300");
			RespuestaCSF timedOut = (RespuestaCSF) call("enviarTrama", icsf, "<x/>");
			assertNull(timedOut.getRespuesta());
			assertEquals("Z0007", timedOut.getCodigoError());
			// the timed-out request's socket is closed, so its stream ends after the request
			try (Socket accepted = silent.accept()) {
				// If the program left its socket open, read would block, and the 2 s timeout would
				// throw and fail the test.
				accepted.setSoTimeout(2000);
				InputStream in = accepted.getInputStream();
				while (in.read() != -1) {
				}
			}
		}
	}

	@Test
	public void answerParsingRules() throws Exception {
		String reply = "<soap:Body><out><EncabezadoMensaje><Codigo>12</Codigo></EncabezadoMensaje></out></soap:Body>";
		assertEquals(12, call("parseResultCode", null, reply));
		// An empty Codigo element parses as 0 rather than throwing.
		assertEquals(0, call("parseResultCode", null, "<EncabezadoMensaje><Codigo></Codigo></EncabezadoMensaje>"));
		assertEquals("<EncabezadoMensaje><Codigo>12</Codigo></EncabezadoMensaje>", call("extractTagValue", null, reply, "out", true));
		// A tag that is absent yields an empty string, not null.
		assertEquals("", call("extractTagValue", null, reply, "Mensaje", true));
	}

	@Test
	public void settingsRules() {
		SettingsStore settings = new SettingsStore();
		settings.set("fileShipment", "15");
		// fileShipment is clamped to the range 1 to 10: 15 becomes 10 and 0 becomes 1.
		assertEquals("10", settings.get("fileShipment"));
		settings.set("fileShipment", "0");
		assertEquals("1", settings.get("fileShipment"));
		settings.set("host", "csf.primary.example");
		settings.set("host", "csf.other.example");
		// The second host value is rejected and the get returns null, so a rejected value clears
		// the previous one instead of keeping it.
		assertNull(settings.get("host"));
		settings.set("host", "Csf.SECONDARY.example");
		// This host is accepted despite its mixed case and is stored exactly as written.
		assertEquals("Csf.SECONDARY.example", settings.get("host"));
		settings.set("userBiller", "usuarioFacturador");
		assertEquals("usuarioFacturador", settings.get("userBiller"));
		// An unknown key returns a fixed message rather than null, so callers cannot test for
		// null.
		assertEquals("No se encontro la variable", settings.get("unknown"));
		// Fresh String instances show that keys are compared by content, not by identity.
		settings.set(new String("unity"), "C:");
		assertEquals("C:", settings.get(new String("unity")));
	}

	@Test
	public void sequenceNumbersStartAtOne() throws Exception {
		assertEquals(Long.valueOf(1), call("nextSequence", new ICSF()));
	}

	@Test
	public void logHousekeeping() throws Exception {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		File old = new File(ICSF.logPath, "old.log");
		File fresh = new File(ICSF.logPath, "fresh-log-file.log");
		File dated = new File(ICSF.logPath, "2020-01-01_10_log_ICSF.log");
		File current = new File(ICSF.logPath, today + "_10_log_ICSF.log");
		for (File f : new File[] { old, fresh, dated, current }) {
			f.createNewFile();
		}
		// Sets the file back 40 days, old enough for the cleanup, while fresh keeps its current
		// time.
		old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		// The named-date file gets a current time, so its deletion below must come from the date
		// in its name, not from its timestamp.
		dated.setLastModified(System.currentTimeMillis());

		// Off Windows the 4-hourly cleanup stays off.
		pass(new ICSF());
		assertTrue(old.exists());

		ICSF.osName = "windows 10";
		ICSF.active = true;
		pass(new ICSF());
		assertFalse(old.exists());
		assertTrue(fresh.exists());

		// The 15000th pass deletes logs named by a date older than 15 days.
		ICSF icsf = new ICSF();
		// From 14998 the next pass counts to 14999 and the one after reaches 15000, which runs the
		// date-name cleanup and resets the counter to 0.
		icsf.callCount = 14998;
		pass(icsf);
		assertTrue(dated.exists());
		pass(icsf);
		assertFalse(dated.exists());
		assertTrue(current.exists());
		assertEquals(Integer.valueOf(0), icsf.callCount);
	}

	@Test
	public void registryValueIsReadThroughReg() {
		String key = "HKLM\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\{56976C696461646F72-6465-436F6D7061A46961}_is1";
		assertEquals("3.0.7", RegistryReader.queryRegistry(key, "DisplayVersion"));
		assertNull(RegistryReader.queryRegistry(key, "Missing"));
		assertEquals("C:\\Program Files (x86)\\ICSF\\ICSF\\", RegistryReader.queryRegistry(key, "InstallLocation"));
		// Runs the collector on the calling thread; the non-ASCII text shows the stream is decoded
		// as UTF-8.
		StreamCollector collector = new StreamCollector(new ByteArrayInputStream("Año".getBytes(StandardCharsets.UTF_8)));
		collector.run();
		assertEquals("Año", collector.getOutput());
	}
}
