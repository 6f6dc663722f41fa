/*
 * Loads connection and credential settings from two XML files under a home directory into static
 * fields, so every Config instance shares the values from the latest construction. The constructor
 * reads the proxy attributes and the first conexiones-soap item from conf/datos-servidor.xml, then
 * login and clave from conf/privados.xml. It throws if the directory or either file is missing.
 * creaDatosServidor and creaPrivados rewrite those files without updating the static fields, so
 * new values appear only after a new Config is built.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;
import ProcesadorDocumentos.XMLHelpers.documentWrapper;

import java.io.File;

/** Representa un espacio de configuración por el cual se deben realizar todas las consultas y manipular los 
 * 
 * diferentes parametros que forman los entornos de trabajo tanto del usuario como el entorno de trabajo de las comunicaciones.
 */

public class Config {

	/**
	 * All fields are static, so a later constructor call replaces what earlier instances return.
	 */
	private static String usuario = null;

	private static String password = null;

	private static String servidor = null;
	
	private static String url = null;

	private static String home = null;

	private static String nombreServidor = null;

	private static String proxyUserName = null;

	private static String proxyPassword = null;

	private static String proxyHost = null;

	private static String proxyPort = null;

	private static String protocolo = null;
    
    /** Crea el objeto config, con las propiedades dadas.
	 *  @param home Es el directorio base donde se encuentran todos los archivos de configuracion.
	 */
	public Config(String home) throws Exception {
        
		// Set before any check, so a constructor that throws still changes the home used by getDoc
		// and the crea methods.
		Config.home = home;
    	
        documentWrapper doc = null;
        
        File fhome = new File(home);
        
        if (!fhome.exists()) {
        	throw new Exception("	El directorio "+fhome.getPath()+" no existe");
        }
        
        File fserver = new File(home+"/conf/datos-servidor.xml");
        
        if (!fserver.exists()) {
        	throw new Exception("	El archivo "+fserver.getPath()+" no existe");
        }
        
        doc = new documentWrapper(fserver);
        
        proxyUserName = doc.getAttribute("proxy-user-name");
        proxyPassword = doc.getAttribute("proxy-password");
        proxyHost = doc.getAttribute("proxy-host");
        proxyPort = doc.getAttribute("proxy-port");

        AttrContainer conexion = doc.getContainer("conexiones-soap");
        servidor = conexion.getItem(0).getAttribute("servidor");
        nombreServidor = conexion.getItem(0).getAttribute("nombre");
        url = conexion.getItem(0).getAttribute("protocolo")+"://"+servidor;
        protocolo = conexion.getItem(0).getAttribute("protocolo");

        File fuser = new File(home+"/conf/privados.xml");

        if (!fuser.exists()) {
        	throw new Exception("	El archivo "+fuser.getPath()+" no existe");
        }
        
        doc = new documentWrapper(fuser);
        
        usuario = doc.getAttribute("login");
        password = doc.getAttribute("clave");
    }

    
    /**
     * Returns the first item in tipos-documentos whose codigo and version both match; returns null
     * when docServidor is null, the container is absent or nothing matches.
     */
    public TipoDocumento getTipoDocumento(String codigo, String version, ContainerItem docServidor) {
        if (docServidor == null) return null;

        AttrContainer tiposDocumentos = docServidor.getContainer("tipos-documentos");
        if (tiposDocumentos == null) return null;

        for (int i=0;i<tiposDocumentos.size();i++) {
            ContainerItem d = tiposDocumentos.getItem(i);
            if (d.getAttribute("codigo")!=null && d.getAttribute("codigo").equals(codigo) && d.getAttribute("version").equals(version)) {
				return new TipoDocumento(this,d);
            }
        }
		return null;
	}

    public TipoDocumento getTipoDocumento(String codigo, String version) {
        documentWrapper doc = null;

        try {
            doc = getDoc();
        } catch (Exception E) {
            return null;
        }
        // A missing file makes getDoc return null, so the lookup above returns null as well.
        return getTipoDocumento(codigo,version,doc);
    }
    
    /**
     * Reads the file fresh from the current home on each call and returns null, rather than
     * throwing, when the file is absent.
     */
    public documentWrapper getDoc() throws Exception {
        String path = getHome()+"/conf/datos-servidor.xml";
        File f = new File(path);
        if (!f.exists()) return null;
        return new documentWrapper(f);
    }


    /**
     * Rewrites the four proxy attributes in place; any failure is only printed, so the caller is
     * never told that the save failed.
     */
    public void creaDatosServidor(String proxyPort, String proxyHost, String proxyUser, String proxyPass) {
            
    		try {
    	
		    		documentWrapper file= new documentWrapper(new File(home+"/conf/datos-servidor.xml"));
		    		  
		    		file.setAttribute("proxy-host", proxyHost);
		    		file.setAttribute("proxy-port", proxyPort);
		    		file.setAttribute("proxy-user-name", proxyUser);
		    		file.setAttribute("proxy-password", proxyPass);
		    
		    		file.saveToFile(new File(home+"/conf/datos-servidor.xml")); 

    		} catch (Exception e) {
	    			e.printStackTrace();
    		}            	    	
    }

    
    /**
     * Overwrites login and clave in privados.xml; errors are printed and swallowed, as in
     * creaDatosServidor.
     */
    public void creaPrivados(String login, String clave) {
        
		try {
	
    		documentWrapper file= new documentWrapper(new File(home+"/conf/privados.xml"));
    		  
    		file.setAttribute("login", login);
    		file.setAttribute("clave", clave);
    
    		file.saveToFile(new File(home+"/conf/privados.xml")); 

		} catch (Exception e) {
    			e.printStackTrace();
		}            	    	
    }

    /**
     * Like the other getters, returns the value read by the most recent constructor, not what the
     * crea methods last wrote.
     */
    public String getServer() {
    	return servidor;
    }

    public String getUrl(){
    	return url;
    }
    
    public String getUsuario() {
    	return usuario;
    }

    public String getPassword() {
    	return password;
    }

    public String getNombreServidor() {
    	return nombreServidor;
    }

    public String getHome() {
    	return home;
    }
    
    public String getUsuarioProxy() {
    	return proxyUserName;
    }
    
    public String getPasswordProxy() {
    	return proxyPassword;
    }
    
    public String getHostProxy() {
    	return proxyHost;
    }
    
    public String getPortProxy() {
    	return proxyPort;
    }

    public String getProtocolo() {
    	return protocolo;
    }
}
