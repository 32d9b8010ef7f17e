/*
 * Groups Acionamento records under a region id and name; listaAcionamento starts empty, so callers
 * can add to it without a null check.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

public class RegiaoAcionamento implements Serializable {

    public int    idRegiao;
    public String nomeRegiao;

    public ArrayList<Acionamento> listaAcionamento = new ArrayList<>();

    public RegiaoAcionamento() {

        this.idRegiao = 0;
        this.nomeRegiao = "";
        this.listaAcionamento = new ArrayList<Acionamento>();

    }

}
