package gui.componentes;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/** Un campo de formulario: una etiqueta y a su derecha un texto.
 */
public class Campo {

	private Label etiqueta;

	private Text texto;

	public Campo(Composite parent) {
		this(parent, SWT.BORDER);
	}

	public Campo(Composite parent, int style) {
		etiqueta = new Label(parent, SWT.NONE);
		etiqueta.setBackground(parent.getBackground());
		texto = new Text(parent, style);
	}

	/** Ubica la etiqueta en (x, y) con su ancho, y el texto a continuacion con el suyo.
	 */
	public void setPropiedades(int x, int y, int anchoEtiqueta, int anchoTexto) {
		etiqueta.setBounds(x, y, anchoEtiqueta, 20);
		texto.setBounds(x + anchoEtiqueta, y, anchoTexto, 20);
	}

	public void setEtiqueta(String etiqueta) {
		this.etiqueta.setText(etiqueta);
	}

	public Label getEtiqueta() {
		return etiqueta;
	}

	public void setText(String text) {
		texto.setText(text);
	}

	public String getText() {
		return texto.getText();
	}

	public void setEditable(boolean editable) {
		texto.setEditable(editable);
	}
}
