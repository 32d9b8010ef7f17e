package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ComServidor {

    @Test
    public void empresaRedirecionadaListaSeusAcionamentos() {
        MainActivity main = abrir(entrar("litoral", "1234"), MainActivity.class);
        assertNotNull(linha(main, R.id.expand_list_acionamento, "4: Praia"));
        assertNotNull(linha(main, R.id.expand_list_acionamento, "0404"));
    }
}
