/*
 * Runs login and inspection HTTP calls off the main thread. A sender starts the service with one
 * of the SEND actions plus extras, onHandleIntent turns the extras into a URL-encoded form string,
 * and SendHttpRequest posts it and answers with a local broadcast under the paired RECEIVE action.
 * Before each post, getDadosRedirect reads redirection values from AppPreferences and may swap the
 * URL and host or append a server id. The reply carries the extra HttpResult: the response body on
 * success, or an empty string when the request fails, so receivers can tell the two apart.
 */
package br.com.tallevel.somaseg.supervisor;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import net.grandcentrix.tray.AppPreferences;

/**
 * As an IntentService, queued intents are handled one at a time on a worker thread, so the
 * blocking network calls below do not stall the UI.
 */
public class HttpService extends IntentService {

    public HttpService() {
        super("HttpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // The branches are separate ifs, but the action strings all differ, so at most one
            // runs; an unknown or null action sends no request and broadcasts nothing.
            final String action = intent.getAction();
            //------------------------------------------------------------------------
            if (ACTION_SEND_HTTP_LOGIN.equals(action)) {
                final String link = intent.getStringExtra("Url");
                final String host = intent.getStringExtra("Host");
                String login = intent.getStringExtra("login");
                String senha = intent.getStringExtra("senha");
                // Each value is encoded before joining, so a password containing & or = stays one
                // field; a missing extra makes encodeParam return null, which string concatenation
                // writes as the text null.
                String urlParameters = "&identity=" + encodeParam(login) + "&credential=" + encodeParam(senha);
                // The last two arguments are the read and connect timeouts in milliseconds, so
                // every action waits up to 10 s for data and 15 s to connect.
                SendHttpRequest(link, host, urlParameters, ACTION_RECEIVE_HTTP_LOGIN, 10000, 15000);
            }
            //------------------------------------------------------------------------
            if (ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO.equals(action)) {
                String link = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idInspetor = intent.getStringExtra("idInspetor");

                String urlParameters = "&idEmpresa=" + encodeParam(idEmpresa) + "&idInspetor=" + encodeParam(idInspetor);
                SendHttpRequest(link, host, urlParameters, ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO, 10000, 15000);
            }
            //------------------------------------------------------------------------
            if (ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO.equals(action)) {
                String link = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idInspetor = intent.getStringExtra("idInspetor");
                String idUnidade = intent.getStringExtra("idUnidade");
                String regioesSelecionadas = intent.getStringExtra("regioesSelecionadas");
                String acao = intent.getStringExtra("acao");

                String urlParameters = "&idEmpresa=" + encodeParam(idEmpresa) + "&idInspetor=" + encodeParam(idInspetor) + "&idUnidade=" + encodeParam(idUnidade) + "&regioesSelecionadas=" + encodeParam(regioesSelecionadas) + "&acao=" + encodeParam(acao);
                SendHttpRequest(link, host, urlParameters, ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO, 10000, 15000);
            }
            //------------------------------------------------------------------------
            if (ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO.equals(action)) {
                String link = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idInspetor = intent.getStringExtra("idInspetor");
                // getIntExtra falls back to 0 when the extra is absent, so these ids are never
                // null and are sent as plain digits without encoding.
                Integer idUnidade = intent.getIntExtra("idUnidade", 0);
                Integer idConta = intent.getIntExtra("idConta", 0);
                Integer idAcionamento = intent.getIntExtra("idAcionamento", 0);
                String acao = intent.getStringExtra("acao");
                String tipoAcionamento = intent.getStringExtra("tipoAcionamento");

                String urlParameters = "&idEmpresa=" + encodeParam(idEmpresa) + "&idInspetor=" + encodeParam(idInspetor) + "&idUnidade=" + idUnidade +
                                       "&idConta=" + idConta + "&idAcionamento=" + idAcionamento + "&acao=" + encodeParam(acao) + "&tipoAcionamento=" + encodeParam(tipoAcionamento);

                SendHttpRequest(link, host, urlParameters, ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO, 10000, 15000);
            }
            //------------------------------------------------------------------------
            if (ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO.equals(action)) {
                String link = intent.getStringExtra("Url");
                String host = intent.getStringExtra("Host");

                String idEmpresa = intent.getStringExtra("idEmpresa");
                String idInspetor = intent.getStringExtra("idInspetor");
                Integer idUnidade = intent.getIntExtra("idUnidade", 0);
                Integer idConta = intent.getIntExtra("idConta", 0);
                Integer idAcionamento = intent.getIntExtra("idAcionamento", 0);

                String urlParameters = "&idEmpresa=" + encodeParam(idEmpresa) + "&idInspetor=" + encodeParam(idInspetor) + "&idUnidade=" + idUnidade +
                        "&idConta=" + idConta + "&idAcionamento=" + idAcionamento;

                SendHttpRequest(link, host, urlParameters, ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO, 10000, 15000);
            }
        }
    }
    //--------------------------------------------------------------------------------
    // URL-encodes a form value; null is kept as is.
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback to the raw value is
            // not expected to run.
            return value;
        }
    }
    //--------------------------------------------------------------------------------
    private void SendHttpRequest(String link, String host, String urlParameters, String action_http_receive, int readtimeout, int connecttimeout ) {
        // The stream is closed in the finally block, and every exception, including one from that
        // close, reaches the outer catch, which still broadcasts a reply.
        InputStream is = null;
        try {
            try {
                // The returned map holds the inputs, replaced wherever preferences set a redirect;
                // the null argument would only be used when urlParameters is null, and every
                // caller here passes a built string.
                HashMap dados_redirect = getDadosRedirect(link, host, urlParameters, null);
                if(dados_redirect != null) {
                    link = (String) dados_redirect.get("link");
                    host = (String) dados_redirect.get("host");
                    urlParameters = (String) dados_redirect.get("urlParameters");
                }

                // The host travels as a form field, not a header: for host h and parameters
                // &identity=a&credential=b the body becomes &host=h&identity=a&credential=b,
                // starting with an ampersand.
                urlParameters = "&host=" + host + urlParameters;
                URL url = new URL(link);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(readtimeout);
                conn.setConnectTimeout(connecttimeout);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // getOutputStream opens the connection, so the later connect() call is ignored;
                // closing the writer flushes its buffer, and without the close the body might not
                // be sent before the response is read.
                PrintWriter printout = new PrintWriter(conn.getOutputStream());
                printout.print(urlParameters);
                printout.close();
                conn.connect();
                is = conn.getInputStream();
                String result = readIt(is);
                Intent in = new Intent(action_http_receive);
                in.putExtra("HttpResult", result);
                LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            } finally {
                if(is != null) {
                    is.close();
                }
            }
        } catch(Exception e) {
            // Failures use the same RECEIVE action, so the caller gets a reply even when the
            // request cannot complete; the empty HttpResult marks the failure.
            Intent in = new Intent(action_http_receive);
            in.putExtra("HttpResult", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(in);
            System.out.println(e.getMessage());
        }
    }
    //-------------------------------------------------------------------------------------------------------
    // Reads an InputStream and converts it to a String; a read that fails partway throws, so the
    // caller broadcasts the failure instead of a cut-off body.
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        // readLine drops line terminators, so a body sent as {, "a":1 and } on three lines comes
        // back as {"a":1}.
        InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
        StringBuilder builder = new StringBuilder();
        BufferedReader in = new BufferedReader(reader);
        try {
            String line = in.readLine();
            while (line != null) {
                builder.append(line);
                line = in.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return builder.toString();
    }
    /**
     * Builds the request target from the arguments and stored redirection settings; the returned
     * map is never null and holds link, host, urlParameters and parameters, each defaulting to the
     * argument passed in.
     */
    private HashMap getDadosRedirect(String link, String host, String urlParameters, HashMap parametros_onstart) {
        HashMap dados = new HashMap();
        dados.put("link", link);
        dados.put("host", host);
        dados.put("urlParameters", urlParameters);
        dados.put("parameters", parametros_onstart);
        String urlRedirecionamento = "";
        String hostRedirecionamento = "";
        String idServidorEmpresa = "";
        try {
            // If reading the preferences fails, the three values stay empty and the request goes
            // out unchanged.
            AppPreferences appPreferences = new AppPreferences(this.getApplicationContext());

            if(appPreferences.contains("urlRedirecionamento")) {
                urlRedirecionamento = appPreferences.getString("urlRedirecionamento", "");
            }

            if(appPreferences.contains("hostRedirecionamento")) {
                hostRedirecionamento = appPreferences.getString("hostRedirecionamento", "");
            }

            if(appPreferences.contains("idServidorEmpresa")) {
                idServidorEmpresa = appPreferences.getString("idServidorEmpresa", "");
            }

        } catch(Exception e) {
            System.out.println("Falha ao obter a url de redirecionamento: " + e.getMessage());
        }
        //caso haja url de redirecionamento para a empresa, substituir
        if(!urlRedirecionamento.equals("")) {
            link = "https://" + link.replace(Constants.URL, urlRedirecionamento);
            dados.put("link", link);
        }
        //caso haja host de redirecionamento para a empresa, substituir
        if(!hostRedirecionamento.equals("")) {
            dados.put("host", hostRedirecionamento);
        }
        //caso haja id servidor empresa de redirecionamento, adicionar na url parameters
        if(!idServidorEmpresa.equals("")) {
            if(urlParameters != null) {
                // The id is appended as raw text, without URL encoding, after the existing fields.
                urlParameters = urlParameters + "&idServidorEmpresa=" + idServidorEmpresa;
                dados.put("urlParameters", urlParameters);
            } else {
                parametros_onstart.put("idServidorEmpresa", idServidorEmpresa);
                dados.put("parameters", parametros_onstart);
            }
        }
        return dados;
    }

    /**
     * A sender's action must equal one of the SEND strings for a request to run; the reply goes
     * out under the paired RECEIVE string.
     */
    private final static String ACTION_SEND_HTTP_LOGIN = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_LOGIN";
    private static final String ACTION_RECEIVE_HTTP_LOGIN = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_LOGIN";
    private final static String ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_GET_ACIONAMENTOS_REGIAO";
    private static final String ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO";
    private final static String ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_UNIDADE_INSPECAO_REGIAO";
    private static final String ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO";
    private final static String ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";
    private static final String ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";
    private final static String ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_CANCELAR_ACIONAMENTO";
    private static final String ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_CANCELAR_ACIONAMENTO";
}
