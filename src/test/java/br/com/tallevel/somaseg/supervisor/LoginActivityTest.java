/*
 * Tests the login screen's outcomes, from checks on the form to the replies of the ServidorCentral
 * server that ComServidor starts before each test. Most tests log in through entrar, which fills
 * the form, clicks and delivers the HttpService request and its reply. Outcomes are read from
 * toasts, from whether the activity is finishing, from the activity it started, and from the keys
 * stored in AppPreferences. The login name picks the server's answer, and the asserted values are
 * the ones each login is expected to return.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.widget.EditText;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorCentral;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ComServidor {

    @Test
    public void campoVazioMostraErroSemEnviarRequisicao() {
        // setupActivity runs the activity to resumed with no stored session, so it stays on the
        // form.
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        EditText login = activity.findViewById(R.id.email);
        EditText senha = activity.findViewById(R.id.password);
        Application app = RuntimeEnvironment.getApplication();

        // With both fields empty only the login field is flagged; the password gets its error only
        // once the login is filled.
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Este campo é obrigatório", String.valueOf(login.getError()));
        assertNull(senha.getError());

        login.setText("coordenador");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Este campo é obrigatório", String.valueOf(senha.getError()));
        // No HttpService was started, so a form with an empty field never reaches the server.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void logadoAbreMainActivityComAbas() {
        // Storing Logado before the activity starts makes LoginActivity open MainActivity at once,
        // with no form filled and no request delivered.
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.put("Logado", 1);
        // "N" marks a user who is not a coordinator; the main title is taken from nomeInspetor, as
        // the assert on Maria shows.
        preferences.put("funcaoSupervisorCoordenador", "N");
        preferences.put("nomeInspetor", "Maria");

        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Intent proxima = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
        TabLayout abas = main.findViewById(R.id.tabs);
        assertEquals("ACIONAMENTOS", abas.getTabAt(0).getText());
        assertEquals("VIATURAS", abas.getTabAt(1).getText());
        assertEquals("Maria", main.getTitle());
    }

    @Test
    public void loginCorretoGuardaSessaoEAbreMain() {
        LoginActivity login = entrar("coordenador", "1234");
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals(1, preferences.getInt("Logado", 0));
        // The ids are stored as strings, so getString is used; 10 and S are the values this test
        // expects for coordenador.
        assertEquals("10", preferences.getString("idInspetor", ""));
        assertEquals("S", preferences.getString("funcaoSupervisorCoordenador", ""));
        assertTrue(login.isFinishing());
        MainActivity main = abrir(login, MainActivity.class);
        assertEquals("Carla Coordenadora", main.getTitle());
    }

    @Test
    public void senhaErradaMostraMensagemDoServidor() {
        LoginActivity login = entrar("coordenador", "errada");
        assertEquals("Login ou senha inválidos", ShadowToast.getTextOfLatestToast());
        // After a refusal the button is enabled again and no session key is stored, so another
        // attempt can be made.
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.email_sign_in_button).isEnabled());
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).contains("Logado"));
    }

    @Test
    public void redirectRepeteLoginNoServidorDaEmpresa() {
        // For litoral the first answer points to another server; the test expects the login to be
        // sent again there and the redirect address, that server's id and the inspector id from
        // the second answer to be stored.
        LoginActivity login = entrar("litoral", "1234");
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        assertEquals("localhost:8443", preferences.getString("urlRedirecionamento", ""));
        assertEquals("2", preferences.getString("idServidorEmpresa", ""));
        assertEquals("20", preferences.getString("idInspetor", ""));
        // The started activity is checked last, after entrar delivered both answers.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void empresaEmMigracaoMostraMigrando() {
        LoginActivity login = entrar("migracao", "1234");
        assertEquals("Sua empresa está em migração, tente novamente mais tarde", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(new AppPreferences(RuntimeEnvironment.getApplication()).contains("Logado"));
    }

    @Test
    public void semInternetOuServidorFora() {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        preencher(activity, "coordenador", "1234");
        ConnectivityManager conexao = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stops the login before sending: a toast is shown and no service is
        // started.
        shadowOf(conexao).setActiveNetworkInfo(null);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("Sem internet disponível no momento", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A connected Wi-Fi network is restored so the second click passes the connectivity check
        // and reaches the send step.
        shadowOf(conexao).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With the server stopped the request fails; the test expects an error toast, the button
        // enabled again and the screen left open.
        ServidorCentral.parar();
        activity.findViewById(R.id.email_sign_in_button).performClick();
        entregar();
        assertEquals("Erro ao efetuar login, por favor tente novamente", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.email_sign_in_button).isEnabled());
        assertFalse(activity.isFinishing());
    }
}
