package gui.componentes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/** Barra de progreso de una ventana de trabajo; su maximo cubre tres intentos de 1000.
 */
public class BarraEstado {

	private ProgressBar pb;

	/** @param ancho Porcentaje del ancho de la ventana que ocupa la barra.
	 */
	public BarraEstado(Shell shell, int ancho) {
		pb = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		pb.setMaximum(3000);
		pb.setBounds(10, 10, (shell.getClientArea().width - 20) * ancho / 100, 20);
	}

	public ProgressBar getPb() {
		return pb;
	}
}
