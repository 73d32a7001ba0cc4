/*
 * Robolectric tests of db on the test application context. Two guardar calls must leave only the
 * second user and password readable. With nothing saved, both reads must return empty strings.
 */
package mx.com.zalriro.taxilibre;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class dbTest {

    @Test
    public void guardaUnSoloUsuario() throws Exception {
        db DB = new db(RuntimeEnvironment.getApplication());
        DB.abrir();
        DB.guardar("4421234567", "secreta1");
        // This pair is saved after the phone-number pair, so the reads below expect this pair.
        DB.guardar("ana@correo.mx", "otra123");
        assertEquals("ana@correo.mx", DB.leerUsuario());
        assertEquals("otra123", DB.leerPass());
        DB.cerrar();
    }

    @Test
    public void sinNadaGuardadoLeeVacio() {
        db DB = new db(RuntimeEnvironment.getApplication());
        DB.abrir();
        assertEquals("", DB.leerUsuario());
        assertEquals("", DB.leerPass());
        DB.cerrar();
    }
}
