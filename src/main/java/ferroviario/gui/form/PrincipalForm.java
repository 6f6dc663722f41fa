/*
 * Runs the startup step in Start.main, then shows a small window on the same thread with two
 * buttons that call into Start and report the outcome in a dialog. "Enviar documentos" calls
 * procesaEntrada with this shell; "Procesar pendientes" calls procesaPendientes and then counts
 * the documents in three folders. The window keeps dispatching events until it is closed.
 */
package ferroviario.gui.form;

import ferroviario.gui.form.actions.VersionAction;

import gui.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.CarpetaDoc;
import sms.soap.Start;

/** Ventana principal: envia los documentos de mensajes y procesa los pendientes.
 *  Usa el Display que aun tiene la ventana de inicio y retorna al cerrarse.
 */
public class PrincipalForm {

	public static void main(String[] args) {
		final Start start = new Start();
		start.main(args);

		// Display.getCurrent returns null when this thread has no Display, so start.main must
		// create one first.
		Display display = Display.getCurrent();
		final Shell shell = new Shell(display, SWT.CLOSE|SWT.MIN);
		shell.setSize(370, 130);
		shell.setText("::: "+VersionAction.getNmSistema()+VersionAction.getTpVersion()+":::");
		shell.setImage(new Image(display,"src/img/logo_ventana_smdt_16px.gif"));
		Util.centraVentana(shell);

		Button enviar = new Button(shell, SWT.PUSH|SWT.CENTER);
		enviar.setText("Enviar documentos");
		enviar.setBounds(20, 30, 150, 25);
		enviar.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				try {
					int envio = start.procesaEntrada(shell);
					// Only a return value of 1 counts as sent; any other value shows the "none
					// sent" text.
					mensaje(shell, envio == 1 ? "Documentos enviados al servidor." : "No se envió ningún documento.");
				} catch (Exception e) {
					mensaje(shell, "Error enviando documentos: " + e.getMessage());
				}
			}
		});

		Button pendientes = new Button(shell, SWT.PUSH|SWT.CENTER);
		pendientes.setText("Procesar pendientes");
		pendientes.setBounds(190, 30, 150, 25);
		pendientes.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				try {
					start.procesaPendientes();
					// The counts are read after processing returns, so they show the folders as
					// processing left them.
					mensaje(shell, "Documentos pendientes: " + cuenta("pendientes") + ", terminados: " + cuenta("terminados") + ", rechazados: " + cuenta("rechazados") + ".");
				} catch (Exception e) {
					mensaje(shell, "Error procesando pendientes: " + e.getMessage());
				}
			}
		});

		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	private static int cuenta(String carpeta) {
		// For example, "rechazados" is counted in sms_home + "/xml/rechazados".
		return new CarpetaDoc(carpeta, Start.sms_home + "/xml/" + carpeta).getNumeroDocumentos();
	}

	private static void mensaje(Shell shell, String texto) {
		MessageBox msg = new MessageBox(shell, SWT.ICON_INFORMATION|SWT.YES);
		msg.setText(VersionAction.getNmSistema());
		msg.setMessage(texto);
		msg.open();
	}
}
