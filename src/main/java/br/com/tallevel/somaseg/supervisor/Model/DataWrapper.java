package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds exactly one of the three payloads; the getters for the other two return null.
 */
public class DataWrapper implements Serializable {

    private ArrayList<RegiaoUnidadeInspecao> parliamentsRegiaoVeiculo;
    private ArrayList<RegiaoAcionamento> parliamentsRegiaoAcionamento;
    private Acionamento parliamentsAcionamento;

    /**
     * Only the first non-null argument is kept, checked in the order shown. If all three are null,
     * every getter returns null.
     */
    public DataWrapper(ArrayList<RegiaoUnidadeInspecao> parliamentsRegiaoVeiculo, ArrayList<RegiaoAcionamento> parliamentsRegiaoAcionamento,Acionamento parliamentsAcionamento){
        try {
            if (parliamentsRegiaoVeiculo != null) {
                this.parliamentsRegiaoVeiculo = parliamentsRegiaoVeiculo;
            } else if (parliamentsRegiaoAcionamento != null) {
                this.parliamentsRegiaoAcionamento = parliamentsRegiaoAcionamento;
            } else if (parliamentsAcionamento != null) {
                this.parliamentsAcionamento = parliamentsAcionamento;
            }
        } catch (Exception e) {System.out.println(e);}
    }

    public ArrayList<RegiaoUnidadeInspecao> getParliamentsRegiaoVeiculo() {
        return parliamentsRegiaoVeiculo;
    }

    public ArrayList<RegiaoAcionamento> getParliamentsRegiaoAcionamento() {
        return parliamentsRegiaoAcionamento;
    }

    public Acionamento getParliamentsAcionamento(){return parliamentsAcionamento;}

}
