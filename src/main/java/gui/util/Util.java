package gui.util;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

public class Util {

	/** Retorna el directorio Home del programa: la propiedad sifer.home, o el directorio de trabajo.
	 */
	public static String getPATH() {
		return System.getProperty("sifer.home", System.getProperty("user.dir"));
	}

	/** Centra la ventana en el monitor principal.
	 */
	public static void centraVentana(Shell shell) {
		Rectangle bounds = shell.getDisplay().getPrimaryMonitor().getBounds();
		Rectangle rect = shell.getBounds();
		shell.setLocation(bounds.x + (bounds.width - rect.width) / 2, bounds.y + (bounds.height - rect.height) / 2);
	}

	/** Formatea un RUT: 12345678-9 queda 12.345.678-9.
	 */
	public static String formateaRut(String rut) {
		if (rut == null) return null;
		int guion = rut.indexOf("-");
		String numero = guion >= 0 ? rut.substring(0, guion) : rut;
		StringBuffer ret = new StringBuffer(numero);
		for (int i = numero.length() - 3; i > 0; i -= 3) {
			ret.insert(i, ".");
		}
		return ret + (guion >= 0 ? rut.substring(guion) : "");
	}
}
