/*
 * Handles the clicks of the update window's accept, browse and exit buttons. Accept checks that
 * the chosen folder holds cfg2/CFG.script and opens Inicial.conexionACT on that database. It then
 * reads ACT.script under Inicial.RUTACARPETAS line by line, and for each table it finds, copies
 * every row from conexionACT into conexionFOR. The copy first deletes the destination rows of the
 * same institution, or creates the table when it is missing. Exit shuts down both connections and
 * ends the process. rutaArchivo is set by eventoAceptar and read by the file helpers, and
 * scriptTablas is opened by abrirArchivoScript and consumed by actualizarArchivos.
 */
package com.zallanor.actualizacion;

import db.ArchivoRegistros;
import db.RecordsFileException;
import db.RegistroBD;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * One instance can serve all three buttons, since actionPerformed routes by the label of the
 * clicked button.
 */
public class ManejadorEventos implements ActionListener {

	/**
	 * Chosen root folder with a trailing separator, for example "/opt/fd/". It stays null until
	 * eventoAceptar runs, so a helper called before that builds a path starting with the text
	 * "null".
	 */
	private String rutaArchivo = null;
	/**
	 * Platform file separator, "/" or "\", used in every path this class builds.
	 */
	public static String separador = System
            .getProperty("file.separator");
	/**
	 * Reader over ACT.script. It is opened in abrirArchivoScript and closed after
	 * actualizarArchivos reads its last line.
	 */
	private BufferedReader scriptTablas = null;
	
	public ManejadorEventos() {
		super();
	}

	public void actionPerformed(ActionEvent arg) {
		// Buttons are told apart by their label text. The event source is cast to JButton.
		if (((JButton) arg.getSource()).getText().compareTo(Inicial.mensajeBotonAceptar) == 0)
			eventoAceptar();

		if (((JButton) arg.getSource()).getText().compareTo(Inicial.mensajeBotonExplorar) == 0)
			eventoExplorar();

		// The ACT connection only gets SHUTDOWN, while the FOR connection is committed before
		// SHUTDOWN so pending inserts are kept. Both the success and the failure path end the
		// process with status 0.
		if (((JButton) arg.getSource()).getText().compareTo(Inicial.mensajeBotonSalir) == 0) {
			try {
				if (Inicial.conexionACT != null) {
					Inicial.conexionACT.createStatement().execute("SHUTDOWN");
					Inicial.conexionACT.close();
					Inicial.conexionACT = null;
				}

				if (Inicial.conexionFOR != null) {
					Inicial.conexionFOR.createStatement().execute("COMMIT");
					Inicial.conexionFOR.createStatement().execute("SHUTDOWN");
					Inicial.conexionFOR.close();
					Inicial.conexionFOR = null;
				}
			} catch (SQLException e) {
				JOptionPane
						.showMessageDialog(
								null,
								"Las conexiones no pudieron ser cerradas correctamente, verifique que la información,\nse haya actualizado correctamente.\n",
								"Alerta", JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
				System.exit(0);
			}
			System.exit(0);
		}
	}

	/**
	 * Metodo que se encarga de toda la actualización
	 * 
	 */
	private void eventoAceptar() {

		// The path comes from the text field that eventoExplorar fills. For example "/opt/fd"
		// gives "/opt/fd/", and the check below looks for "/opt/fd/cfg2/CFG.script".
		rutaArchivo = Inicial.getJTruta().getText() + separador;
		
		Inicial.getJTAresultado().setText("");
		Inicial.getJTAresultado().append("Creando carpeta temporal.....\n");

		Inicial.getJTAresultado().requestFocus();
		
		Inicial.getJTAresultado().append("Carpeta temporal creada.\n\n");
		Inicial.getJTAresultado().requestFocus();

		String formulario = rutaArchivo + "cfg2" + separador + "CFG";
		String actualizacion = Inicial.RUTACARPETAS + "cfg" + separador + "ACT";
		
		// Only the presence of the .script file is tested; the connection below is opened on the
		// same path without the extension.
		File file = new File(rutaArchivo + "cfg2" + separador + "CFG.script");
		if (file.isFile() == true) {
			
			// A failed connection ends the program instead of returning to the window.
			if (Inicial.abrirConexionACT(rutaArchivo + "cfg2" + separador + "CFG", "CFG", false) == false) {
				JOptionPane
						.showMessageDialog(
								null,
								"No es posible realizar la actualización. No se pudo conectar a la base de datos de configuración.\n",
								"Alerta", JOptionPane.ERROR_MESSAGE);
				System.exit(0);
			}
			
			Inicial.getJTAresultado().append("Actualizando archivos.....\n");
			this.actualizarArchivos(formulario, actualizacion);
			
			Inicial.getJTAresultado().append("ACTUALIZACIÓN TERMINADA.\nAHORA PUEDE SALIR DE LA APLICACIÓN\n\n");		
			Inicial.getJTAresultado().append("");
			
		} else {
			JOptionPane
					.showMessageDialog(
							null,
							"No es posible realizar la actualización. No se encontro la base de datos de configuración.\nVerique que la ruta seleccionada sea el directorio raiz donde tiene instalado el formulario digital",
							"Alerta", JOptionPane.ERROR_MESSAGE);
		}

	}
	
	
	/**
	 * Returns false and prints the stack trace when ACT.script is missing; the caller turns that
	 * into a FileNotFoundException.
	 */
	private boolean abrirArchivoScript() {
		try {
			File file = new File(Inicial.RUTACARPETAS + "cfg" + separador + "ACT.script");
			FileReader fileReader = new FileReader(file);
			scriptTablas = new BufferedReader(fileReader);
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;		
	}
	
	/**
	 * Recorre las tablas del script de actualización y pasa sus registros
	 * a la base de configuración, creando las tablas que no existan.
	 * 
	 * @param bdActual
	 * @param bdNuevos
	 */
	private void actualizarArchivos(String bdActual, String bdNuevos) {
		String linea=null;
		try{
			if (abrirArchivoScript() == false)
				throw new FileNotFoundException("ACT.script");
			// Lines that do not contain the CREATE CACHED TABLE text are skipped. The line that
			// matches is kept whole, because it is run as the CREATE statement when the
			// destination table is absent.
			while ((linea = scriptTablas.readLine()) != null){				
				if(linea.toUpperCase().indexOf("CREATE CACHED TABLE ") != -1){
					
					// The name is the text between TABLE and the first "(". For example "CREATE
					// CACHED TABLE FD_X(ID INTEGER)" gives " FD_X" before trim and "FD_X" after
					// it.
					String nombreTabla = linea.substring(linea.toUpperCase().indexOf("TABLE")+5, linea.indexOf("(")).trim();
					
					if(nombreTabla.indexOf("FD_INSTITUCIONES") != -1)
						System.out.println("DEBUG");
					
					Inicial.getJTAresultado().append("Actualizando tabla " + nombreTabla + " .....\n");					

					try{
						System.out.println(nombreTabla);
						// Every column is read, and their order is kept so the INSERT below, which
						// has no column list, matches the destination table.
						ResultSet rs = Inicial.conexionACT.createStatement().executeQuery("SELECT * FROM " + nombreTabla);
						ResultSetMetaData rsmt = rs.getMetaData();
						
						boolean verificadoInstitucion = false;
						boolean existeTabla = false;
						String institucion;
						int i;
						Statement stFOR = Inicial.conexionFOR.createStatement();
						int numeroColumnas = rsmt.getColumnCount();
						while(rs.next()){
							ArrayList registroTMP = new ArrayList();
							// Each source table must have an INSTITUCION_ID column; without one,
							// JDBC raises SQLException, which the catch below handles.
							institucion = rs.getObject("INSTITUCION_ID").toString();
							// The existence check and the delete run only for the first row, so
							// the delete uses the first row's INSTITUCION_ID. The table is also
							// created only when it has at least one row to copy.
							if(verificadoInstitucion == false){
								existeTabla = this.existeTablaBDCFG(nombreTabla);
								
								if(existeTabla){
									//Borrando los registros actuales
									Inicial.getJTAresultado().append("Borrando registros actuales .....\n");
									// The id is concatenated without quotes, so it is written into
									// the SQL as a number.
									stFOR.execute("DELETE FROM " + nombreTabla + " WHERE INSTITUCION_ID = " + institucion);
									Inicial.getJTAresultado().append("Registros actuales borrados.....\n");
									Inicial.getJTAresultado().append("Insertando nuevos registros.....\n");
								}
							}
							if(!existeTabla){
								
								if(verificadoInstitucion == false){
									Inicial.getJTAresultado().append("La tabla : " + nombreTabla + " no existe actualmente.\n");
									Inicial.getJTAresultado().append("Creando tabla " + nombreTabla + ".....\n");
									stFOR.executeUpdate(linea);
									Inicial.getJTAresultado().append("Tabla " + nombreTabla + " Creada.\n\n\n");
									Inicial.getJTAresultado().append("Insertando nuevos registros.....\n");
									i = 1;
								}
								else{
									i = 1;
								}
							}
							else{
								i = 1;
							}
							
							// Columns are copied from 1 to numeroColumnas in JDBC's 1-based order.
							while (i <= numeroColumnas)
								registroTMP.add(rs.getObject(i++));
							
							String insert = this.retornarSentenciaInsert( registroTMP);
							
							//Generar el insert nuevamente
							stFOR.execute("INSERT INTO " + nombreTabla + " values(" + insert + ");");
							verificadoInstitucion = true;
							//Se hace commit justo antes de cambiar de tabla
						}						
						// Commits once per table, after all its inserts, so a later failing table
						// can be rolled back without touching earlier ones.
						Inicial.conexionFOR.commit();
						stFOR.execute("COMMIT");
						
						rs.getStatement().close();
						rs.close();
						rs = null;
						rsmt = null;
						Inicial.getJTAresultado().append("Tabla " + nombreTabla + " actualizada.\n\n");
						stFOR.close();
						stFOR = null;
					}
					catch (SQLException e) {
						// Undoes this table's delete and inserts, so a failed table keeps its rows.
						try {
							Inicial.conexionFOR.rollback();
						} catch (SQLException ex) {
							ex.printStackTrace();
						}
						JOptionPane.showMessageDialog(	null,
														"{1}Error actualizando la tabla " + nombreTabla + " .",
														"Alerta", JOptionPane.ERROR_MESSAGE);
						e.printStackTrace();
					}
				}
			}
			scriptTablas.close();
		}
		catch(IOException e){
			JOptionPane.showMessageDialog(null, "Np fue posible leer el script de creación de bade de datos de actualización.", "Alerta", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks the name up with an exact match in the system tables view, so the case must match how
	 * the name is stored. On SQLException it shows a dialog and returns false, which leads the
	 * caller to try the CREATE.
	 */
	private boolean existeTablaBDCFG(String nombreTabla){
		boolean existe = false;
		Statement stFOR = null;
		ResultSet rs = null;
		try {
			stFOR = Inicial.conexionFOR.createStatement();			
			rs = stFOR.executeQuery("SELECT * FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_NAME = '" + nombreTabla +"'");
			if(rs.next())
				existe = true;
			rs.close();
			stFOR.close();
			rs = null;
			stFOR = null;
			return existe;
		} catch (SQLException e) {
			JOptionPane.showMessageDialog(null, "No fue posible consultar las tablas del sistema, para ver si la tabla existia.", "Alerta", JOptionPane.ERROR_MESSAGE);
			try{
				if (rs != null)
					rs.close();
				if (stFOR != null)
					stFOR.close();
				rs = null;
				stFOR = null;
				return false;
			}catch(SQLException ex){
				ex.printStackTrace();
			}
		}

		return existe;
	}
	
	/**
	 * Builds the value list of an INSERT. Values whose class name contains String, Time (so also
	 * Timestamp) or Date are quoted, with inner single quotes doubled. Other values are written with toString,
	 * and null becomes the word null. For example, [5, "O'Neil", null] gives "5 , 'O''Neil' ,
	 * null".
	 */
	private String retornarSentenciaInsert(ArrayList registroTMP){
		
		String insert = "";
		String valTemp;
		
		for (int i = 0; i < registroTMP.size(); i++) {
			if (registroTMP.get(i) != null) {
				// getClass().toString() yields text such as "class java.lang.String", so the test
				// is a substring match on the full class name. Numbers such as BigDecimal and
				// Integer are written unquoted through toString.
				if ((registroTMP.get(i).getClass().toString().indexOf("String") == -1)
						&& (registroTMP.get(i).getClass().toString()
								.indexOf("Time") == -1)
						&& (registroTMP.get(i).getClass().toString()
								.indexOf("Date") == -1))
					insert += registroTMP.get(i);

				else {
					valTemp = registroTMP.get(i).toString();
					valTemp = valTemp.replaceAll("'", "''");
					insert += "'" + valTemp + "'";
				}
			} else
				insert += "null";

			// The separator goes between values only, so a one-element list has no comma and an
			// empty list gives "".
			if (i + 1 != registroTMP.size())
				insert += " , ";
		}	
		
		return insert;
	}
	
	/**
	 * Vuelve a insertar los registros del archivo original a el destino
	 */
	public void insertarRegistroArchivo(String archivo)
	  {
	    ArchivoRegistros ori = null;
	    ArchivoRegistros des = null;
	    try {
	    	// The source file sits under RUTACARPETAS/cfg and the destination under the chosen
	    	// root's cfg2 folder. If either file cannot be opened, the method prints a message and
	    	// returns without copying.
	    	ori = new ArchivoRegistros(Inicial.RUTACARPETAS + "cfg" + separador + archivo);
	    	
	    	des = new ArchivoRegistros(rutaArchivo + "cfg2" + separador + archivo);
	    }
	    catch (IOException e)
	    {
	    	System.out.println("InicialFuncionalidad : borrarArchivosExistentes");
	    	e.printStackTrace();
	    	return;
	    } catch (RecordsFileException e) {
	    	e.printStackTrace();
	    	System.out.println("InicialFuncionalidad : borrarArchivosExistentes");
	    	return;
	    }
	    
	    // Each source record is read by its key and inserted in the destination under the key
	    // returned by des.nextKey(), not under its original key.
	    Iterator keys = ori.iteratorKeys();
	    String llave = null;
	    while( keys.hasNext() )
	    {
	    	llave = keys.next().toString();
	    	RegistroBD temp = (RegistroBD)ori.leer( llave );
	    	des.insertar( temp,des.nextKey());
	    }
	    ori.close();
	    des.close();
	
	  }
	
	/**
	 * Borra del archivo destino los registros cuyo primer campo es el id de la institución actual.
	 * @param archivo
	 */
	private void borrarRegistroArchivo(String archivo) {
		
		ArchivoRegistros ret = null;
		try {
			ret = new ArchivoRegistros(rutaArchivo + "cfg2" + separador + archivo);
			System.out.println("arch : " + rutaArchivo + "cfg2" + separador + archivo);
		} catch (IOException e) {
			System.out.println("InicialFuncionalidad : borrarArchivosExistentes");
			e.printStackTrace();
			return;
		} catch (RecordsFileException e) {
			e.printStackTrace();
			System.out.println("InicialFuncionalidad : borrarArchivosExistentes");
			return;
		}

		Iterator keys = ret.iteratorKeys();
		String llave = null;
		Integer tem;
		while (keys.hasNext()) {
			llave = keys.next().toString();
			RegistroBD temp = (RegistroBD) ret.leer(llave);
			tem = null;
			System.out.println("Tipo de dato : " 
					+ temp.campos.get(0).getClass().getName());

			// A BigDecimal id is cut to an int, so 12.7 becomes 12. Any other type is cast to
			// Integer, and a different type there raises ClassCastException.
			if(temp.campos.get(0).getClass().getName().compareTo("java.math.BigDecimal")==0){
				tem = new Integer(((BigDecimal)temp.campos.get(0)).intValue());
				System.out.println("BigDecimal--------");
			}
			else{
				tem =(Integer)temp.campos.get(0);
				System.out.println("Integer--------");
			}	
			
			System.out.println("Archivo : " + archivo +" Tipo : " + temp.campos.get(0).getClass() );
			System.out.println("ID : " + Inicial.institucionId );
			// Integer.equals is true only when institucionId is also an Integer with the same
			// value.
			if (tem.equals(Inicial.institucionId)){
				System.out.println("******************************************");				
			    ret.eliminar(llave);	
			}
		}
	}

	/**
	 * Linear search with an exact, case-sensitive comparison; an empty array returns false.
	 */
	private boolean existeEnActual(String compara, String[] actual) {
		int j;
		for (j = 0; j < actual.length; j++) {
			if (actual[j].compareTo(compara) == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies in 1024-byte chunks. The loop ends when read returns -1 at end of file, and
	 * FileOutputStream creates or overwrites the destination file.
	 */
	private void copiarArchivo(String nombreArchivo) {
		byte[] buffer = new byte[1024];
		try {
			FileInputStream fis = new FileInputStream(Inicial.RUTACARPETAS + "cfg" + separador + nombreArchivo);
			FileOutputStream fos = new FileOutputStream(rutaArchivo + "cfg2" + separador + nombreArchivo);
			System.out.println("fis : " + Inicial.RUTACARPETAS + "cfg"+  separador + nombreArchivo);
			System.out.println("fos : " + rutaArchivo + "cfg2" + separador + nombreArchivo);
			int cuenta;
			while ((cuenta = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, cuenta);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	private void eventoExplorar() {
		JFileChooser chooser = new JFileChooser();
		// Only folders can be picked, since the update expects the installation root. Cancelling
		// leaves the text field unchanged.
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showOpenDialog(null);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			Inicial.getJTruta().setText(chooser.getSelectedFile().getAbsolutePath());
		}
	}

}
