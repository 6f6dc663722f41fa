/*
 * Each test gets a fresh temporary home and a mensajes folder. It writes XML files under chosen
 * names and builds Documento objects from them. The tests then check what is read from the name,
 * how missing references are numbered and how CarpetaDoc moves files without overwriting.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;

import sms.EstandinSIFER;

/** Reglas locales de los documentos: nombres de archivo, numeracion y carpetas.
 */
public class DocumentoTest {

	private CarpetaDoc mensajes;

	/**
	 * Writes the text under the given name in mensajes and wraps that file, so parsing happens on
	 * a real file.
	 */
	private Documento documento(String nombre, String xml) throws Exception {
		FileWriter w = new FileWriter(new File(mensajes.getPath(), nombre));
		w.write(xml);
		w.close();
		return new Documento(new File(mensajes.getPath(), nombre), mensajes);
	}

	@Before
	public void home() throws Exception {
		Start.sms_home = EstandinSIFER.nuevoHome(8089);
		mensajes = new CarpetaDoc("mensajes", Start.sms_home + "/mensajes");
	}

	@Test(timeout = 10000)
	public void nombreDeArchivo() throws Exception {
		// The name's reference differs from the XML's numero-referencia, and the attribute value
		// AB-12 is the one expected back.
		Documento d = documento("SIFER-TIF-1.0-M-AB.(45).12.xml", "<TIF version=\"1.0\" numero-referencia=\"AB-12\" tipo-accion=\"M\"/>");
		assertEquals("SIFER", d.getCodigoServidor());
		assertEquals("TIF", d.getCodigoTipoDocumento());
		assertEquals("1.0", d.getVersionTipoDocumento());
		assertEquals("AB-12", d.getNumeroReferencia());
		// With action M in the name, esPrimerEnvio is expected false.
		assertFalse(d.esPrimerEnvio());
		assertEquals("SIFER-TIF-1.0-M-AB.(45).12.xml", d.getNombreArchivo());
		// With no numero-referencia attribute, the reference is expected to come from the name,
		// parenthesis included.
		assertEquals("AB.(12", documento("SIFER-TIF-1.0-AB.(12.xml", "<TIF version=\"1.0\"/>").getNumeroReferencia());
		// A document built from Config and XML gets its name from server code, type, version and
		// reference 9.
		Documento nuevo = new Documento(new Config(Start.sms_home), new documentWrapper("<TIF version=\"1.0\" numero-referencia=\"9\"/>"));
		assertEquals("SIFER-TIF-1.0-9.xml", nuevo.getNombreArchivo());
		try {
			// A name lacking version and reference must be rejected with a message containing mal
			// formado.
			documento("SIFER-TIF.xml", "<TIF version=\"1.0\"/>");
			fail("nombre mal formado aceptado");
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("mal formado"));
		}
	}

	@Test
	public void numeraLasReferenciasQueFaltan() throws Exception {
		// A [ref] placeholder becomes the next number: 1, then 2 for the second file, also written
		// into numero-referencia. servidor-numeros.xml appears in the home.
		assertEquals("SIFER-TIF-1.0-1.xml", documento("SIFER-TIF-1.0-[ref].xml", "<TIF version=\"1.0\"/>").getNombreArchivo());
		Documento segundo = documento("SIFER-TIF-1.0-[ref].xml", "<TIF version=\"1.0\"/>");
		assertEquals("SIFER-TIF-1.0-2.xml", segundo.getNombreArchivo());
		assertEquals("2", segundo.getDocXML().getAttribute("numero-referencia"));
		assertTrue(new File(Start.sms_home, "servidor-numeros.xml").exists());
	}

	@Test
	public void mueveSinSobreescribir() throws Exception {
		CarpetaDoc destino = new CarpetaDoc("destino", Start.sms_home + "/destino");
		Documento d = documento("SIFER-TIF-1.0-77.xml", "<TIF version=\"1.0\" numero-referencia=\"77\"/>");
		assertFalse(destino.contieneNumeroReferencia(d));
		destino.mueveDocumento(d);
		assertFalse(new File(mensajes.getPath(), "SIFER-TIF-1.0-77.xml").exists());
		// A second file with the same name is kept under a destino-1- prefix instead of
		// overwriting, so the folder counts two.
		destino.mueveDocumento(documento("SIFER-TIF-1.0-77.xml", "<TIF version=\"1.0\" numero-referencia=\"77\"/>"));
		assertEquals(2, destino.getNumeroDocumentos());
		assertTrue(new File(destino.getPath(), "destino-1-SIFER-TIF-1.0-77.xml").exists());
		assertTrue(destino.contieneNumeroReferencia(d));
		assertTrue(destino.contieneDocumento(d));
	}
}
