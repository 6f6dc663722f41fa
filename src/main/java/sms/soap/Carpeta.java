/*
 * Abstract base for folders: holds a name, used by toString and as the default title, and returns
 * empty defaults (null or false) that subclasses override.
 */
package sms.soap;

import java.util.Vector;

/** Esta clase abstracta es la clase padre de cualquier carpeta manejada por esta aplicacion.
 */
public abstract class Carpeta {

	private String nombre;
	
	public Carpeta(String nombre) {
		this.nombre = nombre;
	}

	public String getNombre() {
		return nombre;
	}
	
	public Vector getCarpetasHijas() {return null;}
	
	public boolean tieneHijas() {return false;}
	
	public String toString() {
		return nombre;
	}
	
	public String getImagen(boolean abierta, boolean seleccionada) {
		return null;
	}
	
	public String getImagenGrande() {return null;}
	
	public String getDescripcion() {return null;}
	
	public String getAyuda() {return null;}
	
	/**
	 * Counts children only when tieneHijas is true, so a subclass that overrides only
	 * getCarpetasHijas still reports 0.
	 */
	public long getNumeroElementos() {
		if(tieneHijas()) {
			return getCarpetasHijas().size();
		} else {
			return 0;
		}
	}
	
	/**
	 * Equal when runtime class names, names and titles all match; a null argument throws
	 * NullPointerException at o.getClass().
	 */
	public boolean equals(Object o) {
		if(!this.getClass().getName().equals(o.getClass().getName())) return false;
		if(!nombre.equals(((Carpeta)o).getNombre())) return false;
		if(!getTitulo().equals(((Carpeta)o).getTitulo())) return false;
		return true;
	}
	
	public String getTitulo() {
		return this.getNombre();
	}
	
	public Vector getOpcionesHabilitadas() {return null;}
}
