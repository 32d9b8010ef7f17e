/*
 * Tests forwarding a call (acionamento) to a unit from EncaminharAcionamentoActivity, against the
 * ServidorCentral server that ComServidor starts before each test. The first test reaches the
 * screen as a user does, from a row's action buttons in MainActivity, and checks the result by
 * refreshing the main list. The second logs in so a session is stored, then builds the activity
 * straight from an Intent with hand-set extras. Each step that starts a request is followed by
 * entregar or confirmar, which deliver it and its reply before anything is asserted.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EncaminharAcionamentoActivityTest extends ComServidor {

    /**
     * The unit's checkbox, found through the row that shows the unit name; if no row shows it,
     * linha returns null and this throws NullPointerException.
     */
    static CheckBox unidade(EncaminharAcionamentoActivity encaminhar, String nome) {
        return linha(encaminhar, R.id.expand_list_encaminhar_viaturas, nome).findViewById(R.id.conteudoAtender);
    }

    @Test
    public void encaminharAcionamentoPrioritario() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        // The action buttons sit in a panel that starts hidden; the toggle opens it, and entregar
        // runs whatever the toggle queued before the row is looked up again.
        linha(main, R.id.expand_list_acionamento, "0101").findViewById(R.id.btnToggleRowAcoesAcionamento).performClick();
        entregar();
        // The row is looked up again rather than kept, since the list can hand out a different
        // View after redrawing.
        linha(main, R.id.expand_list_acionamento, "0101").findViewById(R.id.btnEncaminhar).performClick();
        confirmar();
        EncaminharAcionamentoActivity encaminhar = abrir(main, EncaminharAcionamentoActivity.class);
        assertEquals("Encaminhar acionamento da conta 0101",
                ((TextView) encaminhar.findViewById(R.id.titulo_activity_encaminhar_acionamento)).getText().toString());
        assertNotNull(linha(encaminhar, R.id.expand_list_encaminhar_viaturas, "1: Centro"));

        // VTR-03 is checked and the forward marked as priority; the refresh below expects VTR-03
        // with inspector Ana, its unit text drawn in red.
        unidade(encaminhar, "VTR-03").performClick();
        encaminhar.findViewById(R.id.prioritario).performClick();
        encaminhar.findViewById(R.id.submit_activity_encaminhar_acionamento).performClick();
        entregar();
        assertEquals("Atendimento encaminhado com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(encaminhar.isFinishing());

        // The main list only shows the change after the refresh menu item starts a new request and
        // entregar delivers it.
        shadowOf(main).clickMenuItem(R.id.atualizar);
        entregar();
        View linha = linha(main, R.id.expand_list_acionamento, "0101");
        assertEquals("VTR-03", MainActivityTest.texto(linha, R.id.conteudoUnidade));
        assertEquals("Ana", MainActivityTest.texto(linha, R.id.conteudoInspetor));
        assertEquals(Color.RED, ((TextView) linha.findViewById(R.id.conteudoUnidade)).getCurrentTextColor());
    }

    @Test
    public void umaUnidadeMarcadaELivre() {
        entrar("coordenador", "1234");
        Intent intent = new Intent().putExtra("idAcionamento", 1001).putExtra("conta", "0101").putExtra("idConta", 1).putExtra("idUnidade", 101);
        EncaminharAcionamentoActivity encaminhar = Robolectric.buildActivity(EncaminharAcionamentoActivity.class, intent).setup().get();
        entregar();
        // Submitting with no unit checked is answered with a toast at once, without entregar.
        encaminhar.findViewById(R.id.submit_activity_encaminhar_acionamento).performClick();
        assertEquals("Selecione uma unidade para atender o acionamento", ShadowToast.getTextOfLatestToast());

        // Checking a second unit unchecks the first, so at most one unit is selected at a time.
        unidade(encaminhar, "VTR-03").performClick();
        unidade(encaminhar, "VTR-01").performClick();
        assertFalse(unidade(encaminhar, "VTR-03").isChecked());
        assertTrue(unidade(encaminhar, "VTR-01").isChecked());

        // VTR-01 is attending a call.
        encaminhar.findViewById(R.id.submit_activity_encaminhar_acionamento).performClick();
        entregar();
        assertEquals("Não foi possível encaminhar o atendimento, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        // After the server refuses, the screen is not finishing, so the user stays on it.
        assertFalse(encaminhar.isFinishing());
    }
}
