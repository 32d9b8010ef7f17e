/*
 * Shows a two-page tabbed screen that lists acionamentos grouped by region on the first page and
 * inspection units (viaturas) grouped by region on the second, both filled from JSON sent back
 * over local broadcasts. A tab or the refresh menu item calls criaServiceHttp with 1 or 2, which
 * starts HttpService with a request action plus the inherited company and inspector ids. Each
 * tab's HttpReceiver is registered in onCreate for the matching receive action. On each response
 * it clears and rebuilds its list, hides both spinners and expands every region. Tabs reach the
 * activity by casting getActivity() to MainActivity, so they must be hosted by it. The
 * acionamentos tab also re-requests its list every 30 seconds between onResume and onPause, and
 * its dialogs confirm forwarding and cancelling an acionamento.
 */
package br.com.tallevel.somaseg.supervisor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.ListAdapter.RegiaoAcionamentoListAdapter;
import br.com.tallevel.somaseg.supervisor.ListAdapter.RegiaoUnidadeInspecaoListAdapter;
import br.com.tallevel.somaseg.supervisor.Model.Acionamento;
import br.com.tallevel.somaseg.supervisor.Model.DataWrapper;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoAcionamento;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.Zona;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * nomeInspetor, idEmpresa, idInspetor, funcaoSupervisorCoordenador, verificaLogin, logout,
 * isOnline and salvarDadosServidor are not declared in this class and come from BaseActivity's
 * side of the hierarchy; the nested tabs read them through the MainActivity cast.
 */
public class MainActivity extends BaseActivity {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    /**
     * Activity-level spinner. showProgressMain(true) shows it when the refresh item is chosen, and
     * either tab's receiver calls showProgressMain(false) when a response arrives.
     */
    private ProgressBar progress_main_activity;

    /**
     * setContentView must run before any findViewById. The pager's adapter is also set before the
     * TabLayout is linked, so the tabs can be built from getPageTitle.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With elevation 0 the action bar casts no shadow over the TabLayout below it.
        getSupportActionBar().setElevation(0);

        // A failed login check calls logout, but this method then carries on with the rest of its
        // setup.
        if (!verificaLogin()){
            logout();
        }

        // The inherited nomeInspetor becomes the action bar title.
        setTitle(nomeInspetor);

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container_main_activity);
        // The pager shows the two fragments held by SectionsPagerAdapter: page 0 for acionamentos
        // and page 1 for viaturas.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager creates one tab per adapter page, labelled ACIONAMENTOS and VIATURAS,
        // and keeps the selected tab in step with swipes.
        tabLayout.setupWithViewPager(mViewPager);

        // Both tab receivers call showProgressMain, which uses this field and mViewPager, so both
        // must be assigned before any response arrives.
        progress_main_activity = findViewById(R.id.progress_main_activity);
    }

    /**
     * Only delegates to super. Each tab unregisters its own broadcast receiver in its own
     * onDestroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Returning true makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The action_settings item is handled by calling logout.
        if (id == R.id.action_settings) {
            logout();
            return true;
        } else if (id == R.id.atualizar){
            // Page 0 holds AcionamentosTab (see getItem), so refresh asks for request kind 1 there
            // and kind 2 on the viaturas page.
            if (mViewPager.getCurrentItem() == 0){
                showProgressMain(true);
                criaServiceHttp(1);
            } else {
                showProgressMain(true);
                criaServiceHttp(2);
            }
        }

        // The atualizar branch does not return early, so after starting the request it returns
        // whatever super returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts HttpService for one of two requests: acao 1 loads acionamentos by region, and acao 2
     * loads inspection units by region. Any other acao value starts nothing and shows no message.
     * When isOnline is false, no service is started and only a toast appears.
     */
    public void criaServiceHttp(int acao){
        if (isOnline()){
            if (acao == 1) {
                Intent httpIntent = new Intent(getApplicationContext(), HttpService.class);
                // The send action picks the request. AcionamentosTab listens for
                // ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO to get the result.
                httpIntent.setAction(Constants.ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO);
                httpIntent.putExtra("Url", Constants.URL_GET_ACIONAMENTOS_REGIAO);
                httpIntent.putExtra("Host", Constants.HOST);
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idInspetor", idInspetor);
                getApplicationContext().startService(httpIntent);
            } else if (acao == 2){
                Intent httpIntent= new Intent(getApplicationContext(), HttpService.class);
                httpIntent.setAction(Constants.ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO);
                httpIntent.putExtra("Url", Constants.URL_UNIDADE_INSPECAO_REGIAO);
                httpIntent.putExtra("Host", Constants.HOST);
                httpIntent.putExtra("idEmpresa", idEmpresa);
                httpIntent.putExtra("idInspetor", idInspetor);
                // Kind 2 also sends an empty regioesSelecionadas and an acao extra of GET; kind 1
                // sends neither. The unit result is read by ViaturasTab on
                // ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO.
                httpIntent.putExtra("regioesSelecionadas", "");
                httpIntent.putExtra("acao", "GET");
                getApplicationContext().startService(httpIntent);
            }
        } else {
            showToastMessage("Sem internet disponível no momento", getApplicationContext());
        }
    }

    /**
     * Swaps the pager for the activity spinner. For true the spinner is VISIBLE and the pager
     * INVISIBLE, which keeps its space so the layout does not jump. For false the two are
     * reversed.
     */
    public void showProgressMain(boolean showProgress){
        progress_main_activity.setVisibility(showProgress?View.VISIBLE:View.GONE);
        mViewPager.setVisibility(showProgress?View.INVISIBLE:View.VISIBLE);
    }

    /**
     * Tab listing the acionamentos grouped by region.
     */
    public static class AcionamentosTab extends Fragment {

        /**
         * Polling delay in milliseconds: 30000 ms is 30 seconds between automatic reloads.
         */
        private final long EVERY_THIRTY_SECOND = 30000L;
        private View loadingAcionamentos;
        private TextView mensagemSemAcionamentos;
        private HttpReceiver mHttpReceiver;
        private ArrayList<RegiaoAcionamento> itensLista;
        private RegiaoAcionamentoListAdapter mAdapter;
        private ExpandableListView listView;
        /**
         * Holds the cancel dialog created last. criaServiceHttpCancelamento replaces the
         * confirmation with a "please wait" dialog, and that dialog is the one the receiver
         * dismisses.
         */
        AlertDialog modalCancelamento;
        /**
         * Id of the acionamento whose row actions are shown. It is 0 when none is shown, and only
         * toggleRowActions changes it here.
         */
        public int idAcionamentoExibeAcoes;
        /**
         * Polling task and its Handler. executeTimer creates both once and reuses them, and
         * onPause removes the pending run.
         */
        private Runnable runnable;
        private Handler handler;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public AcionamentosTab() {
        }

        /**
         * One receiver instance is registered for two actions: the list result and the cancel
         * result. The null check keeps it from being registered twice on this instance.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if ( mHttpReceiver == null ) {
                mHttpReceiver = new HttpReceiver();
                IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO);
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver, filter);
                filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO);
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver,filter);
            }

            // This first executeTimer call only builds the Handler and Runnable; it posts nothing.
            // Polling starts from the call in onResume.
            executeTimer();
        }

        /**
         * One unregisterReceiver call removes the receiver from both filters, since the same
         * instance was registered for each.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHttpReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                } catch (IllegalStateException e){
                    // When unregistering fails the message is printed and mHttpReceiver keeps its
                    // reference.
                    System.out.println("[AcionamentosTab] - Não foi possível unregistrar httpreceiver");
                }
            }
        }

        /**
         * Removing the pending runnable stops the 30-second reload chain while the fragment is
         * paused; onResume posts it again.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (handler != null){
                try {
                    handler.removeCallbacks(runnable);
                } catch (Exception e){
                    System.out.println("Falha ao remover callback Handler - Acionamento tab");
                }
            }
        }

        /**
         * FragmentPagerAdapter calls this with true for the page that becomes current, so choosing
         * this tab reloads it. mAdapter is only set in onCreateView, so the check skips calls made
         * before the views exist, where showProgress would use a null listView.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);

            if (menuVisible && getActivity() != null && mAdapter!=null) {
                showProgress(true);
                ((MainActivity) getActivity()).criaServiceHttp(1);
            }
        }

        /**
         * After onCreate has built the runnable, each resume posts it again, so the first
         * automatic reload comes 30 seconds after every resume.
         */
        @Override
        public void onResume() {
            super.onResume();
            executeTimer();
        }

        /**
         * Each start shows the tab spinner and requests the list, whether or not this tab is the
         * selected one.
         */
        @Override
        public void onStart() {
            super.onStart();
            showProgress(true);
            ((MainActivity)getActivity()).criaServiceHttp(1);
        }

        /**
         * The list and a fresh adapter start empty here. The receiver later clears the list and
         * swaps in a new adapter over the same list for each response.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_acionamento, container, false);

            loadingAcionamentos = rootView.findViewById(R.id.progress_acionamento);
            mensagemSemAcionamentos = rootView.findViewById(R.id.mensagem_sem_acionamento);
            listView = rootView.findViewById(R.id.expand_list_acionamento);
            itensLista = new ArrayList<>();

            mAdapter = new RegiaoAcionamentoListAdapter(getActivity(), itensLista, this, ((MainActivity)getActivity()).funcaoSupervisorCoordenador);
            listView.setAdapter(mAdapter);

            // Must run after listView is assigned, since it sets bounds on that view.
            setGroupIndicatorToRight(listView);

            return rootView;

        }

        /**
         * Moves the expand/collapse arrow to the right edge using the full display width, not the
         * list's measured width.
         */
        private void setGroupIndicatorToRight(ExpandableListView listView){
            DisplayMetrics dm = new DisplayMetrics();
            ((MainActivity)getActivity()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            // Example: on a 1080 px wide display at density 2.0, 35 dips is 70 px and 5 dips is 10
            // px, so the indicator spans x 1010 to 1070.
            listView.setIndicatorBounds(width - getPixelsFromDips(35), width - getPixelsFromDips(5));
        }

        /**
         * Converts density-independent pixels to pixels. Adding 0.5 before the int cast rounds to
         * the nearest pixel: 5 dips at density 2.625 gives 13.125 + 0.5 = 13.625, which becomes
         * 13.
         */
        private int getPixelsFromDips(float dips){
            // Get the screen's density scale
            final float scale = getResources().getDisplayMetrics().density;
            // Convert the dps to pixels, based on density scale
            return (int) (dips * scale + 0.5f);
        }

        /**
         * If both the Handler and the Runnable are null, the first call only creates them. Each
         * later call posts the runnable with a 30-second delay. Each run starts request kind 1
         * through the activity and posts itself again, so requests repeat every 30 seconds until
         * onPause removes the callback.
         */
        private void executeTimer() {
            if (handler == null && runnable == null) {
                handler = new Handler();
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).criaServiceHttp(1);
                        // Re-posting from inside run keeps the chain going; one removeCallbacks in
                        // onPause stops it.
                        handler.postDelayed(this, EVERY_THIRTY_SECOND);
                    }
                };
            } else {
                handler.postDelayed(runnable, EVERY_THIRTY_SECOND);
            }
        }

        /**
         * Shows the forward dialog only when the activity's funcaoSupervisorCoordenador equals
         * "S"; for any other value the call does nothing. "Sim" opens
         * EncaminharAcionamentoActivity with the acionamento, account and unit ids and the account
         * text.
         */
        public void showModalEncaminhamento(final int idAcionamento, final String conta, final int idConta, final int idUnidade) {
            if (((MainActivity)getActivity()).funcaoSupervisorCoordenador.equals("S")){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle("Encaminhar atendimento");
                alertDialogBuilder
                        .setMessage("Deseja realmente encaminhar o atendimento da conta " + conta + "?")
                        .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent encaminharAcionamentoActivity = new Intent(getActivity(), EncaminharAcionamentoActivity.class);
                                encaminharAcionamentoActivity.putExtra("idAcionamento", idAcionamento);
                                encaminharAcionamentoActivity.putExtra("conta", conta);
                                encaminharAcionamentoActivity.putExtra("idConta", idConta);
                                encaminharAcionamentoActivity.putExtra("idUnidade", idUnidade);
                                startActivity(encaminharAcionamentoActivity);
                            }
                        })
                        .setNegativeButton("Não",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        /**
         * Asks for confirmation before cancelling. "Sim" hands the ids to
         * criaServiceHttpCancelamento, and "Não" only closes the dialog.
         */
        public void showModalCancelamento(final int idAcionamento, final String conta, final int idConta, final int idUnidade) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Cancelar atendimento");
            alertDialogBuilder
                    .setMessage("Deseja realmente cancelar o atendimento da conta " + conta + "?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            criaServiceHttpCancelamento(idAcionamento, idConta, idUnidade);
                        }
                    })
                    .setNegativeButton("Não",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });
            modalCancelamento = alertDialogBuilder.create();
            modalCancelamento.show();
        }

        /**
         * First shows a "please wait" dialog that the back key and outside touches cannot close,
         * so it stays until the cancel result reaches the receiver. Then it starts HttpService
         * with the cancel action, the inherited company and inspector ids, and the unit, account
         * and acionamento ids.
         */
        public void criaServiceHttpCancelamento(int idAcionamento, int idConta, int idUnidade){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Cancelar atendimento");
            alertDialogBuilder
                    .setMessage("Cancelando atendimento, aguarde...");
            modalCancelamento = alertDialogBuilder.create();
            modalCancelamento.setCancelable(false);
            modalCancelamento.setCanceledOnTouchOutside(false);
            modalCancelamento.show();

            Intent httpIntent = new Intent(getContext(), HttpService.class);
            httpIntent.setAction(Constants.ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO);
            httpIntent.putExtra("Url", Constants.URL_CANCELAR_ACIONAMENTO);
            httpIntent.putExtra("Host", Constants.HOST);
            httpIntent.putExtra("idEmpresa", ((MainActivity) getActivity()).idEmpresa);
            httpIntent.putExtra("idInspetor", ((MainActivity)getActivity()).idInspetor);
            httpIntent.putExtra("idUnidade", idUnidade);
            httpIntent.putExtra("idConta", idConta);
            httpIntent.putExtra("idAcionamento", idAcionamento);

            // The service is started through the fragment's context, not the application context
            // used by criaServiceHttp.
            getContext().startService(httpIntent);
        }

        /**
         * Selecting the row that is already open closes it. Example: with 0 stored, toggling 5
         * stores 5; toggling 5 again stores 0; toggling 7 instead stores 7.
         */
        public void toggleRowActions(int idAcionamentoExibeAcoes){
            if (this.idAcionamentoExibeAcoes == idAcionamentoExibeAcoes){
                this.idAcionamentoExibeAcoes = 0;
            } else {
                this.idAcionamentoExibeAcoes = idAcionamentoExibeAcoes;
            }

            // Forces the list to redraw so the row matching the new id can show or hide its
            // actions.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Builds a plain-text dialog body. Example: nomeConta "A", nomeRegiaoConta "Norte",
         * enderecoConta "Rua X" and one zone numbered 3 named "Porta" produce name, region and
         * address lines separated by blank lines, then "Zonas Violadas:" and " - 3 - Porta".
         */
        public void showModalDadosConta(String conta, String nomeConta, String enderecoConta, ArrayList<Zona> zonasVioladas, String nomeRegiaoConta) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Dados da conta " + conta);
            String mensagem = "";

            mensagem += "Nome: " + nomeConta+ "\n\n";
            mensagem += "Região: " + nomeRegiaoConta+ "\n\n";
            mensagem += "Endereco: " + enderecoConta+ "\n\n";

            // A null or empty zone list leaves out the whole "Zonas Violadas" section.
            if (zonasVioladas != null && zonasVioladas.size() > 0){
                mensagem += "Zonas Violadas: \n";
                for (Zona z :
                        zonasVioladas) {
                    mensagem += " - " + z.getNoZona() + " - " + z.getNome() +  "\n";
                }
            }

            alertDialogBuilder
                    .setMessage(mensagem)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        /**
         * Shows either the list or the tab spinner. Both use GONE, so the hidden view takes no
         * space.
         */
        private void showProgress(boolean mostrar){
            listView.setVisibility(mostrar?View.GONE:View.VISIBLE);
            loadingAcionamentos.setVisibility(mostrar?View.VISIBLE:View.GONE);
        }

        /**
         * Shows either the list or the "no acionamentos" text. It does not touch the spinner,
         * which the receiver has already hidden.
         */
        private void showNenhumResultado(boolean mostrar){
            listView.setVisibility(mostrar?View.GONE:View.VISIBLE);
            mensagemSemAcionamentos.setVisibility(mostrar? View.VISIBLE:View.GONE);
        }

        /**
         * Inner class, so it reads and replaces the fragment's list, adapter and views directly.
         * It handles both the list-load result and the cancel result.
         */
        private class HttpReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(Constants.ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO.equals(action)) {
                    // The old rows are dropped and a new adapter is attached before the response
                    // is parsed. Any error branch below therefore leaves an empty list on screen.
                    itensLista.clear();
                    mAdapter = new RegiaoAcionamentoListAdapter(getActivity(), itensLista, AcionamentosTab.this, ((MainActivity)AcionamentosTab.this.getActivity()).funcaoSupervisorCoordenador);
                    listView.setAdapter(mAdapter);

                    ((MainActivity) getActivity()).showProgressMain(false);
                    showProgress(false);

                    String result = intent.getStringExtra("HttpResult");
                    // Only an exactly empty HttpResult skips parsing and shows the generic error
                    // toast; any other value goes to new JSONObject.
                    if (!"".equals(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String message = json.getString("message");
                            // The "message" field picks the outcome: ERRO, REDIRECT, MIGRANDO, OK,
                            // or anything else, which shows the empty state.
                            if (message.equals("ERRO")){
                                showToastMessage("Falha ao obter acionamentos", getContext());
                            } else if (message.equals("REDIRECT")){
                                // On REDIRECT the activity stores data from the response. If that
                                // succeeds the same request is sent again; otherwise a
                                // load-failure toast appears.
                                boolean salvouDadosServidor = ((MainActivity)getActivity()).salvarDadosServidor(json);
                                if (salvouDadosServidor){
                                    ((MainActivity) getActivity()).criaServiceHttp(1);
                                } else {
                                    showToastMessage("Falha ao carregar acionamentos", getContext());
                                }
                            } else if (message.equals("MIGRANDO")){
                                // MIGRANDO shows the server's error_message when present, or a
                                // fixed text, and switches the tab to its empty state.
                                String error_message = "";
                                if (json.has("error_message")){
                                    error_message = json.getString("error_message");
                                } else {
                                    error_message = "No momento seu acesso está indisponível";
                                }
                                showNenhumResultado(true);
                                showToastMessage(error_message, getContext());
                            } else if (message.equals("OK")){
                                ((MainActivity)getActivity()).salvarDadosServidor(json);

                                // On OK, a qtdRegioes above 0 leads to parsing. A value of 0 or
                                // below shows the empty message, and a missing qtdRegioes redraws
                                // the empty adapter and shows the empty message.
                                if (json.has("qtdRegioes")){
                                    int qtdRegioes = json.getInt("qtdRegioes");
                                    if (qtdRegioes > 0){
                                        showNenhumResultado(false);
                                        if (json.has("acionamentosRegiao")){
                                            try {
                                                // parse do json e preenchimento do adapter
                                                String acionamentosRegiao = json.getString("acionamentosRegiao");
                                                // The region array is read with getString and parsed
                                                // again as a JSONArray; the same is done for each
                                                // region's dados.
                                                JSONArray array = new JSONArray(acionamentosRegiao);
                                                int len = array.length();
                                                // One RegiaoAcionamento group is built per array
                                                // entry. Example: two regions, the first with three
                                                // entries in dados, give itensLista two groups, the
                                                // first holding three acionamentos.
                                                for (int i = 0; i < len; i++) {
                                                    JSONObject obj = array.getJSONObject(i);
                                                    RegiaoAcionamento item = new RegiaoAcionamento();
                                                    item.nomeRegiao = obj.getString("nomeRegiao");
                                                    item.idRegiao = obj.getInt("idRegiao");
                                                    // A region without dados is still added, as a group
                                                    // with no children.
                                                    if (obj.has("dados")){
                                                        String dados = obj.getString("dados");
                                                        JSONArray arrayAcionamento = new JSONArray(dados);
                                                        int lenAcionamento = arrayAcionamento.length();
                                                        for (int j = 0; j < lenAcionamento; j++) {
                                                            JSONObject objAcionamento = arrayAcionamento.getJSONObject(j);
                                                            Acionamento acionamento = new Acionamento();
                                                            // Every field is read with a throwing getter, so a
                                                            // missing or mistyped key jumps to the catch below
                                                            // and the regions after it are not added.
                                                            acionamento.idAcionamento = objAcionamento.getInt("idAcionamento");
                                                            acionamento.tempo = objAcionamento.getString("tempo");
                                                            acionamento.idPainelExt = objAcionamento.getString("idPainelExt");
                                                            acionamento.idConta = objAcionamento.getInt("idConta");
                                                            acionamento.nomeUnidade = objAcionamento.getString("nomeUnidade");
                                                            acionamento.nomeInspetor = objAcionamento.getString("nomeInspetor");
                                                            acionamento.status = objAcionamento.getString("status");
                                                            acionamento.enderecoConta = objAcionamento.getString("enderecoConta");
                                                            acionamento.regiaoConta = objAcionamento.getString("nomeRegiaoConta");
                                                            acionamento.nomeConta = objAcionamento.getString("nomeConta");
                                                            acionamento.idUnidade = objAcionamento.getInt("idUnidade");
                                                            acionamento.urgente = objAcionamento.getBoolean("acionamentoUrgente");
                                                            acionamento.idUnidadePedido = objAcionamento.getInt("idUnidadePedido");
                                                            acionamento.nomeUnidadePedido = objAcionamento.getString("nomeUnidadePedido");
                                                            acionamento.nomeInspetorPedido = objAcionamento.getString("nomeInspetorPedido");
                                                            acionamento.statusUnidadePedido = objAcionamento.getString("statusUnidadePedido");
                                                            acionamento.encaminhadoPeloSupervisor = objAcionamento.getInt("encaminhadoPeloSupervisor");
                                                            acionamento.setZonasVioladas(objAcionamento.getJSONArray("zonasVioladas"));
                                                            item.listaAcionamento.add(acionamento);
                                                        }
                                                    }

                                                    itensLista.add(item);
                                                }
                                                // Notified once after all groups are added, then
                                                // every group is expanded so each region opens with
                                                // its acionamentos showing.
                                                mAdapter.notifyDataSetChanged();
                                                for (int i = 0; i < mAdapter.getGroupCount(); i++)
                                                    listView.expandGroup(i);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showToastMessage("Erro ao obter acionamentos", getContext());
                                                System.out.println(e.getMessage());
                                            }
                                        }
                                    } else {
                                        showNenhumResultado(true);
                                    }
                                } else {
                                    // qtdRegioes is absent: the cleared adapter is redrawn and the
                                    // empty-state text shown.
                                    mAdapter.notifyDataSetChanged();
                                    showNenhumResultado(true);
                                }

                            } else {
                                // Any message value other than the four handled above is treated
                                // as no results.
                                mAdapter.notifyDataSetChanged();
                                showNenhumResultado(true);
                            }
                        } catch (Exception e) {
                            // Catches malformed JSON or a missing "message" key, and shows the
                            // retry toast.
                            e.printStackTrace();
                            showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getContext());
                            System.out.println(e.getMessage());
                        }
                    } else {
                        // Reached only when HttpResult is the empty string.
                        showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getContext());
                    }
                } else if (Constants.ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO.equals(action)){
                    // Cancel result. It uses the same message values but only shows toasts.
                    // REDIRECT stores the server data without retrying the cancel.
                    String result = intent.getStringExtra("HttpResult");
                    if (!"".equals(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String message = json.getString("message");
                            if (message.equals("ERRO")){
                                String descMessage = "";
                                if (json.has("descMessage")){
                                    // When present, descMessage is appended after ". ": for a
                                    // descMessage of X the toast reads "Falha ao cancelar
                                    // atendimento. X".
                                    descMessage = ". ".concat(json.getString("descMessage"));
                                }
                                showToastMessage("Falha ao cancelar atendimento".concat(descMessage), getContext());
                            } else if (message.equals("REDIRECT")){
                                ((MainActivity)getActivity()).salvarDadosServidor(json);
                                showToastMessage("Falha ao carregar acionamentos", getContext());
                            } else if (message.equals("MIGRANDO")){
                                String error_message = "";
                                if (json.has("error_message")){
                                    error_message = json.getString("error_message");
                                } else {
                                    error_message = "No momento seu acesso está indisponível";
                                }
                                showToastMessage(error_message, getContext());
                            } else if (message.equals("OK")){
                                showToastMessage("Atendimento cancelado com sucesso", getContext());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToastMessage("Erro ao cancelar atendimento, por favor tente novamente", getContext());
                            System.out.println(e.getMessage());
                        }
                    } else {
                        showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getContext());
                    }

                    // Runs after every cancel outcome, including an empty result and a parse
                    // error. It closes the "please wait" dialog stored by
                    // criaServiceHttpCancelamento, then shows the spinner and reloads the list.
                    modalCancelamento.dismiss();
                    // Chama refresh na tela
                    showProgress(true);
                    ((MainActivity) getActivity()).criaServiceHttp(1);
                }
            }
        }
    }

    /**
     * Tab listing the viaturas (unidades de inspeção) grouped by region.
     */
    public static class ViaturasTab extends Fragment {

        /**
         * The ViaturasTab fields mirror AcionamentosTab but are used only for unit lists. This tab
         * has no timer and no cancel dialog.
         */
        private View loadingViaturas;
        private TextView mensagemSemViaturas;
        private HttpReceiver mHttpReceiver;
        private ArrayList<RegiaoUnidadeInspecao> itensLista;
        private RegiaoUnidadeInspecaoListAdapter mAdapter;
        private ExpandableListView listView;

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public ViaturasTab() {
        }

        /**
         * Registers for the unit-result action only. Unlike the acionamentos tab, it sets up no
         * polling.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if ( mHttpReceiver == null ) {
                mHttpReceiver = new HttpReceiver();
                IntentFilter filter = new IntentFilter(Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO);
                LocalBroadcastManager.getInstance(getContext()).registerReceiver(mHttpReceiver,filter);
            }
        }

        /**
         * Same unregister handling as the acionamentos tab; on IllegalStateException the reference
         * is kept.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mHttpReceiver != null) {
                try {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mHttpReceiver);
                    mHttpReceiver = null;
                } catch (IllegalStateException e){
                    System.out.println("[ViaturasTab] - Não foi possível unregistrar httpreceiver");
                }
            }
        }

        /**
         * Reloads units when FragmentPagerAdapter makes this page current. The mAdapter check
         * skips calls made before onCreateView has created the views.
         */
        @Override
        public void setMenuVisibility(boolean menuVisible) {
            super.setMenuVisibility(menuVisible);

            if (menuVisible && getActivity() != null && mAdapter != null) {
                showProgress(true);
                ((MainActivity) getActivity()).criaServiceHttp(2);
            }
        }

        /**
         * Only delegates to super. This tab refreshes on start, on selection, and from the menu,
         * not on a timer.
         */
        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Each start shows the spinner and requests units (kind 2), whether or not this tab is
         * selected.
         */
        @Override
        public void onStart(){
            super.onStart();
            showProgress(true);
            ((MainActivity)getActivity()).criaServiceHttp(2);
        }

        /**
         * Creates an empty unit list and adapter. The receiver clears the list and replaces the
         * adapter on each response.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_main_viatura, container, false);

            loadingViaturas = rootView.findViewById(R.id.progress_viatura);
            mensagemSemViaturas = rootView.findViewById(R.id.mensagem_sem_viaturas);
            listView = rootView.findViewById(R.id.expand_list_viaturas);

            itensLista = new ArrayList<>();

            mAdapter = new RegiaoUnidadeInspecaoListAdapter(getActivity(), itensLista, this, ((MainActivity)getActivity()).funcaoSupervisorCoordenador);
            listView.setAdapter(mAdapter);

            setGroupIndicatorToRight(listView);

            return rootView;

        }

        /**
         * Places the group indicator between 35 and 5 dips from the right edge of the display, as
         * the acionamentos tab does.
         */
        private void setGroupIndicatorToRight(ExpandableListView listView){
            DisplayMetrics dm = new DisplayMetrics();
            ((MainActivity)getActivity()).getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels;
            listView.setIndicatorBounds(width - getPixelsFromDips(35), width - getPixelsFromDips(5));
        }

        /**
         * Rounds dips to the nearest whole pixel: 35 dips at density 1.5 gives 52.5 + 0.5 = 53.
         */
        public int getPixelsFromDips(float dips){
            // Get the screen's density scale
            final float scale = getResources().getDisplayMetrics().density;
            // Convert the dps to pixels, based on density scale
            return (int) (dips * scale + 0.5f);
        }

        /**
         * Works only when funcaoSupervisorCoordenador equals "S". "Alterar" opens
         * AlterarRegiaoUnidadeActivity with the unit id and name and the currently loaded region
         * list.
         */
        public void showModalAlterarRegiao(final int idUnidade, final String nomeUnidade) {
            if (((MainActivity)getActivity()).funcaoSupervisorCoordenador.equals("S")){
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setTitle("Alterar região");
                alertDialogBuilder
                        .setMessage("Deseja alterar a região da viatura " + nomeUnidade + "?")
                        .setPositiveButton("Alterar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent activityAlterar = new Intent(getActivity(), AlterarRegiaoUnidadeActivity.class);
                                activityAlterar.putExtra("idUnidade", idUnidade);
                                activityAlterar.putExtra("nomeUnidade", nomeUnidade);
                                // The whole current itensLista is wrapped in a DataWrapper as the
                                // first argument, with the other two slots null, and passed as an
                                // intent extra.
                                activityAlterar.putExtra("regioesUnidades",
                                        new DataWrapper(itensLista, null, null));
                                startActivity(activityAlterar);
                            }
                        })
                        .setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        /**
         * Same message layout as the acionamentos tab: name, region and address separated by blank
         * lines, then one " - number - name" line per violated zone when the list is non-empty.
         */
        public void showModalDadosConta(String conta, String nomeConta, String enderecoConta, ArrayList<Zona> zonasVioladas, String nomeRegiaoConta) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle("Dados da conta " + conta);
            String mensagem = "";

            mensagem += "Nome: " + nomeConta+ "\n\n";
            mensagem += "Região: " + nomeRegiaoConta+ "\n\n";
            mensagem += "Endereco: " + enderecoConta+ "\n\n";

            if (zonasVioladas != null && zonasVioladas.size() > 0){
                mensagem += "Zonas Violadas: \n";
                for (Zona z :
                        zonasVioladas) {
                    mensagem += " - " + z.getNoZona() + " - " + z.getNome() +  "\n";
                }
            }

            alertDialogBuilder
                    .setMessage(mensagem)
                    .setPositiveButton("Fechar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

        /**
         * Shows either the unit list or the spinner; the hidden view is GONE.
         */
        private void showProgress(boolean mostrar){
            listView.setVisibility(mostrar?View.GONE:View.VISIBLE);
            loadingViaturas.setVisibility(mostrar?View.VISIBLE:View.GONE);
        }

        /**
         * Public, unlike the acionamentos version, so it can be called from outside this fragment.
         * It swaps the list for the "no units" text.
         */
        public void showNenhumResultado(boolean mostrar){
            listView.setVisibility(mostrar?View.GONE:View.VISIBLE);
            mensagemSemViaturas.setVisibility(mostrar? View.VISIBLE:View.GONE);
        }

        /**
         * Inner receiver for unit results. It parses them into RegiaoUnidadeInspecao groups with
         * UnidadeInspecao children.
         */
        private class HttpReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if(Constants.ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO.equals(action)) {
                    // The previous units are discarded and a new adapter attached before parsing,
                    // so any failure below leaves the list empty.
                    itensLista.clear();
                    mAdapter = new RegiaoUnidadeInspecaoListAdapter(getActivity(), itensLista, ViaturasTab.this, ((MainActivity)ViaturasTab.this.getActivity()).funcaoSupervisorCoordenador);

                    listView.setAdapter(mAdapter);

                    ((MainActivity) getActivity()).showProgressMain(false);
                    showProgress(false);

                    String result = intent.getStringExtra("HttpResult");
                    // Only an exactly empty HttpResult skips parsing and shows the generic error
                    // toast.
                    if (!"".equals(result)) {
                        try {
                            JSONObject json = new JSONObject(result);
                            String message = json.getString("message");
                            if (message.equals("ERRO")){
                                showToastMessage("Falha ao obter unidades de inspecao", getContext());
                            } else if (message.equals("REDIRECT")){
                                // On REDIRECT the activity stores data from the response. If that
                                // succeeds, request kind 2 is sent again; otherwise a toast
                                // appears.
                                boolean salvouDadosServidor = ((MainActivity)getActivity()).salvarDadosServidor(json);
                                if (salvouDadosServidor){
                                    ((MainActivity) getActivity()).criaServiceHttp(2);
                                } else {
                                    showToastMessage("Falha ao carregar unidades de inspeção", getContext());
                                }
                            } else if (message.equals("MIGRANDO")){
                                String error_message = "";
                                if (json.has("error_message")){
                                    error_message = json.getString("error_message");
                                } else {
                                    error_message = "No momento seu acesso está indisponível";
                                }
                                showNenhumResultado(true);
                                showToastMessage(error_message, getContext());
                            } else if (message.equals("OK")){
                                ((MainActivity)getActivity()).salvarDadosServidor(json);

                                // On OK with qtdRegioes present, a value above 0 parses the
                                // regions. When qtdRegioes is absent this block has no else, so
                                // the list stays empty with both spinners hidden and no
                                // empty-state text.
                                if (json.has("qtdRegioes")){
                                    int qtdRegioes = json.getInt("qtdRegioes");
                                    if (qtdRegioes > 0){
                                        showNenhumResultado(false);
                                        // Unit groups are read from the key acionamentosRegiao,
                                        // the same key the acionamentos response uses.
                                        if (json.has("acionamentosRegiao")){
                                            try {
                                                // parse do json e preenchimento do adapter
                                                String acionamentosRegiao = json.getString("acionamentosRegiao");
                                                JSONArray array = new JSONArray(acionamentosRegiao);
                                                int len = array.length();
                                                for (int i = 0; i < len; i++) {
                                                    JSONObject obj = array.getJSONObject(i);
                                                    RegiaoUnidadeInspecao item = new RegiaoUnidadeInspecao();
                                                    item.nomeRegiao = obj.getString("nomeRegiao");
                                                    item.idRegiao = obj.getInt("idRegiao");
                                                    if (obj.has("dados")){
                                                        String dados = obj.getString("dados");
                                                        JSONArray arrayAcionamento = new JSONArray(dados);
                                                        int lenAcionamento = arrayAcionamento.length();
                                                        for (int j = 0; j < lenAcionamento; j++) {
                                                            JSONObject objAcionamento = arrayAcionamento.getJSONObject(j);
                                                            UnidadeInspecao unidadeInspecao = new UnidadeInspecao();
                                                            unidadeInspecao.idUnidade = objAcionamento.getInt("idUnidade");
                                                            unidadeInspecao.nome = objAcionamento.getString("nomeUnidade");
                                                            // The unit's conta field is filled from idPainelExt.
                                                            // A missing key throws and stops parsing at the
                                                            // catch below.
                                                            unidadeInspecao.conta = objAcionamento.getString("idPainelExt");
                                                            unidadeInspecao.status = objAcionamento.getString("status");
                                                            unidadeInspecao.enderecoConta = objAcionamento.getString("enderecoConta");
                                                            unidadeInspecao.regiaoConta = objAcionamento.getString("nomeRegiaoConta");
                                                            unidadeInspecao.nomeConta = objAcionamento.getString("nomeConta");
                                                            // The zone array must be present; getJSONArray
                                                            // throws when it is absent.
                                                            unidadeInspecao.setZonasVioladas(objAcionamento.getJSONArray("zonasVioladas"));
                                                            item.listaUnidadeInspecao.add(unidadeInspecao);
                                                        }
                                                    }

                                                    itensLista.add(item);
                                                }
                                                mAdapter.notifyDataSetChanged();
                                                for (int i = 0; i < mAdapter.getGroupCount(); i++)
                                                    listView.expandGroup(i);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                showToastMessage("Erro ao obter unidades de inspeção", getContext());
                                                System.out.println(e.getMessage());
                                            }
                                        }
                                    } else {
                                        // A qtdRegioes of 0 or below shows both an error toast and
                                        // the empty-state text; the acionamentos tab shows only
                                        // the text in that case.
                                        showToastMessage("Erro ao obter unidades de inspeção", getContext());
                                        mAdapter.notifyDataSetChanged();
                                        showNenhumResultado(true);
                                    }
                                }

                            } else {
                                // Any message value other than the four handled above redraws the
                                // empty adapter and shows the empty state.
                                mAdapter.notifyDataSetChanged();
                                showNenhumResultado(true);
                            }
                        } catch (Exception e) {
                            // Catches malformed JSON or a missing "message" key and shows the
                            // retry toast.
                            e.printStackTrace();
                            showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getContext());
                            System.out.println(e.getMessage());
                        }
                    } else {
                        // Reached only when HttpResult is the empty string.
                        showToastMessage("Erro ao enviar solicitação, por favor tente novamente", getContext());
                    }
                }
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        /**
         * Both tab fragments are created once when the adapter is built, and getItem returns these
         * same instances. The class is inner, not static, so it belongs to one MainActivity.
         */
        Fragment acionamentosTab = new AcionamentosTab();
        Fragment viaturasTab = new ViaturasTab();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter asks for a page only when no fragment for it is already attached.
         * Position 0 returns the acionamentos tab and position 1 the viaturas tab.
         */
        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return acionamentosTab;
                case 1:
                    return viaturasTab;
                // Any position other than 0 and 1 also returns the acionamentos tab, though
                // getCount keeps the pager to positions 0 and 1.
                default:
                    return acionamentosTab;
            }
        }

        /**
         * Two pages, matching the two cases in getItem and getPageTitle.
         */
        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        /**
         * TabLayout uses these as the tab labels. Any position outside 0 and 1 gets null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "ACIONAMENTOS";
                case 1:
                    return "VIATURAS";
            }
            return null;
        }
    }


}
