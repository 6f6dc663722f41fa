package sms.soap;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/** La <b>CarpetaDoc</b> representa una carpeta en disco duro donde se almacenan todos los documentos.
 * La carpeta tiene un <i>nombre</i> y un <i>path</i> donde se almacenan todos los documentos.
 * Esta clase, descendiente de <b>Carpeta<b> la extiende al haberle agregado la propiedad de 
 * de <i>path</i> asi como la de guardar documentos. 
 */
public class CarpetaDoc extends Carpeta {

	/** Directorio donde se guardan los documentos
	 */

	private String path;

	/** Construye un objeto <b>CarpetaDoc</b> dando el nombre y el path donde se guardan
	 *  todos los documentos. El path coincide con el nombre de un directorio del disco fisico.
	 * @param nombre Nombre de la <code>CarpetaDoc</code>.
	 * @param directorio Directorio donde se almacenan todos los documentos.
	 */
	public CarpetaDoc(String nombre, String directorio) {
		super(nombre);
		path = directorio;
		File d = new File(path);
		if (!d.exists()) {
			try {
				d.mkdirs();
			} catch (Exception E) {
				System.err.println("	ERROR: No se puede crear el directorio "+path+":"+E.getMessage());
			}
		}
	}

	/** Retorna el path donde se almacenan los archivos de esta carpeta.
	 */
	public String getPath() {
		return path;
	}

	/** Retorna el numero de elementos dentro de esta CarpetaDoc.
	 */
	public long getNumeroElementos() {
		try {
			return new File(getPath()).list().length;
		} catch (Exception Ex) {
			return 0;
		}
	}

	/** Inquiere si el archivo esta ya en la carpeta o no.
	 * @param documento Documento que se va a colocar en esta carpeta.
	 */
	public boolean contieneDocumento(Documento documento) throws Exception {
		File f = new File(getPath()+"/"+documento.getNombreArchivo());
		return f.exists();
	}

	/** Inquiere si el numero de referencia del documento entregado
	 * existe o no en esta carpeta.
	 * @param documento Documento tentativo.
	 */
	public boolean contieneNumeroReferencia(Documento documento) throws Exception {
		String part1 = documento.getCodigoServidor()+"-"+documento.getCodigoTipoDocumento()+"-"+documento.getVersionTipoDocumento()+"-";
		String part2 = "-"+documento.getNumeroReferencia();
		final String nombre1 = part1.toLowerCase(); //Esta parte debe estar si o si
		final String nombre2A = part2.toLowerCase()+"."; //Numero de referencia seguido de punto
		final String nombre2B = part2.toLowerCase()+"-"; //Numero de referencia seguido de guion

		File dir = new File(getPath());
		String[] found = dir.list(new FilenameFilter() {
			public boolean accept(File d, String fileName) {
				String name = fileName.toLowerCase();
				if (name.endsWith(".xml")) {
					if (name.indexOf(nombre1) >= 0) {
						if (name.indexOf(nombre2A) >= 0 || name.indexOf(nombre2B) >= 0) {
							return true;
						}
					}
				}
				return false;
			}});

		if (found.length > 0) {
			return true;
		} else {
			return false;
		}
	}
	/** Mueve el documento desde la carpeta origen a esta carpeta sin sobreescribir.
	 * @param documento Documento que se va a mover a la carpeta.
	 */
	public void mueveDocumento(Documento documento) throws Exception {
		mueveDocumento(documento,false);
	}

	/** Mueve el documento desde la carpeta origen a esta carpeta.
	 * @param documento Documento que se va a mover a la carpeta.
	 * @param sobreEscribe Selecciona si se sobreescribe el archivo si existe.
	 */
	public void mueveDocumento(Documento documento, boolean sobreEscribe) throws Exception {
		File f = new File(getPath()+"/"+documento.getNombreArchivo());

		if (f.exists() && !sobreEscribe) {
			try {
				int i=0;
				f=null;

				do {
					i++;
					f = new File(getPath()+"/"+getNombre()+"-"+i+"-"+documento.getNombreArchivo());
				} while (f.exists());
			} catch (Exception E) {
				E.printStackTrace();
			}
		}
		File archivoOriginal = documento.getArchivoOrigen();
		boolean agrego = false;
		boolean borro = false;
		try {
			documento.getDocXML().saveToFile(f);
			agrego = true;
			if (archivoOriginal != null && !archivoOriginal.getCanonicalPath().equals(f.getCanonicalPath())) {
				System.gc();
				archivoOriginal.delete();
			}
		} catch (Exception E) {
			if (agrego && !borro) {
				System.gc();
				documento.getArchivoOrigen().delete();
			}
			throw new Exception(E.getMessage());
		}
		borro=true;
		documento.setCarpeta(this);
		documento.setArchivoOrigen(f);
	}

	public int getNumeroDocumentos() {
		File dir = new File(getPath());
		File[] d = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				if (!f.isDirectory() && f.getName().toLowerCase().endsWith(".xml")) {
					return true;
				}
				return false;
			}});
		if (d == null) {
			return 0;
		}
		return d.length;
	}

	/** Retorna un array con todos los documentos dentro de esta carpeta.
	 */
	public Documento[] getDocumentos() {
		File dir = new File(getPath());
		File[] d = dir.listFiles(new FileFilter() {
			public boolean accept(File f) {
				return !f.isDirectory();
			}});

		if (d == null) {
			return new Documento[0];
		} else {
			Documento[] ret = new Documento[d.length];
			for (int i=0;i<d.length;i++) {
				try {
					ret[i] = new Documento(d[i],this);
				} catch (Exception E) {
					ret[i] = null;
					try {
						System.err.println("	Error recorriendo documentos en la carpeta "+this);
						System.err.println("	No se reconoce el archivo "+d[i].getCanonicalPath()+" como un documento valido");
						System.err.println(E.getMessage());
					} catch (Exception E3) {
						System.err.println(E3.getMessage());
					}
				}
			}
			return ret;
		}
	}
}
