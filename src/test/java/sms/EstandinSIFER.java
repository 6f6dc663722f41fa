package sms;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/** Ayuda de las pruebas: arranca una vez el stand-in de stubs/ y crea homes temporales con una copia de conf/.
 */
public class EstandinSIFER {

	public static final String USUARIO = "12345678-9", CLAVE = "sifer";

	private static int puerto = 0;

	/**
	 * Synchronized so that only one server process is started; later calls reuse its port.
	 */
	public static synchronized int puerto() throws Exception {
		if (puerto == 0) {
			// Port 0 lets the system choose a free port; it is closed at once so the child process
			// can bind it.
			ServerSocket libre = new ServerSocket(0);
			int p = libre.getLocalPort();
			libre.close();
			final Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorSIFER.java", "" + p).inheritIO().start();
			// The child JVM is destroyed when the test JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
			// Retries a connection every 100 ms; gives up after about 30 seconds or as soon as the
			// process has exited.
			for (int i = 0; puerto == 0; i++) {
				try {
					new Socket("localhost", p).close();
					puerto = p;
				} catch (Exception e) {
					if (i > 300 || !stub.isAlive()) throw new Exception("No arranca el stand-in SIFER");
					Thread.sleep(100);
				}
			}
		}
		return puerto;
	}

	/** Home temporal con la copia de conf/ apuntando al puerto dado.
	 */
	public static String nuevoHome(int puertoServidor) throws Exception {
		File home = Files.createTempDirectory("sifer").toFile();
		new File(home, "conf").mkdirs();
		// Copies the repository's conf/datos-servidor.xml, changing only the server of the first
		// SOAP connection.
		documentWrapper servidor = new documentWrapper(new File("conf/datos-servidor.xml"));
		servidor.getContainer("conexiones-soap").getItem(0).setAttribute("servidor", "localhost:" + puertoServidor);
		servidor.saveToFile(new File(home, "conf/datos-servidor.xml"));
		Files.copy(new File("conf/privados.xml").toPath(), new File(home, "conf/privados.xml").toPath());
		return home.getPath();
	}

	/** Home temporal que apunta al stand-in, con su usuario guardado.
	 */
	public static String nuevoHome() throws Exception {
		String home = nuevoHome(puerto());
		documentWrapper privados = new documentWrapper(new File(home, "conf/privados.xml"));
		// Writes the test user's login and password into the copied privados.xml.
		privados.setAttribute("login", USUARIO);
		privados.setAttribute("clave", CLAVE);
		privados.saveToFile(new File(home, "conf/privados.xml"));
		return home;
	}
}
