package db;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Archivo de registros: cada RegistroBD guardado bajo una llave. El archivo es el mapa llave ->
 * registro serializado, y se escribe de nuevo en cada insertar y eliminar, así lo que hacen queda
 * en el archivo aunque no se llame close.
 */
public class ArchivoRegistros {

	private File archivo;
	private LinkedHashMap registros = new LinkedHashMap();

	/**
	 * Abre el archivo de la ruta. Si no existe, empieza vacio y se crea en la primera escritura.
	 */
	public ArchivoRegistros(String ruta) throws IOException, RecordsFileException {
		archivo = new File(ruta);
		if (!archivo.exists())
			return;
		ObjectInputStream entrada = new ObjectInputStream(new FileInputStream(archivo));
		try {
			Object leido = entrada.readObject();
			if (!(leido instanceof LinkedHashMap))
				throw new RecordsFileException("No es un archivo de registros : " + ruta);
			registros = (LinkedHashMap) leido;
		} catch (ClassNotFoundException e) {
			throw new RecordsFileException("No es un archivo de registros : " + ruta);
		} finally {
			entrada.close();
		}
	}

	/**
	 * Recorre una copia de las llaves, así sigue valido mientras se eliminan registros.
	 */
	public Iterator iteratorKeys() {
		return new ArrayList(registros.keySet()).iterator();
	}

	public Object leer(String llave) {
		return registros.get(llave);
	}

	/**
	 * Una llave que no esta en uso en el archivo.
	 */
	public String nextKey() {
		int llave = registros.size();
		while (registros.containsKey(String.valueOf(llave)))
			llave++;
		return String.valueOf(llave);
	}

	public void insertar(RegistroBD registro, String llave) {
		registros.put(llave, registro);
		escribir();
	}

	public void eliminar(String llave) {
		registros.remove(llave);
		escribir();
	}

	/**
	 * El archivo ya esta escrito; solo se sueltan los registros.
	 */
	public void close() {
		registros = null;
	}

	private void escribir() {
		try {
			ObjectOutputStream salida = new ObjectOutputStream(new FileOutputStream(archivo));
			try {
				salida.writeObject(registros);
			} finally {
				salida.close();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
