/*
 * Shows the supervisor login form, or skips straight to MainActivity when verificaLogin reports an
 * existing session. On submit, loginSupervisor checks both fields, login starts HttpService with
 * the login action, and HttpReceiver handles the broadcast reply: it stores the session and opens
 * MainActivity on OK, stores server data and resends on REDIRECT, and otherwise hides the
 * progress, calls limpardadoservidor and shows a message. The receiver is registered on the first
 * attempt and kept until onDestroy.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    //---------------------------------------------------------------------------------------------------

    private View mProgressView;
    /**
     * mButtonFormView and mProgressView are set only when no session exists, which is the only
     * case where the form is shown.
     */
    private View mButtonFormView;
    /**
     * login and senha hold the last validated input and are read by criaServiceHttp, including on
     * the resend after a REDIRECT.
     */
    private String login;
    private String senha;
    /**
     * Null until the first login attempt; non-null means the receiver is registered with
     * LocalBroadcastManager.
     */
    public HttpReceiver mHttpReceiver;

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        //verifica se o usuário está logado
        if (verificaLogin()) {
            //se estiver logado, vá para a MainActivity
            Intent main_intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(main_intent);
            finish();
        } else {
            //se não estiver logado, solicite o login
            mButtonFormView = findViewById(R.id.email_sign_in_button);
            mProgressView = findViewById(R.id.login_progress);
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            // Clearing every stored preference also removes any redirection URL, host and server
            // id that HttpService would apply, so a fresh login goes to the address passed in the
            // intent.
            appPreferences.clear();
        }

    }
    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onStop() {
        super.onStop();
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops replies from reaching a destroyed activity; resetting the field
        // keeps the null check meaningful.
        if(mHttpReceiver != null) {
            //destruir o handler do httpreceiver
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch(IllegalStateException ise) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    private void showProgress(final boolean show) {
            // Disabling the button while the progress view shows keeps a second tap from starting
            // another request before the reply arrives.
            mButtonFormView.setClickable(!show);
            mButtonFormView.setEnabled(!show);
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }
    //---------------------------------------------------------------------------------------------------
    public void loginSupervisor(View view) {
        // The fields are reset on every tap, so they hold values only once both inputs pass the
        // checks below.
        login = "";
        senha = "";

        boolean cancel = false;
        View focusView = null;

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard uses the window token of the tapped view, so the view must be
        // attached to this window.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        AutoCompleteTextView mlogin = findViewById(R.id.email);
        EditText mPasswordView = findViewById(R.id.password);

        // Because of the else-if, only the first empty field gets an error: with both empty, only
        // the login field is marked.
        if (TextUtils.isEmpty(mlogin.getText().toString())) {
            mlogin.setError("Este campo é obrigatório");
            focusView = mlogin;
            cancel = true;
        }else if (TextUtils.isEmpty(mPasswordView.getText().toString())) {
            mPasswordView.setError("Este campo é obrigatório");
            focusView = mPasswordView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            login = mlogin.getText().toString();
            senha = mPasswordView.getText().toString();
            login();
        }
    }
    //---------------------------------------------------------------------------------------------------
    public void login() {
        // The connection is checked before the progress is shown, so with no network the form
        // stays enabled and only a toast appears.
        if(isOnline()) {
            showProgress(true);
            criaServiceHttp();
        } else {
            showToastMessage("Sem internet disponível no momento", getApplicationContext());
        }
    }
    //---------------------------------------------------------------------------------------------------
    private void criaServiceHttp() {
        // Registering only while the field is null lets the REDIRECT branch call this again
        // without adding a second receiver, which would deliver each reply twice.
        if(mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            IntentFilter iff = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_LOGIN);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, iff);
        }
        // The extra keys must match those HttpService reads for the login action: Url, Host, login
        // and senha.
        Intent in_service_http = new Intent(getApplicationContext(), HttpService.class);
        in_service_http.setAction(Constants.ACTION_SEND_HTTP_LOGIN);
        in_service_http.putExtra("Url", Constants.URL_LOGIN);
        in_service_http.putExtra("Host", Constants.HOST);
        in_service_http.putExtra("login", login);
        in_service_http.putExtra("senha", senha);
        // The service answers by broadcast, so the result arrives later in HttpReceiver rather
        // than here.
        getApplicationContext().startService(in_service_http);
    }
    //---------------------------------------------------------------------------------------------------
    public boolean salvarLoginSupervisor(JSONObject json) {
        boolean salvo = false;
        try {
            AppPreferences appPreferences = new AppPreferences(getApplicationContext());
            // getString throws when a key is missing, which lands in the catch and returns false;
            // values put before the failing key are not removed here.
            appPreferences.put("Logado", 1);
            appPreferences.put("idEmpresa", json.getString("idEmpresa"));
            appPreferences.put("idInspetor", json.getString("idInspetor"));
            appPreferences.put("funcaoSupervisorCoordenador", json.getString("funcaoSupervisorCoordenador"));
            appPreferences.put("nomeInspetor", json.getString("nomeInspetor"));

            // The method returns true only if salvarDadosServidor also succeeds.
            salvo = salvarDadosServidor(json);
        } catch(Exception e) {
            salvo = false;
            showToastMessage("Houve um erro ao salvar as informações", getApplicationContext());
            System.out.println("Houve um erro ao salvar as informações");
            System.out.println(e.getMessage());
        }
        return salvo;
    }
    //---------------------------------------------------------------------------------------------------
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // As a non-static inner class, the receiver calls the activity's methods directly.
            if (Constants.ACTION_RECEIVE_HTTP_LOGIN.equals(intent.getAction())) {
                String result = intent.getStringExtra("HttpResult");
                // An empty result is how HttpService reports a failed request, timeout or error
                // status, so it gets the generic message without parsing.
                if(!"".equals(result)) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String message = json.getString("message");
                        if(message.equals("OK")) {
                            //prosseguir com login
                            boolean salvo_banco_local = salvarLoginSupervisor(json);
                            if(salvo_banco_local) {
                                Intent it = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(it);
                                finish();
                            } else {
                                showProgress(false);
                                limpardadoservidor();
                                showToastMessage("Falha ao efetuar login, por favor tente novamente", getApplicationContext());
                            }
                        } else if(message.equals("REDIRECT")) {
                            // The reply is stored through salvarDadosServidor and the same
                            // credentials are sent again; HttpService rereads AppPreferences for
                            // every request, so redirection values stored in between apply to the
                            // resend.
                            boolean salvar_dados_servidor = salvarDadosServidor(json);
                            if(salvar_dados_servidor) {
                                criaServiceHttp();
                            } else {
                                showProgress(false);
                                showToastMessage("Falha ao tentar realizar login", getApplicationContext());
                                limpardadoservidor();
                            }
                        } else if(message.equals("MIGRANDO")) {
                            showProgress(false);
                            // A missing error_message field throws here and falls to the catch,
                            // which shows the generic message instead.
                            String error_message = json.getString("error_message");
                            showToastMessage(error_message, getApplicationContext());
                            limpardadoservidor();
                        } else {
                            showProgress(false);
                            limpardadoservidor();
                            String error_message = json.getString("error_message");
                            showToastMessage(error_message, getApplicationContext());
                        }
                    } catch(Exception e) {
                        // Any parse failure, such as a non-JSON body or a missing message field,
                        // ends here and re-enables the form.
                        showProgress(false);
                        limpardadoservidor();
                        showToastMessage("Erro ao efetuar login, por favor tente novamente", getApplicationContext());
                        System.out.println(e.getMessage());
                    }
                } else {
                    showProgress(false);
                    limpardadoservidor();
                    showToastMessage("Erro ao efetuar login, por favor tente novamente", getApplicationContext());
                }
            }
        }
    }
}
