package db;

/**
 * Error de un archivo de registros cuyo contenido no es un archivo de registros.
 */
public class RecordsFileException extends Exception {

	public RecordsFileException(String mensaje) {
		super(mensaje);
	}
}
