package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import ferroviario.gui.form.actions.VersionAction;

import gui.componentes.BarraEstado;

import java.io.File;
import java.net.InetAddress;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * Start permite a traves de objetos de las clases ServidorSOAP y Config  conectarse con los Web Services
 * listo para aprobar, rechazar, consultas de todo tipo y demas parametros para un correcto tramo de documentos.
 *
 */

public class Start extends Thread{
	/*
	 * @param ServidorSOAP
	 * Objeto de esta clase que opera con los WebMethods
	 */
	public ServidorSOAP serverSoap = null;
	/*
	 * @param conf
	 * Objeto  de esta clase que obtiene las variables de configeraciones entre otras
	 */
	// Tipo Config
	private Config conf = null;
	/*
	 * @param time
	 * Integer que contiene el Tiempo de espera de ejecucion del Hilo
	 */
	public static int time;
	/**
	 * @param sms_home
	 * String que define el directorio de trabajo
	 */
	
	public static int i = 0;
	public static String sms_home = null;
	public static boolean use_proxy = false;
	
	/**
	 * Inicializa los objetos que comunican y operan con los web methods. Se instancia un objeto de tipo ServidorSOAP basado en el UrlSoap y si posee Proxy
	 */
	private void initStart(){
		// If Config or ServidorSOAP fails to build, the error is only printed and conf or
		// serverSoap stays null, so every later call on this object fails on first use.
		try {
			conf = new Config(sms_home);
			serverSoap = new ServidorSOAP(conf.getUrl(), use_proxy);
					
			// Proxy settings apply only when main got "-p" and both host and port are configured.
			// User name and password are passed on even when null.
			if(use_proxy){
	    		if((conf.getHostProxy() != null) && 
	    			(conf.getPortProxy() != null)){
	    			serverSoap.setProxyHost(conf.getHostProxy());
	    			serverSoap.setProxyPort(conf.getPortProxy());
	    			serverSoap.setProxyUserName(conf.getUsuarioProxy());
	    			serverSoap.setProxyPassword(conf.getPasswordProxy());
	    			
	    		}				
	    	}
    	}
    	catch (Exception E) {
    		System.err.println("Error: " + E.getMessage());
    	}
	}
	
	/**
	 * Metodo que realiza la consulta es Valido el Usuario, con el usuario y password del archivo de configuracion
	 * @return int int en el que contiene en el estado
	 */
	
	public int isUserValido(){				
		return this.serverSoap.isUserValido(conf.getUsuario(), conf.getPassword() );
	}
	
	
	/**
	 * Same check, but with explicit credentials instead of the ones in the configuration file.
	 */
	public int isUserValido(String usuario, String clave){				
		
		return this.serverSoap.isUserValido(usuario, clave );							
	}
	
	
	/**
	 * Metodo que obtiene los documentos Tramitados(Con Referencia SMS - Pendientes SMS (Tramitadas en SII) y (Pendientes de tramitar en el SMS)  por Fecha de Creacion).
	 * @param fcDesde
	 * Formato de dia, Año y mes
	 * @param fcHasta
	 * Fecha de Facturas en formato dia, Año y mes Hasta..
	 * @param tpDoc
	 * Tipo de Documento
	 * @param version
	 * Version de Documento
	 * @return Vector con objetos de tipo Documento que contiene la informacion del resultado.
	 */
	
	public Vector getDocsTramitados(String fcDesde, String fcHasta, String tpDoc, String version){
		return this.serverSoap.getDocsTramitados( conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version );
			
	}
	
	/**
	 * Metodo que obtiene los documentos Tramitados(Con Referencia SMS - Pendientes SMS (Tramitadas en SII) y (Pendientes de tramitar en el SMS) por Estado.
	 * @param fcDesde
	 * Formato de dia, Año y mes
	 * @param fcHasta
	 * Fecha de Facturas en formato dia, Año y mes Hasta
	 * @param tpDoc
	 * Tipo de Documento
	 * @param version
	 * Version de Documento
	 * @param tpEstado
	 * Tipo de Estado en que se encuentra
	 * @return Vector con objetos de tipo Documento que contiene la informacion del resultado.
	 */
	
	public Vector getDocsTramitadosPorEstado(String fcDesde, String fcHasta, String tpDoc, String version, String tpEstado){	
		return this.serverSoap.getDocsTramitadosPorEstado( conf.getUsuario(), conf.getPassword(), 
			fcDesde, fcHasta, tpDoc, version, tpEstado );
	}
	
	/**
	 * Metodo que obtiene los documentos Tramitados (Con Referencia SMS ),Pendientes de tramitar en el SMS) y Tramitadas en SII.
	 * @param nroRef
	 * Numero de Referencia o de Acompanamiento
	 * @param tpDoc
	 * Tipo de Documento
	 * @param version
	 * Version de Documento
	 * @return Vector con objetos de tipo Documento que contiene la informacion del resultado.
	 */
	
	public Vector getDocTramitado(String nroRef, String tpDoc, String version, String idImagen, String tpAccion){	
		return this.serverSoap.getDocTramitado( conf.getUsuario(), conf.getPassword(), nroRef, tpDoc, version, idImagen, tpAccion );
	}
	
	/**
	 * Metodo que verifica la existencia de una Referencia.
	 * @param nroRef
	 * numero de Referencia
	 * @return True o False si el documento con distinto al tipo NUL exista
	 */
	
	public boolean isDocProcesado(String nroRef){
		return this.serverSoap.isDocProcesado( conf.getUsuario(), conf.getPassword(), nroRef );
	}
	
	/**
	 * Metodo que obtiene los archivos XML Aprobados con un determinado Identificador.
	 * @param idServ
	 * Identificador de de servicio
	 * @return Archivo XML Aprobado
	 */
	
	public String getXMLDocAprobado(String idServ){	
		return this.serverSoap.getXMLDocAprobado( conf.getUsuario(), conf.getPassword(), idServ );
	}
	
	/**
	 * Metodo que obtiene un array con documentos Tramitados(TIF) por Numero de Factura
	 * @param nroAcp
	 * @param tpDoc
	 * @param version
	 * @return
	 */
	
	public Vector getTIFxNro(String nroAcp, String tpDoc, String version){
		return this.serverSoap.getTIFxNro( conf.getUsuario(), conf.getPassword(), nroAcp, tpDoc, version);
		
	}
	
	/**
	 * Metodo que obtiene un array con documentos Tramitados(TIF) por Fecha de Facturas.
	 * @param fcDesde
	 * @param fcHasta
	 * @param tpDoc
	 * @param version
	 * @return
	 */
	
	public Vector getTIFxFecha(String fcDesde, String fcHasta, String tpDoc, String version ){
		return this.serverSoap.getTIFxFecha( conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version );
	}
	
	/**
	 * Metodo que obtiene un array con documentos Tramitados(TIF) por Estado
	 * @param fcDesde
	 * @param fcHasta
	 * @param tpDoc
	 * @param version
	 * @param tpEstado
	 * @return
	 */
	
	public Vector getTIFxEstado(String fcDesde, String fcHasta, String tpDoc, String version, String tpEstado){
		
		return this.serverSoap.getTIFxEstado( conf.getUsuario(), conf.getPassword(), fcDesde, fcHasta, tpDoc, version, tpEstado );
		
	}
	
	/**
	 * Metodo que obtiene los documentos Tramitados (Con Referencia SMS ),Pendientes de tramitar en el SMS) y Tramitadas en SII.
	 * @param nroRef
	 * @param tpDoc
	 * @param version
	 * @return
	 */
	
	public Vector getDocTramitadoHist(String nroRef, String tpDoc, String version){
		return this.serverSoap.getDocTramitadoHist( conf.getUsuario(), conf.getPassword(), nroRef, tpDoc, version );
	}
	
	/**
	 * Metodo que obtiene los archivos XML Aprobados con un determinado Identificador.
	 * @param idServ
	 * @param idDoc
	 * @return
	 */
	
	public String getXMLDocAprobadoxId(String idServ, String idDoc){	
		return this.serverSoap.getXMLDocAprobadoxId( conf.getUsuario(), conf.getPassword(), idServ, idDoc );
	}
	
	/**
	 * Metodo que obtiene un string con los documentos Rechazados.
	 * @param nroRef
	 * @param tpDoc
	 * @param versionTpDoc
	 * @param tpQueue
	 * @return
	 */
	
	public String getXMLDocRechazado(String nroRef, String tpDoc, String versionTpDoc, String tpQueue){
		return this.serverSoap.getXMLDocRechazado( conf.getUsuario(), conf.getPassword(), nroRef, tpDoc, versionTpDoc, tpQueue );
	}
	
	/**
	 * Obtiene los mensajes asociados a los documentos rechazados.
	 * @param nroRef
	 * @param tpDoc
	 * @return
	 */
	
	public Vector getLogDocRechazado(String nroRef, String tpDoc){	
		return this.serverSoap.getLogDocRechazado( conf.getUsuario(), conf.getPassword(), nroRef, tpDoc  );
	}
	
	/**
	 * Método que obtiene la lista de todos los países existentes en el sistema
	 * @return
	 */
	
	public Vector getPaises(){
		// Any exception is printed and an empty Vector is returned. A null from the server call is
		// returned as is.
		Vector retValue = new Vector();	
		try{
			retValue = this.serverSoap.getPaises( conf.getUsuario(), conf.getPassword() );
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
	/**
	 * Método que obtiene la lista de todos los países existentes en el sistema
	 * @return documentWrapper
	 */
	
	public documentWrapper getPaisestoXML(){
		return this.serverSoap.getPaisestoXML(conf.getUsuario(), conf.getPassword());
	}
	
	
	/**
	 * Método que obtiene un documentWrapper con el parametro de un codigo ISO del Pais.
	 * @param cdPais
	 * @return
	 */
	
	public documentWrapper getONUFerroviario(String cdPais){
	
		return this.serverSoap.getONUFerroviario( conf.getUsuario(), conf.getPassword(), cdPais );
	
	}
	/**
	 * Método que obtiene un Vector con los códigos IATA de un Pais.
	 * @param idPais
	 * @return
	 */
	
	public Vector getIATA (String idPais){
		// Same contract as getPaises: an empty Vector on exception, the server result otherwise.
		Vector retValue = new Vector();	
		try{
			retValue = this.serverSoap.getIATA( conf.getUsuario(), conf.getPassword(), idPais );
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return retValue;
	}
	
	/**
	 * Método que obtiene un Vector que contiene los datos del emisor.
	 * @return
	 */
			
	public Vector getDatosEmisor(){
		return this.serverSoap.getDatosEmisor( conf.getUsuario(), conf.getPassword() );		
	}
	
	/**
	 * Método que obtiene un array con lo datos del software
	 * @param codSoft
	 * @param estado
	 * @return
	 */
	
	public Vector getDatosSoftware(String codSoft, String estado){
		return this.serverSoap.getDatosSoftware( conf.getUsuario(), conf.getPassword(), codSoft, estado );			
	}
	
	/**
	 * Método que obtiene las locaciones con los códigos IATA indicados
	 * @param codigosIATA
	 * @return
	 */
	
	public Vector getGlosasLocacionesIATA(String codigosIATA){
		return this.serverSoap.getGlosasLocacionesIATA( conf.getUsuario(), conf.getPassword(), codigosIATA );			
	}

	/**
	 * Método que obtiene los datos de las operadoras del tipo indicado
	 * @param tpOp
	 * @return
	 */
	public Vector getOperadores(String tpOp){
		return this.serverSoap.getOperadores( conf.getUsuario(), conf.getPassword(), tpOp );		
	}
	
	
	/**
	 * Metodo que obtiene la entrada de Documentos en la cola Salida que contiene toda la informacion en xml de los archivos en la REferencia SMS
	 * @param parent
	 * Tipo Composite que es un tipo de contenedor de objetos visuales
	 * @return 1
	 * Retorna el valor 1 si el envio fue ok
	 * @throws Exception
	 * Envia Excepcion por error
	 */
	
	public int procesaEntrada(Composite parent) throws Exception {
		// Only status 1 counts as a valid user. For any other status a second validation call is
		// made and its result is returned instead of envioOk.
		if( isUserValido(conf.getUsuario(), conf.getPassword()) == 1){
			// Becomes 1 once any document is sent and stays 1 even if later documents fail.
			int envioOk = 0;
			try{
				// Documents are read from home/mensajes. Each one sent is moved to
				// home/xml/pendientes, where procesaPendientes later queries its status.
				CarpetaDoc salida = new CarpetaDoc("mensajes",conf.getHome()+"/mensajes");
				
				CarpetaDoc pendientes = new CarpetaDoc("pendientes",conf.getHome()+"/xml/pendientes");
				
										
				Documento[] documentos = salida.getDocumentos();
					
				if(documentos != null && (documentos.length) > 0) {
									
					for(int j=0; j < documentos.length; j++) {
										
						if(documentos[j] != null) {							
													
							// One-based position, used only in the log line.
							final int nr = j + 1;
									
							final Shell shell = new Shell(parent.getDisplay(), SWT.APPLICATION_MODAL | SWT.CLOSE);
							shell.setSize(340, 70);
							
							Monitor primary = shell.getDisplay().getPrimaryMonitor();
					        Rectangle bounds = primary.getBounds();
					        Rectangle rect = shell.getBounds();
	
					        // Centres the window on the primary monitor. For example, a 1920 wide
					        // monitor at x 0 and a 340 wide shell give x = (1920 - 340) / 2 = 790.
					        int x = bounds.x + (bounds.width - rect.width)/ 2;
					        int y = bounds.y + (bounds.height - rect.height)/ 2;
	
					        shell.setLocation(x, y);
							
					        shell.setText("Enviando documento...");
							// The path is resolved against the working directory. The image is
							// disposed after the window closes.
							Image icono = new Image (parent.getDisplay(), "src/img/logo_ventana_smdt_16px.gif");
							shell.setImage (icono);
							BarraEstado be = new BarraEstado(shell,100);
							be.getPb().setSelection(500);	
							shell.open();
							
							// Up to three attempts, k = 1..3. A success breaks out. After three
							// failures the document stays in mensajes and is picked up again on
							// the next run.
							for(int k = 1; k < 4; k++){
								try {
																			
									// Stamped and saved back to the source file before each
									// attempt, so the file in mensajes keeps these attributes even
									// when sending fails.
									documentWrapper tmp = documentos[j].getDocXML();
										
									// Lowercased system name followed by nivel.mod.corr. For
									// example, a name of "SMS" with 1, 2 and 3 gives "sms1.2.3".
									tmp.setAttribute("id-sender", (VersionAction.getNmSistema().toLowerCase() +  VersionAction.getNivel() +  "." + VersionAction.getMod() + "." + VersionAction.getCorr() ));
									
										// InetAddress.getLocalHost throws when the host cannot be
										// resolved, and that counts here as a failed attempt.
										if(InetAddress.getLocalHost()!=null)
											tmp.setAttribute("user-host-origen", InetAddress.getLocalHost().toString());
										else
											tmp.setAttribute("user-host-origen", "NO_DATA");
									
									tmp.saveToFile((new File(conf.getHome() + "/mensajes/" + documentos[j].getFileSrc())));
										
									// Aqui se envia documento con SOAP
									this.serverSoap.enviaDocumento(documentos[j], conf.getUsuario(), conf.getPassword());
									
									p("	" + nr + ".- Enviando archivo : " + documentos[j].getFileSrc());
									
									// The control entry is added before the move, so the moved
									// document records which server received it.
									documentos[j].agregaItemControl("Enviado al servidor " + conf.getNombreServidor(), null);
									
									// The document leaves mensajes only after enviaDocumento
									// returned without an exception.
									pendientes.mueveDocumento(documentos[j], true);
									
									envioOk = 1;
									
								}catch (Exception E) {
									
									pe("	Error enviando documento : " + documentos[j].getFileSrc() + "\n	" + E.getMessage());
									// A 3 second pause between attempts. An interruption here
									// escapes the retry loop into the outer handler, which stops
									// the remaining documents.
									Thread.sleep(3000);
									be.getPb().setSelection(k * 1000);
									continue;
	
								}
								// si se envió con éxito salir del lazo
								break;
	    					}
									
							// The window is closed after the loop whatever the outcome of the
							// attempts.
							shell.close();
							icono.dispose();
						}
   					}
					
				}
				else 
					p("	No se encontraron archivos en " + salida.getPath());
				
			}catch(Exception E) {
				// Any failure outside the retry loop ends the run for all remaining documents, and
				// envioOk keeps its current value.
				pe(" Error en método procesaEntrda :" + E.getMessage());
			}
			return envioOk;
		}
		else 
			return isUserValido(conf.getUsuario(), conf.getPassword());
			
	}
	
	/**
	 * Metodo que procesa colas de Documento Pendiente
	 * @throws Exception
	 * Envia Excepcion por error
	 */
	public void procesaPendientes() throws Exception {

		// Each pending document ends in terminados when approved with a server id, in rechazados
		// for any other final state, or stays here while no final state is known.
		CarpetaDoc pendientes = new CarpetaDoc("pendientes", conf.getHome()+"/xml/pendientes");
		
		CarpetaDoc terminados = new CarpetaDoc("terminados", conf.getHome()+"/xml/terminados");
		
		CarpetaDoc rechazados = new CarpetaDoc("rechazados", conf.getHome()+"/xml/rechazados");
						
		Documento[] documentos = pendientes.getDocumentos();
					
		if(documentos != null && documentos.length > 0 ) {
				
			for(int j=0; j < documentos.length; j++) {
					
				if(documentos[j] != null) {
					
					try{
												
						// Enviar con SOAP las referencias y preguntar por el estado
						documentWrapper respuesta = this.serverSoap.consultaDocumento(documentos[j], conf.getUsuario(), conf.getPassword() );
						
						String estado = respuesta.getAttribute("Estado");						
						String mensaje = respuesta.getAttribute("Mensaje");
						
						//DEFINICION DE DETALLESCONTAINER
						
						AttrContainer cntDetallesRecibidos = respuesta.getContainer("Detalles");
												
						// A missing state, "Error" or "No Procesado" leaves the document in
						// pendientes for the next run, and no response file is written.
						if(estado == null) {
							
							p("	Existe un error consultando por el estado del documento " + 
									documentos[j].getFileSrc() + ": No hay un estado en la respuesta: " + respuesta);
						
							continue;
						}
						else if(estado.equals("Error")){
							p("	El servidor " + conf.getServer() + " reporta un error consultando por el estado del documento " + 
								documentos[j].getFileSrc() + ": " + mensaje); 
							continue;
						}
						else if(estado.equals("No Procesado") ){
							p("	El documento " + documentos[j].getFileSrc() + " aun no ha sido procesado por el servidor.");
							continue;
						}
											
						AttrContainer cntDetalles;
						
						// The received details are copied under this new control entry, so the
						// document keeps the server's answer.
						cntDetalles = documentos[j].agregaItemControl("Respuesta recibida desde el servidor "+ conf.getServer(), estado);
						
						AttrContainer cntInstrucciones = null;
						ContainerItem instruccion = null;
						
						if(cntDetallesRecibidos != null){

						for(int k=0; k < cntDetallesRecibidos.size(); k++){
							
							ContainerItem detalleRecibido = cntDetallesRecibidos.getItem(k);
													
							String tipoDetalle = detalleRecibido.getAttribute("tipo");
							String valorDetalle = detalleRecibido.getAttribute("valor");

							ContainerItem nuevoDetalle = cntDetalles.addItem();
							nuevoDetalle.setAttribute("tipo",tipoDetalle);
							nuevoDetalle.setAttribute("valor",valorDetalle);
														
							// An instruction detail has the form "key:value" and is split at the
							// first colon. For example, "tipo:bajar-documento" sets tipo to
							// "bajar-documento". A value with no colon, or one starting with a
							// colon, is ignored.
							if(tipoDetalle.equals("Instruccion")){
							
								int idx = valorDetalle.indexOf(":");
								
								if (idx > 0){
									// All instruction details go into one item created on first
									// use, so a repeated key keeps the later value.
									if(instruccion == null){
										documentWrapper docInstrucciones = new documentWrapper("instruccion", "1.0");
										cntInstrucciones = docInstrucciones.addContainer("instrucciones", "instruccion");
										instruccion = cntInstrucciones.addItem();
									}									
									instruccion.setAttribute(valorDetalle.substring(0, idx),valorDetalle.substring(idx+1));
								}
							}
							
						}
						
						}
						else{
							System.err.println("	No hay detalles en la respuesta:\n" + respuesta);
						}

						
						// Any state other than "Aprobado" is final and rejected. The response is
						// kept under xml/respuestas.
						if(estado.equals("Aprobado") == false){
							rechazados.mueveDocumento(documentos[j]);
							p("	Moviendo documento " + documentos[j].getFileSrc() + " a " + rechazados.getPath());
							grabaRespuesta(conf, respuesta, documentos[j]);
							continue;
						}
						else{
							
							// OBTENER ID SERVIDOR \\
							
							Long idServidor = respuesta.getLongAttribute("id-documento-servidor");						
						
							if(idServidor != null) {
								
								// Mover registro a terminados \\
																
								// Salvar el ID en el documento XML con la información que retorna la respuesta\\
								documentos[j].getDocXML().activateVersionning();
								// Stored before the instructions run so that procesaInstruccion
								// can restore it if the downloaded content lacks it.
								documentos[j].getDocXML().setLongAttribute("id-documento-servidor", idServidor);
								
								if(instruccion != null)
									instruccion.setLongAttribute("id-documento",idServidor);
								
								p("	Moviendo documento " + documentos[j].getFileSrc() + " desde Pendientes hacia Terminados.");
								
								// Instructions are applied while the document is still in
								// pendientes. Only then is it moved and the response saved.
								procesaInstrucciones(conf, documentos[j], cntInstrucciones, "Confirmación de recepción del documento "+documentos[j], documentos[j].getCarpeta());	
								terminados.mueveDocumento(documentos[j]);
								grabaRespuesta(conf, respuesta, documentos[j]);
								
							}
							else {
								
								// Approved but without a server id, the document is treated as
								// rejected.
								p("	Documento sin respuesta del servidor " + documentos[j].getFileSrc());
								// Recibió respuesta del servidor pero no trae el id.
								
								rechazados.mueveDocumento(documentos[j]);
								
								grabaRespuesta(conf, respuesta, documentos[j]);
								continue;
							}

						}
						
						
					}
					catch (Exception E) {
						// A failure on one document is logged and the loop goes on with the next
						// one.
						pe("	Error en método procesaPendientes :" + E.getMessage());
					}
				}
			}
				
		}
		else 
			p("	No se encontraron archivos en " + pendientes.getPath());

	}	
		
	/**
	 * Always returns false. Only the four listed types get past the filter, and of them only
	 * "bajar-documento" changes anything, inside procesaInstruccion.
	 */
	private boolean procesaInstrucciones(Config conf, Documento documento, AttrContainer cntInstrucciones, 
									   String descNotificacion, CarpetaDoc enCarpeta) throws Exception{
		
		
		// PROCESA INSTRUCCIONES \\
		
		if(cntInstrucciones != null && cntInstrucciones.size() > 0){
						
			for(int i=0; i < cntInstrucciones.size(); i++){
					
					ContainerItem instruccion = cntInstrucciones.getItem(i);
					
					Long idDocumento = instruccion.getLongAttribute("id-documento");

					if(idDocumento == null){
						
						idDocumento = instruccion.getLongAttribute("id-documento-servidor");

					}
					
					String tipoInstruccion = instruccion.getAttribute("tipo");
					
					boolean puedeAplicar = true;
					
					if(tipoInstruccion.equals("jscript") || 
					   tipoInstruccion.equals("cambia-atributo") ||
					   tipoInstruccion.equals("bajar-documento") ||
					   tipoInstruccion.equals("bajar-nuevo-documento")){
						puedeAplicar = true;
					}
					else{
						
						puedeAplicar = false;
					}
					
	
					if(puedeAplicar){
						
						if(documento != null){							
							documento.getDocXML().activateVersionning();	
						}
						
						String NombreArchivo = documento.getNombreArchivo();
						
						// Read from the file name before the instruction runs, because a download
						// replaces the XML data. For example, "doc-M-7.xml" gives tipo-accion "M".
						// If both markers appear, "A" wins since it is set last.
						int sepM = NombreArchivo.lastIndexOf("-M-", NombreArchivo.length());
						
						int sepA = NombreArchivo.lastIndexOf("-A-", NombreArchivo.length());
						
											
						NombreArchivo = documento.getNombreArchivo();
						procesaInstruccion(conf, instruccion, documento, tipoInstruccion, descNotificacion);
						NombreArchivo = documento.getNombreArchivo();
						
						if(sepM > 0 )
							documento.getDocXML().setAttribute("tipo-accion", "M"); 
						if(sepA > 0 )
							documento.getDocXML().setAttribute("tipo-accion", "A"); 
						
						if(documento != null){	
	
							// Written back to its origin file so the applied instruction and
							// tipo-accion survive the later move.
							documento.getDocXML().saveToFile(documento.getArchivoOrigen());
								
							new CarpetaDoc("terminados",conf.getHome() + "/xml/terminados" );
												
						}
							
					}
									
				}	
			}
		
		return false;
		
	}		
		
	
	/**
	 * Only "bajar-documento" acts. Every other type returns without change.
	 */
	private void procesaInstruccion(Config conf, ContainerItem instruccion, Documento documento, 
								    String tipoInstruccion, String descNotificacion) throws Exception{
		
		// Instrucción para bajar el nuevo documento. \\
		
		if(tipoInstruccion.equals("bajar-documento")){
		
		   try{
		
			   // Read before the content is replaced, and put back when the downloaded document
			   // does not carry it.
			   Long idDocumentoServidor = documento.getDocXML().getLongAttribute("id-documento-servidor");
						
			   documentWrapper nuevoDoc = this.serverSoap.getXMLDocumento(conf.getUsuario(),  conf.getPassword(), documento); 
				   						
			   documento.getDocXML().setXMLOnlyData(nuevoDoc);
	   		
			   if(documento.getDocXML().getLongAttribute("id-documento-servidor") == null && 
					   idDocumentoServidor != null){
						documento.getDocXML().setLongAttribute("id-documento-servidor",idDocumentoServidor);
				   }
	   		
			   }catch(Exception E){
	    		
				 // On failure the document keeps its previous content, and the caller still saves
				 // and moves it.
				 pe("Se produjo un error al procesar las instrucciones del documento" +
	    				documento.getNombreArchivo());
	    
			   }
			
			return;
		}
		
	}
	
	
	private void grabaRespuesta(Config conf, documentWrapper respuesta, Documento documento){
		
		File dir;
		dir = new File(conf.getHome() + "/xml/respuestas");
		if(!dir.exists()) dir.mkdirs();
		try{
			// Picks the first unused index so earlier responses are never overwritten. For
			// example, with respuesta-1 and respuesta-2 present, it writes respuesta-3-<name>.
			int i = 0; File f = null;
			do {
				i++;
				f = new File(conf.getHome() + "/xml/respuestas/respuesta-" + i + "-" + documento.getNombreArchivo());
			}
			while(f.exists());
			respuesta.saveToFile(f);
		}catch(Exception E){
			E.printStackTrace();
		}
	}
	
		
	protected static void p(String s) {
		
		System.out.println(s);
	}
	
	protected static void pe(String s) {
		System.err.println(s);
	}
	
	
	/**
	 * @param args[
	 * Argumento trabajo recibido por comando	 * 
	 * Si el argumento contiene sms_home como argumento esto le dice al sistema que esto es el directorio o carpeta  Home donde realizara los procesos.
	 */
	
	public void main( String [] args ){
		use_proxy = false;
		// i is static, so it is reset before each parse.
		i = 0;
			
		// "-p <home>" turns the proxy on and takes home from args[1]. Otherwise home is args[0],
		// so a lone "-p" becomes the home path and empty args throw
		// ArrayIndexOutOfBoundsException.
		if(args.length >= 2 ){
			if (args[0].equals("-p")) {
		    	use_proxy = true;
		    	i = 1;
		    }
			new File(args[i]);
		         	
		}
		
		sms_home = args[i];
		this.initStart();
		
	}
	
}
