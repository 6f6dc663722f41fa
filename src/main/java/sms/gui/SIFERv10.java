/*
 * Builds an SWT login window, prefilling the user, server and proxy fields from a Config read from
 * the home path that Util.getPATH returns. The constructor runs initGUI, which lays out the
 * widgets, opens the shell and stays in the event loop until the shell is disposed. The Iniciar
 * button calls inicio, which saves the login and proxy data through Config, then hands the home
 * path to Start.main and acts on the code that isUserValido returns. On code 1 it writes the
 * emitter configuration, checks the system version, closes this window and starts PrincipalForm
 * with the same arguments.
 */
package sms.gui;

import ferroviario.gui.form.PrincipalForm;
import ferroviario.gui.form.actions.VersionAction;

import gui.componentes.Campo;
import gui.util.Util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import sms.soap.Config;
import sms.soap.Start;

public class SIFERv10{



	private Button inicio;
	private Button salir;	
	private Campo usuario;
	private Campo pass;
	private Campo server;
	private Campo proxy_http;
	private Campo proxy_port;
	private Campo proxy_user;
	private Campo proxy_pass;

	private Campo home;
	private Display display;
	private Shell shell;
	/**
	 * Loaded once in initGUI; inicio writes the entered credentials and proxy data back through
	 * it.
	 */
	private Config config;
	
	public SIFERv10(){
		initGUI();
	}
	 
	/**
	 * Builds every widget and then blocks in the event loop, so the constructor does not return
	 * until the window is gone; any exception during setup is only printed.
	 */
	private void initGUI() {
		try {			
			display = new Display();
			
			// Offers close and minimize only, with no resize or maximize.
			shell = new Shell(display, SWT.APPLICATION_MODAL|SWT.CLOSE|SWT.MIN);
			shell.setSize(370, 396);
			shell.setText("::: "+VersionAction.getNmSistema()+VersionAction.getTpVersion()+":::");
			shell.setImage(new Image(display,"src/img/logo_ventana_smdt_16px.gif"));
			shell.setBackground(display.getSystemColor(SWT.COLOR_WHITE));
			Util.centraVentana(shell);

			Composite logo = new Composite(shell,0);
			logo.setSize(370,51);
			logo.setLocation(0,0);
			logo.setBackgroundImage(new Image(shell.getDisplay(),"src/img/logo_init_sifer.jpg"));
			
					
			usuario = new Campo(shell);
			usuario.setPropiedades(30, 70,90,210);
			usuario.setEtiqueta("Usuario:");
			usuario.getEtiqueta().setFont(new Font(display,"Tahoma", 8, SWT.BOLD));
			
			// Config throws if the home directory or either conf file is missing; control then
			// jumps to the catch below, so the remaining widgets are never built and shell.open is
			// never reached.
			config = new Config(Util.getPATH());
			
			// A stored login equal to "USUARIO" is not shown, so the field starts empty.
			if (!config.getUsuario().equals("USUARIO"))
				usuario.setText(config.getUsuario());
				
			pass = new Campo(shell, SWT.PASSWORD|SWT.BORDER);    				
			pass.setPropiedades(30, 95,90,210);
			pass.setEtiqueta("Clave:");
			pass.getEtiqueta().setFont(new Font(display,"Tahoma", 8, SWT.BOLD));
			// The stored clave is never loaded, so the password must be typed on each start.
			pass.setText("");
			
			
			server = new Campo(shell);    
			server.setPropiedades(30, 120,90,210);
			server.setEtiqueta("Servidor:");
			server.getEtiqueta().setFont(new Font(display,"Tahoma", 8, SWT.BOLD));
			// Read-only, so the value can only come from the config file; inicio stops with a
			// warning when it is empty.
			server.setEditable(false);
			
			
			if (!config.getServer().equals("")){
				
				server.setText(config.getServer());
			}

			Label tpConMsg = new Label(shell, SWT.NONE);
			tpConMsg.setBackground(shell.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			tpConMsg.setBounds(120,145,130,15);
			tpConMsg.setForeground(new Color(shell.getDisplay(), 0,0,190));
			
			// Compared without regard to case, so "https" also counts; any other protocol value
			// shows the plain HTTP text.
			if (config.getProtocolo().toUpperCase().equals("HTTPS"))
				tpConMsg.setText("(Conexión segura HTTPS)");
			else
				tpConMsg.setText("(Conexión HTTP)");

			proxy_http = new Campo(shell);
			proxy_http.setPropiedades(30, 170,90,210);
			proxy_http.setEtiqueta("Proxy HTTP:");
			
			// Each proxy field is filled only when its stored value is non-empty; the proxy
			// password always starts empty.
			if (!config.getHostProxy().equals(""))
				proxy_http.setText(config.getHostProxy());				

			proxy_port = new Campo(shell);
			proxy_port.setPropiedades(30, 195,90,210);
			proxy_port.setEtiqueta("Proxy Puerto:");
			
			if (!config.getPortProxy().equals(""))
				proxy_port.setText(config.getPortProxy());				
			
			proxy_user = new Campo(shell);
			proxy_user.setPropiedades(30, 220,90,210);
			proxy_user.setEtiqueta("Proxy Usuario:");
			
			if (!config.getUsuarioProxy().equals(""))
					proxy_user.setText(config.getUsuarioProxy());

			proxy_pass = new Campo(shell);
			proxy_pass.setPropiedades(30, 245,90,210);
			proxy_pass.setEtiqueta("Proxy Clave:");
			proxy_pass.setText("");

			home = new Campo(shell);    
			// Its text, the home path, is what inicio passes to Start and to PrincipalForm.
			home.setPropiedades(10, 525,90,250);
			home.setEtiqueta(VersionAction.getNmSistema()+" Home:");
			home.getEtiqueta().setFont(new Font(display,"Tahoma", 8, SWT.BOLD));
			home.setText(Util.getPATH());			
						
			inicio = new Button(shell, SWT.PUSH|SWT.CENTER);    
			inicio.setText("Iniciar");
			inicio.setFont(new Font(display,"Tahoma", 8, SWT.BOLD));
			inicio.setSize(120,25);
			inicio.setLocation(125, 295);					
			inicio.addListener(SWT.Selection, new Listener(){	
				public void handleEvent(Event event) {
					inicio();
				}
			}
			);
			inicio.forceFocus();
			

			
			salir = new Button(shell, SWT.PUSH|SWT.CENTER);    
			salir.setText("Salir");			
			salir.setSize(40,25);
			salir.setLocation(320,335);					
			salir.addListener(SWT.Selection, new Listener(){	
				public void handleEvent(Event event) {
					salir();
				}
			}
			);				
			
			
			shell.open();
						
			// Standard SWT loop: it dispatches pending events and sleeps when idle, and it ends
			// once the shell is disposed by Salir, the close box or a successful login.
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()){
					display.sleep();
				}
			}
			display.dispose();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in a fixed order: user and password first, then server, then proxy settings, and
	 * only after that is the server contacted.
	 */
	private void inicio() throws SecurityException {
		
		
		if (usuario.getText().equals("") ||  pass.getText().equals("")){	
			MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);    
			msnBox.setText(VersionAction.getNmSistema());			
			msnBox.setMessage("Debe ingresar Usuario y Password");	
			msnBox.open();
		}				
		else
    	{   
			// Saved to privados.xml before the server or proxy is checked, so even a rejected
			// attempt overwrites the stored login and clave.
			config.creaPrivados(usuario.getText(),pass.getText());

        	if (!server.getText().equals("")){       		
        		
        		String init = "ok";
        		
        		boolean useProxy = false;
        		
        		// A proxy host that is empty or "<DEFAULT>" in any case clears all four proxy
        		// attributes; a host given without a port shows a warning instead.
        		if (proxy_http.getText().equals("") || proxy_http.getText().toUpperCase().equals("<DEFAULT>"))
        			config.creaDatosServidor("","","","");
        		else
        			if (proxy_port.getText().equals("") || proxy_port.getText().toUpperCase().equals("<DEFAULT>"))
	        			{	
		        			MessageBox msg = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);    
		        			msg.setText(VersionAction.getNmSistema());			
		        			msg.setMessage("Debe ingresar Proxy Puerto");	
		        			msg.open();
		        			// Marks the attempt as cancelled, so no connection is tried below.
		        			init = "none";
	        			}	
        			else
        			{
        				useProxy = true;
						
        				String p_user = "";
						String p_pass = "";
        				
        				// Empty or "<DEFAULT>" proxy user and password are both saved as empty
        				// strings.
        				if (!proxy_user.getText().equals("") && !proxy_user.getText().toUpperCase().equals("<DEFAULT>"))
        					p_user = proxy_user.getText();
        				
						if (!proxy_pass.getText().equals("") && !proxy_pass.getText().toUpperCase().equals("<DEFAULT>"))
							p_pass = proxy_pass.getText();
        				
						// Arguments follow creaDatosServidor's order: port, host, user, password.
						config.creaDatosServidor(proxy_port.getText(), proxy_http.getText(), p_user, p_pass);
        			}	
        		
        		if (init.equals("ok")){
        	
					// Without a proxy the array is {home, null, null}; with one it is {"-p", home,
					// null}.
					String v[] = new String[3];

					if (useProxy){
						v[0] = "-p";
						v[1] = home.getText();
					}else
						v[0] = home.getText();
					
					/** Mediante un SOAP se realiza el primer contacto con el Servidor, el usuario de este software debe estar autenticado por el sistema;
					 *  en caso de ser valido se recupera información de la version del sistema que debe cumplir el SW del usuario
					 * */

					Start start = new Start();
					start.main(v);
										
					// Going by the messages below, 1 means valid, 0 bad credentials, 2 no server
					// response and 3 an account that is no longer current; any other value shows
					// nothing.
					int valid = start.isUserValido();
						
					if (valid == 1){
						
						/** Crea Archivo de Configuracion de Emisor por defecto
						 * 
						 */
						ferroviario.gui.util.Util.creaEmisorConf(start.getDatosEmisor());
						
						// The level, module and correction strings are parsed as integers, and a
						// non-numeric one throws NumberFormatException.
						ferroviario.gui.util.Util.verificaVersionSistema(shell,Integer.parseInt(VersionAction.getNivel()),Integer.parseInt(VersionAction.getMod()),Integer.parseInt(VersionAction.getCorr()),start.getDatosSoftware(VersionAction.getNmSistema(),VersionAction.getEstado()),VersionAction.getEstado());
							
						// The login shell closes before PrincipalForm.main runs; the display is
						// closed and disposed only after that call returns.
						shell.close();
							
						PrincipalForm.main(v);
							
						display.close();
							
						display.dispose();
												
					}else					
						if (valid == 0)
						{
							MessageBox userValid = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);
							userValid.setText(VersionAction.getNmSistema());
							userValid.setMessage("Debe ingresar un Usuario y Password válido");
							userValid.open();
						}
						else
							if (valid == 2)
								{
									MessageBox noConexion = new MessageBox(shell, SWT.ICON_ERROR|SWT.YES);    
									noConexion.setText(VersionAction.getNmSistema());			
									noConexion.setMessage("Error en respuesta del Servidor. Posiblemente usted no tiene servicio de red en este momento. Inténtelo más tarde");	
									noConexion.open();
								}							
								else
									if (valid == 3){
											MessageBox noConexion = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);    
											noConexion.setText(VersionAction.getNmSistema());			
											noConexion.setMessage("Cuenta No Vigente. Dirájase al Departamento de Agentes Especiales, Subdirección de Fiscalización del Servicio Nacional de Aduanas para regularizar su situación");	
											noConexion.open();
									}
        		}		
			}else{		
				MessageBox msnBox = new MessageBox(shell, SWT.ICON_WARNING|SWT.YES);    
				msnBox.setText(VersionAction.getNmSistema());			
				msnBox.setMessage("Debe ingresar Servidor");	
				msnBox.open();
			}
    	}						
	}

	/**
	 * Closing the shell ends the event loop in initGUI, which then disposes the display.
	 */
	private void salir() {
		shell.close();
		display.close();
	}

	/**
	 * Returns only after the window has closed, because the constructor runs the event loop.
	 */
	public static void main(String[] args) {
		new SIFERv10();
	}
}
