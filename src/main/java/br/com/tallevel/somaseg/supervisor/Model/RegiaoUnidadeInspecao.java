package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * listaUnidadeInspecao starts as an empty list; idRegiao and nomeRegiao start as 0 and the empty
 * string.
 */
public class RegiaoUnidadeInspecao implements Serializable {

    public int    idRegiao;
    public String nomeRegiao;

    public ArrayList<UnidadeInspecao> listaUnidadeInspecao = new ArrayList<UnidadeInspecao>();

    public RegiaoUnidadeInspecao() {

        this.idRegiao = 0;
        this.nomeRegiao = "";
        this.listaUnidadeInspecao = new ArrayList<UnidadeInspecao>();

    }

}
