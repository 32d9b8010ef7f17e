/*
 * Tests MainActivity's list of calls (acionamentos) grouped by region, and the actions on each
 * row, after a login through ComServidor's entrar and abrir. Rows are found through linha, which
 * returns the direct child of the list that contains a given text, and their fields are read by id
 * through texto. Rows are looked up again after any step that redraws the list, since the earlier
 * View may now show other data. Requests started by the activity, the 30-second refresh included,
 * only reach the server when entregar delivers them, so assertions placed between a click and
 * entregar see the pending state.
 */
package br.com.tallevel.somaseg.supervisor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ComServidor {

    /**
     * Reads one TextView of a row by id; the other test classes use it too.
     */
    static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    @Test
    public void listaAcionamentosPorRegiaoComUrgenteEmVermelho() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        ExpandableListView lista = main.findViewById(R.id.expand_list_acionamento);
        // Three region groups, all expanded, so linha can find child rows without expanding
        // anything first.
        assertEquals(3, lista.getExpandableListAdapter().getGroupCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(lista.isGroupExpanded(i));
        }
        assertNotNull(linha(main, R.id.expand_list_acionamento, "1: Centro"));
        // Calls are matched by their account text, for example 0101; the normal call's status is
        // not red, while the urgent 0202's is.
        View normal = linha(main, R.id.expand_list_acionamento, "0101");
        assertEquals("VTR-01", texto(normal, R.id.conteudoUnidade));
        assertEquals("Deslocamento", texto(normal, R.id.conteudoStatus));
        assertNotEquals(Color.RED, ((TextView) normal.findViewById(R.id.conteudoStatus)).getCurrentTextColor());
        View urgente = linha(main, R.id.expand_list_acionamento, "0202");
        assertEquals(Color.RED, ((TextView) urgente.findViewById(R.id.conteudoStatus)).getCurrentTextColor());

        // The list hands the row of the urgent call 0202 over to Centro's call that has no panel.
        View reaproveitada = lista.getExpandableListAdapter().getChildView(0, 1, true, urgente, lista);
        TextView painel = reaproveitada.findViewById(R.id.conteudoIdPainelExt);
        assertEquals("--", painel.getText().toString());
        assertEquals(Color.BLACK, ((TextView) reaproveitada.findViewById(R.id.conteudoStatus)).getCurrentTextColor());
        assertEquals(Color.BLACK, painel.getCurrentTextColor());
        assertFalse(painel.hasOnClickListeners());
    }

    @Test
    public void empresaRedirecionadaListaSeusAcionamentos() {
        // litoral's calls come from the company's own server, reached through the redirect stored
        // at login.
        MainActivity main = abrir(entrar("litoral", "1234"), MainActivity.class);
        assertNotNull(linha(main, R.id.expand_list_acionamento, "4: Praia"));
        assertNotNull(linha(main, R.id.expand_list_acionamento, "0404"));

        // Without the stored redirect the main server answers REDIRECT, and the tab sends again.
        main.limpardadoservidor();
        shadowOf(main).clickMenuItem(R.id.atualizar);
        entregar();
        assertEquals("2", new AppPreferences(RuntimeEnvironment.getApplication()).getString("idServidorEmpresa", ""));
        assertNotNull(linha(main, R.id.expand_list_acionamento, "0404"));
    }

    @Test
    public void atualizaPeloMenuEACada30Segundos() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.atualizar);
        // Between the click and entregar the container is hidden and the request for the region's
        // calls is queued; peekNextStartedService leaves it in the queue for entregar.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.container_main_activity).getVisibility());
        assertEquals(Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO,
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        entregar();
        assertEquals(View.VISIBLE, main.findViewById(R.id.container_main_activity).getVisibility());
        assertNotNull(linha(main, R.id.expand_list_acionamento, "0101"));

        // Advancing the looper 30 seconds fires the periodic refresh; getNextStartedService takes
        // it off the queue, so it is checked but never delivered.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void semAcionamentosOuErroDoServidor() {
        // A session that the server doesn't know is answered ERRO.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.put("Logado", 1);
        preferences.put("idEmpresa", "1");
        preferences.put("idInspetor", "99");
        preferences.put("funcaoSupervisorCoordenador", "N");
        // A MainActivity built with no login screen in front, from a hand-set session that
        // idInspetor 99 makes unknown to the server; showedToast searches every toast of the test,
        // not only the latest.
        ActivityController<MainActivity> desconhecido = Robolectric.buildActivity(MainActivity.class).setup();
        entregar();
        assertTrue(ShadowToast.showedToast("Falha ao obter acionamentos"));
        // The first activity is destroyed and the preferences cleared so the login below starts
        // from no stored session.
        desconhecido.pause().stop().destroy();
        preferences.clear();

        MainActivity main = abrir(entrar("plantao", "1234"), MainActivity.class);
        // plantao is expected to have no calls: the empty message is shown and the list is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mensagem_sem_acionamento).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.expand_list_acionamento).getVisibility());
    }

    @Test
    public void dadosDaContaComZonasVioladas() {
        MainActivity main = abrir(entrar("supervisor", "1234"), MainActivity.class);
        // Tapping a row's panel field opens a dialog with the account data; the message separates
        // fields with blank lines and puts each violated zone, code and name, on its own line.
        linha(main, R.id.expand_list_acionamento, "0101").findViewById(R.id.conteudoIdPainelExt).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertEquals("Dados da conta 0101", ((TextView) dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Nome: Padaria Central\n\nRegião: Centro\n\nEndereco: Rua das Flores, 10\n\n"
                + "Zonas Violadas: \n - 01 - Porta da frente\n - 02 - Janela dos fundos\n",
                ((TextView) dialogo.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void cancelarAtendimentoEmDeslocamento() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        View linha = linha(main, R.id.expand_list_acionamento, "0101");
        // The action panel starts hidden; after the toggle the row is looked up again and shows
        // the panel open, the arrow turned 180 degrees and cancel offered for a unit in
        // Deslocamento.
        assertEquals(View.GONE, linha.findViewById(R.id.rowAcoesAcionamento).getVisibility());
        linha.findViewById(R.id.btnToggleRowAcoesAcionamento).performClick();
        entregar();
        linha = linha(main, R.id.expand_list_acionamento, "0101");
        assertEquals(View.VISIBLE, linha.findViewById(R.id.rowAcoesAcionamento).getVisibility());
        assertEquals(180f, linha.findViewById(R.id.btnToggleRowAcoesAcionamento).getRotation(), 0f);
        assertEquals(View.VISIBLE, linha.findViewById(R.id.btnCancelar).getVisibility());

        linha.findViewById(R.id.btnCancelar).performClick();
        // confirmar clicks the dialog's positive button and delivers the cancel request and the
        // refreshed data; the row then has no unit, status Aguardando and no cancel button.
        confirmar();
        assertEquals("Atendimento cancelado com sucesso", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        linha = linha(main, R.id.expand_list_acionamento, "0101");
        assertEquals("--", texto(linha, R.id.conteudoUnidade));
        assertEquals("Aguardando", texto(linha, R.id.conteudoStatus));
        assertEquals(View.GONE, linha.findViewById(R.id.btnCancelar).getVisibility());
    }

    @Test
    public void semCancelarForaDeDeslocamentoEErroAoCancelarDeNovo() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        // 0202 is not in Deslocamento, so its panel opens without a cancel button.
        View noLocal = linha(main, R.id.expand_list_acionamento, "0202");
        noLocal.findViewById(R.id.btnToggleRowAcoesAcionamento).performClick();
        entregar();
        assertEquals(View.GONE, linha(main, R.id.expand_list_acionamento, "0202").findViewById(R.id.btnCancelar).getVisibility());

        // A double tap opens two confirmations: the second one to be confirmed finds the call
        // already cancelled.
        View cancelar = linha(main, R.id.expand_list_acionamento, "0101").findViewById(R.id.btnCancelar);
        // The same button View is clicked twice with no entregar in between, so both dialogs are
        // open together; confirmar takes the newer one, and primeira is confirmed by hand
        // afterwards.
        cancelar.performClick();
        AlertDialog primeira = (AlertDialog) ShadowDialog.getLatestDialog();
        cancelar.performClick();
        confirmar();
        primeira.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        entregar();
        assertEquals("Falha ao cancelar atendimento. O acionamento não tem essa unidade em deslocamento", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void respostaCortadaAoCancelarEhFalhaDeEnvio() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        linha(main, R.id.expand_list_acionamento, "0101").findViewById(R.id.btnCancelar).performClick();
        // The flag is set after the dialog opens so only the cancel request is hit; the toasts
        // show that a cut reply counts as a failure to send, not as a refusal.
        ServidorCentral.cortarProximaResposta = true;
        confirmar();
        assertTrue(ShadowToast.showedToast("Erro ao enviar solicitação, por favor tente novamente"));
        assertFalse(ShadowToast.showedToast("Erro ao cancelar atendimento, por favor tente novamente"));
    }

    @Test
    public void sairLimpaSessaoEVoltaAoLogin() {
        MainActivity main = abrir(entrar("coordenador", "1234"), MainActivity.class);
        // The settings item logs out: Logado is removed and the activity finishes after starting
        // LoginActivity.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).contains("Logado"));
        assertTrue(main.isFinishing());
        LoginActivity login = abrir(main, LoginActivity.class);
        assertFalse(login.isFinishing());
        // With no session stored, the new login screen starts nothing by itself, and neither does
        // one built afresh afterwards.
        assertNull(shadowOf(login).getNextStartedActivity());

        login = Robolectric.setupActivity(LoginActivity.class);
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
