/*
 * Carries one record as public mutable fields, with strings defaulting to empty, numbers to 0 and
 * urgente to false, plus a list of Zona objects filled from JSON by setZonasVioladas.
 * RegiaoAcionamento groups these records and DataWrapper can carry one, and Serializable lets the
 * whole object graph travel together.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Acionamento implements Serializable {

    public int     idAcionamento;
    public String  tempo;
    public String  idPainelExt;
    public int     idConta;
    public String  nomeConta;
    public String  enderecoConta;
    public String  regiaoConta;
    public String  nomeUnidade;
    public int     idUnidade;
    public String  nomeInspetor;

    public String  status;

    // Unidade de Pedido
    public String  nomeUnidadePedido;
    public String  nomeInspetorPedido;
    public String  statusUnidadePedido;
    public int     idUnidadePedido;

    public int     encaminhadoPeloSupervisor;
    public boolean urgente;
    /**
     * Starts empty and is set again in the constructor; setZonasVioladas appends to it rather than
     * replacing it.
     */
    public ArrayList<Zona> zonasVioladas = new ArrayList<>();
    public Acionamento() {
        this.idAcionamento = 0;
        this.tempo = "";
        this.idPainelExt = "";
        this.idConta = 0;
        this.nomeUnidade = "";
        this.nomeInspetor = "";
        this.status = "";
        this.enderecoConta = "";
        this.regiaoConta = "";
        this.nomeConta = "";
        this.idUnidade = 0;
        this.urgente = false;
        this.nomeUnidadePedido = "";
        this.nomeInspetorPedido = "";
        this.statusUnidadePedido = "";
        this.idUnidadePedido = 0;
        this.encaminhadoPeloSupervisor = 0;
        zonasVioladas = new ArrayList<>();
    }

    /**
     * Appends one Zona per element, mapping violacao and bypass to true only when above 0 (2 gives
     * true, 0 or -1 gives false); any missing key, wrong type or null array resets the list to
     * empty, discarding zones added earlier too.
     */
    public void setZonasVioladas(JSONArray zonasVioladas) {
        try {
            for (int i = 0; i < zonasVioladas.length(); i++) {
                JSONObject jsonObject = zonasVioladas.getJSONObject(i);
                Zona zona = new Zona();
                zona.setId(jsonObject.getInt("id"));
                zona.setNome(jsonObject.getString("nome"));
                zona.setNoZona(jsonObject.getString("noZona"));
                int violacao = jsonObject.getInt("violacao");
                int bypass = jsonObject.getInt("bypass");
                zona.setViolacao(violacao > 0);
                zona.setBypass(bypass > 0);
                this.zonasVioladas.add(zona);
            }
        } catch (Exception e) {
            this.zonasVioladas = new ArrayList<>();
            System.out.println("[Acionamento] falha ao salvar zonas violadas: " + e.getMessage());
        }
    }
}
