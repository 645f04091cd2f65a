/*
 * Exercises the Inicial window end to end against HSQLDB file databases kept under
 * Inicial.RUTACARPETAS. The class setup writes the act file, builds cfg/ACT with four FD_ tables
 * and opens one shared Inicial that every test uses. Update tests build a form folder with
 * crearCFG, type its path into the route field and press Accept through aceptar, which closes any
 * dialog that appears and returns its message. Results are checked by querying Inicial.conexionFOR
 * and reading the result text area. The window and connections are static, so the tests are not
 * isolated from one another.
 */
package com.zallanor.actualizacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import db.ArchivoRegistros;
import db.RegistroBD;

import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Time;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Corre en target/trabajo (user.dir, y asi Inicial.RUTACARPETAS), donde deja act y cfg/ACT.
 */
public class InicialTest {

	/**
	 * Built once in iniciar; aceptar presses its Accept button.
	 */
	private static Inicial inicial;

	@BeforeClass
	public static void iniciar() throws Exception {
		// The first test expects Inicial to take institution id 1 from this line.
		FileWriter act = new FileWriter(Inicial.RUTACARPETAS + "act");
		act.write("logo.gif$&1\n");
		act.close();
		// Removes any cfg left from an earlier run, since CREATE TABLE fails on a table that
		// already exists.
		borrar(new File(Inicial.RUTACARPETAS + "cfg"));
		// Connecting to a missing HSQLDB file database creates it, with sa and an empty password
		// as its admin.
		Connection bd = conectar(Inicial.RUTACARPETAS + "cfg/ACT", "sa", "");
		// FD_EXISTE also exists in the form's CFG, FD_NUEVA exists only here, FD_VACIA has no
		// rows, and FD_CAMBIADA has an EXTRA column that the form's table lacks.
		ejecutar(bd, "CREATE CACHED TABLE FD_EXISTE(INSTITUCION_ID INTEGER, NOMBRE VARCHAR(40), FECHA DATE)");
		ejecutar(bd, "CREATE CACHED TABLE FD_NUEVA(INSTITUCION_ID INTEGER, VALOR INTEGER, HORA TIME)");
		ejecutar(bd, "CREATE CACHED TABLE FD_VACIA(INSTITUCION_ID INTEGER)");
		ejecutar(bd, "CREATE CACHED TABLE FD_CAMBIADA(INSTITUCION_ID INTEGER, NOMBRE VARCHAR(40), EXTRA INTEGER)");
		// The apostrophe in the name checks that text values are copied intact.
		ejecutar(bd, "INSERT INTO FD_EXISTE VALUES(?, ?, ?)", 1, "O'Neil", Date.valueOf("2020-01-02"));
		// A row with null NOMBRE and FECHA must arrive as "null null".
		ejecutar(bd, "INSERT INTO FD_EXISTE VALUES(?, ?, ?)", 1, null, null);
		ejecutar(bd, "INSERT INTO FD_NUEVA VALUES(?, ?, ?)", 1, 7, Time.valueOf("10:20:30"));
		ejecutar(bd, "INSERT INTO FD_CAMBIADA VALUES(?, ?, ?)", 1, "nuevo", 5);
		// SHUTDOWN writes and closes the database, releasing its lock so Inicial can open it.
		ejecutar(bd, "SHUTDOWN");
		inicial = new Inicial("Actualizacion de archivos");
	}

	@Test
	public void inicioLeeActYAbreACT() throws Exception {
		assertEquals(Integer.valueOf(1), Inicial.institucionId);
		assertFalse(Inicial.conexionACT.isClosed());
		assertTrue(inicial.isVisible());
		// Sin act, rw lo crea vacio: arranca igual, sin icono.
		new File(Inicial.RUTACARPETAS + "act").delete();
		// Disposed so that a second window does not stay on screen.
		new Inicial("Actualizacion de archivos").dispose();
	}

	@Test
	public void aceptarBorraLaInstitucionCreaLasTablasYCopiaLasFilas() throws Exception {
		String ruta = crearCFG("formulario1");
		Connection cfg = conectar(ruta + "/cfg2/CFG", "sa", "");
		ejecutar(cfg, "CREATE CACHED TABLE FD_EXISTE(INSTITUCION_ID INTEGER, NOMBRE VARCHAR(40), FECHA DATE)");
		ejecutar(cfg, "INSERT INTO FD_EXISTE VALUES(?, ?, ?)", 1, "viejo", null);
		ejecutar(cfg, "INSERT INTO FD_EXISTE VALUES(?, ?, ?)", 2, "otra", null);
		ejecutar(cfg, "CREATE CACHED TABLE FD_CAMBIADA(INSTITUCION_ID INTEGER, NOMBRE VARCHAR(40))");
		ejecutar(cfg, "INSERT INTO FD_CAMBIADA VALUES(?, ?)", 1, "viejo");
		// Closed so the file is free when Accept opens it.
		ejecutar(cfg, "SHUTDOWN");

		// FD_CAMBIADA no acepta las filas nuevas: conserva las que tenia.
		assertEquals("{1}Error actualizando la tabla FD_CAMBIADA .", aceptar(ruta));

		Connection bd = Inicial.conexionFOR;
		// Rows of another institution must be left untouched.
		assertEquals("[otra]", valores(bd, "SELECT NOMBRE FROM FD_EXISTE WHERE INSTITUCION_ID = 2"));
		// The old "viejo" row of institution 1 is gone; the expected order puts the null row last.
		assertEquals("[O'Neil 2020-01-02, null null]", valores(bd,
				"SELECT NOMBRE, FECHA FROM FD_EXISTE WHERE INSTITUCION_ID = 1 ORDER BY NOMBRE DESC"));
		// The table missing from the form is created, and the TIME value survives the copy.
		assertEquals("[1 7 10:20:30]", valores(bd, "SELECT * FROM FD_NUEVA"));
		assertEquals("[1 viejo]", valores(bd, "SELECT * FROM FD_CAMBIADA"));
		// A table with no rows is not created in the form database.
		assertEquals("[]", valores(bd, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES WHERE TABLE_NAME = 'FD_VACIA'"));
		assertTrue(Inicial.getJTAresultado().getText().contains("ACTUALIZACIÓN TERMINADA"));
	}

	@Test
	public void aceptarSinCFGAvisaYNoActualiza() throws Exception {
		// Kept so the test can check that the connection was not replaced.
		Connection antes = Inicial.conexionFOR;
		// The working folder has no cfg2/CFG, so the update has no database to open.
		String mensaje = aceptar(new File(Inicial.RUTACARPETAS).getAbsolutePath());
		assertTrue(mensaje.startsWith("No es posible realizar la actualización. No se encontro la base de datos"));
		assertSame(antes, Inicial.conexionFOR);
		assertFalse(Inicial.getJTAresultado().getText().contains("TERMINADA"));
	}

	@Test
	public void insertarRegistroArchivoCopiaLosRegistrosConLlavesNuevas() throws Exception {
		String ruta = crearCFG("formulario2");
		// A successful update is expected to show no dialog.
		assertNull(aceptar(ruta));
		// ArchivoRegistros loads an existing file, so deleting it makes the source start empty.
		new File(Inicial.RUTACARPETAS + "cfg/REGISTROS").delete();
		ArchivoRegistros ori = new ArchivoRegistros(Inicial.RUTACARPETAS + "cfg/REGISTROS");
		// On an empty map nextKey gives "0", then "1".
		ori.insertar(registro(1, "nuevo1"), ori.nextKey());
		ori.insertar(registro(1, "nuevo2"), ori.nextKey());
		// The destination already uses key "0"; copying by the source keys would overwrite
		// "instalado", so three distinct records means the copies got new keys.
		new ArchivoRegistros(ruta + "/cfg2/REGISTROS").insertar(registro(2, "instalado"), "0");

		inicial.manejadorEventos.insertarRegistroArchivo("REGISTROS");

		ArchivoRegistros des = new ArchivoRegistros(ruta + "/cfg2/REGISTROS");
		// Compared by field contents, because the new keys are not known.
		HashSet campos = new HashSet();
		for (Iterator llaves = des.iteratorKeys(); llaves.hasNext();)
			campos.add(((RegistroBD) des.leer(llaves.next().toString())).campos.toString());
		assertEquals(3, campos.size());
		assertTrue(campos.contains("[1, nuevo1]") && campos.contains("[1, nuevo2]") && campos.contains("[2, instalado]"));
	}

	/** Pulsa Aceptar con la ruta dada; cierra el dialogo que aparezca y devuelve su mensaje. */
	private static String aceptar(String ruta) throws Exception {
		Inicial.getJTruta().setText(ruta);
		// doClick runs the action on the calling thread, and a modal dialog opened there would
		// block it until closed.
		Thread boton = new Thread(() -> inicial.getJBaceptar().doClick());
		boton.start();
		String mensaje = null;
		// At most 300 waits of 100 ms, about 30 seconds.
		for (int espera = 0; boton.isAlive() && espera < 300; espera++) {
			for (Window ventana : Window.getWindows())
				if (ventana instanceof JDialog && ventana.isShowing()) {
					// Reads the JOptionPane at index 0 of the dialog's content pane; only the last
					// dialog's message is kept.
					mensaje = ((JOptionPane) ((JDialog) ventana).getContentPane().getComponent(0)).getMessage().toString();
					ventana.dispose();
				}
			boton.join(100);
		}
		// Fails if the click is still running after the wait.
		assertFalse(boton.isAlive());
		return mensaje;
	}

	/** Una carpeta de formulario con cfg2/CFG vacia y el usuario cfg / cfg2006. */
	private static String crearCFG(String carpeta) throws Exception {
		File ruta = new File(Inicial.RUTACARPETAS + carpeta);
		// Clears the folder so each run starts from an empty database.
		borrar(ruta);
		Connection cfg = conectar(ruta + "/cfg2/CFG", "sa", "");
		// Creates the user the update logs in with.
		ejecutar(cfg, "CREATE USER CFG PASSWORD \"cfg2006\" ADMIN");
		ejecutar(cfg, "SHUTDOWN");
		return ruta.getAbsolutePath();
	}

	private static RegistroBD registro(Object... valores) {
		RegistroBD registro = new RegistroBD();
		for (Object valor : valores)
			registro.campos.add(valor);
		return registro;
	}

	private static Connection conectar(String bd, String usuario, String clave) throws Exception {
		Class.forName("org.hsqldb.jdbcDriver");
		return DriverManager.getConnection("jdbc:hsqldb:file:" + bd, usuario, clave);
	}

	private static void ejecutar(Connection bd, String sql, Object... valores) throws Exception {
		PreparedStatement st = bd.prepareStatement(sql);
		for (int i = 0; i < valores.length; i++)
			st.setObject(i + 1, valores[i]);
		st.execute();
		st.close();
	}

	/** Las filas de la consulta, cada una con sus valores separados por un espacio. */
	private static String valores(Connection bd, String sql) throws Exception {
		ResultSet rs = bd.createStatement().executeQuery(sql);
		StringBuilder filas = new StringBuilder();
		while (rs.next()) {
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				filas.append(i == 1 ? (filas.length() == 0 ? "" : ", ") : " ").append(rs.getObject(i));
		}
		rs.close();
		return "[" + filas + "]";
	}

	private static void borrar(File archivo) {
		// listFiles returns null for a plain file or a missing path, so the recursion ends there.
		File[] hijos = archivo.listFiles();
		if (hijos != null)
			for (File hijo : hijos)
				borrar(hijo);
		archivo.delete();
	}
}
