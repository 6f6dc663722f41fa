/*
 * Drives the SWT application end to end against the test server from EstandinSIFER. It covers the
 * login window, the return codes of user validation, and creaEmisorConf leaving no file when a
 * query has no record. main runs on its own thread. The test thread touches widgets only through
 * syncExec and asyncExec, polling for visible buttons by their text.
 */
package sms.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.net.ServerSocket;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import sms.EstandinSIFER;
import sms.soap.Start;

public class SIFERv10Test {

	/**
	 * Display owned by the GUI thread, found after main starts; boton depends on it being set.
	 */
	private Display display;

	/** Espera una ventana abierta con un boton de ese texto y lo retorna.
	 */
	private Button boton(final String texto) throws Exception {
		// One-slot array so the lambda run on the GUI thread can hand the button back.
		final Button[] encontrado = new Button[1];
		// Polls every 100 ms for up to 20 seconds and returns null if no visible shell has such a
		// button as a direct child.
		for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin && encontrado[0] == null; ) {
			Thread.sleep(100);
			display.syncExec(() -> {
				for (Shell s : display.getShells())
					for (Control c : s.getChildren())
						if (c instanceof Button && ((Button)c).getText().equals(texto) && s.isVisible()) encontrado[0] = (Button)c;
			});
		}
		return encontrado[0];
	}

	@Test(timeout = 60000)
	public void iniciaSesionYAbreLaVentanaPrincipal() throws Exception {
		// Home pointing at the test server whose privados.xml gets no login or clave written here;
		// after login the test expects both saved.
		String home = EstandinSIFER.nuevoHome(EstandinSIFER.puerto());
		System.setProperty("sifer.home", home);
		Thread gui = new Thread(() -> SIFERv10.main(new String[0]));
		gui.start();
		while ((display = Display.findDisplay(gui)) == null) Thread.sleep(100);
		final Button iniciar = boton("Iniciar");
		display.syncExec(() -> {
			Control[] c = iniciar.getShell().getChildren();
			int campo = 0;
			// Fills the first Text child with the user and the second with the password, in child
			// order.
			for (int i = 0; i < c.length && campo < 2; i++) {
				if (c[i] instanceof Text) ((Text)c[i]).setText(campo++ == 0 ? EstandinSIFER.USUARIO : EstandinSIFER.CLAVE);
			}
		});
		// asyncExec leaves this thread free to keep polling for the next window while the click's
		// listeners run.
		display.asyncExec(() -> iniciar.notifyListeners(SWT.Selection, new Event()));
		final Button enviar = boton("Enviar documentos");
		assertNotNull(enviar);

		documentWrapper privados = new documentWrapper(new File(home, "conf/privados.xml"));
		assertEquals(EstandinSIFER.USUARIO, privados.getAttribute("login"));
		assertEquals(EstandinSIFER.CLAVE, privados.getAttribute("clave"));
		// Logging in is also expected to have written conf/emisor.xml with the emitter's name from
		// the server.
		assertEquals("Ferrocarril Andino S.A.", new documentWrapper(new File(home, "conf/emisor.xml")).getAttribute("nombre"));

		// Closing the main window must let main end, so the GUI thread finishes within ten
		// seconds.
		display.syncExec(() -> enviar.getShell().close());
		gui.join(10000);
		assertFalse(gui.isAlive());
	}

	@Test
	public void validacionDelUsuario() throws Exception {
		Start start = new Start();
		start.main(new String[] { EstandinSIFER.nuevoHome(), null });
		// Codes asserted: 1 with the saved user, 0 with a wrong password, 3 for the next account,
		// and 2 below when no server listens.
		assertEquals(1, start.isUserValido());
		assertEquals(0, start.isUserValido(EstandinSIFER.USUARIO, "otra"));
		assertEquals(3, start.isUserValido("11111111-1", "vencida"));

		// Tras un intento por proxy, el siguiente sin proxy usa el home dado
		start.main(new String[] { "-p", EstandinSIFER.nuevoHome(), null });
		start = new Start();
		start.main(new String[] { EstandinSIFER.nuevoHome(), null });
		assertEquals(1, start.isUserValido());

		// Binds and releases a free port so the home points to a port with nothing listening.
		ServerSocket libre = new ServerSocket(0);
		libre.close();
		start.main(new String[] { EstandinSIFER.nuevoHome(libre.getLocalPort()), null });
		assertEquals(2, start.isUserValido());
	}

	@Test
	public void emisorSinRegistroNoCambiaElArchivo() throws Exception {
		// creaEmisorConf returns before any network use here, so the port in the home is never
		// contacted.
		Start.sms_home = EstandinSIFER.nuevoHome(8089);
		Vector datos = new Vector();
		datos.add("cabecera");
		// Only the header, so a size below 2 returns without writing.
		ferroviario.gui.util.Util.creaEmisorConf(datos);
		datos.add("error");
		// With error present it also returns early, so no emitter file appears.
		ferroviario.gui.util.Util.creaEmisorConf(datos);
		assertFalse(new File(Start.sms_home, "conf/emisor.xml").exists());
	}
}
