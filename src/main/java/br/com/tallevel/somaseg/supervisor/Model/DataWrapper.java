/*
 * Wraps at most one payload: the constructor keeps only the first non-null argument, checked in
 * the order regioesUnidadeInspecao, regioesAcionamento, acionamento, and the getters expose what
 * was kept.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class DataWrapper implements Serializable {

    private ArrayList<RegiaoUnidadeInspecao> regioesUnidadeInspecao;
    private ArrayList<RegiaoAcionamento> regioesAcionamento;
    private Acionamento acionamento;

    /**
     * Later arguments are ignored once one is non-null, so (null, list, acionamento) stores only
     * the list and getAcionamento returns null; with all three null every getter returns null.
     */
    public DataWrapper(ArrayList<RegiaoUnidadeInspecao> regioesUnidadeInspecao, ArrayList<RegiaoAcionamento> regioesAcionamento,Acionamento acionamento){
        try {
            if (regioesUnidadeInspecao != null) {
                this.regioesUnidadeInspecao = regioesUnidadeInspecao;
            } else if (regioesAcionamento != null) {
                this.regioesAcionamento = regioesAcionamento;
            } else if (acionamento != null) {
                this.acionamento = acionamento;
            }
        } catch (Exception e) {System.out.println(e);}
    }

    public ArrayList<RegiaoUnidadeInspecao> getRegioesUnidadeInspecao() {
        return regioesUnidadeInspecao;
    }

    public ArrayList<RegiaoAcionamento> getRegioesAcionamento() {
        return regioesAcionamento;
    }

    public Acionamento getAcionamento(){return acionamento;}

}
