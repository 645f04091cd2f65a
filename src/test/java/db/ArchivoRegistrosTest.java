/*
 * Checks that a deletion made while walking the keys is written to the file, and that nextKey on
 * the reopened file gives a key not in use.
 */
package db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchivoRegistrosTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	@Test
	public void eliminarMientrasSeRecorreQuedaEnElArchivoYNextKeyNoRepiteLlaves() throws Exception {
		String ruta = new File(carpeta.getRoot(), "REG").getPath();
		ArchivoRegistros archivo = new ArchivoRegistros(ruta);
		// Keys "0", "1" and "2".
		for (int i = 0; i < 3; i++)
			archivo.insertar(new RegistroBD(), archivo.nextKey());
		Iterator llaves = archivo.iteratorKeys();
		String borrada = llaves.next().toString();
		archivo.eliminar(borrada);
		// The iterator walks a copy of the keys, so it keeps going after the deletion.
		while (llaves.hasNext())
			llaves.next();

		ArchivoRegistros otraVez = new ArchivoRegistros(ruta);
		ArrayList quedan = new ArrayList();
		for (Iterator i = otraVez.iteratorKeys(); i.hasNext();)
			quedan.add(i.next());
		assertEquals(2, quedan.size());
		assertNull(otraVez.leer(borrada));
		// Two keys remain, so nextKey starts at "2"; if that key is still in use, it moves on to
		// "3".
		assertFalse(quedan.contains(otraVez.nextKey()));
	}
}
