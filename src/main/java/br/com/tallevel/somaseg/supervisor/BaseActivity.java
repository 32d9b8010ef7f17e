/*
 * Shared base for the app's screens that reads and clears the stored login session, stores server
 * redirection data, shows long toasts and checks connectivity. Both the session and the server
 * data live in Tray's AppPreferences, which each method opens afresh. verificaLogin fills the
 * protected session fields that subclasses send with requests, so it has to run before those
 * fields are read; until then they are null.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity{

    protected String idEmpresa;
    protected String idInspetor;
    protected String funcaoSupervisorCoordenador;
    protected String nomeInspetor;

    /**
     * Only a stored "Logado" equal to 1 counts as logged in. Missing string keys become "", and
     * nomeInspetor falls back to "Supervisor". Any exception shows a toast and returns false.
     */
    public boolean verificaLogin() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if(appPreferences.contains("Logado") && appPreferences.getInt("Logado",0) == 1) {
                idEmpresa = appPreferences.getString("idEmpresa", "");
                idInspetor = appPreferences.getString("idInspetor", "");
                funcaoSupervisorCoordenador = appPreferences.getString("funcaoSupervisorCoordenador", "");
                nomeInspetor = appPreferences.getString("nomeInspetor", "Supervisor");
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            showToastMessage("Houve um erro ao recuperar as informações", getApplicationContext());
            return false;
        }
    }

    /**
     * Clears every stored preference, not only the session keys, and goes to LoginActivity even
     * when clearing fails.
     */
    public void logout() {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            appPreferences.clear();
        } catch (Exception e) {
            showToastMessage("Houve ao realizar logout", getApplicationContext());
            System.out.println(e.getMessage());
        }
        final Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Starts a new task and clears the old one, so Back cannot return to a screen opened while
        // logged in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Copies each of the three keys only when the JSON has it, so an absent key keeps its earlier
     * stored value. An exception returns false, and any writes made before it remain.
     */
    public boolean salvarDadosServidor(JSONObject jSonObject) {
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            if (jSonObject.has("urlRedirecionamento")) {
                appPreferences.put("urlRedirecionamento", jSonObject.getString("urlRedirecionamento"));
            }
            if (jSonObject.has("hostRedirecionamento")) {
                appPreferences.put("hostRedirecionamento", jSonObject.getString("hostRedirecionamento"));
            }
            if (jSonObject.has("idServidorEmpresa")) {
                appPreferences.put("idServidorEmpresa", jSonObject.getString("idServidorEmpresa"));
            }
            return true;
        } catch (Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }
        return false;
    }

    /**
     * Removes the same three keys that salvarDadosServidor writes.
     */
    public boolean limpardadoservidor(){
        try{
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            appPreferences.remove("urlRedirecionamento");
            appPreferences.remove("hostRedirecionamento");
            appPreferences.remove("idServidorEmpresa");
            return true;
        }catch(Exception e) {
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
            return false;
        }
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and a network that
        // exists but is not connected also counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }
}
