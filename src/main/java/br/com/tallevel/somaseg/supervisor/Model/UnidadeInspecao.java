/*
 * Describes one unit with public string fields and a zone list; setZonasVioladas builds Zona
 * objects from a JSON array the same way Acionamento does, turning violacao and bypass numbers
 * into booleans.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * zonasVioladas starts empty and never null; the String fields start as empty strings.
 */
public class UnidadeInspecao implements Serializable {

    public int    idUnidade;
    public String nome;
    public String conta;
    public String status;
    public String enderecoConta;
    public String regiaoConta;
    public String nomeConta;
    public ArrayList<Zona> zonasVioladas = new ArrayList<>();

    public UnidadeInspecao() {
        this.idUnidade = 0;
        this.nome = "";
        this.conta = "";
        this.status = "";
        this.enderecoConta = "";
        this.regiaoConta = "";
        this.nomeConta = "";
        zonasVioladas = new ArrayList<>();
    }

    /**
     * Each element must have id, nome, noZona, violacao and bypass; a number above 0 becomes true
     * (1 gives true, 0 gives false). New zones are appended, and any failure replaces the list
     * with an empty one, losing zones already present.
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
