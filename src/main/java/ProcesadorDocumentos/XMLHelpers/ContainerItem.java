package ProcesadorDocumentos.XMLHelpers;

import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/** Un <b>ContainerItem</b> es un elemento XML: sus atributos son los atributos del elemento
 * y sus contenedores son los elementos hijos, cada uno con sus propios items.
 */
public class ContainerItem {

	protected Element elemento;

	public ContainerItem(Element elemento) {
		this.elemento = elemento;
	}

	/** Retorna el valor del atributo, o null si no existe.
	 */
	public String getAttribute(String nombre) {
		return elemento.hasAttribute(nombre) ? elemento.getAttribute(nombre) : null;
	}

	public void setAttribute(String nombre, String valor) {
		elemento.setAttribute(nombre, valor);
	}

	public Long getLongAttribute(String nombre) {
		String valor = getAttribute(nombre);
		return valor == null ? null : Long.valueOf(valor.trim());
	}

	public void setLongAttribute(String nombre, Long valor) {
		setAttribute(nombre, valor.toString());
	}

	public Properties getAttributes() {
		Properties prop = new Properties();
		NamedNodeMap atributos = elemento.getAttributes();
		for (int i=0; i<atributos.getLength(); i++) {
			prop.setProperty(atributos.item(i).getNodeName(), atributos.item(i).getNodeValue());
		}
		return prop;
	}

	/** Retorna el contenedor con el nombre dado, o null si no existe.
	 */
	public AttrContainer getContainer(String nombre) {
		for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(nombre)) {
				return new AttrContainer((Element)n);
			}
		}
		return null;
	}

	public boolean existContainer(String nombre) {
		return getContainer(nombre) != null;
	}

	/** Agrega un contenedor vacio cuyos items se escriben con el nombre itemName.
	 */
	public AttrContainer addContainer(String nombre, String itemName) {
		Element cnt = elemento.getOwnerDocument().createElement(nombre);
		elemento.appendChild(cnt);
		return new AttrContainer(cnt, itemName);
	}
}
