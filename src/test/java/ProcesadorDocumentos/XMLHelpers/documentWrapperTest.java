/*
 * Exercises documentWrapper together with its item and container views. It covers reading from
 * text and from a file, saving, attribute versioning, and splitting data from the local Control
 * and Versiones containers. The last test reads the shipped configuration through Config. Each
 * test builds its own documents, so no state passes between tests.
 */
package ProcesadorDocumentos.XMLHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;

import org.junit.Test;

import sms.soap.Config;

public class documentWrapperTest {

	/**
	 * Sample TIF with a local Control container and a data container Vagones. Control holds one
	 * item whose Detalles container has one detalle. numero-referencia is numeric so
	 * getLongAttribute can parse it.
	 */
	private static final String TIF = "<TIF version=\"1.0\" numero-referencia=\"1001\" nroVagon=\"V-7\"><Control><item-control operacion=\"x\">"
		+ "<Detalles><detalle tipo=\"a\" valor=\"b\"/></Detalles></item-control></Control><Vagones><vagon nro=\"1\"/></Vagones></TIF>";

	@Test
	public void leeCambiaYGuarda() throws Exception {
		// The round trip goes through a real file, so both saveToFile and the File constructor
		// take part.
		File f = File.createTempFile("tif", ".xml");
		new documentWrapper(TIF).saveToFile(f);
		documentWrapper doc = new documentWrapper(f);
		assertEquals("TIF", doc.getDocType());
		assertEquals("1.0", doc.getVersion());
		assertEquals(1001L, (long)doc.getLongAttribute("numero-referencia"));
		// A missing attribute gives null rather than an exception, because getLongAttribute parses
		// only when getAttribute found a value.
		assertNull(doc.getLongAttribute("id-documento-servidor"));
		// Versioning is off by default, so this change leaves no Versiones container, as checked
		// after reloading.
		doc.setAttribute("nroVagon", "V-8");
		// Items added through a nested container live in the same DOM, so saving the root writes
		// them too.
		doc.getContainer("Control").getItem(0).getContainer("Detalles").addItem().setAttribute("tipo", "c");
		doc.addContainer("Bultos", "bulto").addItem().setAttribute("peso", "10");
		doc.saveToFile(f);

		documentWrapper leido = new documentWrapper(f);
		assertEquals("V-8", leido.getAttribute("nroVagon"));
		// Attributes compare as Properties, so their order in the saved text does not matter here.
		assertEquals(doc.getAttributes(), leido.getAttributes());
		AttrContainer detalles = leido.getContainer("Control").getItem(0).getContainer("Detalles");
		// Two details in document order: the original one with valor b, then the new one with tipo
		// c.
		assertEquals(2, detalles.size());
		Enumeration items = detalles.getItems();
		assertEquals("b", ((ContainerItem)items.nextElement()).getAttribute("valor"));
		assertEquals("c", ((ContainerItem)items.nextElement()).getAttribute("tipo"));
		assertEquals("10", leido.getContainer("Bultos").getItem(0).getAttribute("peso"));
		assertFalse(leido.existContainer("Versiones"));
		assertEquals(doc.toString(), leido.toString());
	}

	/**
	 * Covers versioning, the data-only text and merging a server reply while keeping the local
	 * containers.
	 */
	@Test
	public void datosSinContenedoresLocales() throws Exception {
		documentWrapper doc = new documentWrapper(TIF);
		doc.activateVersionning();
		doc.setAttribute("nroVagon", "V-9");
		// The first real change creates Versiones with one item holding the attribute name and the
		// old value V-7.
		ContainerItem version = doc.getContainer("Versiones").getItem(0);
		assertEquals("nroVagon", version.getAttribute("atributo"));
		assertEquals("V-7", version.getAttribute("valor-anterior"));

		// Parsing the data-only text back shows it is well formed and lacks Control and Versiones
		// but keeps Vagones.
		documentWrapper datos = new documentWrapper(doc.toXMLOnlyData());
		assertFalse(datos.existContainer("Control"));
		assertFalse(datos.existContainer("Versiones"));
		assertTrue(datos.existContainer("Vagones"));

		documentWrapper servidor = new documentWrapper("<TIF version=\"1.0\" id-documento-servidor=\"7\"><Vagones/></TIF>");
		// The reply replaces every attribute and every non-local container. nroVagon therefore
		// vanishes and Vagones becomes the empty one from the reply, while Control and Versiones
		// stay.
		doc.setXMLOnlyData(servidor);
		assertEquals(7L, (long)doc.getLongAttribute("id-documento-servidor"));
		assertNull(doc.getAttribute("nroVagon"));
		assertEquals(0, doc.getContainer("Vagones").size());
		assertEquals("x", doc.getContainer("Control").getItem(0).getAttribute("operacion"));
		assertTrue(doc.existContainer("Versiones"));
	}

	@Test(expected = Exception.class)
	public void textoQueNoEsXML() throws Exception {
		new documentWrapper("esto no es XML");
	}

	@Test
	public void configLeeLosArchivosEntregados() throws Exception {
		// Reads conf files relative to the working directory, so it must run from the project
		// root; only version 1.0 of TIF is expected to be known.
		Config config = new Config(System.getProperty("user.dir"));
		assertEquals("localhost:8089", config.getServer());
		assertEquals("http://localhost:8089", config.getUrl());
		assertEquals("USUARIO", config.getUsuario());
		assertEquals("", config.getHostProxy());
		assertEquals("TIF", config.getTipoDocumento("TIF", "1.0").getCodigo());
		assertNull(config.getTipoDocumento("TIF", "2.0"));
	}
}
