/*
 * Builds and shows a fixed-size window for a file update tool, then opens the embedded HSQLDB
 * database cfg/ACT under the working directory and exits if that fails. It first reads an icon
 * name and institution id from the file "act" and fills a read-only log area with the operating
 * system, VM version and user name. One ManejadorEventos instance listens to all three buttons.
 * The route field, log area and both connections are static, so the static accessors and
 * abrirConexionACT reach them without the frame. Closing the window closes or shuts down the open
 * connections and ends the process.
 */
package com.zallanor.actualizacion;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

public class Inicial extends JFrame {
  /** Permite definir el caracter separador de carpetas del sistema operativo (Windows, Linux ... ) */
  public static String separador = System.getProperty("file.separator");
  /**
   * Set by abrirConexionACT when isActual is true; closed when the window closes.
   */
  public static Connection conexionACT = null;
  /**
   * Set by abrirConexionACT when isActual is false, with auto-commit off; on window closing it is
   * committed, shut down with SHUTDOWN and closed.
   */
  public static Connection conexionFOR = null;
  private JPanel JPprincipal;
  private JPanel JPencabezado;
  private JPanel JPicono;
  private JPanel JPresultado;
  private JPanel JPpie;
  private JPanel JPexplorar;
  
  private JLabel JLayudaRuta;
  private JLabel JLicono;
  
  private JButton JBexplorar;
  /**
   * Static, and reassigned by every sbInit call, so only the most recently built frame's log area
   * is reachable through getJTAresultado.
   */
  private static JTextArea JTAresultado;
  
  private JScrollPane JSPresultado;
  private static JTextField JTruta;
  private JButton JBaceptar;
  private JButton JBsalir;
  	
	/**
	 * Working directory plus the separator; "act" and "cfg" + separator + "ACT" are resolved
	 * against it.
	 */
	public static final String RUTACARPETAS = System.getProperty("user.dir")+System.getProperty("file.separator");
  
	private static final Color colorJPprincipal = Color.lightGray;
	private static final Color colorJPencabezado = colorJPprincipal;
	private static final Color colorJPicono = Color.WHITE;
	private static final Color colorJPresultado = Color.WHITE;
	private static final Color colorJPpie = colorJPencabezado;
	private static final Color colorJPexplorar = colorJPpie;
  
	private static final Border bordeJPprincipal = BorderFactory.createEtchedBorder(EtchedBorder.RAISED);
	private static final Border bordeJPencabezado = bordeJPprincipal;
	private static final Border bordeJPicono = bordeJPencabezado;
	private static final Border bordeJPresultado = bordeJPencabezado;
	private static final Border bordeJPpie = bordeJPencabezado;
	private static final Border bordeJPexplorar = bordeJPpie;
  
	/**
	 * Explicacion al usuario de las diferentes opciones que tiene, en el Label de la ruta
	 */
	private static final String ayudaExplorar = "<HTML>Haga clic en ["+ Inicial.mensajeBotonAceptar +"] para iniciar la actualización de archivos, en [" + Inicial.mensajeBotonExplorar + 
		   	  "] para escoger la ruta donde instalo el formulario digital, o [" + Inicial.mensajeBotonSalir + "] para cerrar la aplicación.<HTML>";

	/**
	 * These are compile-time constants, so ayudaExplorar, declared above them, still gets their
	 * text instead of null.
	 */
	public static final String mensajeBotonAceptar = "Aceptar";
	public static final String mensajeBotonSalir = "Salir";

	public static final String mensajeBotonExplorar = "Ruta formulario";
	
	/**
	 * Mensaje que se muestra en la area de texto, cada vez que va actualizando una hoja
	 */
	private static final String mensajeActualizando = "Actualizando archivo ";
	private static final String mensajeTerminado = "Terminado.\n";
	/**
	 * Instituci\u00f3n desde donde se ejecuta el programa, leida del archivo "act"
	 */
    public static Integer institucionId = null;
	/**
	 * Created in sbInit before the buttons register it, so it is never null when a button fires.
	 */
	public ManejadorEventos manejadorEventos;
 
	public Inicial (String titulo) {
		super(titulo);
		// Without this mask, processWindowEvent would not receive WINDOW_CLOSING and the cleanup
		// there would never run.
		enableEvents(AWTEvent.WINDOW_EVENT_MASK);
		// Builds the whole UI, shows it and opens the database, so constructing the frame can end
		// the process.
		sbInit();
	}
  /**
   * Lee del archivo "act" el nombre del icono y el id de la institucion, separados por "$&"
   */
  private String getNombreIcono(){
	// Stays "" when the file is empty or cannot be read.
	String icono = "";
	String linea = null;
	RandomAccessFile raf = null;
	try{
		// The first line of "act" must read icon, "$&", then a whole number. For example
		// "logo.gif$&12" gives icon "logo.gif" and institucionId 12. Mode "rw" creates the file if
		// it does not exist; an empty file leaves the icon "" and institucionId unset.
		raf =  new RandomAccessFile(RUTACARPETAS +"act", "rw");
		linea = raf.readLine();
		raf.close();
		if (linea == null)
			return icono;
		// A line without "$&" makes indexOf return -1, and substring then throws an unchecked
		// StringIndexOutOfBoundsException that the catches below do not handle.
		icono = linea.substring(0,linea.indexOf("$&"));
		// Takes everything after the two-character marker; text that is not a whole number throws
		// NumberFormatException, which is not caught here.
		institucionId = new Integer(linea.substring(linea.indexOf("$&")+2,linea.length()));
	}catch (FileNotFoundException e1) {
		// The trace is printed and the icon stays "", so the frame still builds.
		e1.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
	return icono;
  }

    public void sbInit() {
    	manejadorEventos = new ManejadorEventos();
    	// Must run before the label is built; it also sets institucionId as a side effect.
    	String nombreIcono = getNombreIcono();
        // The name is resolved as a classpath resource relative to this class's package, not
        // against RUTACARPETAS.
        JLicono = new JLabel(new ImageIcon(Inicial.class.getResource(nombreIcono)));
        JLicono.setBackground(Color.white);
        JLicono.setOpaque(true);
        JLayudaRuta  = new JLabel(ayudaExplorar);
        JBexplorar = new JButton(mensajeBotonExplorar);
    	JTruta = new JTextField(27);

    	// setText starts the log, and the following lines append to it; the user cannot edit it.
    	JTAresultado = new JTextArea();
    	JTAresultado.setText("===========================================\n");
    	JTAresultado.append("\nSystema operativo : "+System.getProperty("os.name")+"\n");    	
        JTAresultado.append("Version de maquina virtual : "+System.getProperty("java.vm.version")+"\n");        
    	JTAresultado.append("Usuario : "+System.getProperty("user.name")+"\n\n");        
    	JTAresultado.append("===========================================\n");        
    	JTAresultado.setEditable(false);

        JBaceptar = new JButton(mensajeBotonAceptar);
        JBaceptar.setPreferredSize(new Dimension(80,35));
        JBsalir = new JButton(mensajeBotonSalir);
        JBsalir.setPreferredSize(new Dimension(80,35));
        JBexplorar.setPreferredSize(new Dimension(130,35));
		// Only systems whose name contains "Window" get a default route; elsewhere the field
		// starts empty.
		if(System.getProperty("os.name").indexOf("Window") != -1)
			JTruta.setText("C:\\Archivos de programa\\FormularioV2");
		
        JBaceptar.addActionListener(manejadorEventos);
        JBexplorar.addActionListener(manejadorEventos);
        JBsalir.addActionListener(manejadorEventos);
		
        JPprincipal = new JPanel();
    	JPencabezado = new JPanel();
    	JPicono = new JPanel();
    	JPresultado = new JPanel();
    	JPpie = new JPanel();
    	JPexplorar = new JPanel();
    	JSPresultado = new JScrollPane();
    	
    	JPprincipal.setBorder(bordeJPprincipal);
    	JPencabezado.setBorder(bordeJPencabezado);
    	JPicono.setBorder(bordeJPicono);
    	JPresultado.setBorder(bordeJPresultado);
    	JPpie.setBorder(bordeJPpie);
    	
    	JPprincipal.setBackground(colorJPencabezado);
    	JPencabezado.setBackground(colorJPprincipal);
    	JPresultado.setBackground(colorJPresultado);
    	JPicono.setBackground(colorJPicono);
    	JPpie.setBackground(colorJPpie);
    	
    	// The header's 620 width holds the 160-wide icon panel plus the 450-wide result panel;
    	// header 160 plus footer 95 fit inside the 300-high, non-resizable window.
    	JPencabezado.setPreferredSize(new Dimension(620,160));
    	JPicono.setPreferredSize(new Dimension(160,140));
    	JPresultado.setPreferredSize(new Dimension(450,140));
    	JPpie.setPreferredSize(new Dimension(620,95));
    	
    	this.setSize(new Dimension(630, 300));
        JPprincipal.setLayout(new FlowLayout());
    	JPencabezado.setLayout(new BorderLayout());
    	JPresultado.setLayout(new BorderLayout());
    	JPexplorar.setLayout(new FlowLayout());

    	JPicono.setLayout(new BorderLayout());
    	JPpie.setLayout(new BorderLayout());
        
        JPicono.add(JLicono, BorderLayout.CENTER);
        // In left-to-right orientation these place the icon on the left and the log on the right.
        JPencabezado.add(JPicono, BorderLayout.BEFORE_LINE_BEGINS);
        JPencabezado.add(JPresultado, BorderLayout.AFTER_LINE_ENDS);
        JPresultado.add(JSPresultado, BorderLayout.CENTER);
        // Making the text area the viewport's view lets the log scroll once it outgrows 450x140.
        JSPresultado.getViewport().add(JTAresultado);
        JPpie.add(JLayudaRuta, BorderLayout.NORTH);
        JPexplorar.add(JBexplorar);

        JPexplorar.add(JTruta);
        JPexplorar.add(JBaceptar);
        JPexplorar.add(JBsalir);
        JPpie.add(JPexplorar, BorderLayout.SOUTH);
        JPprincipal.add(JPencabezado);
        JPprincipal.add(JPpie);
        this.getContentPane().add(JPprincipal);
		this.setResizable(false);
		// The window is visible before the database is opened, so any error dialog appears while
		// it is on screen.
		this.mostrar();		
		// The path is RUTACARPETAS + "cfg" + separator + "ACT"; if the connection cannot be made
		// the user has already seen the dialog and the program exits.
		if(! abrirConexionACT(RUTACARPETAS+"cfg"+separador+"ACT","ACT",true))
			  System.exit(0); 
    }
	/**
	 * Loads the HSQLDB driver, opens a file-based database at path BD and stores the connection in
	 * conexionACT or conexionFOR according to isActual; nombreBD is used only in the error
	 * messages, and false is returned after a dialog whenever either step fails.
	 */
	public static boolean abrirConexionACT(String BD, String nombreBD, boolean isActual){ 
		try {
			Class.forName( "org.hsqldb.jdbcDriver" );
		} catch ( Exception e ) {
			JOptionPane.showMessageDialog(null,"No fue posible realizar la conexión a la base datos " +  nombreBD +", el Driver no fue encontrado.\n","Alerta",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		}

		try {
			if(isActual)
				conexionACT = DriverManager.getConnection( "jdbc:hsqldb:file:" + BD, "sa", "" );
			else {
				conexionFOR = DriverManager.getConnection( "jdbc:hsqldb:file:" + BD, "cfg", "cfg2006" );
				// Changes wait for the commit that ends each table of the update.
				conexionFOR.setAutoCommit(false);
			}
		} catch ( SQLException e ) {
			JOptionPane.showMessageDialog(null, "No fue posible realizar la conexión a la base datos " +  nombreBD + ".\n","Alerta",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
			return false;
		} 
		return true;
	}
    

	public void processWindowEvent(WindowEvent e) {
		// The default handling runs first, so registered window listeners see the event before the
		// process exits.
		super.processWindowEvent(e);
		if(e.getID() == WindowEvent.WINDOW_CLOSING) {
			try {
				if(conexionACT!=null)
					conexionACT.close();
				if(conexionFOR!=null){
					// The commit persists changes still pending because auto-commit is off on this
					// connection.
					conexionFOR.commit();
					conexionFOR.createStatement().execute("SHUTDOWN"); // cierra la base de datos antes de salir
					conexionFOR.close();
				}
			} catch (SQLException e1) {
				// A failure is only printed; the exit below still happens.
				e1.printStackTrace();
			}
			 System.exit(0);
		}
	}


	public void mostrar() {
		// Clamps the frame size to the screen so the centred position is never negative; for
		// example, a 1280x800 screen and a 630x300 frame give (325, 250).
		Dimension frameSize = this.getSize();
		// Extra offsets added to the centred position; both are zero, so the frame is exactly
		// centred.
		int posx = 0;
		int posy = 0;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}
		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}
		this.setLocation((screenSize.width - frameSize.width) / 2 + posx, (screenSize.height - frameSize.height) / 2 + posy);
		this.setVisible(true);
	}    

  public static void main(String[] args) {
	// The constructor does all the work; the reference is not kept.
	new Inicial( "Actualizacion de archivos" );
  }

/**
 * @return Returns the jTruta.
 */
public static JTextField getJTruta() {
	// Static, so it can be called without a reference to the frame.
	return JTruta;
}
/**
 * @param truta The jTruta to set.
 */
public static void setJTruta(JTextField truta) {
	JTruta = truta;
}

/**
 * @return Returns the jBaceptar.
 */
public JButton getJBaceptar() {
	return JBaceptar;
}
/**
 * @param baceptar The jBaceptar to set.
 */
public void setJBaceptar(JButton baceptar) {
	JBaceptar = baceptar;
}
/**
 * @return Returns the jBexplorar.
 */
public JButton getJBexplorar() {
	return JBexplorar;
}
/**
 * @param bexplorar The jBexplorar to set.
 */
public void setJBexplorar(JButton bexplorar) {
	JBexplorar = bexplorar;
}

/**
 * @return Returns the jLayudaRuta.
 */
public JLabel getJLayudaRuta() {
	return JLayudaRuta;
}
/**
 * @param layudaRuta The jLayudaRuta to set.
 */
public void setJLayudaRuta(JLabel layudaRuta) {
	JLayudaRuta = layudaRuta;
}
/**
 * @return Returns the jTAresultado.
 */
public static JTextArea getJTAresultado() {
	return JTAresultado;
}
/**
 * @param aresultado The jTAresultado to set.
 */
public static void setJTAresultado(JTextArea aresultado) {
	// Replaces the shared reference only; the text area already placed in the scroll pane stays
	// displayed.
	JTAresultado = aresultado;
}

}
