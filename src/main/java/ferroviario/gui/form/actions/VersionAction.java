package ferroviario.gui.form.actions;

/** Datos de la version de este programa y del servicio SOAP al que se conecta.
 */
public class VersionAction {

	public static String getNmSistema() {
		return "SIFER";
	}

	public static String getTpVersion() {
		return " v1.0 ";
	}

	public static String getNivel() {
		return "1";
	}

	public static String getMod() {
		return "0";
	}

	public static String getCorr() {
		return "0";
	}

	public static String getEstado() {
		return "PRODUCCION";
	}

	public static String getServiceName() {
		return "/soap/servlet/rpcrouter";
	}

	public static String getUri() {
		return "urn:sifer";
	}
}
