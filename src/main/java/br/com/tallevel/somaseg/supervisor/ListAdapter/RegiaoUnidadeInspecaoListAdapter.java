/*
 * Lists inspection units grouped by region in an expandable list for the ViaturasTab fragment.
 * Each row shows the unit's name, account and status. A button opens the fragment's change-region
 * modal for that unit, and a non-"--" account becomes a link to the account-data modal. The
 * change-region button and its column title are shown only when the role string is "S". Every row
 * view is reset on each bind, because views are recycled across rows.
 */
package br.com.tallevel.somaseg.supervisor.ListAdapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.MainActivity;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.R;

import java.util.ArrayList;

public class RegiaoUnidadeInspecaoListAdapter extends BaseExpandableListAdapter {

    private Activity activity;
    private ArrayList<RegiaoUnidadeInspecao> regioesViaturas;
    private LayoutInflater inflater;
    private MainActivity.ViaturasTab fragment;
    /**
     * Checked against "S" on each child bind; a null value throws on equals.
     */
    public String funcaoSupervisorCoordenador;

    public RegiaoUnidadeInspecaoListAdapter(Activity activity, ArrayList<RegiaoUnidadeInspecao> regioesViaturas, MainActivity.ViaturasTab fragment, String funcaoSupervisorCoordenador) {
        this.activity = activity;
        this.regioesViaturas = regioesViaturas;
        inflater = activity.getLayoutInflater();
        this.fragment = fragment;
        this.funcaoSupervisorCoordenador = funcaoSupervisorCoordenador;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return regioesViaturas.get(groupPosition).listaUnidadeInspecao.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_viatura, null);
        }

        final UnidadeInspecao children = (UnidadeInspecao) getChild(groupPosition, childPosition);

        TableLayout tituloTable = convertView.findViewById(R.id.table_titulo_row_viatura);
        // The title is looked up inside the header table so it can be hidden on its own. Row 0
        // still shows the header, but without the change-region column title for roles other than
        // "S".
        TextView tituloText = tituloTable.findViewById(R.id.tituloAlterarRegiao);

        if (childPosition == 0) {
            tituloTable.setVisibility(View.VISIBLE);
        } else {
            tituloTable.setVisibility(View.GONE);
        }

        TextView nomeText = convertView.findViewById(R.id.conteudoNome);
        TextView contaText = convertView.findViewById(R.id.conteudoConta);
        TextView statusText = convertView.findViewById(R.id.conteudoStatus);
        ImageButton alterarButton = convertView.findViewById(R.id.btnAlterarRegiao);

        nomeText.setText(children.nome);
        contaText.setText(children.conta);
        statusText.setText(children.status);

        // Attached on every bind, even when the button is hidden, so it always carries this row's
        // unit id and name.
        alterarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showModalAlterarRegiao(children.idUnidade, children.nome);
            }
        });

        // "--" means the unit has no account: black text with no listener. Any other value turns
        // blue and passes the account along with its name, address, violated zones and region to
        // the fragment.
        if (!children.conta.equals("--")) {
            contaText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showModalDadosConta(children.conta, children.nomeConta, children.enderecoConta, children.zonasVioladas, children.regiaoConta);
                }
            });
            contaText.setTextColor(Color.BLUE);
        } else {
            contaText.setOnClickListener(null);
            contaText.setTextColor(Color.BLACK);
        }

        // The button and its header title are toggled together so the column stays consistent.
        // Both branches set visibility because a recycled row may carry the other state.
        if (!funcaoSupervisorCoordenador.equals("S")) {
            alterarButton.setVisibility(View.GONE);
            tituloText.setVisibility(View.GONE);
        } else {
            alterarButton.setVisibility(View.VISIBLE);
            tituloText.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return regioesViaturas.get(groupPosition).listaUnidadeInspecao.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return regioesViaturas.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return regioesViaturas.size();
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
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_titulo_acionamento_viatura, null);
        }

        // The header shows "idRegiao: nomeRegiao" for the region at this position.
        RegiaoUnidadeInspecao regiao = (RegiaoUnidadeInspecao) getGroup(groupPosition);

        TextView nomeRegiao = convertView.findViewById(R.id.regiao);
        nomeRegiao.setText(regiao.idRegiao + ": " + regiao.nomeRegiao);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Rows are not selectable; only the change-region button and the account link respond to
     * input.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
