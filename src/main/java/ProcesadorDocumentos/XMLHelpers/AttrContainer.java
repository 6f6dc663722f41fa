package ProcesadorDocumentos.XMLHelpers;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Un <b>AttrContainer</b> es un elemento XML hijo de un item; cada elemento hijo suyo es un item.
 */
public class AttrContainer {

	private Element elemento;

	private String itemName;

	public AttrContainer(Element elemento, String itemName) {
		this.elemento = elemento;
		this.itemName = itemName;
	}

	/** Contenedor leido: sus items nuevos toman el nombre del primero que tenga.
	 */
	public AttrContainer(Element elemento) {
		this(elemento, "item");
		Vector items = getElementos();
		if (items.size() > 0) itemName = ((Element)items.elementAt(0)).getNodeName();
	}

	private Vector getElementos() {
		Vector items = new Vector();
		for (Node n = elemento.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) items.add(n);
		}
		return items;
	}

	public int size() {
		return getElementos().size();
	}

	public ContainerItem getItem(int i) {
		return new ContainerItem((Element)getElementos().elementAt(i));
	}

	public Enumeration getItems() {
		Vector items = new Vector();
		Enumeration e = getElementos().elements();
		while (e.hasMoreElements()) {
			items.add(new ContainerItem((Element)e.nextElement()));
		}
		return items.elements();
	}

	public ContainerItem addItem() {
		Element item = elemento.getOwnerDocument().createElement(itemName);
		elemento.appendChild(item);
		return new ContainerItem(item);
	}
}
