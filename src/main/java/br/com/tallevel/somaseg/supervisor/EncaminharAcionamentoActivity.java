/*
 * Lets the user move the item named by the idAcionamento extra to another unit picked from a list
 * the server supplies. onCreate registers a local broadcast receiver and asks the background
 * HttpService for the candidate units. The reply comes back as a broadcast, which HttpReceiver
 * parses into regions and their units for the expandable list adapter. Ticking a unit calls
 * atualizaUnidadeMarcada, which keeps one selection in idUnidadeNova and checkBoxMarcada; the
 * submit button then sends a second request with that unit and a priority flag. The shared field
 * acao records which request went out last, so the receiver knows how to read the reply.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.ListAdapter.EncaminharAcionamentoListAdapter;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EncaminharAcionamentoActivity extends BaseActivity {
    private ExpandableListView expandableListView;

    private int idAcionamento;
    private int idConta;
    private int idUnidadeAtual;
    /**
     * Unit chosen by the user; 0 means nothing is selected, and submitActivity refuses to send
     * while it is 0.
     */
    private int idUnidadeNova;
    public HttpReceiver mHttpReceiver;

    /**
     * Holds "GET" while the unit-list request is pending and "SET" after a submit; HttpReceiver
     * uses it to choose how to parse a reply.
     */
    private String acao;
    private String conta;
    /**
     * The receiver clears and refills this same list object on each unit-list reply.
     */
    private ArrayList<RegiaoUnidadeInspecao> listaRegioesAcionamentoUnidades;
    private Button mButtonSubmit;
    private View mProgressView;
    private EncaminharAcionamentoListAdapter mAdapter;
    private TextView tituloActivity;
    /**
     * Holds at most one entry, mapping a group position to a child position (both as strings) for
     * the ticked unit. It is passed to every adapter instance created here.
     */
    private Map<String, String> checkBoxMarcada = new HashMap<>();
    private RadioButton normal;
    private RadioButton prioritario;
    private RadioGroup tipoAcionamento;
    private TextView textoTipoAcionamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_conteudo_encaminhar_acionamento);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The login check comes after the layout and action bar setup. On failure the screen goes
        // to MainActivity and returns before any view lookup, receiver registration or request, so
        // onDestroy later finds mHttpReceiver null.
        if (!verificaLogin()) {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
            finish();
            return;
        }

        mButtonSubmit = findViewById(R.id.submit_activity_encaminhar_acionamento);
        expandableListView = findViewById(R.id.expand_list_encaminhar_viaturas);

        mProgressView = findViewById(R.id.progress_encaminhar_acionamento);

        tituloActivity = findViewById(R.id.titulo_activity_encaminhar_acionamento);

        textoTipoAcionamento = findViewById(R.id.texto_tipo_acionamento);
        tipoAcionamento = findViewById(R.id.tipo_acionamento);
        prioritario = findViewById(R.id.prioritario);
        normal = findViewById(R.id.normal);

        idUnidadeNova = 0;
        Intent intent = getIntent();
        // Missing extras default to 0. A missing conta stays null, and string concatenation then
        // shows it as "null" in the title.
        idAcionamento = intent.getIntExtra("idAcionamento", 0);
        conta = intent.getStringExtra("conta");
        idConta = intent.getIntExtra("idConta", 0);
        idUnidadeAtual = intent.getIntExtra("idUnidade", 0);

        tituloActivity.setText("Encaminhar acionamento da conta " + conta);
        mButtonSubmit.setText("Encaminhar");


        //Cria o receiver que vai receber o resultado da conexão com o servidor
        if (mHttpReceiver == null) {
            mHttpReceiver = new HttpReceiver();
            // Only broadcasts with this receive action reach the receiver. Registration is undone
            // by finalizaActivity or onDestroy.
            IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
            LocalBroadcastManager.getInstance(this).registerReceiver(mHttpReceiver, filter);
        }

        listaRegioesAcionamentoUnidades = new ArrayList<>();

        // The list starts empty; groups appear only after the first reply is parsed.
        mAdapter = new EncaminharAcionamentoListAdapter(this, listaRegioesAcionamentoUnidades, checkBoxMarcada);
        expandableListView.setAdapter(mAdapter);
        setGroupIndicatorToRight(expandableListView);
        // The first request, type 1, fetches the candidate units for the current unit; the tipo
        // argument is not used for this type.
        criaServiceHttp(1, "");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Unregisters the receiver unless finalizaActivity already did so and set the field to null.
     * An IllegalStateException from unregistering is only logged.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException E) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
    }

    /**
     * Up/home finishes the screen through finalizaActivity, and every item, handled or not, is
     * reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finalizaActivity();
        }
        return true;
    }

    /**
     * Places the group expand indicator near the right edge, from 35 dp to 5 dp inside the screen
     * width. Example: a width of 1080 px at density 3.0 gives bounds 1080 - 105 = 975 to 1080 - 15
     * = 1065.
     */
    private void setGroupIndicatorToRight(ExpandableListView expandableListView) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        expandableListView.setIndicatorBounds(width - getPixelsFromDips(35), width - getPixelsFromDips(5));
    }

    /**
     * Converts dp to pixels, rounding to nearest: 35 dp at density 2.0 gives
     * (int)(70 + 0.5) = 70 px.
     */
    public int getPixelsFromDips(float dips) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Receives the unit id with its group and child positions. Ticking replaces any earlier entry,
     * so the map holds one unit at most. Unticking clears the map only if it held this very group
     * and child, but it always resets idUnidadeNova to 0. Example: with {"1":"2"} stored,
     * unticking group 1, child 3 leaves the map unchanged and still clears the selected id.
     */
    public void atualizaUnidadeMarcada(int idUnidade, boolean marcada, int posicaoRegiao, int posicaoUnidade) {
        if (marcada) {
            this.checkBoxMarcada.clear();
            this.checkBoxMarcada.put(String.valueOf(posicaoRegiao), String.valueOf(posicaoUnidade));
            idUnidadeNova = idUnidade;
        } else {
            if (this.checkBoxMarcada.containsKey(String.valueOf(posicaoRegiao))) {
                if (this.checkBoxMarcada.get(String.valueOf(posicaoRegiao)).equals(String.valueOf(posicaoUnidade))) {
                    this.checkBoxMarcada.clear();
                }
            }
            idUnidadeNova = 0;
        }
        // Atualiza a view para mostrar que somente uma unidade está sendo atualizada
        for (int i = 0; i < this.expandableListView.getChildCount(); i++) {
            // Looks in each row currently attached to the list view; rows without this checkbox
            // give null and are skipped.
            CheckBox checkboxUnidade = this.expandableListView.getChildAt(i).findViewById(R.id.conteudoAtender);

            if (checkboxUnidade != null) {
                if (checkboxUnidade.isChecked()) {
                    checkboxUnidade.setChecked(false);
                }
            }
        }
    }

    /**
     * The flag is "P" only when the priority radio button is checked; any other state, including
     * none checked, sends "N".
     */
    public void submitActivity(View view) {
        if (idUnidadeNova == 0) {
            BaseActivity.showToastMessage("Selecione uma unidade para atender o acionamento", getApplicationContext());
        } else {
            criaServiceHttp(2, tipoAcionamento.getCheckedRadioButtonId() == prioritario.getId() ? "P" : "N");
        }
    }

    /**
     * Swaps the whole form for the progress view and back; the receiver hides the progress view
     * again as soon as any reply arrives.
     */
    private void showProgress(final boolean show) {
        expandableListView.setVisibility(show ? View.GONE : View.VISIBLE);
        tituloActivity.setVisibility(show ? View.GONE : View.VISIBLE);
        mButtonSubmit.setVisibility(show ? View.GONE : View.VISIBLE);
        textoTipoAcionamento.setVisibility(show ? View.GONE : View.VISIBLE);
        tipoAcionamento.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Called only from the unit-list reply. True replaces the title with the no-units message and
     * hides the list and the submit button; false restores them. The priority controls are left as
     * they are.
     */
    private void showNenhumResultado(boolean mostrar) {
        tituloActivity.setText(mostrar ? "Não existe nenhuma unidade disponível para encaminhamento" : "Encaminhar acionamento da conta " + conta);
        expandableListView.setVisibility(mostrar ? View.GONE : View.VISIBLE);
        mButtonSubmit.setVisibility(mostrar ? View.GONE : View.VISIBLE);
    }

    /**
     * Type 1 sends a GET for the candidates of the current unit; type 2 sends a SET that assigns
     * idUnidadeNova with the priority flag. acao is set before the service starts so the reply is
     * read the right way. When offline, nothing is sent and only a toast is shown.
     */
    private void criaServiceHttp(int todos, String tipo)
    {
        if (isOnline()) {
            showProgress(true);
            if (todos == 1) {
                acao = "GET";
                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction(Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
                intent.putExtra("Url", Constants.URL_ENCAMINHAR_UNIDADE_INSPECAO);
                intent.putExtra("Host", Constants.HOST);
                // idEmpresa and idInspetor are not declared in this class, so they come from
                // BaseActivity.
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idInspetor", idInspetor);
                intent.putExtra("idUnidade", idUnidadeAtual);
                intent.putExtra("idConta", idConta);
                intent.putExtra("idAcionamento", idAcionamento);
                intent.putExtra("acao", "GET");
                getApplicationContext().startService(intent);
            } else if (todos == 2) {
                acao = "SET";
                Intent intent = new Intent(getApplicationContext(), HttpService.class);
                intent.setAction(Constants.ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO);
                intent.putExtra("Url", Constants.URL_ENCAMINHAR_UNIDADE_INSPECAO);
                intent.putExtra("Host", Constants.HOST);
                intent.putExtra("idEmpresa", idEmpresa);
                intent.putExtra("idInspetor", idInspetor);
                // Unlike the GET request, this one sends the newly chosen unit rather than the
                // current one.
                intent.putExtra("idUnidade", idUnidadeNova);
                intent.putExtra("idConta", idConta);
                intent.putExtra("idAcionamento", idAcionamento);
                intent.putExtra("acao", "SET");
                intent.putExtra("tipoAcionamento", tipo);
                getApplicationContext().startService(intent);
            }
        } else {
            BaseActivity.showToastMessage("Não há internet disponível no momento! Tente novamente em instantes", getApplicationContext());
        }
    }

    /**
     * Unregisters before finish so no further reply reaches this screen. onDestroy then skips its
     * own unregister because the field is null.
     */
    private void finalizaActivity()
    {
        if (mHttpReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mHttpReceiver);
                mHttpReceiver = null;
            } catch (IllegalStateException E) {
                System.out.println("Não foi possível unregistrar httpreceiver");
            }
        }
        finish();
    }

    /**
     * Handles both kinds of reply. Each arrives as a string in the HttpResult extra; a parsed
     * reply carries a message field that is ERRO, REDIRECT, MIGRANDO, OK or something else, and it
     * is read according to acao.
     */
    private class HttpReceiver extends BroadcastReceiver {

        public HttpReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constants.ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO.equals(intent.getAction())) {
                showProgress(false);

                String result = intent.getStringExtra("HttpResult");

                // An empty result is a failed request; a null result passes and then fails in the
                // JSONObject constructor, landing in the catch.
                if (!"".equals(result))
                {
                    // Only an explicit "SET" reaches the submit branch; a null acao or "GET" falls
                    // through to the list branch.
                    if (acao != null && !acao.equals("GET")) {
                        if (acao.equals("SET")) {
                            try {
                                // Non-JSON text or a missing message field throws here and ends in
                                // the catch below with a generic error toast.
                                JSONObject jo = new JSONObject(result);
                                String message = jo.getString("message");

                                if (message.equals("ERRO")) {
                                    BaseActivity.showToastMessage("Não foi possível encaminhar o atendimento, por favor tente novamente", getApplicationContext());

                                } else if (message.equals("REDIRECT")) {
                                    // On REDIRECT the reply is handed to salvarDadosServidor
                                    // before the user is told to retry.
                                    salvarDadosServidor(jo);
                                    BaseActivity.showToastMessage("Falha ao processar requisição! Por favor, tente novamente!", getApplicationContext());

                                } else if (message.equals("MIGRANDO")) {
                                    // error_message is optional; without it a fixed text is shown.
                                    String msg = jo.has("error_message") ? jo.getString("error_message") : "No momento seu acesso está indisponível";
                                    BaseActivity.showToastMessage(msg, getApplicationContext());

                                } else if (message.equals("OK")) {
                                    // Success needs deslocamentoRealizado equal to "1", and only
                                    // then does the screen close. A missing field throws and is
                                    // reported by the catch below as a generic send error.
                                    String deslocamentoRealizado = jo.getString("deslocamentoRealizado");

                                    if (deslocamentoRealizado.equals("1")) {
                                        BaseActivity.showToastMessage("Atendimento encaminhado com sucesso", getApplicationContext());
                                        finalizaActivity();
                                    } else {
                                        BaseActivity.showToastMessage("Não foi possível encaminhar o atendimento, por favor tente novamente", getApplicationContext());
                                    }
                                } else {
                                    BaseActivity.showToastMessage("Erro ao encaminhar o atendimento, por favor tente novamente", getApplicationContext());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                BaseActivity.showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getApplicationContext());
                                System.out.println(e.getMessage());
                            }
                        }
                    } else {

                        // The old list is cleared and a new adapter attached before parsing, so an
                        // ERRO, REDIRECT, MIGRANDO or unparseable reply leaves the list empty.
                        listaRegioesAcionamentoUnidades.clear();
                        mAdapter = new EncaminharAcionamentoListAdapter(EncaminharAcionamentoActivity.this, listaRegioesAcionamentoUnidades, checkBoxMarcada);
                        expandableListView.setAdapter(mAdapter);

                        showProgress(false);
                        try {
                            JSONObject jo = new JSONObject(result);
                            String message = jo.getString("message");
                            if (message.equals("ERRO")) {
                                BaseActivity.showToastMessage("Falha ao obter unidades de inspecao", context);
                            } else if (message.equals("REDIRECT")) {
                                salvarDadosServidor(jo);
                                BaseActivity.showToastMessage("Falha ao processar requisição! Por favor, tente novamente!", getApplicationContext());
                            } else if (message.equals("MIGRANDO")) {
                                String msg = jo.has("error_message") ? jo.getString("error_message") : "No momento seu acesso está indisponível";
                                BaseActivity.showToastMessage(msg, getApplicationContext());

                            } else if (message.equals("OK")) {
                                // If the message is OK but qtdRegioes is absent, the list stays
                                // empty and the title is left as it was.
                                if (jo.has("qtdRegioes")) {
                                    if (jo.getInt("qtdRegioes") > 0) {
                                        showNenhumResultado(false);
                                        // A positive qtdRegioes without acionamentosRegiao also
                                        // leaves the list empty, while the title and button stay
                                        // visible.
                                        if (jo.has("acionamentosRegiao"))
                                        {
                                            try {
                                                String acionamentosRegiao = jo.getString("acionamentosRegiao");
                                                JSONArray jsonArrayAcionamentosRegiao = new JSONArray(acionamentosRegiao);
                                                int tamanhoJson = jsonArrayAcionamentosRegiao.length();
                                                // Each array element becomes one group. If a
                                                // required field is missing in any element, the loop
                                                // stops and an error toast is shown, but the groups
                                                // added before that element stay in the list.
                                                for (int i = 0; i < tamanhoJson; i++) {
                                                    JSONObject joAcionamentosRegiao = jsonArrayAcionamentosRegiao.getJSONObject(i);

                                                    RegiaoUnidadeInspecao regiao = new RegiaoUnidadeInspecao();
                                                    regiao.nomeRegiao = joAcionamentosRegiao.getString("nomeRegiao");
                                                    regiao.idRegiao = joAcionamentosRegiao.getInt("idRegiao");

                                                    // A region without dados is still added, with no
                                                    // units.
                                                    if (joAcionamentosRegiao.has("dados")) {
                                                        String dados = joAcionamentosRegiao.getString("dados");
                                                        JSONArray jsonArrayDados = new JSONArray(dados);
                                                        int tamanho = jsonArrayDados.length();
                                                        for (int j = 0; j < tamanho; j++) {
                                                            JSONObject joDados = jsonArrayDados.getJSONObject(j);

                                                           UnidadeInspecao uni = new UnidadeInspecao();
                                                           uni.idUnidade = joDados.getInt("idUnidade");
                                                           uni.nome = joDados.getString("nomeUnidade");
                                                           uni.conta = joDados.getString("idPainelExt");
                                                           uni.status = joDados.getString("status");
                                                           uni.enderecoConta = joDados.getString("enderecoConta");
                                                           uni.regiaoConta = joDados.getString("nomeRegiaoConta");
                                                           uni.nomeConta = joDados.getString("nomeConta");

                                                           regiao.listaUnidadeInspecao.add(uni);
                                                        }
                                                    }

                                                    listaRegioesAcionamentoUnidades.add(regiao);
                                                }

                                                //Atualiza a lista
                                                mAdapter.notifyDataSetChanged();

                                                //Expande os itens da lista
                                                for (int i = 0; i < mAdapter.getGroupCount(); i++)
                                                    expandableListView.expandGroup(i);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                BaseActivity.showToastMessage("Erro ao obter unidades de inspecao", context);
                                                System.out.println(e.getMessage());
                                            }
                                        }
                                    } else {
                                        // Zero regions shows the no-units message instead of the
                                        // list.
                                        mAdapter.notifyDataSetChanged();
                                        showNenhumResultado(true);
                                    }
                                }
                            } else {
                                // Any message other than the four known ones is treated the same
                                // way as zero regions, with the no-units message.
                                mAdapter.notifyDataSetChanged();
                                showNenhumResultado(true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            BaseActivity.showToastMessage("Erro ao enviar solicitação, por favor tente novamente", context);
                            System.out.println(e.getMessage());
                        }
                    }
                } else {
                    // An empty result counts as a failed request for both kinds of reply, and acao
                    // is left unchanged.
                    BaseActivity.showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getApplicationContext());
                }
            }
        }
    }
}
