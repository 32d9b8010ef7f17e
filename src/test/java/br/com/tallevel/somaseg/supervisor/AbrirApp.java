/*
 * Drives the login screen as a user would and dumps what each screen shows, for checking by eye
 * rather than by assertion. abrir sets up LoginActivity and dumps it. It stops there when no login
 * property is given; otherwise it fills the form through ComServidor's preencher, clicks, and runs
 * entregar so the request and reply reach the activity before it looks for a started activity.
 * mostrar prints the title, the visible texts found by imprimir and the latest toast, then renders
 * the window's decor view into an ARGB bitmap written as PNG. The qualifiers fix the screen at 360
 * by 640 dp, xhdpi, which sets the size of the decor view that is drawn.
 */
package br.com.tallevel.somaseg.supervisor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric as the host, with the central server's stand-in. Opens LoginActivity,
 * types -Dlogin and -Dsenha into the form and taps the button, delivers each HttpService intent,
 * and for each screen reached prints its texts and saves target/<screen>.png. Run by name only:
 * mvn -B test -Dtest=AbrirApp -Dlogin=coordenador -Dsenha=1234
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AbrirApp extends ComServidor {

    @Test
    public void abrir() throws IOException {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        mostrar(login, "login");
        String usuario = System.getProperty("login");
        if (usuario == null) {
            return;
        }
        preencher(login, usuario, System.getProperty("senha", ""));
        login.findViewById(R.id.email_sign_in_button).performClick();
        // The click only queues an HttpService intent; entregar runs it and idles the main looper
        // so the reply is handled before the next activity is looked up.
        entregar();
        Intent proxima = shadowOf(login).getNextStartedActivity();
        // No started activity means the login did not go through, so the login screen is captured
        // again to show its error or toast.
        if (proxima == null) {
            mostrar(login, "login-resposta");
        } else {
            // MainActivity is built from the exact intent LoginActivity started, so it gets its
            // extras; its own requests need a second entregar.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, proxima).setup().get();
            entregar();
            mostrar(main, "main");
        }
    }

    private static void mostrar(Activity activity, String tela) throws IOException {
        System.out.println("== " + tela + ": " + activity.getTitle());
        View decor = activity.getWindow().getDecorView();
        imprimir(decor);
        // The latest toast of the whole test is printed, so a toast shown on the login screen is
        // printed again under main.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        // createBitmap throws on a zero width or height, so the decor view must already be laid
        // out, which setupActivity and setup() do.
        Bitmap imagem = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(imagem));
        // The path is relative to the working directory, and target must already exist there or
        // FileOutputStream throws.
        try (OutputStream arquivo = new FileOutputStream("target/" + tela + ".png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, arquivo);
        }
        System.out.println("== saved target/" + tela + ".png");
    }

    private static void imprimir(View view) {
        // Hidden views, and views clipped wholly off screen, are skipped along with their
        // children, so only what a user could see is printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView texto = (TextView) view;
            if (texto.getText().length() > 0) {
                // As shown: a password as dots, a button's caps.
                CharSequence mostrado = texto.getTransformationMethod() == null ? texto.getText()
                        : texto.getTransformationMethod().getTransformation(texto.getText(), texto);
                // StringBuilder copies the sequence character by character, so the printed text is
                // what the transformation returns from charAt, whatever its toString gives.
                System.out.println(new StringBuilder(mostrado));
            } else if (texto.getHint() != null) {
                System.out.println("[" + texto.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            // Views that are neither text nor groups, such as images, print nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimir(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
