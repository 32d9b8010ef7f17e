/*
 * Shows calls grouped by region in an expandable list for the AcionamentosTab fragment. Each row
 * binds time, panel id, unit, inspector and status. Its buttons call back into the fragment to
 * open the forward, cancel or account-data modals, or to toggle the row's action bar. Which row
 * shows its actions is read from fragment.idAcionamentoExibeAcoes on every bind, so a toggle only
 * appears once the list is bound again. The forward button is shown only when the role string is
 * "S".
 */
package br.com.tallevel.somaseg.supervisor.ListAdapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.MainActivity;
import br.com.tallevel.somaseg.supervisor.Model.Acionamento;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoAcionamento;
import br.com.tallevel.somaseg.supervisor.R;

import java.util.ArrayList;

public class RegiaoAcionamentoListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    private ArrayList<RegiaoAcionamento> regiaoAcionamento;
    public LayoutInflater inflater;
    public MainActivity.AcionamentosTab fragment;
    /**
     * Compared with "S" on every child bind; any other value hides the forward button, and a null
     * value throws on equals.
     */
    public String funcaoSupervisorCoordenador;
    public int idAcionamentoExibeAcoes;

    public RegiaoAcionamentoListAdapter(Activity activity, ArrayList<RegiaoAcionamento> regiaoAcionamento, MainActivity.AcionamentosTab fragment, String funcaoSupervisorCoordenador) {
        this.activity = activity;
        this.regiaoAcionamento = regiaoAcionamento;
        inflater = activity.getLayoutInflater();
        this.fragment = fragment;
        this.funcaoSupervisorCoordenador = funcaoSupervisorCoordenador;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return regiaoAcionamento.get(groupPosition).listaAcionamento.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Recycled rows carry the previous call's listeners, colors and visibility, so each of
        // these is reset below in both branches.
        View row = convertView;
        if (row == null) {
            row = inflater.inflate(R.layout.row_acionamento, null);
        }

        final Acionamento children = (Acionamento) getChild(groupPosition, childPosition);

        TableLayout tituloTable = row.findViewById(R.id.table_titulo_row_acionamento);
        TableLayout conteudoTable = row.findViewById(R.id.table_conteudo_row_acionamento);

        // The column header shows only above the first call in each region; GONE is set explicitly
        // because a recycled view may have been a first row.
        if (childPosition == 0) {
            tituloTable.setVisibility(View.VISIBLE);
        } else {
            tituloTable.setVisibility(View.GONE);
        }

        TextView tempoText = row.findViewById(R.id.conteudoTempo);
        TextView idPainelText = row.findViewById(R.id.conteudoIdPainelExt);
        TextView unidadeText = row.findViewById(R.id.conteudoUnidade);
        TextView inspetorText = row.findViewById(R.id.conteudoInspetor);
        TextView statusText = row.findViewById(R.id.conteudoStatus);
        ImageView toggleButton = row.findViewById(R.id.btnToggleRowAcoesAcionamento);
        TableRow acoesRow = row.findViewById(R.id.rowAcoesAcionamento);
        Button encaminharButton = row.findViewById(R.id.btnEncaminhar);
        Button cancelarButton = row.findViewById(R.id.btnCancelar);

        tempoText.setText(children.tempo);
        idPainelText.setText(children.idPainelExt);

        // When the supervisor has already forwarded the call (value 1), the row shows the
        // requested unit's name, inspector and status, and the forward modal receives
        // idUnidadePedido. Any other value shows the assigned unit and passes idUnidade.
        if (children.encaminhadoPeloSupervisor == 1) {
            unidadeText.setText(children.nomeUnidadePedido);
            inspetorText.setText(children.nomeInspetorPedido);
            statusText.setText(children.statusUnidadePedido);

            encaminharButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showModalEncaminhamento(children.idAcionamento, children.idPainelExt, children.idConta, children.idUnidadePedido);
                }
            });
        } else {
            unidadeText.setText(children.nomeUnidade);
            inspetorText.setText(children.nomeInspetor);
            statusText.setText(children.status);

            encaminharButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showModalEncaminhamento(children.idAcionamento, children.idPainelExt, children.idConta, children.idUnidade);
                }
            });
        }

        // Cancel is offered only when a unit is assigned (idUnidade not 0) and the raw status is
        // exactly "Deslocamento". This check uses status even when the row displays
        // statusUnidadePedido. In every other case the listener is cleared and the button hidden,
        // so a recycled row cannot keep a stale cancel action.
        if (children.idUnidade != 0) {
            if (children.status.equals("Deslocamento")){
                cancelarButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fragment.showModalCancelamento(children.idAcionamento, children.idPainelExt, children.idConta, children.idUnidade);
                    }
                });

                cancelarButton.setVisibility(View.VISIBLE);
            }
            else {
                cancelarButton.setOnClickListener(null);
                cancelarButton.setVisibility(View.GONE);
            }
        }
        else{
            cancelarButton.setOnClickListener(null);
            cancelarButton.setVisibility(View.GONE);
        }
        
        // Passes only the call id; the fragment decides which row is expanded and stores that in
        // its own field, read below.
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.toggleRowActions(children.idAcionamento);
            }
        });

        // Only a row whose call id equals the fragment's stored id shows its action bar, with the
        // arrow turned 180 degrees. All other rows collapse with the arrow at 0, which also resets
        // recycled views.
        if (children.idAcionamento == fragment.idAcionamentoExibeAcoes) {
            toggleButton.setRotation(180);
            acoesRow.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setRotation(0);
            acoesRow.setVisibility(View.GONE);
        }

        // Urgent calls are drawn in red on the time, unit, inspector and status fields, the others
        // in black.
        if(children.urgente) {
            tempoText.setTextColor(Color.RED);
            unidadeText.setTextColor(Color.RED);
            inspetorText.setTextColor(Color.RED);
            statusText.setTextColor(Color.RED);
        } else {
            tempoText.setTextColor(Color.BLACK);
            unidadeText.setTextColor(Color.BLACK);
            inspetorText.setTextColor(Color.BLACK);
            statusText.setTextColor(Color.BLACK);
        }

        // "--" means no panel: a black id with no listener. Any other value makes the id a blue
        // link to the account details.
        if(!children.idPainelExt.equals("--")) {
            idPainelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showModalDadosConta(children.idPainelExt, children.nomeConta, children.enderecoConta, children.zonasVioladas, children.regiaoConta);
                }
            });
            idPainelText.setTextColor(Color.BLUE);
        } else {
            idPainelText.setOnClickListener(null);
            idPainelText.setTextColor(Color.BLACK);
        }

        // Forwarding is hidden for every role except "S"; the listener set above stays attached
        // but cannot be reached while the button is GONE.
        if (!funcaoSupervisorCoordenador.equals("S")) {
            encaminharButton.setVisibility(View.GONE);
        }else {
            encaminharButton.setVisibility(View.VISIBLE);
        }

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return regiaoAcionamento.get(groupPosition).listaAcionamento.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return regiaoAcionamento.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return regiaoAcionamento.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The same header layout as the other region lists is reused, so the header shows
        // "idRegiao: nomeRegiao".
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_titulo_acionamento_viatura, null);
        }

        RegiaoAcionamento regiao = (RegiaoAcionamento) getGroup(groupPosition);

        TextView nomeRegiao = convertView.findViewById(R.id.regiao);
        nomeRegiao.setText(regiao.idRegiao + ": " + regiao.nomeRegiao);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are not selectable; all interaction goes through the buttons and the panel-id link.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
