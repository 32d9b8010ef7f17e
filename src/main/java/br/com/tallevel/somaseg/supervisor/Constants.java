/*
 * Holds the string constants shared by the screens and HttpService: intent actions, the server
 * base URL and host, the endpoint URLs and a log tag.
 */
package br.com.tallevel.somaseg.supervisor;

public final class Constants {
    public static final String PACKAGE_NAME = "br.com.tallevel.somaseg.supervisor";

    /**
     * Actions come in SEND/RECEIVE pairs, one pair per request. The SEND action is set on the
     * Intent to HttpService, and the screen's receiver filters on the matching RECEIVE action, as
     * AlterarRegiaoUnidadeActivity does with the UNIDADE_INSPECAO_REGIAO pair. Each string is the
     * package name plus ".action." and a request name.
     */
    public static final String ACTION_SEND_HTTP_LOGIN = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_LOGIN";

    public static final String ACTION_RECEIVE_HTTP_LOGIN = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_LOGIN";

    public static final String ACTION_SEND_HTTP_CANCELAR_ACIONAMENTO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_CANCELAR_ACIONAMENTO";

    public static final String ACTION_RECEIVE_HTTP_CANCELAR_ACIONAMENTO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_CANCELAR_ACIONAMENTO";

    public static final String ACTION_SEND_HTTP_UNIDADE_INSPECAO_REGIAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_UNIDADE_INSPECAO_REGIAO";

    public static final String ACTION_RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_UNIDADE_INSPECAO_REGIAO";

    public static final String ACTION_SEND_HTTP_GET_ACIONAMENTOS_REGIAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_GET_ACIONAMENTOS_REGIAO";

    public static final String ACTION_RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_GET_ACIONAMENTOS_REGIAO";

    public static final String ACTION_SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = "br.com.tallevel.somaseg.supervisor.action.SEND_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";

    public static final String ACTION_RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO = "br.com.tallevel.somaseg.supervisor.action.RECEIVE_HTTP_ENCAMINHAR_UNIDADE_INSPECAO";

    /**
     * Base URL and host come from BuildConfig. The endpoint URLs below are built from URL when the
     * class loads; HttpService swaps that base for a stored "urlRedirecionamento".
     */
    public static final String URL = BuildConfig.URL;
    public static final String HOST = BuildConfig.HOST;
    /**
     * BuildConfig.URL is a string literal, so URL and each endpoint here are compile-time
     * constants that javac copies into every class that reads them. A changed base therefore
     * reaches a class only when that class is recompiled. URL_LOGIN, for example, is the base
     * followed by "/acionamento/loginSupervisorSomaseg".
     */
    public static final String URL_LOGIN = URL + "/acionamento/loginSupervisorSomaseg";
    public static final String URL_UNIDADE_INSPECAO_REGIAO = URL + "/acionamento/supervisorUnidadeInspecaoRegiao";
    public static final String URL_ENCAMINHAR_UNIDADE_INSPECAO = URL + "/acionamento/supervisorEncaminharUnidadeInspecao";
    public static final String URL_GET_ACIONAMENTOS_REGIAO = URL + "/acionamento/supervisorGetAcionamentosRegiao";
    public static final String URL_CANCELAR_ACIONAMENTO = URL + "/acionamento/supervisorCancelarAcionamento";

    public static final String TAG_DEBUG = "supervisorAndroid";

}
