/* Stand-in del servicio web SIFER de Aduanas: un reemplazo pequeno que trabaja de verdad sobre sus datos,
 * para probar el cliente sin el servidor real. Responde los POST SOAP 1.1 RPC en /soap/servlet/rpcrouter
 * como los lee Apache SOAP 2.x. Guarda en memoria cada version de documento recibida y toma usuarios,
 * emisores, software y catalogos de stubs/datos-sifer.xml.
 * Uso, desde la raiz del repositorio: java stubs/ServidorSIFER.java [puerto]   (8089 por defecto, en loopback)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Deflater;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ServidorSIFER {

	private static Element datos;

	/** Cada version de documento recibida: sus atributos mas los campos del servidor. */
	private static Vector<Hashtable<String, String>> versiones = new Vector<>();

	private static int ultimoIdServidor = 1000, ultimaImagen = 0;

	/** Filtros de las consultas, en el orden de sus parametros tras usuario y clave:
	 *  desde y hasta acotan la fecha, los demas comparan el campo del mismo nombre. */
	private static final Hashtable<String, String[]> FILTROS = new Hashtable<>();
	static {
		FILTROS.put("getDocsTramitadosxFecha", new String[] { "desde", "hasta", "tpDoc", "version" });
		FILTROS.put("getDocsTramitadosxEstado", new String[] { "desde", "hasta", "tpDoc", "version", "estado" });
		FILTROS.put("getDocTramitadoxNro", new String[] { "nroRef", "tpDoc", "version", "idImagen", "tipoAccion" });
		FILTROS.put("getDocTramitadoHist", new String[] { "nroRef", "tpDoc", "version" });
		FILTROS.put("getTIFxNro", new String[] { "nroRef", "tpDoc", "version" });
		FILTROS.put("getTIFxFecha", new String[] { "desde", "hasta", "tpDoc", "version" });
		FILTROS.put("getTIFxEstado", new String[] { "desde", "hasta", "tpDoc", "version", "estado" });
		FILTROS.put("getXMLDocAprobado", new String[] { "idServ" });
		FILTROS.put("getXMLDocAprobadoxId", new String[] { "idServ", "idImagen" });
		FILTROS.put("getXMLDocRechazado", new String[] { "nroRef", "tpDoc", "version" });
		FILTROS.put("getLogDocRechazado", new String[] { "nroRef", "tpDoc" });
		FILTROS.put("getDocStatus", new String[] { "nroRef" });
	}

	private static final String[] CAMPOS_DOC = { "nroRef", "estado", "idServ", "fecha", "nroRefOrig", "fcAceptacion", "version",
		"nmNave", "tipoAccion", "situacion", "idImagen", "codEstado", "fcEfectiva" };

	private static final String[] CAMPOS_TIF = { "nroAcp", "fecha", "idServ", "tipoAccion", "codEstado", "nroVagon", "pesoNeto",
		"pesoBruto", "cantBultos", "estado", "transito" };

	public static void main(String[] args) throws Exception {
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		datos = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/datos-sifer.xml")).getDocumentElement();
		HttpServer servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/soap/servlet/rpcrouter", ServidorSIFER::atiende);
		servidor.start();
		System.out.println("Stand-in SIFER escuchando en http://localhost:" + puerto + "/soap/servlet/rpcrouter");
	}

	private static void atiende(HttpExchange http) {
		String cuerpo;
		int estado = 200;
		String metodo = "";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element body = hijos(f.newDocumentBuilder().parse(http.getRequestBody()).getDocumentElement()).lastElement();
			Element llamada = hijos(body).firstElement();
			metodo = llamada.getLocalName();
			Vector<String> p = new Vector<>();
			for (Element e : hijos(llamada)) p.add(e.getTextContent());
			cuerpo = "<ns1:" + metodo + "Response xmlns:ns1=\"urn:sifer\" SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
				+ responde(metodo, p) + "</ns1:" + metodo + "Response>";
		} catch (Exception e) {
			estado = 500;
			cuerpo = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escapa(metodo + ": " + e.getMessage())
				+ "</faultstring></SOAP-ENV:Fault>";
		}
		try {
			byte[] r = ("<?xml version='1.0' encoding='UTF-8'?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n<SOAP-ENV:Body>\n" + cuerpo + "\n</SOAP-ENV:Body>\n</SOAP-ENV:Envelope>\n")
				.getBytes(StandardCharsets.UTF_8);
			http.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			http.sendResponseHeaders(estado, r.length);
			OutputStream out = http.getResponseBody();
			out.write(r);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Ejecuta el metodo con sus parametros y retorna el elemento return de la respuesta. */
	private static synchronized String responde(String metodo, Vector<String> p) throws Exception {
		if (metodo.equals("validaUser")) {
			Element u = usuario(p.get(0), p.get(1));
			return texto(u == null ? "false" : u.getAttribute("vigente").equals("si") ? "true" : "op_no_vigente");
		}
		if (metodo.equals("getDocumentStatus")) {
			autentica(p.get(2), p.get(3));
			return texto(estadoDocumento(p.get(0), p.get(1)));
		}
		Element u = autentica(p.get(0), p.get(1));
		String p2 = p.size() > 2 ? p.get(2) : null;
		Vector<Hashtable<String, String>> encontradas = FILTROS.containsKey(metodo) ? filtra(FILTROS.get(metodo), p) : null;
		switch (metodo) {
		case "enviaDocumento":
			return texto(recibe(p.get(3)));
		case "getXMLDocumento":
			for (int i = versiones.size() - 1; i >= 0; i--) {
				if (versiones.get(i).get("idServ").equals(p2) && versiones.get(i).get("estado").equals("Aprobado")) return texto(versiones.get(i).get("xml"));
			}
			return texto("<respuesta Estado=\"Error\" Mensaje=\"No existe un documento aprobado con id " + escapa(p2) + "\"/>");
		case "getDocsTramitadosxFecha": case "getDocsTramitadosxEstado": case "getDocTramitadoxNro": case "getDocTramitadoHist":
			return comprimido(registros(encontradas, CAMPOS_DOC));
		case "getTIFxNro": case "getTIFxFecha": case "getTIFxEstado":
			return comprimido(registros(encontradas, CAMPOS_TIF));
		case "getXMLDocAprobado": case "getXMLDocAprobadoxId": case "getXMLDocRechazado":
			String estado = metodo.equals("getXMLDocRechazado") ? "Rechazado" : "Aprobado", xml = "";
			for (Hashtable<String, String> v : encontradas) if (v.get("estado").equals(estado)) xml = v.get("xml");
			return comprimido(xml);
		case "getLogDocRechazado":
			String log = "";
			for (Hashtable<String, String> v : encontradas) if (v.get("estado").equals("Rechazado")) log += (log.isEmpty() ? "" : "###") + v.get("motivo");
			return texto(log);
		case "getDocStatus":
			String codigo = encontradas.isEmpty() ? "0" : "3";
			for (Hashtable<String, String> v : encontradas) if (v.get("estado").equals("Aprobado")) codigo = "2";
			return texto(codigo);
		case "getTPDocEnvio":
			return texto(lista(catalogo("tipo-documento", null, null), "codigo", "version", "descripcion"));
		case "getPaises":
			return comprimido(lista(catalogo("pais", null, null), "pais", "id_pais", "cod_pais"));
		case "getIATA":
			return comprimido(lista(catalogo("iata", "codigopais", p2), "descripcion", "valor", "codigopais"));
		case "getPaisesFerroviariotoXML":
			return comprimido(registros(catalogo("pais", null, null), null));
		case "getONUFerroviario":
			return comprimido(registros(catalogo("onu", "cod_pais", p2), null));
		case "getGlosasIATA":
			Vector<Hashtable<String, String>> glosas = new Vector<>();
			for (String c : p2.split("[^A-Za-z0-9]+")) glosas.addAll(catalogo("iata", "valor", c));
			return comprimido(registros(glosas, null));
		case "getOperadores":
			return comprimido(registros(catalogo("operador", "tpOp", p2), null));
		case "getInfoEmisor":
			return comprimido(registros(catalogo("emisor", "id", u.getAttribute("emisor")), null));
		case "getVersionSMDT":
			Vector<Hashtable<String, String>> software = new Vector<>();
			for (Hashtable<String, String> s : catalogo("software", "codSoft", p2)) if (s.get("estado").equals(p.get(3))) software.add(s);
			return comprimido(registros(software, null));
		}
		throw new Exception("Metodo desconocido");
	}

	/** Guarda una version de documento y la juzga: Aprobado si su tipo y version existen, tiene numero de
	 *  referencia y, si es modificacion (M) o anulacion (A), sigue a una version aprobada de esa referencia. */
	private static String recibe(String xml) throws Exception {
		Element doc = parsea(xml);
		String tipo = doc.getNodeName(), version = doc.getAttribute("version"), ref = doc.getAttribute("numero-referencia");
		String accion = doc.hasAttribute("tipo-accion") ? doc.getAttribute("tipo-accion") : "I";
		String motivo = null, idServ = null;
		boolean aprobada = false;
		for (Hashtable<String, String> v : versiones) {
			if (v.get("tpDoc").equals(tipo) && v.get("nroRef").equals(ref)) {
				idServ = v.get("idServ");
				aprobada |= v.get("estado").equals("Aprobado");
			}
		}
		if (catalogo("tipo-documento", "codigo", tipo).stream().noneMatch(t -> t.get("version").equals(version)))
			motivo = "El tipo de documento " + tipo + " version " + version + " no existe";
		else if (ref.isEmpty())
			motivo = "El documento no tiene numero-referencia";
		else if ((accion.equals("M") || accion.equals("A")) && !aprobada)
			motivo = "No existe un documento aprobado con la referencia " + ref + " que modificar o anular";
		Hashtable<String, String> v = atributos(doc);
		String hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		v.put("tpDoc", tipo);
		v.put("nroRef", ref);
		v.put("nroAcp", ref);
		v.put("tipoAccion", accion);
		v.put("fecha", hoy);
		v.put("idServ", idServ != null ? idServ : "" + (++ultimoIdServidor));
		v.put("idImagen", "" + (++ultimaImagen));
		v.put("estado", motivo == null ? "Aprobado" : "Rechazado");
		v.put("codEstado", motivo == null ? "2" : "3");
		if (motivo == null) {
			v.put("fcAceptacion", hoy);
			doc.setAttribute("id-documento-servidor", v.get("idServ"));
			doc.setAttribute("fecha-aceptacion", hoy);
		} else {
			v.put("motivo", motivo);
		}
		StringWriter s = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(s));
		v.put("xml", s.toString());
		versiones.add(v);
		return v.get("estado");
	}

	/** Estado de la ultima version del documento, con la instruccion de bajarlo si esta aprobado. */
	private static String estadoDocumento(String tipo, String ref) {
		Hashtable<String, String> v = null;
		for (Hashtable<String, String> x : versiones) if (x.get("tpDoc").equals(tipo) && x.get("nroRef").equals(ref)) v = x;
		if (v == null) return "<respuesta Estado=\"Error\" Mensaje=\"No existe el documento " + escapa(tipo + " " + ref) + "\"/>";
		boolean aprobado = v.get("estado").equals("Aprobado");
		return "<respuesta Estado=\"" + v.get("estado") + "\" Mensaje=\"" + escapa(aprobado ? "Documento aprobado" : v.get("motivo")) + "\""
			+ (aprobado ? " id-documento-servidor=\"" + v.get("idServ") + "\"" : "") + "><Detalles><detalle tipo=\""
			+ (aprobado ? "Instruccion\" valor=\"tipo:bajar-documento" : "Motivo\" valor=\"" + escapa(v.get("motivo"))) + "\"/></Detalles></respuesta>";
	}

	private static Vector<Hashtable<String, String>> filtra(String[] filtro, Vector<String> p) {
		Vector<Hashtable<String, String>> ret = new Vector<>();
		for (Hashtable<String, String> v : versiones) {
			boolean pasa = true;
			for (int i = 0; i < filtro.length && i + 2 < p.size(); i++) {
				String valor = p.get(i + 2);
				if (valor == null || valor.isEmpty()) continue;
				if (filtro[i].equals("desde")) pasa &= v.get("fecha").compareTo(valor) >= 0;
				else if (filtro[i].equals("hasta")) pasa &= v.get("fecha").compareTo(valor) <= 0;
				else pasa &= valor.equals(v.get(filtro[i]));
			}
			if (pasa) ret.add(v);
		}
		return ret;
	}

	private static Element usuario(String login, String clave) {
		NodeList l = datos.getElementsByTagName("usuario");
		for (int i = 0; i < l.getLength(); i++) {
			Element u = (Element)l.item(i);
			if (u.getAttribute("login").equals(login) && u.getAttribute("clave").equals(clave)) return u;
		}
		return null;
	}

	private static Element autentica(String login, String clave) throws Exception {
		Element u = usuario(login, clave);
		if (u == null) throw new Exception("Usuario o clave incorrectos");
		return u;
	}

	/** Elementos del archivo de datos con ese nombre, cuyo atributo dado vale valor (o todos si no hay atributo). */
	private static Vector<Hashtable<String, String>> catalogo(String nombre, String atributo, String valor) {
		Vector<Hashtable<String, String>> ret = new Vector<>();
		NodeList l = datos.getElementsByTagName(nombre);
		for (int i = 0; i < l.getLength(); i++) {
			Element e = (Element)l.item(i);
			if (atributo == null || e.getAttribute(atributo).equals(valor)) ret.add(atributos(e));
		}
		return ret;
	}

	/** Documento de respuesta con un registro por elemento, con los campos dados (vacios si faltan) o todos sus atributos. */
	private static String registros(Vector<Hashtable<String, String>> l, String[] campos) {
		StringBuffer s = new StringBuffer("<consulta version=\"1.0\"><Registros>");
		for (Hashtable<String, String> r : l) {
			s.append("<registro");
			for (String c : campos != null ? Arrays.asList(campos) : r.keySet()) {
				s.append(" " + c + "=\"" + escapa(r.get(c)) + "\"");
			}
			s.append("/>");
		}
		return s.append("</Registros></consulta>").toString();
	}

	private static String lista(Vector<Hashtable<String, String>> l, String a, String b, String c) {
		String s = "";
		for (Hashtable<String, String> r : l) s += r.get(a) + "#" + r.get(b) + "#" + r.get(c) + ";";
		return s;
	}

	private static Hashtable<String, String> atributos(Element e) {
		Hashtable<String, String> a = new Hashtable<>();
		NamedNodeMap m = e.getAttributes();
		for (int i = 0; i < m.getLength(); i++) a.put(m.item(i).getNodeName(), m.item(i).getNodeValue());
		return a;
	}

	private static Vector<Element> hijos(Element e) {
		Vector<Element> ret = new Vector<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) ret.add((Element)n);
		return ret;
	}

	private static Element parsea(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static String texto(String s) {
		return "<return xsi:type=\"xsd:string\">" + escapa(s) + "</return>";
	}

	/** Bytes comprimidos con Deflater, en base64: lo que el cliente descomprime. */
	private static String comprimido(String s) {
		Deflater d = new Deflater();
		d.setInput(s.getBytes(StandardCharsets.UTF_8));
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!d.finished()) out.write(buf, 0, d.deflate(buf));
		return "<return xsi:type=\"SOAP-ENC:base64\">" + Base64.getEncoder().encodeToString(out.toByteArray()) + "</return>";
	}

	private static String escapa(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
