package ferroviario.gui.util;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.Start;

public class Util {

	private static final String[] DATOS_EMISOR = { "nombre", "nacionalidad", "tpId", "valorId", "direccion", "cdPais" };

	/** Crea Archivo de Configuracion de Emisor por defecto, conf/emisor.xml, con el primer registro de datos.
	 *  Si no hay registro o la consulta dio error el archivo queda como estaba.
	 */
	public static void creaEmisorConf(Vector datos) {
		if (datos.contains("error") || datos.size() < 2) return;
		try {
			Hashtable reg = (Hashtable)datos.elementAt(1);
			documentWrapper emisor = new documentWrapper("emisor", "1.0");
			for (int i=0; i<DATOS_EMISOR.length; i++) {
				if (reg.get(DATOS_EMISOR[i]) != null) emisor.setAttribute(DATOS_EMISOR[i], (String)reg.get(DATOS_EMISOR[i]));
			}
			emisor.saveToFile(new File(Start.sms_home + "/conf/emisor.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Avisa si el servidor informa, para el estado dado, una version mas nueva que nivel.mod.corr.
	 */
	public static void verificaVersionSistema(Shell shell, int nivel, int mod, int corr, Vector datos, String estado) {
		Enumeration e = datos.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (!(o instanceof Hashtable) || !estado.equals(((Hashtable)o).get("estado"))) continue;
			Hashtable reg = (Hashtable)o;
			int[] servidor = { Integer.parseInt((String)reg.get("nivel")), Integer.parseInt((String)reg.get("modificaciones")), Integer.parseInt((String)reg.get("correcciones")) };
			int dif = servidor[0] != nivel ? servidor[0] - nivel : servidor[1] != mod ? servidor[1] - mod : servidor[2] - corr;
			if (dif <= 0) return;
			MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);
			msg.setText(shell.getText());
			msg.setMessage("Existe una nueva versión del sistema: " + servidor[0] + "." + servidor[1] + "." + servidor[2] + ". Su versión es " + nivel + "." + mod + "." + corr + ".");
			msg.open();
			return;
		}
	}
}
