/*
 * Plain bean for one zone, read and written only through its getters and setters; unlike the other
 * model classes it sets no defaults, so its strings start null and its flags false.
 */
package br.com.tallevel.somaseg.supervisor.Model;

import java.io.Serializable;

public class Zona implements Serializable {
    private int id;
    private String nome;
    private String noZona;
    /**
     * tipo and particao are never filled by the setZonasVioladas parsers in Acionamento and
     * UnidadeInspecao, so zones built there keep them null.
     */
    private String tipo;
    private String particao;
    private boolean violacao;
    private boolean bypass;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNoZona() {
        return noZona;
    }

    public void setNoZona(String noZona) {
        this.noZona = noZona;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getParticao() {
        return particao;
    }

    public void setParticao(String particao) {
        this.particao = particao;
    }

    public boolean isViolacao() {
        return violacao;
    }

    public void setViolacao(boolean violacao) {
        this.violacao = violacao;
    }

    public boolean isBypass() {
        return bypass;
    }

    public void setBypass(boolean bypass) {
        this.bypass = bypass;
    }
}
