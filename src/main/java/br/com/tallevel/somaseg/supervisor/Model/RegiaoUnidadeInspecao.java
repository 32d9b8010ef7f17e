package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * listaUnidadeInspecao starts as an empty list; idRegiao and nomeRegiao keep the Java defaults of
 * 0 and null.
 */
public class RegiaoUnidadeInspecao implements Serializable {

    public int    idRegiao;
    public String nomeRegiao;

    public ArrayList<UnidadeInspecao> listaUnidadeInspecao = new ArrayList<UnidadeInspecao>();

    public void RegiaoVeiculos() {

        this.idRegiao = 0;
        this.nomeRegiao = "";
        this.listaUnidadeInspecao = new ArrayList<UnidadeInspecao>();

    }

}
