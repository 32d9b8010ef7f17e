package br.com.tallevel.somaseg.supervisor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorCentral;

/** Starts the central server's stand-in for each test and does the host's part for HttpService. */
public abstract class ComServidor {

    @Before
    public void iniciarServidor() throws Exception {
        // This runs before every test, so each activity's first requests already have a server to
        // answer them.
        ServidorCentral.iniciar();
    }

    @After
    public void pararServidor() {
        ServidorCentral.parar();
        // The support library's LocalBroadcastManager is a static that Robolectric doesn't reset:
        // without this, the receivers of one test's activities would answer the next test's replies.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Delivers each HttpService intent that the app started, and the replies, until none is left. */
    static void entregar() {
        // This first runs the work the click posted to the main thread, so the services it starts
        // are queued before the loop looks for them.
        shadowOf(getMainLooper()).idle();
        Intent pedido;
        // The loop ends only when a round starts no service, so a reply that sends another request
        // (the REDIRECT resend) is delivered in the same call.
        while ((pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Robolectric never runs services by itself; handleIntent runs the request here on the
            // test thread, so it finishes before the next line.
            Robolectric.buildIntentService(HttpService.class, pedido).create().handleIntent();
            // Replies come back through LocalBroadcastManager on the main looper; idling hands
            // them to the activities' receivers.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Types the login and password into a new LoginActivity, taps the button and delivers. */
    static LoginActivity entrar(String login, String senha) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        preencher(activity, login, senha);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        entregar();
        return activity;
    }

    /** Types the login and password into the form. */
    static void preencher(LoginActivity activity, String login, String senha) {
        ((EditText) activity.findViewById(R.id.email)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(senha);
    }

    /** Opens the activity that the given one started, and delivers its requests. */
    static <T extends Activity> T abrir(Activity origem, Class<T> classe) {
        // getNextStartedActivity consumes the intent, so each start can be opened only once and in
        // the order it happened.
        Intent intent = shadowOf(origem).getNextStartedActivity();
        T activity = Robolectric.buildActivity(classe, intent).setup().get();
        entregar();
        return activity;
    }

    /** The row of the list (a group or a child) that shows the given text, or null. */
    static View linha(Activity activity, int idLista, String texto) {
        ViewGroup lista = activity.findViewById(idLista);
        // Only rows currently laid out are children of the list. The text match is a
        // case-insensitive substring, and the first matching row wins, group rows included.
        for (int i = 0; i < lista.getChildCount(); i++) {
            ArrayList<View> achadas = new ArrayList<>();
            lista.getChildAt(i).findViewsWithText(achadas, texto, View.FIND_VIEWS_WITH_TEXT);
            if (!achadas.isEmpty()) {
                return lista.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the positive button of the dialog on screen, and delivers what it started. */
    static void confirmar() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        entregar();
    }
}
