/*
 * Runs Start's document jobs and SOAP queries against the test server in one temporary home shared
 * by all tests. Class setup sends two documents once: 5005 ends approved and 6006, with action A,
 * rejected. The query tests then look them up by today's date. Queries return a Vector whose first
 * element is the string cabecera, followed by one Hashtable per record.
 */
package sms.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sms.EstandinSIFER;

/** Los trabajos de documentos de Start contra el stand-in, en un home temporal.
 */
public class StartTest {

	/**
	 * Shared by all tests and disposed once after them; shells for procesaEntrada are made on it.
	 */
	private static Display display;
	private static Start start;
	/**
	 * Today's date in yyyy-MM-dd form, computed once at class load and compared with dates the
	 * server returns.
	 */
	private static String home, hoy = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/**
	 * Drops a file into the home's mensajes folder, which procesaEntrada reads.
	 */
	private static void mensaje(String nombre, String xml) throws Exception {
		new File(home, "mensajes").mkdirs();
		FileWriter w = new FileWriter(new File(home, "mensajes/" + nombre));
		w.write(xml);
		w.close();
	}

	/**
	 * Unwraps a single-record result, failing unless it is the header plus exactly one Hashtable.
	 */
	private static Hashtable registro(Vector v) {
		assertEquals("cabecera", v.get(0));
		assertEquals(2, v.size());
		return (Hashtable)v.get(1);
	}

	/** Si la consulta trae un registro de esa referencia.
	 */
	private static boolean tiene(Vector v, String referencia) {
		for (Object r : v) {
			// A record matches on either its nroRef or its nroAcp field.
			if (r instanceof Hashtable && (referencia.equals(((Hashtable)r).get("nroRef")) || referencia.equals(((Hashtable)r).get("nroAcp")))) return true;
		}
		return false;
	}

	/** Un documento aprobado (5005) y uno rechazado (6006) para las consultas.
	 */
	@BeforeClass
	public static void enviaDocumentos() throws Exception {
		display = new Display();
		home = EstandinSIFER.nuevoHome();
		start = new Start();
		start.main(new String[] { home, null, null });
		mensaje("SIFER-TIF-1.0-5005.xml", "<TIF version=\"1.0\" numero-referencia=\"5005\" nroVagon=\"V-5\" pesoNeto=\"800\" nmNave=\"Tren Arica-La Paz\"/>");
		mensaje("SIFER-TIF-1.0-A-6006.xml", "<TIF version=\"1.0\" numero-referencia=\"6006\" tipo-accion=\"A\"/>");
		// Entry moves the files out of mensajes, and procesaPendientes sends them so the results
		// exist before any query test.
		start.procesaEntrada(new Shell(display));
		start.procesaPendientes();
	}

	@AfterClass
	public static void cierra() {
		display.dispose();
	}

	@Test
	public void enviaYProcesaPendientes() throws Exception {
		mensaje("SIFER-TIF-1.0-1001.xml", "<TIF version=\"1.0\" numero-referencia=\"1001\" nroVagon=\"V-7\"/>");
		mensaje("SIFER-TIF-1.0-M-2002.xml", "<TIF version=\"1.0\" numero-referencia=\"2002\" tipo-accion=\"M\"/>");
		// Asserts a return of 1 while both files reach xml/pendientes and mensajes is emptied.
		assertEquals(1, start.procesaEntrada(new Shell(display)));
		assertEquals(0, new File(home, "mensajes").list().length);
		assertEquals(2, new File(home, "xml/pendientes").list().length);

		start.procesaPendientes();
		assertEquals(0, new File(home, "xml/pendientes").list().length);
		// 1001 is accepted into terminados with a server id, today's acceptance date, its own data
		// and its local Control container.
		documentWrapper terminado = new documentWrapper(new File(home, "xml/terminados/SIFER-TIF-1.0-1001.xml"));
		assertNotNull(terminado.getLongAttribute("id-documento-servidor"));
		assertEquals(hoy, terminado.getAttribute("fecha-aceptacion"));
		assertEquals("V-7", terminado.getAttribute("nroVagon"));
		assertTrue(terminado.existContainer("Control"));
		// The M document 2002 goes to rechazados; each document gets a numbered response file.
		assertTrue(new File(home, "xml/rechazados/SIFER-TIF-1.0-M-2002.xml").exists());
		assertTrue(new File(home, "xml/respuestas/respuesta-1-SIFER-TIF-1.0-1001.xml").exists());
		assertTrue(new File(home, "xml/respuestas/respuesta-1-SIFER-TIF-1.0-M-2002.xml").exists());
		// The second element of the rejection log mentions the reference.
		assertTrue(((String)start.getLogDocRechazado("2002", "TIF").get(1)).contains("2002"));
	}

	@Test
	public void documentosTramitados() {
		Hashtable r = registro(start.getDocTramitado("5005", "TIF", "1.0", "", ""));
		assertEquals("Aprobado", r.get("estado"));
		assertEquals("Tren Arica-La Paz", r.get("nmNave"));
		assertEquals(hoy, r.get("fcAceptacion"));
		// Current and historical lookups of 5005 must agree on the server id.
		assertEquals(r.get("idServ"), registro(start.getDocTramitadoHist("5005", "TIF", "1.0")).get("idServ"));
		assertTrue(tiene(start.getDocsTramitados(hoy, hoy, "TIF", "1.0"), "5005"));
		// A past date range must not include today's document.
		assertFalse(tiene(start.getDocsTramitados("2000-01-01", "2000-12-31", "TIF", "1.0"), "5005"));
		assertTrue(tiene(start.getDocsTramitadosPorEstado(hoy, hoy, "TIF", "1.0", "Rechazado"), "6006"));
		assertFalse(tiene(start.getDocsTramitadosPorEstado(hoy, hoy, "TIF", "1.0", "Rechazado"), "5005"));
		// isDocProcesado is expected true for the approved document and false for the rejected
		// one.
		assertTrue(start.isDocProcesado("5005"));
		assertFalse(start.isDocProcesado("6006"));
	}

	@Test
	public void traficoTIF() {
		// TIF lookups return the sent fields as strings, so pesoNeto 800 comes back as "800".
		Hashtable r = registro(start.getTIFxNro("5005", "TIF", "1.0"));
		assertEquals("V-5", r.get("nroVagon"));
		assertEquals("800", r.get("pesoNeto"));
		assertTrue(tiene(start.getTIFxFecha(hoy, hoy, "TIF", "1.0"), "5005"));
		assertTrue(tiene(start.getTIFxEstado(hoy, hoy, "TIF", "1.0", "Aprobado"), "5005"));
		assertFalse(tiene(start.getTIFxEstado(hoy, hoy, "TIF", "1.0", "Rechazado"), "5005"));
	}

	@Test
	public void xmlDeUnDocumento() throws Exception {
		Hashtable r = registro(start.getDocTramitado("5005", "TIF", "1.0", "", ""));
		// The server id from the record fetches the approved XML; fetching by id plus image id
		// must give the same text.
		documentWrapper aprobado = new documentWrapper(start.getXMLDocAprobado((String)r.get("idServ")));
		assertEquals("5005", aprobado.getAttribute("numero-referencia"));
		assertEquals(aprobado.toString(), new documentWrapper(start.getXMLDocAprobadoxId((String)r.get("idServ"), (String)r.get("idImagen"))).toString());
		// The rejected XML is fetched by reference and keeps its A action.
		assertEquals("A", new documentWrapper(start.getXMLDocRechazado("6006", "TIF", "1.0", "")).getAttribute("tipo-accion"));
		assertTrue(((String)start.getLogDocRechazado("6006", "TIF").get(1)).contains("6006"));
	}

	@Test
	public void catalogos() {
		Vector paises = start.getPaises();
		// Four elements: the header plus three countries, matching the three Registros in the XML
		// form.
		assertEquals(4, paises.size());
		assertEquals("CL", ((Hashtable)paises.get(1)).get("cod_pais"));
		assertEquals("LPB", registro(start.getIATA("BO")).get("cod_locacion"));
		assertEquals(3, start.getPaisestoXML().getContainer("Registros").size());
		assertEquals("TACNA", start.getONUFerroviario("PE").getContainer("Registros").getItem(0).getAttribute("nombre"));
		assertEquals(3, start.getGlosasLocacionesIATA("ARI,TCQ").size());
		assertEquals("77.654.321-5", registro(start.getOperadores("A")).get("rut"));
		// Raw call on serverSoap: one string of type#version#description entries, each ending in a
		// semicolon.
		assertEquals("TIF#1.0#Trafico Internacional Ferroviario;", start.serverSoap.getTPDocEnvio(EstandinSIFER.USUARIO, EstandinSIFER.CLAVE));
	}

	@Test
	public void datosDelEmisorYDelSoftware() {
		assertEquals("Ferrocarril Andino S.A.", registro(start.getDatosEmisor()).get("nombre"));
		// Software data for SIFER in PRODUCCION give nivel 1 and modificaciones 0, the same as
		// VersionAction's getNivel and getMod.
		Hashtable software = registro(start.getDatosSoftware("SIFER", "PRODUCCION"));
		assertEquals("1", software.get("nivel"));
		assertEquals("0", software.get("modificaciones"));
		// A wrong password makes the raw emitter call answer with text containing error.
		assertTrue(start.serverSoap.getDatosEmisor(EstandinSIFER.USUARIO, "otra").contains("error"));
	}
}
