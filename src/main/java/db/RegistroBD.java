package db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Registro de un ArchivoRegistros: los valores de sus campos en orden. campos.get(0) es el id de
 * la institución, Integer o BigDecimal.
 */
public class RegistroBD implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList campos = new ArrayList();
}
