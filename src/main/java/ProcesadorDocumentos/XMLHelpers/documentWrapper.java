package ProcesadorDocumentos.XMLHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/** Envoltorio de un documento XML: el elemento raiz es el tipo de documento y es a la vez
 * el primer item, con sus atributos y contenedores.
 * Los contenedores Control y Versiones son locales: no se envian al servidor.
 */
public class documentWrapper extends ContainerItem {

	private boolean versionando = false;

	private static final String[] LOCALES = { "Control", "Versiones" };

	public documentWrapper(File archivo) throws Exception {
		super(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(archivo).getDocumentElement());
	}

	public documentWrapper(String xml) throws Exception {
		super(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement());
	}

	/** Crea un documento vacio del tipo y version dados.
	 */
	public documentWrapper(String tipo, String version) throws Exception {
		super(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement(tipo));
		elemento.getOwnerDocument().appendChild(elemento);
		elemento.setAttribute("version", version);
	}

	public String getDocType() {
		return elemento.getNodeName();
	}

	public String getVersion() {
		return getAttribute("version");
	}

	/** Desde ahora cada atributo que cambia deja su valor anterior en el contenedor Versiones.
	 */
	public void activateVersionning() {
		versionando = true;
	}

	public void setAttribute(String nombre, String valor) {
		String anterior = getAttribute(nombre);
		if (versionando && anterior != null && !anterior.equals(valor)) {
			AttrContainer versiones = getContainer("Versiones");
			if (versiones == null) versiones = addContainer("Versiones", "version");
			ContainerItem v = versiones.addItem();
			v.setAttribute("atributo", nombre);
			v.setAttribute("valor-anterior", anterior);
		}
		super.setAttribute(nombre, valor);
	}

	public void saveToFile(File archivo) throws Exception {
		OutputStream out = new FileOutputStream(archivo);
		try {
			escribe(elemento.getOwnerDocument(), out);
		} finally {
			out.close();
		}
	}

	public String toString() {
		return texto(elemento.getOwnerDocument());
	}

	/** Texto del documento sin los contenedores locales: lo que se envia al servidor.
	 */
	public String toXMLOnlyData() {
		Document copia = (Document)elemento.getOwnerDocument().cloneNode(true);
		borraHijos(copia.getDocumentElement(), true);
		return texto(copia);
	}

	/** Toma los atributos y contenedores de d, conservando los contenedores locales de este documento.
	 */
	public void setXMLOnlyData(documentWrapper d) {
		NamedNodeMap atributos = elemento.getAttributes();
		while (atributos.getLength() > 0) {
			elemento.removeAttribute(atributos.item(0).getNodeName());
		}
		NamedNodeMap nuevos = d.elemento.getAttributes();
		for (int i=0; i<nuevos.getLength(); i++) {
			elemento.setAttribute(nuevos.item(i).getNodeName(), nuevos.item(i).getNodeValue());
		}
		borraHijos(elemento, false);
		for (Node n = d.elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && !esLocal(n)) {
				elemento.appendChild(elemento.getOwnerDocument().importNode(n, true));
			}
		}
	}

	private static boolean esLocal(Node n) {
		for (int i=0; i<LOCALES.length; i++) {
			if (n.getNodeName().equals(LOCALES[i])) return true;
		}
		return false;
	}

	/** Borra los hijos de la raiz que son contenedores locales (locales = true) o los que no lo son.
	 */
	private static void borraHijos(Element raiz, boolean locales) {
		Node n = raiz.getFirstChild();
		while (n != null) {
			Node siguiente = n.getNextSibling();
			if (esLocal(n) == locales) raiz.removeChild(n);
			n = siguiente;
		}
	}

	private static String texto(Document doc) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			escribe(doc, out);
			return out.toString("UTF-8");
		} catch (Exception E) {
			throw new RuntimeException(E.getMessage());
		}
	}

	private static void escribe(Document doc, OutputStream out) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		t.transform(new DOMSource(doc), new StreamResult(out));
	}
}
