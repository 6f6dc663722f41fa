/*
 * Represents one XML document, built either from a file whose name encodes server code, document
 * type, version, an optional action letter and a reference number, or from an already parsed XML
 * wrapper. The file constructor splits the name, decodes escaped characters in the reference and
 * looks up the document type in a Config loaded from Start.sms_home. The XML is parsed lazily by
 * getDocXML and cached in docXML, which agregaItemControl, getNombreArchivo and esPrimerEnvio all
 * read. getNombreArchivo rebuilds a name in the same layout, escaping reserved characters with
 * transformaNumeroRefANombreArchivo, the reverse of transformaNombreArchivoANumeroRef.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class Documento {
	private File archivoOrigen = null;
	private documentWrapper docXML = null;
	private String codigoServidor, codigoTipoDocumento, numeroReferencia, version;
	private String tipoAccion = null;
	private TipoDocumento tipoDocumento = null;
	private CarpetaDoc enCarpeta = null;

	// El nombre del archivo tiene la forma servidor-tipo-version[-accion]-referencia[-extra...].ext
	public Documento(File archivo, CarpetaDoc enCarpeta) throws Exception {
		
		this.archivoOrigen = archivo;
		// Drops the last four characters, assuming a dot plus three-letter extension such as
		// ".xml"; a name shorter than four characters makes substring throw.
		String nombreSinExtension = archivo.getName().substring(0,(archivo.getName().length()-4));
		StringTokenizer stok = new StringTokenizer(nombreSinExtension,"-");
		int i = 0;
		String t;
		String acciones = "IMANV";
		while (stok.hasMoreTokens()){
			// The counter stops at 5, so tokens after the reference hit no case and are ignored;
			// "S1-FAC-1-A-123-(x).xml" gives server S1, type FAC, version 1, action A and
			// reference 123.
			i = (i>=5) ? 5 :(i+1);
			t = stok.nextToken();
			switch(i){
				case 1: this.codigoServidor = t;break;
				case 2: this.codigoTipoDocumento = t;break;
				case 3: this.version = t;break;
				case 4: 
						// A one-letter token from "IMANV" is taken as the action and the following
						// token becomes the reference; any other fourth token is the reference
						// itself.
						if (t != null && t.length()==1 && acciones.indexOf(t)>=0){
							this.tipoAccion = t;
							if (stok.hasMoreTokens()) t = stok.nextToken();
							else t = null;
						}
						if (t != null)this.numeroReferencia = t;
						break;
			}
		}
		// Fewer than four tokens, or an action with nothing after it, leaves no reference and
		// rejects the name.
		if (i<4 || this.numeroReferencia == null) throw new Exception("\tEl nombre del archivo '"+ archivo.getName() +"' esta mal formado");
		this.numeroReferencia = transformaNombreArchivoANumeroRef(this.numeroReferencia);
		Config conf = new Config(Start.sms_home);
		if (conf == null) throw new Exception("\tNo se encuentra el servidor " + this.codigoServidor);
		// Only the type code and version take part in the lookup; the server code appears only in
		// the error message.
		this.tipoDocumento = conf.getTipoDocumento(this.codigoTipoDocumento, this.version, conf.getDoc());
		if (this.tipoDocumento==null) throw new Exception("\tNo se encuentra el tipo de documento " + this.codigoTipoDocumento + " version " + this.version + " en el servidor " + this.codigoServidor);
		this.enCarpeta = enCarpeta;
	}
	/**
	 * A missing or empty "numero-referencia" becomes the placeholder "[ref]", which
	 * getNombreArchivo later replaces with the type's next number; archivoOrigen stays null, so
	 * getFileSrc needs setArchivoOrigen first.
	 */
	public Documento(TipoDocumento tipoDoc, documentWrapper XML) {
		this.tipoDocumento = tipoDoc;
		this.codigoTipoDocumento = tipoDoc.getCodigo();
		this.version = tipoDoc.getVersion();
		String numero = XML.getAttribute("numero-referencia");
		if (numero == null || numero.length() == 0)
			numero = "[ref]";
		this.numeroReferencia = numero;
		this.docXML = XML;
		this.codigoServidor = tipoDoc.getNombreServidor();
	}
	public Documento(Config c, documentWrapper XML) {
		// If no type matches the XML's doc type and version, the delegated constructor gets null
		// and fails on getCodigo.
		this(c.getTipoDocumento(XML.getDocType(),XML.getVersion()), XML);
	}
	public String getFileSrc() {
		return this.archivoOrigen.getName();
	}
	public documentWrapper getDocXML() throws Exception {
		// Once cached, the wrapper is returned without re-reading, so a later setArchivoOrigen
		// does not reload the XML; with neither a wrapper nor a file, null is returned.
		if (this.docXML != null)
			return this.docXML;
		try {
			if (this.archivoOrigen != null) {
				this.docXML = new documentWrapper(this.archivoOrigen);
			}

		} catch (Exception E) {
			throw new Exception("\tEl archivo con el documento XML esta mal formado:\n" + E.getMessage());
		}
		return this.docXML;
	}
	/**
	 * Each call appends a new control item, creating the "Control" container with items named
	 * "item-control" if absent, and returns an empty "Detalles" container for the caller to fill.
	 */
	public AttrContainer agregaItemControl(String operacion, String estado) throws Exception {
		AttrContainer cntControl = this.getDocXML().getContainer("Control");
		if (cntControl == null) cntControl = this.getDocXML().addContainer("Control","item-control");
		ContainerItem itemControl = cntControl.addItem();
		itemControl.setAttribute("fecha-hora-local",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime()));
		if (operacion!=null) itemControl.setAttribute("operacion",operacion);
		if (estado!=null) itemControl.setAttribute("estado",estado);
		return itemControl.addContainer("Detalles","detalle");
	}
	public String getNumeroReferencia() {
		return numeroReferencia;
	}
	// Reemplaza cada secuencia ".(codigo)." por el caracter con ese codigo
	public static String transformaNombreArchivoANumeroRef(String nombreArchivo) {
		StringBuffer ret = new StringBuffer("");
		int p, p2, i=0;
		// i marks the start of text not yet copied; "A.(45).B" becomes "A-B".
		for (p = nombreArchivo.indexOf(".("); p>=0; p = nombreArchivo.indexOf(".(",i)) {
			ret.append(nombreArchivo.substring(i,p));
			p2 = nombreArchivo.indexOf(").",p);
			if (p2 > 0) {
				i = p2 + 2;
				String stCod = nombreArchivo.substring(p+2,p2);
				try {
					int cod = Integer.valueOf(stCod).intValue();
					char c = (char) cod;
					ret.append(c);

				} catch (Exception E) {
					E.printStackTrace();
					return "NOMBRE DE ARCHIVO INVALIDO";
				}
			} else { i = p; break; }

		}
		ret.append(nombreArchivo.substring(i));
		return ret.toString();
	}
	public String getNombreArchivo(){
		String accion = null;
		try{
			// The XML attribute overrides the reference from the constructor; a generated number
			// is written back so later calls reuse it.
			String nuevoNumeroReferencia = this.getDocXML().getAttribute("numero-referencia");
			if (nuevoNumeroReferencia != null) this.numeroReferencia = nuevoNumeroReferencia;
			if (this.numeroReferencia == null || this.numeroReferencia.length()==0 || this.numeroReferencia.equals("[ref]")) {
				this.numeroReferencia = this.getTipoDocumento().siguienteNumero()+"";
				this.getDocXML().setAttribute("numero-referencia", this.numeroReferencia);
			}
			if (this.getDocXML().getAttribute("tipo-accion") != null) accion = this.getDocXML().getAttribute("tipo-accion");
			// Action "I" is left out of the name, the same as no action, matching esPrimerEnvio.
			if (accion != null && accion.equals("I")) accion = null;
		}catch(Exception E){E.printStackTrace();}
		String infoExtra = null;
		if (accion==null) {
			Vector atributosExtra = this.getTipoDocumento().getAtributosExtra();
			if (atributosExtra != null && atributosExtra.size()>0)
			for (int i = 0; i<atributosExtra.size(); i++) {
				String nombre = (String)atributosExtra.elementAt(i);
				String valor = null;
				try {
					valor = this.getDocXML().getAttribute(nombre);
					if (valor == null)
						valor = this.getDocXML().getContainer(nombre).size() + " " + nombre;
				}catch(Exception E){valor=null;}
				if (valor == null) valor = "{" + nombre + " ?" + "}";
				valor = "(" + valor + ")";
				// Values are parenthesized and joined by "-", giving e.g. "S1-FAC-1-123-(ABC)-(3
				// Lineas).xml".
				if (infoExtra==null)infoExtra = valor;
				else infoExtra += "-" + valor;
			}
		}
		String numRef = transformaNumeroRefANombreArchivo(this.numeroReferencia);
		return this.codigoServidor + "-" + this.codigoTipoDocumento + "-" + this.version +(accion==null?"":"-"+accion) + "-" + numRef + (infoExtra!=null && infoExtra.trim().length()>0 ? "-" + infoExtra : "") + ".xml";
	}
	// Reemplaza los caracteres de conv por la secuencia ".(codigo)."
	public static String transformaNumeroRefANombreArchivo(String numeroRef) {
		StringBuffer ret = new StringBuffer("");
		for (int i=0; i<numeroRef.length(); i++) {
			char c = numeroRef.charAt(i);
			boolean convertido = false;
			for (int j = 0; j<conv.length; j++)
				if (c == conv[j]) {
					convertido = true;
					// The decimal char code is written, so "A-1" becomes "A.(45).1".
					String conversion = ".(" + ((int)c) + ").";
					ret.append(conversion);
					break;
				}
			if (!convertido)
				ret.append(c);
		}
		return ret.toString();
	}
	public boolean esPrimerEnvio() {
		try{
			String tipoAccion = this.getDocXML().getAttribute("tipo-accion");
			// Missing "tipo-accion" or "I" counts as a first send; load errors print and give
			// false.
			if (tipoAccion == null || tipoAccion.equals("I"))return true;
			else
				return false;
		}catch(Exception E){E.printStackTrace();}
		return false;
	}
	// Caracteres que no pueden aparecer tal cual en el nombre del archivo
	private static char conv[] = { '-', '/', '*', '+', '?', ':', '\\', '=', ',', ';', '\'', '"', '[', ']', '<', '>', '%', '&'
	};
	/**
	 * @return Returns the tipoDocumento.
	 */
	public TipoDocumento getTipoDocumento() {
		return tipoDocumento;
	}
	/**
	 * @return Returns the version.
	 */
	public String getVersionTipoDocumento() {
		return version;
	}
	/**
	 * @return Returns the codigoTipoDocumento.
	 */
	public String getCodigoTipoDocumento() {
		return codigoTipoDocumento;
	}
	/**
	 * @return Returns the archivoOrigen.
	 */
	public File getArchivoOrigen() {
		return archivoOrigen;
	}
	/**
	 * @param archivo The archivoOrigen to set.
	 */
	public void setArchivoOrigen(File archivo) {
		this.archivoOrigen = archivo;
	}
	/**
	 * @param enCarpeta The enCarpeta to set.
	 */
	public void setCarpeta(CarpetaDoc enCarpeta) {
		this.enCarpeta = enCarpeta;
	}
	/**
	 * @return Returns the codigoServidor.
	 */
	public String getCodigoServidor() {
		return codigoServidor;
	}
	public CarpetaDoc getCarpeta() {
		// Null unless a folder was passed to the file constructor or set through setCarpeta.
		return this.enCarpeta;
	}
}
