/*
 * Lets a logged-in supervisor choose which regions a single unit serves, then sends that choice to
 * the server. onCreate reads the unit and its region list from the launching Intent. It pre-ticks
 * every region that already lists the unit and shows one checkbox row per region. Ticking and
 * unticking edit the shared selectedCheckbox list. Submitting joins that list into a
 * comma-separated string and passes it to HttpService; HttpReceiver then takes the broadcast
 * reply, brings the views back, and either closes the screen or shows an error.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.Model.DataWrapper;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlterarRegiaoUnidadeActivity extends BaseActivity {

    private ListView listView;
    private View mProgressView;
    private View mButtonSubmit;
    private int idUnidade;
    private String nomeUnidade;
    private TextView tituloActivity;
    private TextView tituloNomeTable;
    private boolean carregando;
    private LinearLayout linhaTitulosTable;
    /**
     * Regions received from the Intent; each carries idRegiao, nomeRegiao and
     * listaUnidadeInspecao, the units already linked to it.
     */
    private ArrayList<RegiaoUnidadeInspecao> listaRegioesViaturas;
    public HttpReceiver mHttpReceiver;
    private ArrayAdapter<RegiaoUnidadeInspecao> mAdapter;
    /**
     * Ids of the ticked regions as decimal strings, each held at most once. Pre-ticked ids come
     * first in list order, and later ticks are appended at the end.
     */
    ArrayList<String> selectedCheckbox = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_regiao_unidade);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // finish() does not end onCreate, so it keeps running after the redirect. The views and
        // extras below are still read even when the user is not logged in.
        if(!this.verificaLogin()) {
            Intent navigation = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(navigation);
            finish();
        }
        mButtonSubmit = findViewById(R.id.submit_activity_alterar_encaminhar_unidade);
        listView = findViewById(R.id.list_activity_alterar_encaminhar_unidade);
        mProgressView = findViewById(R.id.progress_activity_alterar_encaminhar_unidade);
        tituloActivity = findViewById(R.id.titulo_activity_alterar_encaminhar_unidade);
        tituloNomeTable = findViewById(R.id.tituloNome);
        linhaTitulosTable = findViewById(R.id.linear_layout_activity_alterar_encaminhar_unidade);
        carregando = true;
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, and the region matching then looks for units
        // whose idUnidade is 0.
        idUnidade = intent.getIntExtra("idUnidade", 0);
        nomeUnidade = intent.getStringExtra("nomeUnidade");
        // The launching Intent must carry a DataWrapper under "regioesUnidades", because the list
        // is read straight from it.
        DataWrapper dataWrapper = (DataWrapper) getIntent().getSerializableExtra("regioesUnidades");
        listaRegioesViaturas = dataWrapper.getRegioesUnidadeInspecao();
        if(listaRegioesViaturas.size() > 0) {
            tituloActivity.setText("Viatura " + nomeUnidade );
            tituloNomeTable.setText("Região");
            // The selection is filled before the adapter is built, so the first rows drawn already
            // show the regions the unit serves.
            getRegioesAtendidas();
            criaListaRegioes();
        } else {
            // With no regions the adapter is never set, so the list stays blank.
            tituloActivity.setText("Não há regiões ativas");
        }
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving the screen without finalizaActivity. Both places null the field after
        // unregistering, so whichever runs second skips the unregister.
        if(mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finalizaActivity();
        }
        // Returns true for every item, so all menu selections are reported as handled, not only
        // Up.
        return true;
    }

    /**
     * Marks a region as selected when any unit in its listaUnidadeInspecao has this screen's
     * idUnidade. Example: idUnidade 9 and region 5 holding units 2 and 9 adds "5" once; a region
     * holding 9 twice still adds it once because of the contains check.
     */
    private void getRegioesAtendidas() {
        for(int i = 0; i < listaRegioesViaturas.size(); i++) {
            RegiaoUnidadeInspecao r = listaRegioesViaturas.get(i);
            for(int j = 0; j < r.listaUnidadeInspecao.size(); j++) {
                if((r.listaUnidadeInspecao.get(j).idUnidade == idUnidade) && (!selectedCheckbox.contains(String.valueOf(r.idRegiao)))) {
                    selectedCheckbox.add(String.valueOf(r.idRegiao));
                }
            }
        }
    }

    private void criaListaRegioes() {
        mAdapter = new ArrayAdapter<RegiaoUnidadeInspecao>(this, R.layout.list_conteudo_alterar_regiao_unidade, listaRegioesViaturas) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A fresh row is inflated on every call, so each row gets its own checkbox and
                // listener tied to the region at this position.
                final View linha = getLayoutInflater().inflate(R.layout.list_conteudo_alterar_regiao_unidade, parent, false);
                final TextView textoId = linha.findViewById(R.id.conteudoId);
                final TextView textoNome = linha.findViewById(R.id.conteudoNome);
                final CheckBox box = linha.findViewById(R.id.conteudoAtender);
                box.setChecked(false);
                final RegiaoUnidadeInspecao regiao = listaRegioesViaturas.get(position);
                textoId.setText(String.valueOf(regiao.idRegiao));
                textoNome.setText(regiao.nomeRegiao);
                if(selectedCheckbox.contains(String.valueOf(regiao.idRegiao))){
                    box.setChecked(true);
                }
                // The checked state is set before the listener is attached, so restoring it from
                // selectedCheckbox does not feed back into the list.
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The contains checks keep ids unique; remove(Object) drops the matching
                        // string by equals, not by index.
                        if (isChecked) {
                            if(!selectedCheckbox.contains(String.valueOf(regiao.idRegiao))) {
                                selectedCheckbox.add(String.valueOf(regiao.idRegiao));
                            }
                        } else {
                            if(selectedCheckbox.contains(String.valueOf(regiao.idRegiao))) {
                                selectedCheckbox.remove(String.valueOf(regiao.idRegiao));
                            }
                        }
                    }
                });
                return linha;
            }
        };
        listView.setAdapter(mAdapter);
    }

    /**
     * true hides the list, the submit button, the header row and the title and shows the progress
     * view; false does the reverse.
     */
    private void showProgress(final boolean show) {
        listView.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        linhaTitulosTable.setVisibility(show ? View.GONE : View.VISIBLE);
        tituloActivity.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Has the signature of an XML onClick handler. Nothing ticked sends an empty string; regions 3
     * and 7 ticked send "3,7".
     */
    public void submitActivity(View view) {
        String selecionados = "";
        if(selectedCheckbox.size() > 0) {
            selecionados = TextUtils.join(",", selectedCheckbox);
        }
        criaServiceHttp(selecionados);
    }

    private void criaServiceHttp(String regioesSelecionadas) {
        // When offline only a toast appears; no progress view is shown and no request is made.
        if(this.isOnline()) {
            showProgress(true);
            // The receiver is registered only at the first submit, so later submits reuse it
            // instead of stacking extra receivers.
            if(mHttpReceiver == null) {
                mHttpReceiver = new HttpReceiver();
                IntentFilter mIntentFilter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO);
                LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, mIntentFilter);
            }
            Intent intent = new Intent(getApplicationContext(), HttpService.class);
            intent.setAction(Constants.ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO);
            intent.putExtra("Url", Constants.URL_UNIDADE_INSPECAO_REGIAO);
            intent.putExtra("Host", Constants.HOST);
            // idEmpresa and idInspetor are the values verificaLogin loaded into BaseActivity;
            // idUnidade is sent as a String.
            intent.putExtra("idEmpresa", idEmpresa);
            intent.putExtra("idInspetor", idInspetor);
            intent.putExtra("idUnidade", String.valueOf(idUnidade));
            intent.putExtra("regioesSelecionadas", regioesSelecionadas);
            intent.putExtra("acao", "SET");
            getApplicationContext().startService(intent);
        } else {
            showToastMessage("Não há internet disponível no momento! Tente novamente em instantes", getApplicationContext());
        }
    }

    /**
     * Unregisters the receiver before finish, so a later reply no longer reaches this screen.
     */
    private void finalizaActivity() {
        if(mHttpReceiver != null) {
            try{
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            }catch (IllegalStateException ex) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        finish();
    }

    private class HttpReceiver extends BroadcastReceiver {
        public HttpReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO.equals(intent.getAction())) {
                // The views come back before the reply is parsed, so they are visible again on
                // every outcome and the user can submit again after an error.
                showProgress(false);
                String jSonResult = intent.getStringExtra("HttpResult");
                // A null extra passes the check, and new JSONObject(null) then throws, which the
                // catch turns into the error toast.
                if (!"".equals(jSonResult)) {
                    try {
                        JSONObject jSonObject = new JSONObject(jSonResult);
                        String msgRetorno = jSonObject.getString("message");
                        // OK, OK_ALGUMAS, REDIRECT and MIGRANDO all close the screen; any other
                        // message only shows a toast and keeps it open.
                        if (msgRetorno.equals("OK")) {
                            showToastMessage("Alteração salva com sucesso", getApplicationContext());
                            finalizaActivity();
                        } else if(msgRetorno.equals("OK_ALGUMAS")) {
                            showToastMessage("Algumas regiões não desvinculadas devido a existência de acionamentos", getApplicationContext());
                            finalizaActivity();
                        } else if (msgRetorno.equals("REDIRECT")) {
                            // Stores whatever redirection keys the reply carries, then asks the
                            // user to retry and closes the screen.
                            salvarDadosServidor(jSonObject);
                            showToastMessage("Falha ao processar requisição! Por favor, tente novamente!", getApplicationContext());
                            finalizaActivity();
                        } else if (msgRetorno.equals("MIGRANDO")) {
                            if(jSonObject.has("error_message")) {
                                showToastMessage(jSonObject.getString("error_message"), getApplicationContext());
                            } else {
                                showToastMessage("No momento seu acesso está indisponível", getApplicationContext());
                            }
                            finalizaActivity();
                        } else {
                            showToastMessage("Falha ao realizar alteração", getApplicationContext());
                        }
                    } catch (Exception ex) {
                        showToastMessage("Erro ao realizar alteração", getApplicationContext());
                    }
                } else {
                    showToastMessage("Erro ao realizar alteração", getApplicationContext());
                }
            }
        }
    }
}
