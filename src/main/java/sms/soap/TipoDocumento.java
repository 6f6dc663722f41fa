/*
 * Holds one document type read from a ContainerItem: its code, version, description, active flag,
 * five authorized-role containers and the names of its extra attributes. Both constructors read
 * the same attributes; only the two-argument one keeps a Config, which getNombreServidor and
 * siguienteNumero need. siguienteNumero keeps one counter per server and type code in a serialized
 * Hashtable file under the configured home directory, reading the whole table and rewriting it on
 * each update.
 */
package sms.soap;

import ProcesadorDocumentos.XMLHelpers.AttrContainer;
import ProcesadorDocumentos.XMLHelpers.ContainerItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TipoDocumento {

   private Config conf;
	
   private String codigo;

   private String version;

   private String descripcion;

   private boolean activo;

   private AttrContainer digitadores;
   private AttrContainer modificadores;
   private AttrContainer aclaradores;
   private AttrContainer anuladores;
   private AttrContainer visadores;
   
   private ContainerItem item;
   
   private Vector atributosExtra = null;
   
   public TipoDocumento(ContainerItem item){
	   this.item = item;
	   
	   this.codigo = item.getAttribute("codigo");
	   this.version = item.getAttribute("version");
	   this.descripcion = item.getAttribute("descripcion");
	   // Only the exact, case-sensitive value "si" marks the type as active; any other value
	   // leaves it inactive.
	   this.activo = item.getAttribute("activo").equals("si");
	   
	   this.digitadores = item.getContainer("digitadores-autorizados");
	   this.modificadores = item.getContainer("modificadores-autorizados");
	   this.aclaradores = item.getContainer("aclaradores-autorizados");
	   this.anuladores = item.getContainer("anuladores-autorizados");
	   this.visadores = item.getContainer("visadores-autorizados");
	   
	   AttrContainer cntExtras = item.getContainer("atributos-extra");
       
       // When the item has no "atributos-extra" container, atributosExtra stays null rather than
       // empty, so callers of getAtributosExtra must allow for null.
       if(cntExtras != null){
    	   
    	   this.atributosExtra = new Vector();
    
       for(int i=0; i < cntExtras.size(); i++){                              							
     		 this.atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo") ); 
       }     		    	   
       }
   }
   
   /**
    * Parses the same attributes as the one-argument constructor and also keeps conf, so that
    * getNombreServidor and siguienteNumero can be used on this instance.
    */
   public TipoDocumento(Config conf,ContainerItem item){
	   this.conf = conf;
	   this.item = item;
	   
	   this.codigo = item.getAttribute("codigo");
	   this.version = item.getAttribute("version");
	   this.descripcion = item.getAttribute("descripcion");
	   this.activo = item.getAttribute("activo").equals("si");
	   
	   this.digitadores = item.getContainer("digitadores-autorizados");
	   this.modificadores = item.getContainer("modificadores-autorizados");
	   this.aclaradores = item.getContainer("aclaradores-autorizados");
	   this.anuladores = item.getContainer("anuladores-autorizados");
	   this.visadores = item.getContainer("visadores-autorizados");
	   
	   AttrContainer cntExtras = item.getContainer("atributos-extra");
       
       if(cntExtras != null){
    	   
    	   this.atributosExtra = new Vector();
    
       for(int i=0; i < cntExtras.size(); i++){                              							
     		 this.atributosExtra.add(cntExtras.getItem(i).getAttribute("nombre-atributo") ); 
       }     		    	   
       }
   }
      
   public String getCodigo(){
	   return this.codigo;
   }
   
   public String getVersion(){	   
	   return this.version;
   }
   
   /**
    * The one-argument constructor leaves conf null, so this only works on instances built with a
    * Config.
    */
   public String getNombreServidor(){
	   return this.conf.getNombreServidor();
   }
   
   public long siguienteNumero(boolean actualiza) throws Exception {
	   // Despite the .xml name, the file holds a Java-serialized Hashtable, not XML text.
	   String nombreArchivo = this.conf.getHome() + "/servidor-numeros.xml";
	   File f = new File(nombreArchivo);
	   Hashtable numeros;
	   if(f.exists()){
		   FileInputStream istream = new FileInputStream(f);
		   try {
			   ObjectInputStream p= new ObjectInputStream(istream);
			   numeros = (Hashtable)p.readObject();	  
		   } finally {
			   istream.close();
		   }
	   }	   
	   else{
		   numeros = new Hashtable();
	   }
	   // The key combines server name and type code, for example "srv-33". A missing key starts
	   // the count at 1, and a stored 4 yields 5.
	   Long n = (Long)numeros.get(this.conf.getNombreServidor() + "-" + this.codigo);
	   if(n == null) n = new Long(1);
	   else{
		   numeros.remove(this.conf.getNombreServidor() + "-" + this.codigo);
		   n = new Long(n.longValue() + 1);
	   }
	   // With actualiza false the table is not written back, so repeated calls return the same
	   // next number without using it up.
	   if(actualiza){
		   numeros.put(this.conf.getNombreServidor() + "-" + this.codigo, n);
		   FileOutputStream ostream = new FileOutputStream(f);
		   try {
			   ObjectOutputStream po= new ObjectOutputStream(ostream);	      
			   po.writeObject(numeros);
			   po.flush();
		   } finally {
			   ostream.close();
		   }
	   }
	   return n;
   }
   
   /**
    * Reserves the number by writing the updated counter to the file.
    */
   public long siguienteNumero() throws Exception {
	   return this.siguienteNumero(true);
   }
   
   public Vector getAtributosExtra(){
   	return this.atributosExtra;
   }
}
