/*
 * Tests the second tab of MainActivity, the units (viaturas) grouped by region, and
 * AlterarRegiaoUnidadeActivity, which changes a unit's regions. abrirViaturas logs in, selects tab
 * 1 and delivers what that started. abrirAlteracao taps a row's change button, confirms, and opens
 * the started activity from a copy of its Intent read back out of a Parcel. The change tests then
 * refresh the main list and check which unit heads a region through unidadeNaRegiao. A plain
 * supervisor login checks that the change and forward buttons are hidden.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViaturasTabTest extends ComServidor {

    /**
     * Selecting the tab starts a request; entregar delivers it so the unit rows exist when the
     * method returns.
     */
    static MainActivity abrirViaturas(String login) {
        MainActivity main = abrir(entrar(login, "1234"), MainActivity.class);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        entregar();
        return main;
    }

    /** The change-region button of the unit's row, confirmed; the Intent goes through a Parcel. */
    static AlterarRegiaoUnidadeActivity abrirAlteracao(MainActivity main, String unidade) {
        // linha matches any text in the row, so an account number such as 0101 selects the unit
        // attending it.
        linha(main, R.id.expand_list_viaturas, unidade).findViewById(R.id.btnAlterarRegiao).performClick();
        confirmar();
        // A device parcels the Intent on startActivity; Robolectric doesn't, so parcel it here.
        Parcel parcel = Parcel.obtain();
        shadowOf(main).getNextStartedActivity().writeToParcel(parcel, 0);
        // Rewinding to the start lets createFromParcel read what writeToParcel wrote; without it
        // the read would begin after the written data.
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        // Extras that can't be written to a Parcel throw at writeToParcel above, as startActivity
        // would on a device.
        return Robolectric.buildActivity(AlterarRegiaoUnidadeActivity.class, intent).setup().get();
    }

    static CheckBox regiao(AlterarRegiaoUnidadeActivity alterar, String nome) {
        return linha(alterar, R.id.list_activity_alterar_encaminhar_unidade, nome).findViewById(R.id.conteudoAtender);
    }

    /**
     * The child after a region's group header is that region's first unit; this needs the group
     * expanded and its View a direct child of the list. If the group is the last child, getChildAt
     * returns null.
     */
    static View unidadeNaRegiao(MainActivity main, String regiao) {
        View grupo = linha(main, R.id.expand_list_viaturas, regiao);
        ViewGroup lista = main.findViewById(R.id.expand_list_viaturas);
        return lista.getChildAt(lista.indexOfChild(grupo) + 1);
    }

    @Test
    public void unidadesPorRegiaoEDadosDaConta() {
        MainActivity main = abrirViaturas("coordenador");
        // VTR-01 attends account 0101 in Deslocamento; VTR-03 is free, with -- as its account.
        View vtr1 = linha(main, R.id.expand_list_viaturas, "VTR-01");
        assertEquals("0101", MainActivityTest.texto(vtr1, R.id.conteudoConta));
        assertEquals("Deslocamento", MainActivityTest.texto(vtr1, R.id.conteudoStatus));
        View vtr3 = linha(main, R.id.expand_list_viaturas, "VTR-03");
        assertEquals("--", MainActivityTest.texto(vtr3, R.id.conteudoConta));
        assertEquals("Livre", MainActivityTest.texto(vtr3, R.id.conteudoStatus));

        // Tapping the account opens the same account dialog as the calls tab; only the start and
        // end of the message are checked.
        vtr1.findViewById(R.id.conteudoConta).performClick();
        String mensagem = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(mensagem.startsWith("Nome: Padaria Central\n\nRegião: Centro\n\n"));
        assertTrue(mensagem.endsWith("Zonas Violadas: \n - 01 - Porta da frente\n - 02 - Janela dos fundos\n"));
    }

    @Test
    public void alterarRegiaoDaViatura() {
        MainActivity main = abrirViaturas("coordenador");
        // Before the change VTR-01 heads Norte; after the refresh VTR-02 is expected there
        // instead.
        assertEquals("VTR-01", MainActivityTest.texto(unidadeNaRegiao(main, "2: Norte"), R.id.conteudoNome));
        AlterarRegiaoUnidadeActivity alterar = abrirAlteracao(main, "0101");
        assertEquals("Viatura VTR-01", ((TextView) alterar.findViewById(R.id.titulo_activity_alterar_encaminhar_unidade)).getText().toString());
        // The screen opens with the unit's current regions checked: Centro and Norte, not Sul.
        assertTrue(regiao(alterar, "Centro").isChecked());
        assertTrue(regiao(alterar, "Norte").isChecked());
        assertFalse(regiao(alterar, "Sul").isChecked());

        // Unchecking Norte and submitting removes VTR-01 from that region.
        regiao(alterar, "Norte").performClick();
        alterar.findViewById(R.id.submit_activity_alterar_encaminhar_unidade).performClick();
        entregar();
        assertEquals("Alteração salva com sucesso", ShadowToast.getTextOfLatestToast());
        assertTrue(alterar.isFinishing());

        shadowOf(main).clickMenuItem(R.id.atualizar);
        entregar();
        assertEquals("VTR-02", MainActivityTest.texto(unidadeNaRegiao(main, "2: Norte"), R.id.conteudoNome));
    }

    @Test
    public void regiaoDeUmAcionamentoAtendidoFica() {
        MainActivity main = abrirViaturas("coordenador");
        AlterarRegiaoUnidadeActivity alterar = abrirAlteracao(main, "0101");
        // Unchecking Centro, where VTR-01 attends 0101, is expected to be kept for that region:
        // the screen still finishes, with a warning toast, and the refresh still shows VTR-01
        // first under Centro.
        regiao(alterar, "Centro").performClick();
        alterar.findViewById(R.id.submit_activity_alterar_encaminhar_unidade).performClick();
        entregar();
        assertEquals("Algumas regiões não desvinculadas devido a existência de acionamentos", ShadowToast.getTextOfLatestToast());
        assertTrue(alterar.isFinishing());

        shadowOf(main).clickMenuItem(R.id.atualizar);
        entregar();
        assertEquals("VTR-01", MainActivityTest.texto(unidadeNaRegiao(main, "1: Centro"), R.id.conteudoNome));
    }

    @Test
    public void supervisorComumNaoEncaminhaNemAlteraRegiao() {
        MainActivity main = abrirViaturas("supervisor");
        View vtr1 = linha(main, R.id.expand_list_viaturas, "VTR-01");
        // The change button and its title are gone for a plain supervisor, and no confirmation
        // opens even when the click is forced through performClick.
        assertEquals(View.GONE, vtr1.findViewById(R.id.btnAlterarRegiao).getVisibility());
        assertEquals(View.GONE, vtr1.findViewById(R.id.tituloAlterarRegiao).getVisibility());
        vtr1.findViewById(R.id.btnAlterarRegiao).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        View acionamento = linha(main, R.id.expand_list_acionamento, "0101");
        // The calls list sits in the other tab but is still in the activity's views, so its row
        // can be found and toggled; the panel opens without the forward button.
        acionamento.findViewById(R.id.btnToggleRowAcoesAcionamento).performClick();
        entregar();
        acionamento = linha(main, R.id.expand_list_acionamento, "0101");
        assertEquals(View.VISIBLE, acionamento.findViewById(R.id.rowAcoesAcionamento).getVisibility());
        assertEquals(View.GONE, acionamento.findViewById(R.id.btnEncaminhar).getVisibility());
    }
}
