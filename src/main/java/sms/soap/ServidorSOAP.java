/*
 * Wraps a remote SOAP service for a client application. Each public method packs its arguments
 * into parallel name/value String arrays, sends them through invocaServicio, and turns the reply
 * into a documentWrapper, a String, an int or boolean code, or a Vector of Hashtable records. Most
 * list queries expect a zlib-compressed reply, which descomprimeDato inflates. The result is then
 * read as XML whose 'Registros' container holds one item per record, or split on ';' and '#'.
 * Instance state is the endpoint URL, fixed at construction, plus optional proxy settings that
 * invocaServicio reads on every call; Vector results append an 'error' marker instead of throwing.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import ferroviario.gui.form.actions.VersionAction;

import gui.util.Util;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.Inflater;

import org.apache.soap.SOAPException;
import org.apache.soap.rpc.Call;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.Response;
import org.apache.soap.transport.http.SOAPHTTPConnection;

/**
 * Holds no open connection: every public call builds a fresh SOAP Call from the fields below. Any
 * proxy field left null is simply not applied to the transport.
 */
public class ServidorSOAP
{

  /**
   * Proxy credentials; the authentication block in invocaServicio runs only when useProxy is true
   * and proxyUserName is non-null, and it copies the password even if that is still null.
   */
  private String proxyUserName = null; 
  private String proxyPassword = null; 
  private String proxyHost = null; 
  /**
   * Kept as text and parsed with Integer.valueOf on every invocation, so a non-numeric value fails
   * each call rather than at the setter.
   */
  private String proxyPort = null;
  /**
   * Complete endpoint address: the caller's base URL with the service name already appended by the
   * constructor.
   */
  private String strUrl = null; 
  /**
   * Decides both whether the setProxy* methods accept values and whether invocaServicio applies
   * them.
   */
  private boolean useProxy = false; 
  
  private Parameter parameter = null; 
  
  /**
   * Builds the endpoint by plain concatenation with no separator added, so a base 'x/' and service
   * name 'Svc' give 'x/Svc'; the base must already end where the name should follow.
   */
  public ServidorSOAP(String strUrl, boolean useProxy) throws Exception
  {
    if (strUrl != null)
    {
      this.strUrl = strUrl + VersionAction.getServiceName();
      // useProxy is fixed here; built with false, every later setProxy* call throws, so proxy use
      // has to be chosen at construction.
      this.useProxy = useProxy; 
    }
    else
      throw new Exception("Parámetro strUrl no puede ser nulo"); 
  }
  
  /**
   * Invoca al servidor remoto y obtiene el documentWrapper con el status de un documento. 
   * @param documento Documento a verificar su status en el servidor.
   * @param user Usuario que realizó la conexión.
   * @param password Clave relativa al usuario.
   * @return El wrapper del documento con el status. 
   * @throws Exception En caso de cualquier anomalía.  
   */
  public documentWrapper consultaDocumento(Documento documento, String user, String password) throws Exception{
  	 
    // Names and values pair up by array position; this operation uses capitalised names unlike the
    // other calls.
    final String[] nombreParametros = {"DocType", "Reference", "User", "Pwd"};
    String[] valorParametros = { documento.getTipoDocumento().getCodigo(), documento.getNumeroReferencia(), user, password};

    // The reply is cast to String and parsed as XML directly, with no decompression, unlike the
    // list queries further down.
    String ret = (String)invocaServicio("getDocumentStatus", nombreParametros, valorParametros);
    
    return new documentWrapper(ret);    
  }
  
  /**
   * Uploads the document's data-only XML together with its 'numero-referencia' attribute; success
   * is signalled only by the absence of an exception, since the reply string is not inspected.
   */
  public void enviaDocumento(Documento documento, String user, String password) throws Exception{

    final String[] nombreParametros = {"login", "clave", "numeroReferencia", "xml"};
    String[] valorParametros = { user, password, documento.getDocXML().getAttribute("numero-referencia"), documento.getDocXML().toXMLOnlyData()};
    
    String ret = (String)invocaServicio("enviaDocumento", nombreParametros, valorParametros);    
  }
  
  /**
   * Invoca al servidor remoto y obtiene el documentWrapper con el status de un documento.<br>
   * Si la versón descargada no es igual a la del docWrapper.getDocType() se levanta la excepción.<br> 
   * @param user Usuario que realizó la conexión.
   * @param password Clave relativa al usuario.
   * @param documento Documento a verificar su status en el servidor.
   * @return El wrapper del documento con el status. 
   * @throws Exception En caso de cualquier anomalía.
   */
  public documentWrapper getXMLDocumento(String user, String password, Documento documento) throws Exception {
    final String[] nombreParametros = {"login", "clave", "Id"};
    // The server-side id must have been stored on the document beforehand; without it there is
    // nothing to request, so the method stops before any network call.
    Long id = documento.getDocXML().getLongAttribute("id-documento-servidor");
    if (id==null) {
      throw new Exception("El documento no tiene el atributo id-documento-servidor. No se puede descargar una nueva versión desde el servidor");
    }
    String[] valorParametros = {user, password, id.toString()};
    try {
      String ret = (String)invocaServicio("getXMLDocumento", nombreParametros, valorParametros); 
      documentWrapper r = new documentWrapper(ret);
      // Only the server's doc type is trimmed before comparing, so a local type with surrounding
      // spaces never matches.
      if (!r.getDocType().trim().equals(documento.getDocXML().getDocType())) {
        // On a type mismatch the server's 'Mensaje' attribute becomes the message; this exception
        // is caught by the catch just below and wrapped like any other failure.
        throw new Exception(r.getAttribute("Mensaje"));
      }
      return r;
    } catch (Exception E) {
      // Every failure, including the mismatch above and the wrapped exceptions from
      // invocaServicio, is printed and rethrown as one Exception whose text ends with the original
      // message.
      E.printStackTrace();
      throw new Exception("No se puede descargar una nueva versión del documento desde el servidor.\nEl error retornado es: "+E.getMessage());
    }
  }



  /**
   * Maps the server reply to a code: 'true' gives 1, 'op_no_vigente' gives 3, any other reply such
   * as 'false' stays 0, and any exception gives 2. So 0 means the server answered but refused,
   * while 2 means no usable answer.
   */
  public int isUserValido(String user, String pwd){
    int valid = 0;
    String retValue = "false";
    String[] nmParam = {"user", "pwd"};
    String[] valParam = {user, pwd};
    try{
      retValue = (String)invocaServicio("validaUser", nmParam, valParam);
      // A null reply makes equals throw NullPointerException, which the catch turns into code 2.
      if (retValue.equals("true")) valid = 1;
      else{
        if (retValue.equals("op_no_vigente")) valid = 3;
      }
    }catch(Exception e){
      valid = 2;
      e.printStackTrace();
    }    
    return valid;
  }

  /**
   * Returns the reply string as is; on failure it returns an empty string, so an empty result
   * cannot tell an empty reply from an error.
   */
  public String getTPDocEnvio(String user, String pwd){
    String retValue = "";
    String[] nmParam = {"user", "pwd"};
    String[] valParam = {user, pwd};
    try{
      retValue = (String)invocaServicio("getTPDocEnvio", nmParam, valParam);
    }catch(Exception e){
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Result shape, traced: a reply with two items gives ['cabecera', rec1, rec2]; an empty inflated
   * reply, or one with no 'Registros' container, gives ['cabecera']; a failed call gives
   * ['error']; a failure while parsing gives 'cabecera', any records already built, then 'error'.
   */
  public Vector getDocsTramitados(String user, String pwd, String fcDesde, String fcHasta, String tpDoc, String version){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "fcDesde", "fcHasta", "tpDoc", "version"};
    String[] valParam = {user, pwd, fcDesde, fcHasta, tpDoc, version};
    try{
      // A null reply reaches descomprimeDato, whose setInput throws, so it ends in the 'error'
      // branch.
      byte[] input = descomprimeDato((byte[])invocaServicio("getDocsTramitadosxFecha", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        // Bytes are turned into text with the platform default charset.
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        // Without a 'Registros' container the method falls through to the final return with only
        // 'cabecera' in the Vector.
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            // Hashtable rejects null values, so any listed attribute missing from an item makes
            // put throw NullPointerException. The catch then appends 'error' after the records
            // already collected.
            Hashtable reg = new Hashtable();
            reg.put("nroRef", prop.get("nroRef"));
            reg.put("estado", prop.get("estado"));
            reg.put("idServ", prop.get("idServ"));
            reg.put("fecha", prop.get("fecha"));
            reg.put("nroRefOrig", prop.get("nroRefOrig"));
            reg.put("fcAceptacion", prop.get("fcAceptacion"));
            reg.put("version", prop.get("version"));
            reg.put("nmNave", prop.get("nmNave"));
            reg.put("tipoAccion", prop.get("tipoAccion"));
            reg.put("situacion", prop.get("situacion"));            
            reg.put("idImagen", prop.get("idImagen"));            
            reg.put("codEstado", prop.get("codEstado"));
            


            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      // 'error' is appended rather than replacing earlier entries, so callers must look for it
      // anywhere in the Vector, not only at index 0.
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Same flow and record keys as getDocsTramitados, with tpEstado added as the seventh parameter.
   */
  public Vector getDocsTramitadosPorEstado(String user, String pwd, String fcDesde, String fcHasta, String tpDoc, String version, String tpEstado){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "fcDesde", "fcHasta", "tpDoc", "version", "tpEstado"};
    String[] valParam = {user, pwd, fcDesde, fcHasta, tpDoc, version, tpEstado};
    try{
      // The server operation name differs from the Java method name; both must change together if
      // the service is renamed.
      byte[] input = descomprimeDato((byte[])invocaServicio("getDocsTramitadosxEstado", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("nroRef", prop.get("nroRef"));
            reg.put("estado", prop.get("estado"));
            reg.put("idServ", prop.get("idServ"));
            reg.put("fecha", prop.get("fecha"));
            reg.put("nroRefOrig", prop.get("nroRefOrig"));
            reg.put("fcAceptacion", prop.get("fcAceptacion"));
            reg.put("version", prop.get("version"));
            reg.put("nmNave", prop.get("nmNave"));
            reg.put("tipoAccion", prop.get("tipoAccion"));
            reg.put("situacion", prop.get("situacion"));  
            reg.put("idImagen", prop.get("idImagen"));                          
            reg.put("codEstado", prop.get("codEstado"));
            retValue.add(reg);
            
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }      
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Consulta los Tráficos Ferroviario Internacional al servidor SEFAR por número de acopio. 
   * @param usuario RUT con dígito verificador.
   * @param clave Clave SEFAR.
   * @param nroAcp Número de acopio.
   * @return Un vector con los atributos informados.
   */

  public Vector getTIFxNro(String usuario, String clave, String nroAcp, String tpDoc, String version) {
	    Vector retValue = new Vector();
	    String[] nmParam = {"usuario", "clave", "nroAcp", "tpDoc", "version"};
	    String[] valParam = {usuario, clave, nroAcp, tpDoc, version};
	    try{
	      // Compressed reply, inflated before parsing, as for the other record queries.
	      byte[] input = descomprimeDato((byte[])invocaServicio("getTIFxNro", nmParam, valParam));
	      if (input.length > 0){
	        retValue.add("cabecera");
	        String tmp = new String(input);
	        documentWrapper docW = new documentWrapper(tmp);
	        if (docW.existContainer("Registros")){
	          AttrContainer atc = docW.getContainer("Registros");          
	          Enumeration enm = atc.getItems();
	          while (enm.hasMoreElements()){
	            ContainerItem ci = (ContainerItem)(enm.nextElement());
	            Properties prop = ci.getAttributes();            
	            Hashtable reg = new Hashtable();
	            reg.put("nroAcp", prop.get("nroAcp"));
	            reg.put("fecha", prop.get("fecha"));
	            reg.put("idServ", prop.get("idServ"));
	            reg.put("tipoAccion", prop.get("tipoAccion"));
	            reg.put("codEstado", prop.get("codEstado"));
	            reg.put("nroVagon", prop.get("nroVagon"));
	            reg.put("pesoNeto", prop.get("pesoNeto"));
	            reg.put("pesoBruto", prop.get("pesoBruto"));
	            reg.put("cantBultos", prop.get("cantBultos"));
	            reg.put("estado", prop.get("estado"));
	            reg.put("transito", prop.get("transito"));
	            retValue.add(reg);
	          }
	          return retValue;
	        }
	      }else {
	        retValue.add("cabecera");
	      }
	    }catch(Exception e){
	      retValue.add("error");
	      e.printStackTrace();
	    }    
	    return retValue;
	  }
  
  /**
   * Consulta los Tráficos Ferroviario Internacional al servidor SEFAR por un rango de fecha. 
   * @param usuario RUT con dígito verificador.
   * @param clave Clave SEFAR.
   * @return Un vector con los atributos informados.
   */

  public Vector getTIFxFecha(String usuario, String clave, String fcDesde, String fcHasta, String tpDoc, String version){
	    Vector retValue = new Vector();
	    String[] nmParam = {"usuario", "clave", "fcDesde", "fcHasta", "tpDoc", "version"};
	    String[] valParam = {usuario, clave, fcDesde, fcHasta, tpDoc, version};
	    try{
	      byte[] input = descomprimeDato((byte[])invocaServicio("getTIFxFecha", nmParam, valParam));
	      if (input.length > 0){
	        retValue.add("cabecera");
	        String tmp = new String(input);
	        documentWrapper docW = new documentWrapper(tmp);
	        if (docW.existContainer("Registros")){
	          AttrContainer atc = docW.getContainer("Registros");          
	          Enumeration enm = atc.getItems();
	          while (enm.hasMoreElements()){
	            ContainerItem ci = (ContainerItem)(enm.nextElement());
	            Properties prop = ci.getAttributes();            
	            Hashtable reg = new Hashtable();
	            reg.put("nroAcp", prop.get("nroAcp"));
	            reg.put("fecha", prop.get("fecha"));
	            reg.put("idServ", prop.get("idServ"));
	            reg.put("tipoAccion", prop.get("tipoAccion"));
	            reg.put("codEstado", prop.get("codEstado"));
	            reg.put("nroVagon", prop.get("nroVagon"));
	            reg.put("pesoNeto", prop.get("pesoNeto"));
	            reg.put("pesoBruto", prop.get("pesoBruto"));
	            reg.put("cantBultos", prop.get("cantBultos"));
	            reg.put("estado", prop.get("estado"));
	            reg.put("transito", prop.get("transito"));
	            retValue.add(reg);
	          }
	          return retValue;
	        }
	      }else {
	        retValue.add("cabecera");
	      }
	    }catch(Exception e){
	      retValue.add("error");
	      e.printStackTrace();
	    }    
	    return retValue;

  }
 
/**
   * Consulta los Tráficos Ferroviario Internacional al servidor SEFAR por estado. 
   * @param usuario RUT con dígito verificador.
   * @param clave Clave SEFAR.
   * @param tpEstado Estado del TIF.
   * @return Un vector con los atributos informados.
   */
  public Vector getTIFxEstado(String usuario, String clave, String fcDesde, String fcHasta, String tpDoc, String version, String tpEstado) {
	    Vector retValue = new Vector();
	    String[] nmParam = {"usuario", "clave", "fcDesde", "fcHasta", "tpDoc", "version", "tpEstado"};
	    String[] valParam = {usuario, clave, fcDesde, fcHasta, tpDoc, version, tpEstado};
	    try{
	      byte[] input = descomprimeDato((byte[])invocaServicio("getTIFxEstado", nmParam, valParam));
	      if (input.length > 0){
	        retValue.add("cabecera");
	        String tmp = new String(input);
	        documentWrapper docW = new documentWrapper(tmp);
	        if (docW.existContainer("Registros")){
	          AttrContainer atc = docW.getContainer("Registros");          
	          Enumeration enm = atc.getItems();
	          while (enm.hasMoreElements()){
	            ContainerItem ci = (ContainerItem)(enm.nextElement());
	            Properties prop = ci.getAttributes();            
	            Hashtable reg = new Hashtable();
	            reg.put("nroAcp", prop.get("nroAcp"));
	            reg.put("fecha", prop.get("fecha"));
	            reg.put("idServ", prop.get("idServ"));
	            reg.put("tipoAccion", prop.get("tipoAccion"));
	            reg.put("codEstado", prop.get("codEstado"));
	            reg.put("nroVagon", prop.get("nroVagon"));
	            reg.put("pesoNeto", prop.get("pesoNeto"));
	            reg.put("pesoBruto", prop.get("pesoBruto"));
	            reg.put("cantBultos", prop.get("cantBultos"));
	            reg.put("estado", prop.get("estado"));
	            reg.put("transito", prop.get("transito"));
	            retValue.add(reg);
	          }
	          return retValue;
	        }
	      }else {
	        retValue.add("cabecera");
	      }
	    }catch(Exception e){
	      retValue.add("error");
	      e.printStackTrace();
	    }    
	    return retValue;

}  
  
  /**
   * History query for one reference; its records add fcEfectiva and situacion to the fields of
   * getDocsTramitados.
   */
  public Vector getDocTramitadoHist(String user, String pwd, String nroRef, String tpDoc, String version){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "nroRef", "tpDoc", "version"};
    String[] valParam = {user, pwd, nroRef, tpDoc, version};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getDocTramitadoHist", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("nroRef", prop.get("nroRef"));
            reg.put("estado", prop.get("estado"));
            reg.put("idServ", prop.get("idServ"));
            reg.put("fecha", prop.get("fecha"));
            reg.put("nroRefOrig", prop.get("nroRefOrig"));
            reg.put("fcAceptacion", prop.get("fcAceptacion"));
            reg.put("version", prop.get("version"));
            reg.put("nmNave", prop.get("nmNave"));
            reg.put("tipoAccion", prop.get("tipoAccion"));
            reg.put("idImagen", prop.get("idImagen"));
            reg.put("codEstado", prop.get("codEstado"));
            // fcEfectiva must be present in every item, or the Hashtable put fails and 'error' is
            // appended.
            reg.put("fcEfectiva", prop.get("fcEfectiva"));
            reg.put("situacion", prop.get("situacion"));
            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Single-document lookup sent as 'getDocTramitadoxNro'; records include fcEfectiva but not
   * situacion, unlike getDocTramitadoHist.
   */
  public Vector getDocTramitado(String user, String pwd, String nroRef, String tpDoc, String version, String idImagen, String tpAccion){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "nroRef", "tpDoc", "version", "idImagen", "tpAccion"};
    String[] valParam = {user, pwd, nroRef, tpDoc, version, idImagen, tpAccion};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getDocTramitadoxNro", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("nroRef", prop.get("nroRef"));
            reg.put("estado", prop.get("estado"));
            reg.put("idServ", prop.get("idServ"));
            reg.put("fecha", prop.get("fecha"));
            reg.put("nroRefOrig", prop.get("nroRefOrig"));
            reg.put("fcAceptacion", prop.get("fcAceptacion"));
            reg.put("version", prop.get("version"));
            reg.put("nmNave", prop.get("nmNave"));
            reg.put("tipoAccion", prop.get("tipoAccion"));            
            reg.put("idImagen", prop.get("idImagen"));                        
            reg.put("codEstado", prop.get("codEstado"));
            reg.put("fcEfectiva", prop.get("fcEfectiva"));
            retValue.add(reg);
          }
          return retValue;
        }
        
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Only a reply of exactly '2' counts as processed. Any other reply, a null reply or an exception
   * all give false, so false does not tell the caller that the query failed.
   */
  public boolean isDocProcesado(String user, String pwd, String nroRef){
    boolean processed = false;
    String status = "";
    String[] nmParam = {"user", "pwd", "nroRef"};
    String[] valParam = {user, pwd, nroRef};
    try{
      status = (String)invocaServicio("getDocStatus", nmParam, valParam);
      if (status != null && status.equals("2")) processed = true;
      else processed = false;
    }catch(Exception e){
      e.printStackTrace();
    }    
    return processed;
  }

  /**
   * Returns the inflated XML as text, an empty string by default, or the literal 'error' when
   * anything fails; callers compare against 'error' to detect failure.
   */
  public String getXMLDocAprobado(String user, String pwd, String idServ){
    String retValue = "";
    String[] nmParam = {"user", "pwd", "idServ"};
    String[] valParam = {user, pwd, idServ};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getXMLDocAprobado", nmParam, valParam));
      if (input != null){
        retValue = new String(input);
      }
    }catch(Exception e){
      retValue = "error";
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Same contract as getXMLDocAprobado, with idDoc added to pick one document.
   */
  public String getXMLDocAprobadoxId(String user, String pwd, String idServ, String idDoc){
    String retValue = "";
    String[] nmParam = {"user", "pwd", "idServ", "idDoc"};
    String[] valParam = {user, pwd, idServ, idDoc};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getXMLDocAprobadoxId", nmParam, valParam));
      if (input != null){
        retValue = new String(input);
      }
    }catch(Exception e){
      retValue = "error";
      e.printStackTrace();
    }    
    return retValue;
  }
  
  /**
   * Same return contract as the other XML fetches, for a document identified by reference, type,
   * type version and queue.
   */
  public String getXMLDocRechazado(String user, String pwd, String nroRef, String tpDoc, String versionTpDoc, String tpQueue){
    String retValue = "";
    String[] nmParam = {"user", "pwd", "nroRef", "tpDoc", "versionTpDoc", "tpQueue"};
    String[] valParam = {user, pwd, nroRef, tpDoc, versionTpDoc, tpQueue};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getXMLDocRechazado", nmParam, valParam));
      if (input != null){
        retValue = new String(input);
      }
    }catch(Exception e){
      retValue = "error";
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Unlike the other list queries this reply is a plain String, not compressed bytes. Entries
   * follow 'cabecera' as String tokens rather than Hashtables.
   */
  public Vector getLogDocRechazado(String user, String pwd, String nroRef, String tpDoc){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "nroRef", "tpDoc"};
    String[] valParam = {user, pwd, nroRef, tpDoc};
    try{
    	
      String tmp = (String)invocaServicio("getLogDocRechazado", nmParam, valParam);
      if (tmp.length()>0){
        retValue.add("cabecera");
        // StringTokenizer treats each '#' as its own delimiter, not the three-character sequence,
        // and skips empty tokens. So 'a###b' yields 'a','b', and 'a#b' is also split into two
        // entries.
        StringTokenizer st = new StringTokenizer(tmp, "###");
        while (st.hasMoreTokens()){
          String token = st.nextToken();
          retValue.add(token);
        }
        return retValue;
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
  }

  /**
   * Parses 'name#id#code;' records. For 'Chile#1#CL;' the result is pais 'Chile', id_pais '1',
   * cod_pais 'CL'.
   */
  public Vector getPaises(String user, String pwd){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd"};
    String[] valParam = {user, pwd};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getPaises", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String obj = new String(input);
        while (obj.length() > 0){
          // Each record, including the last, must end with ';' and contain two '#'. Otherwise
          // indexOf returns -1, substring throws, and the catch appends 'error' after the records
          // already built.
          String st1 = obj.substring(0, obj.indexOf(";"));
          // The trim lets a record be preceded or followed by whitespace such as a line break
          // after the previous ';'.
          st1 = st1.trim();
          String st2 = st1.substring(0, st1.indexOf("#"));
          st1 = st1.substring(st1.indexOf("#")+1, st1.length());
          String st3 = st1.substring(0, st1.indexOf("#"));
          // Everything after the second '#' becomes the third field, so any further '#' stays
          // inside cod_pais.
          String st4 = st1.substring(st1.indexOf("#")+1, st1.length());
          obj = obj.substring(obj.indexOf(";") + 1, obj.length());          
          Hashtable loc = new Hashtable();
          loc.put("pais", st2);
          loc.put("id_pais", st3);
          loc.put("cod_pais", st4);
          retValue.add(loc);
        }
        return retValue;
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;    
  }
  
  /**
   * Returns the whole reply as a documentWrapper instead of a Vector; null means either an empty
   * reply or a failure.
   */
  public documentWrapper getPaisestoXML(String user, String pwd) {
	    String[] nmParam = {"user", "pwd"};
	    String[] valParam = {user, pwd};
	    try{
	      byte[] input = descomprimeDato((byte[])invocaServicio("getPaisesFerroviariotoXML", nmParam, valParam));
	      if (input.length > 0){
	        String obj = new String(input);
	    	return new documentWrapper(obj);

	      }
	    }catch(Exception e){
	      e.printStackTrace();
	    }
	    return null;
  }
  
  /**
   * Same contract as getPaisestoXML, for the country given by cdPais.
   */
  public documentWrapper getONUFerroviario(String user, String pwd, String cdPais) {
	    String[] nmParam = {"user", "pwd", "cdPais"};
	    String[] valParam = {user, pwd, cdPais};
	    try{
	      byte[] input = descomprimeDato((byte[])invocaServicio("getONUFerroviario", nmParam, valParam));
	      if (input.length > 0){
	        String obj = new String(input);
	    	return new documentWrapper(obj);

	      }
	    }catch(Exception e){
	      e.printStackTrace();
	    }
	    return null;
}
  	
  /**
   * Same 'a#b#c;' record format as getPaises, stored under locacion, cod_locacion and cod_pais.
   */
  public Vector getIATA(String user, String pwd, String cdPais){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "cdPais"};
    String[] valParam = {user, pwd, cdPais};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getIATA", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String obj = new String(input);
        while (obj.length() > 0){
          String st1 = obj.substring(0, obj.indexOf(";"));
          st1 = st1.trim();
          String st2 = st1.substring(0, st1.indexOf("#"));
          st1 = st1.substring(st1.indexOf("#")+1, st1.length());
          String st3 = st1.substring(0, st1.indexOf("#"));
          String st4 = st1.substring(st1.indexOf("#")+1, st1.length());
          obj = obj.substring(obj.indexOf(";") + 1, obj.length());          
          Hashtable loc = new Hashtable();
          loc.put("locacion", st2);
          loc.put("cod_locacion", st3);
          loc.put("cod_pais", st4);
          retValue.add(loc);
        }
        return retValue;
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;    
  }


  /**
   * Inflates zlib-format data, since the no-argument Inflater expects the zlib header, and returns
   * whatever bytes were produced, even if decoding stopped early.
   */
  private byte[] descomprimeDato(byte[] bIn){
    // Create the decompressor and give it the data to decompress
    Inflater decompressor = new Inflater();
    // A null input makes setInput throw NullPointerException, which reaches the caller's catch.
    decompressor.setInput(bIn);

    // Create an expandable byte array to hold the decompressed data
    ByteArrayOutputStream bos = new ByteArrayOutputStream(bIn.length);

    // Decompress the data
    byte[] buf = new byte[1024];
    // Output is drained in 1024-byte steps; for example 3000 inflated bytes take three passes of
    // 1024, 1024 and 952.
    int count = 0;
    while (!decompressor.finished()) {
      try{
        count = decompressor.inflate(buf);
        bos.write(buf, 0, count);
        // Truncated or incomplete data: no further progress is possible
        if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) break;
      } catch (Exception e) {
        e.printStackTrace();
        // A DataFormatException, as for input that is not zlib data, ends the loop; the bytes
        // produced so far, possibly none, are still returned.
        break;
      }
    }
    try{
      bos.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Releases the Inflater's native memory; the object must not be used after this.
    decompressor.end();
    return bos.toByteArray();
  } 
  
  /**
   * Issuer data; direccion is optional, unlike the other keys, which must be present in every
   * item.
   */
  public Vector getDatosEmisor(String user, String pwd){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd"};
    String[] valParam = {user, pwd};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getInfoEmisor", nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("nombre", prop.get("nombre"));
            reg.put("nacionalidad", prop.get("nacionalidad"));   
            reg.put("tpId", prop.get("tpId"));
            reg.put("valorId", prop.get("valorId"));
            // The guard keeps a null address out of the Hashtable, which would throw, and also
            // drops an empty one, so callers must allow the key to be absent.
            if (prop.get("direccion")!=null && !prop.get("direccion").equals(""))
              reg.put("direccion", prop.get("direccion"));
            reg.put("cdPais", prop.get("cdPais"));
            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;    
  }

  
  /**
   * Sent as server operation 'getVersionSMDT'; each record holds nivel, modificaciones,
   * correcciones and estado for the requested software code and state.
   */
  public Vector getDatosSoftware(String user, String pwd, String codSoft, String estado){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "codSoft", "estado"};
    String[] valParam = {user, pwd, codSoft, estado};
     
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getVersionSMDT",nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("nivel", prop.get("nivel"));
            reg.put("modificaciones", prop.get("modificaciones"));
            reg.put("correcciones", prop.get("correcciones"));   
            reg.put("estado", prop.get("estado"));
            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;    
  }  
  
  
  /**
   * All codes travel as one string parameter; how they are separated is left to the caller and the
   * server.
   */
  public Vector getGlosasLocacionesIATA(String user, String pwd, String codigosIATA){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "codigosIATA"};
    String[] valParam = {user, pwd, codigosIATA};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getGlosasIATA",nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("valor", prop.get("valor"));   
            reg.put("descripcion", prop.get("descripcion"));
            reg.put("nombreciudad", prop.get("nombreciudad"));
            reg.put("nombrepais", prop.get("nombrepais"));
            reg.put("codigopais", prop.get("codigopais"));
            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;    
  }
  
  /**
   * rut is passed through Util.formateaRut before storage, so callers receive it in that method's
   * format rather than as sent; the cast requires the attribute to be a String.
   */
  public Vector getOperadores(String user, String pwd, String tpOp){
    Vector retValue = new Vector();
    String[] nmParam = {"user", "pwd", "tpOp"};
    String[] valParam = {user, pwd, tpOp};
    try{
      byte[] input = descomprimeDato((byte[])invocaServicio("getOperadores",nmParam, valParam));
      if (input.length > 0){
        retValue.add("cabecera");
        String tmp = new String(input);
        documentWrapper docW = new documentWrapper(tmp);
        if (docW.existContainer("Registros")){
          AttrContainer atc = docW.getContainer("Registros");          
          Enumeration enm = atc.getItems();
          while (enm.hasMoreElements()){
            ContainerItem ci = (ContainerItem)(enm.nextElement());
            Properties prop = ci.getAttributes();            
            Hashtable reg = new Hashtable();
            reg.put("rut", Util.formateaRut((String)prop.get("rut")));   
            reg.put("nombre", prop.get("nombre"));
            reg.put("direccion", prop.get("direccion"));
            reg.put("ciudad", prop.get("ciudad"));   
            retValue.add(reg);
          }
          return retValue;
        }
      }else {
        retValue.add("cabecera");
      }
    }catch(Exception e){
      retValue.add("error");
      e.printStackTrace();
    }    
    return retValue;
    
  }
  
  /**
   * Single point of network access: sets up SSL trust, builds the Call and proxy transport, sends
   * every value as a String parameter and returns the raw return value. It also turns each kind of
   * failure into an exception with a readable message.
   */
  private Object invocaServicio(String metodo, String[] nombreParametros, String[] valorParametros) throws Exception, IllegalArgumentException{
    Parameter result = null;
    Response response = null;
    String faultMsg = null;
    
    try{      
       // These are JVM-wide system properties rewritten on every call, so they affect every later
       // SSL connection in the process, not just this instance.
       System.setProperty("javax.net.ssl.trustStore", Util.getPATH()+"/conf/security/cacerts");
       System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
       URL url = new URL(strUrl);       
       Call call = new Call();
       // The target object URI comes from VersionAction, like the service name in the URL.
       call.setTargetObjectURI(VersionAction.getUri()); 
       call.setMethodName(metodo);
       // SOAP section 5 encoding, which the String-typed parameters are serialised with.
       call.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");      
      
      SOAPHTTPConnection HTTPTransport = null;
       // Created up front but attached to the Call only inside the proxy branch; without a proxy
       // the Call keeps its own default transport.
       HTTPTransport = new SOAPHTTPConnection();
           
      if (useProxy){
        if (proxyUserName != null){
          // This replaces the connection from above; when a host is also set, the block below adds
          // it to this same object, so credentials and host end up on one transport.
          HTTPTransport = new SOAPHTTPConnection();
          HTTPTransport.setProxyUserName(proxyUserName); 
          HTTPTransport.setProxyPassword(proxyPassword); 
          call.setSOAPTransport(HTTPTransport);
        }
        if (proxyHost != null){
          if (HTTPTransport == null){
            HTTPTransport = new SOAPHTTPConnection();
          }
          HTTPTransport.setProxyHost(proxyHost); 
           if (proxyPort != null) HTTPTransport.setProxyPort(Integer.valueOf(proxyPort).intValue()); 
          call.setSOAPTransport(HTTPTransport);
        }
      }
      
      
      Vector params = new Vector();
      call.setParams(params);
      if (nombreParametros != null){
        for (int j = 0;j < nombreParametros.length;j++){          
          // valorParametros must be at least as long as nombreParametros; a shorter array throws
          // ArrayIndexOutOfBoundsException, which is reported as a local error.
          params.addElement(new Parameter(nombreParametros[j], String.class, valorParametros[j], null));
        }
      }
      // Sent with an empty SOAPAction value.
      response = call.invoke(url, "");
      if (response.generatedFault()){      
        faultMsg = response.getFault().getFaultString();
        // The throw only jumps to the matching catch below, which builds the real message from
        // faultMsg.
        throw new IllegalArgumentException("");
      }else{
        // Retorna el resultado de la invocación del servicio.
        result = response.getReturnValue();
      }
      // A reply with no return element yields null; callers that cast to byte[] then fail inside
      // descomprimeDato.
      if (result == null) return null;    
      return result.getValue();       
    }catch(IllegalArgumentException E){
      throw new IllegalArgumentException("Error en la respuesta recibida desde el servidor :\n\t"+faultMsg);      
    }catch (SOAPException ESoap){
      // SOAPException covers transport problems, so the message names the URL and suggests a
      // network outage.
      throw new Exception(ESoap.getClass().getName()+"\n\tusando url "+strUrl+"\n\t"+ESoap.getMessage()+
                          "\n\t*** Posiblemente usted no tiene servicio de red en este momento. Inténtelo más tarde");                                          
    }catch(Exception E){
      // Everything else, for example a malformed URL, is printed and wrapped as a local error.
      E.printStackTrace();
      throw new Exception("Error local invocando servicio usando "+strUrl+":\n\t"+E.getMessage());
    }    
  }
  
  
  /**
   * Accepted only when the instance was built with useProxy true; the value is read on the next
   * invocation, so the proxy setters must be called before the first request that needs them.
   */
  public void setProxyHost(String proxyHost) throws Exception{
    if (useProxy) this.proxyHost = proxyHost;
    else throw new Exception("El servidor no usa Proxy");
  }

  /**
   * Stored unparsed; it is applied only when proxyHost is also set.
   */
  public void setProxyPort(String proxyPort) throws Exception{
    if (useProxy) this.proxyPort = proxyPort;
    else throw new Exception("El servidor no usa Proxy");
  }

  public void setProxyPassword(String proxyPassword) throws Exception{
    if (useProxy) this.proxyPassword = proxyPassword;
    else throw new Exception("El servidor no usa Proxy");
  }

  /**
   * A non-null user name switches on proxy authentication in invocaServicio even if no password
   * was set.
   */
  public void setProxyUserName(String proxyUserName) throws Exception{
    if (useProxy) this.proxyUserName = proxyUserName;
    else throw new Exception("El servidor no usa Proxy");
  }

}
