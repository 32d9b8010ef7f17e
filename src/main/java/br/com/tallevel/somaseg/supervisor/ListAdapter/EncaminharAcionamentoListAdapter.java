/*
 * Drives an expandable list where each group is a region and each row is one of its inspection
 * units, with a checkbox for picking the unit that will attend. The region list and a map of
 * checked positions are handed in by the activity. On each bind the adapter reads the map to
 * restore every checkbox and never writes to it. Clicks are reported to the activity's
 * atualizaUnidadeMarcada with the unit id, new checked state and both positions. What stays
 * checked after a redraw therefore depends on how the activity handles that call.
 */
package br.com.tallevel.somaseg.supervisor.ListAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TableLayout;
import android.widget.TextView;

import br.com.tallevel.somaseg.supervisor.EncaminharAcionamentoActivity;
import br.com.tallevel.somaseg.supervisor.Model.RegiaoUnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.Model.UnidadeInspecao;
import br.com.tallevel.somaseg.supervisor.R;

import java.util.ArrayList;
import java.util.Map;

public class EncaminharAcionamentoListAdapter extends BaseExpandableListAdapter {
    private EncaminharAcionamentoActivity activity;
    private ArrayList<RegiaoUnidadeInspecao> regioesViaturas;
    private LayoutInflater inflater;
    /**
     * Held by reference from the constructor, so changes the activity makes to this same map
     * appear on the next bind. Keys and values are positions converted to strings.
     */
    Map<String, String> checkBoxMarcada;

    public EncaminharAcionamentoListAdapter(EncaminharAcionamentoActivity activity, ArrayList<RegiaoUnidadeInspecao> regioesViaturas, Map<String, String> checkBoxMarcada) {
        this.activity = activity;
        this.regioesViaturas = regioesViaturas;
        inflater = activity.getLayoutInflater();
        this.checkBoxMarcada = checkBoxMarcada;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return regioesViaturas.get(groupPosition).listaUnidadeInspecao.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every child gets id 0; since hasStableIds returns false, the list does not rely on these
        // ids.
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A recycled row keeps whatever the previous binding left, so every field below is set
        // again on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_encaminhar, null);
        }

        TableLayout tituloTable = convertView.findViewById(R.id.table_titulo_row_encaminhar);

        // The column header shows only above the first unit of each group; for a group of three
        // units, only row 0 shows it. GONE must be set explicitly because a recycled row may have
        // been row 0 before.
        if (childPosition == 0) {
            tituloTable.setVisibility(View.VISIBLE);
        } else {
            tituloTable.setVisibility(View.GONE);
        }

        TextView idText = convertView.findViewById(R.id.conteudoId);
        TextView nomeText = convertView.findViewById(R.id.conteudoNome);
        TextView statusText = convertView.findViewById(R.id.conteudoStatus);
        CheckBox atender = convertView.findViewById(R.id.conteudoAtender);

        final UnidadeInspecao children = (UnidadeInspecao) getChild(groupPosition, childPosition);

        idText.setText(String.valueOf(children.idUnidade));
        nomeText.setText(children.nome);
        statusText.setText(children.status);

        // checkBoxMarcada maps a group position to the position of its checked child
        if (checkBoxMarcada.containsKey(String.valueOf(groupPosition)) &&
                checkBoxMarcada.get(String.valueOf(groupPosition)).equals(String.valueOf(childPosition))) {

            // Both branches are needed because a recycled checkbox keeps its old state; with the
            // map {"1": "2"}, only child 2 of group 1 is checked.
            atender.setChecked(true);
        } else {
            atender.setChecked(false);
        }

        // A fresh listener replaces the recycled one on each bind, so it captures this row's unit
        // and positions rather than those of the row that last used the view.
        atender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox atender = (CheckBox) v;
                final boolean unidadeChecked = atender.isChecked();

                activity.atualizaUnidadeMarcada(children.idUnidade, unidadeChecked, groupPosition, childPosition);

                if (unidadeChecked) {
                    atender.setChecked(true);
                } else {
                    atender.setChecked(false);
                }
            }
        });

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
        // Group headers read as "idRegiao: nomeRegiao", so region 3 named Norte shows "3: Norte".
        RegiaoUnidadeInspecao regiao = (RegiaoUnidadeInspecao) getGroup(groupPosition);
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_titulo_acionamento_viatura, null);
        }

        TextView nomeRegiao = convertView.findViewById(R.id.regiao);
        nomeRegiao.setText(regiao.idRegiao + ": " + regiao.nomeRegiao);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; input comes only through the checkbox listener.
        return false;
    }
}
