// Stand-in for the company's central server, which can't be had here: a small JDK HttpsServer that
// answers the app's five requests from the companies, supervisors, regions, units, accounts and
// open calls that it holds in memory, seeded when it starts. It listens on 443 (the main server)
// and on 8443 (the company server that a REDIRECT points to, as localhost:8443). Its key store comes
// from the javax.net.ssl.keyStore settings.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorCentral {

    public static final int PORTA_PRINCIPAL = 443;
    public static final int PORTA_EMPRESA = 8443;

    private static final String PRINCIPAL = "1";
    private static final String SEGUNDO = "2";

    /** Set by a test: the next reply is cut off halfway through its body, as when the connection drops. */
    public static volatile boolean cortarProximaResposta;

    private static HttpsServer servidorPrincipal;
    private static HttpsServer servidorEmpresa;

    static class Empresa {
        int id; String servidor; boolean migrando;
        Empresa(int id, String servidor, boolean migrando) { this.id = id; this.servidor = servidor; this.migrando = migrando; }
    }

    static class Supervisor {
        String login, senha, funcao, nome; int id; Empresa empresa;
    }

    static class Regiao {
        int id; String nome; Empresa empresa;
    }

    static class Conta {
        int id; String idPainelExt, nome, endereco; Regiao regiao; JSONArray zonas = new JSONArray();
    }

    static class Unidade {
        int id; String nome, inspetor, status = "Livre"; Empresa empresa;
        Set<Integer> regioes = new LinkedHashSet<>();
        Acionamento acionamento;
    }

    static class Acionamento {
        int id; Conta conta; long aberto; boolean urgente, encaminhado; Unidade unidade, pedido;
    }

    private static final List<Supervisor> supervisores = new ArrayList<>();
    private static final List<Regiao> regioes = new ArrayList<>();
    private static final List<Unidade> unidades = new ArrayList<>();
    private static final List<Acionamento> acionamentos = new ArrayList<>();

    /** Seeds the data and starts listening on both ports. */
    public static synchronized void iniciar() throws Exception {
        semear();
        servidorPrincipal = criar(PORTA_PRINCIPAL, PRINCIPAL);
        servidorEmpresa = criar(PORTA_EMPRESA, SEGUNDO);
    }

    public static synchronized void parar() {
        servidorPrincipal.stop(0);
        servidorEmpresa.stop(0);
    }

    private static HttpsServer criar(int porta, final String servidor) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(porta), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/acionamento/", troca -> responder(troca, servidor));
        server.start();
        return server;
    }

    private static void responder(HttpExchange troca, String servidor) throws IOException {
        String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> campos = new HashMap<>();
        for (String par : corpo.split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        String pedido = troca.getRequestURI().getPath().substring("/acionamento/".length());
        String resposta;
        try {
            JSONObject json = atender(pedido, campos, servidor);
            resposta = json == null ? null : json.toString(2);
        } catch (JSONException | RuntimeException e) {
            resposta = "{\"message\":\"ERRO\",\"descMessage\":\"Requisição inválida\"}";
        }
        byte[] bytes = resposta == null ? new byte[0] : resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (cortarProximaResposta) {
            cortarProximaResposta = false;
            troca.sendResponseHeaders(200, 0);
            troca.getResponseBody().write(bytes, 0, bytes.length / 2);
            troca.getResponseBody().flush();
            throw new IOException("Conexão cortada");
        }
        troca.sendResponseHeaders(resposta == null ? 404 : 200, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    private static synchronized JSONObject atender(String pedido, Map<String, String> campos, String servidor) throws JSONException {
        if (pedido.equals("loginSupervisorSomaseg")) {
            return login(campos, servidor);
        }
        Supervisor supervisor = null;
        for (Supervisor s : supervisores) {
            if (String.valueOf(s.id).equals(campos.get("idInspetor")) && String.valueOf(s.empresa.id).equals(campos.get("idEmpresa"))) {
                supervisor = s;
            }
        }
        if (supervisor == null) {
            return erro("Supervisor não encontrado");
        }
        Empresa empresa = supervisor.empresa;
        JSONObject desvio = desviar(empresa, campos, servidor);
        if (desvio != null) {
            return desvio;
        }
        boolean set = "SET".equals(campos.get("acao"));
        switch (pedido) {
            case "supervisorGetAcionamentosRegiao":
                return acionamentosPorRegiao(empresa);
            case "supervisorUnidadeInspecaoRegiao":
                return set ? alterarRegioes(unidade(empresa, campos.get("idUnidade")), campos.get("regioesSelecionadas")) : unidadesPorRegiao(empresa);
            case "supervisorEncaminharUnidadeInspecao":
                return set ? encaminhar(acionamento(empresa, campos.get("idAcionamento")), unidade(empresa, campos.get("idUnidade")), campos.get("tipoAcionamento")) : unidadesPorRegiao(empresa);
            case "supervisorCancelarAcionamento":
                return cancelar(acionamento(empresa, campos.get("idAcionamento")), campos.get("idUnidade"));
            default:
                return null;
        }
    }

    private static JSONObject login(Map<String, String> campos, String servidor) throws JSONException {
        for (Supervisor s : supervisores) {
            if (s.login.equals(campos.get("identity")) && s.senha.equals(campos.get("credential"))) {
                JSONObject desvio = desviar(s.empresa, campos, servidor);
                if (desvio != null) {
                    return desvio;
                }
                return ok().put("idEmpresa", String.valueOf(s.empresa.id)).put("idInspetor", String.valueOf(s.id))
                        .put("funcaoSupervisorCoordenador", s.funcao).put("nomeInspetor", s.nome);
            }
        }
        return new JSONObject().put("message", "ERRO").put("error_message", "Login ou senha inválidos");
    }

    /** MIGRANDO for a company being migrated; REDIRECT when the company lives on the other server. */
    private static JSONObject desviar(Empresa empresa, Map<String, String> campos, String servidor) throws JSONException {
        if (empresa.migrando) {
            return new JSONObject().put("message", "MIGRANDO").put("error_message", "Sua empresa está em migração, tente novamente mais tarde");
        }
        if (empresa.servidor.equals(servidor) && (servidor.equals(PRINCIPAL) || servidor.equals(campos.get("idServidorEmpresa")))) {
            return null;
        }
        String endereco = empresa.servidor.equals(PRINCIPAL) ? "www.servidor.example" : "localhost:" + PORTA_EMPRESA;
        return new JSONObject().put("message", "REDIRECT").put("urlRedirecionamento", endereco)
                .put("hostRedirecionamento", endereco).put("idServidorEmpresa", empresa.servidor);
    }

    private static JSONObject acionamentosPorRegiao(Empresa empresa) throws JSONException {
        JSONArray lista = new JSONArray();
        for (Regiao r : regioes) {
            JSONArray dados = new JSONArray();
            for (Acionamento a : acionamentos) {
                if (a.conta.regiao == r) {
                    dados.put(json(a));
                }
            }
            if (r.empresa == empresa && dados.length() > 0) {
                lista.put(new JSONObject().put("idRegiao", r.id).put("nomeRegiao", r.nome).put("dados", dados));
            }
        }
        return ok().put("qtdRegioes", lista.length()).put("acionamentosRegiao", lista);
    }

    private static JSONObject unidadesPorRegiao(Empresa empresa) throws JSONException {
        JSONArray lista = new JSONArray();
        for (Regiao r : regioes) {
            if (r.empresa == empresa) {
                JSONArray dados = new JSONArray();
                for (Unidade u : unidades) {
                    if (u.regioes.contains(r.id)) {
                        dados.put(json(u));
                    }
                }
                lista.put(new JSONObject().put("idRegiao", r.id).put("nomeRegiao", r.nome).put("dados", dados));
            }
        }
        return ok().put("qtdRegioes", lista.length()).put("acionamentosRegiao", lista);
    }

    /** Rewrites the unit's regions, keeping the region of the call that the unit attends. */
    private static JSONObject alterarRegioes(Unidade unidade, String regioesSelecionadas) throws JSONException {
        if (unidade == null) {
            return erro("Unidade não encontrada");
        }
        Set<Integer> novas = new LinkedHashSet<>();
        for (String id : regioesSelecionadas.split(",")) {
            for (Regiao r : regioes) {
                if (r.empresa == unidade.empresa && String.valueOf(r.id).equals(id)) {
                    novas.add(r.id);
                }
            }
        }
        boolean algumas = unidade.acionamento != null && novas.add(unidade.acionamento.conta.regiao.id);
        unidade.regioes = novas;
        return new JSONObject().put("message", algumas ? "OK_ALGUMAS" : "OK");
    }

    private static JSONObject encaminhar(Acionamento acionamento, Unidade unidade, String tipoAcionamento) throws JSONException {
        if (acionamento == null || unidade == null) {
            return erro("Acionamento ou unidade não encontrados");
        }
        if (unidade.acionamento != null) {
            return ok().put("deslocamentoRealizado", "0");
        }
        acionamento.pedido = unidade;
        acionamento.encaminhado = true;
        acionamento.urgente |= "P".equals(tipoAcionamento);
        unidade.acionamento = acionamento;
        unidade.status = "Deslocamento";
        return ok().put("deslocamentoRealizado", "1");
    }

    /** Frees the unit and leaves the call with no unit. */
    private static JSONObject cancelar(Acionamento acionamento, String idUnidade) throws JSONException {
        if (acionamento == null || acionamento.unidade == null || !String.valueOf(acionamento.unidade.id).equals(idUnidade)) {
            return erro("O acionamento não tem essa unidade em deslocamento");
        }
        acionamento.unidade.acionamento = null;
        acionamento.unidade.status = "Livre";
        acionamento.unidade = null;
        return ok();
    }

    private static Unidade unidade(Empresa empresa, String id) {
        for (Unidade u : unidades) {
            if (u.empresa == empresa && String.valueOf(u.id).equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static Acionamento acionamento(Empresa empresa, String id) {
        for (Acionamento a : acionamentos) {
            if (a.conta.regiao.empresa == empresa && String.valueOf(a.id).equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject json(Acionamento a) throws JSONException {
        Unidade u = a.unidade;
        Unidade p = a.pedido;
        long minutos = (System.currentTimeMillis() - a.aberto) / 60000;
        return new JSONObject().put("idAcionamento", a.id).put("tempo", String.format("%02d:%02d", minutos / 60, minutos % 60))
                .put("idPainelExt", a.conta.idPainelExt).put("idConta", a.conta.id)
                .put("nomeUnidade", u == null ? "--" : u.nome).put("nomeInspetor", u == null ? "--" : u.inspetor)
                .put("status", u == null ? "Aguardando" : u.status).put("idUnidade", u == null ? 0 : u.id)
                .put("enderecoConta", a.conta.endereco).put("nomeRegiaoConta", a.conta.regiao.nome).put("nomeConta", a.conta.nome)
                .put("acionamentoUrgente", a.urgente).put("idUnidadePedido", p == null ? 0 : p.id)
                .put("nomeUnidadePedido", p == null ? "--" : p.nome).put("nomeInspetorPedido", p == null ? "--" : p.inspetor)
                .put("statusUnidadePedido", p == null ? "--" : p.status).put("encaminhadoPeloSupervisor", a.encaminhado ? 1 : 0)
                .put("zonasVioladas", a.conta.zonas);
    }

    private static JSONObject json(Unidade u) throws JSONException {
        Conta c = u.acionamento == null ? null : u.acionamento.conta;
        return new JSONObject().put("idUnidade", u.id).put("nomeUnidade", u.nome).put("status", u.status)
                .put("idPainelExt", c == null ? "--" : c.idPainelExt).put("enderecoConta", c == null ? "" : c.endereco)
                .put("nomeRegiaoConta", c == null ? "" : c.regiao.nome).put("nomeConta", c == null ? "" : c.nome)
                .put("zonasVioladas", c == null ? new JSONArray() : c.zonas);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("message", "OK");
    }

    private static JSONObject erro(String descricao) throws JSONException {
        return new JSONObject().put("message", "ERRO").put("descMessage", descricao);
    }

    // ---------------------------------------------------------------------------------------------
    // Seed: the main company (regions with calls, units, a coordinator and a plain supervisor), a
    // company on the second server, one being migrated, and one with no open calls.

    private static void semear() throws JSONException {
        supervisores.clear();
        regioes.clear();
        unidades.clear();
        acionamentos.clear();
        Empresa principal = new Empresa(1, PRINCIPAL, false);
        Empresa litoral = new Empresa(2, SEGUNDO, false);
        Empresa migrando = new Empresa(3, PRINCIPAL, true);
        Empresa semChamados = new Empresa(4, PRINCIPAL, false);

        supervisor("coordenador", 10, principal, "S", "Carla Coordenadora");
        supervisor("supervisor", 11, principal, "N", "Sérgio Supervisor");
        supervisor("litoral", 20, litoral, "S", "Lia Litoral");
        supervisor("migracao", 30, migrando, "S", "Marcos Migração");
        supervisor("plantao", 40, semChamados, "N", "Paula Plantão");

        Regiao centro = regiao(1, "Centro", principal);
        Regiao norte = regiao(2, "Norte", principal);
        Regiao sul = regiao(3, "Sul", principal);
        Regiao praia = regiao(4, "Praia", litoral);
        regiao(5, "Oeste", semChamados);

        Unidade vtr1 = unidade(101, "VTR-01", "João", principal, 1, 2);
        Unidade vtr2 = unidade(102, "VTR-02", "Pedro", principal, 2);
        unidade(103, "VTR-03", "Ana", principal, 1, 3);
        unidade(104, "VTR-04", "Lucas", principal, 3);
        unidade(201, "VTR-21", "Bruno", litoral, 4);

        Conta padaria = conta(1, "0101", "Padaria Central", "Rua das Flores, 10", centro, "01:Porta da frente:1", "02:Janela dos fundos:0");
        Conta farmacia = conta(2, "0202", "Farmácia Norte", "Avenida Brasil, 200", norte, "05:Sensor do caixa:0");
        Conta escola = conta(3, "0303", "Escola Sul", "Rua do Sol, 33", sul);
        Conta pousada = conta(4, "0404", "Pousada do Mar", "Avenida Beira-Mar, 5", praia, "03:Portão:0");
        Conta semPainel = conta(5, "--", "Chamado sem painel", "Rua Direita, 1", centro);

        acionamento(1001, padaria, 12, vtr1, "Deslocamento", false);
        acionamento(1002, farmacia, 25, vtr2, "No local", true);
        acionamento(1003, escola, 3, null, null, false);
        acionamento(1004, semPainel, 1, null, null, false);
        acionamento(2001, pousada, 7, null, null, false);
    }

    private static void supervisor(String login, int id, Empresa empresa, String funcao, String nome) {
        Supervisor s = new Supervisor();
        s.login = login;
        s.senha = "1234";
        s.id = id;
        s.empresa = empresa;
        s.funcao = funcao;
        s.nome = nome;
        supervisores.add(s);
    }

    private static Regiao regiao(int id, String nome, Empresa empresa) {
        Regiao r = new Regiao();
        r.id = id;
        r.nome = nome;
        r.empresa = empresa;
        regioes.add(r);
        return r;
    }

    private static Unidade unidade(int id, String nome, String inspetor, Empresa empresa, Integer... idsRegioes) {
        Unidade u = new Unidade();
        u.id = id;
        u.nome = nome;
        u.inspetor = inspetor;
        u.empresa = empresa;
        u.regioes.addAll(Arrays.asList(idsRegioes));
        unidades.add(u);
        return u;
    }

    /** Each zone is "noZona:nome:bypass", violated. */
    private static Conta conta(int id, String idPainelExt, String nome, String endereco, Regiao regiao, String... zonas) throws JSONException {
        Conta c = new Conta();
        c.id = id;
        c.idPainelExt = idPainelExt;
        c.nome = nome;
        c.endereco = endereco;
        c.regiao = regiao;
        for (String zona : zonas) {
            String[] partes = zona.split(":");
            c.zonas.put(new JSONObject().put("id", id * 100 + c.zonas.length()).put("noZona", partes[0]).put("nome", partes[1])
                    .put("violacao", 1).put("bypass", Integer.parseInt(partes[2])));
        }
        return c;
    }

    private static void acionamento(int id, Conta conta, int minutos, Unidade unidade, String status, boolean urgente) {
        Acionamento a = new Acionamento();
        a.id = id;
        a.conta = conta;
        a.aberto = System.currentTimeMillis() - minutos * 60000L;
        a.unidade = unidade;
        a.urgente = urgente;
        if (unidade != null) {
            unidade.acionamento = a;
            unidade.status = status;
        }
        acionamentos.add(a);
    }
}
