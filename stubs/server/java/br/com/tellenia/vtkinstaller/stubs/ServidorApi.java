/*
 * Stand-in for the tracker API server (not available here): answers the app's installer-* endpoints
 * on 127.0.0.1 from its own state: the installers it registered, the confirmation codes it made
 * (printed, as the SMS would carry them), the orders read from stubs/server/ordens.json and changed
 * by putorder, and the tests and photos it received.
 * Alone: mvn -q test-compile exec:exec@servidor (port 8080, or -Dporta=N).
 */
package br.com.tellenia.vtkinstaller.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves every POST under CAMINHO by taking the rest of the path as the endpoint name and passing
 * the parsed JSON body to responde, which answers from in-memory maps and lists. A null answer
 * becomes 404 and a body that is not valid JSON becomes 400. The test accessors and cadastra use
 * the same object lock as responde, so they see state consistent with finished requests. ordem and
 * instalador hand back the live stored objects. installer-getorders picks orders by plain string
 * comparison of last_updated, which orders correctly only for the zero-padded yyyy-MM-dd HH:mm:ss
 * form that putorder writes.
 */
public class ServidorApi {
    public static final String CAMINHO = "/api/index.php/";

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JSONObject> instaladores = new HashMap<>();
    private final Map<String, String> codigos = new HashMap<>();
    private final List<String> sms = new ArrayList<>();
    private final List<JSONObject> ordens = new ArrayList<>();
    private final List<JSONObject> testes = new ArrayList<>();
    private final List<JSONObject> fotos = new ArrayList<>();

    public ServidorApi(int porta) throws IOException, JSONException {
        JSONArray arquivo = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/server/ordens.json")), StandardCharsets.UTF_8));
        for (int i = 0; i < arquivo.length(); i++) {
            ordens.add(arquivo.getJSONObject(i));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext(CAMINHO, this::atende);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        ServidorApi servidor = new ServidorApi(Integer.getInteger("porta", 8080));
        System.out.println("API em " + servidor.getHost());
    }

    /** The value for the app's setting vtkinstaller.host. */
    public String getHost() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/index.php";
    }

    public void para() {
        http.stop(0);
    }

    public synchronized String codigoEnviado(String appInstance) {
        return codigos.get(appInstance);
    }

    public synchronized List<String> sms() {
        return new ArrayList<>(sms);
    }

    public synchronized JSONObject instalador(String appInstance) {
        return instaladores.get(appInstance);
    }

    public synchronized JSONObject ordem(String id) {
        for (JSONObject ordem : ordens) {
            if (ordem.optString("idinstallerorder").equals(id)) {
                return ordem;
            }
        }
        return null;
    }

    public synchronized List<JSONObject> testes() {
        return new ArrayList<>(testes);
    }

    public synchronized List<JSONObject> fotos() {
        return new ArrayList<>(fotos);
    }

    /** Known to the server as if registered from the app (a code is sent). */
    public synchronized void cadastra(String appInstance, String nome, String telefone) throws JSONException {
        responde("installer-register", new JSONObject().put("app_instance", appInstance).put("name", nome)
                .put("mobile_phone", telefone).put("country_area_code", "55"));
    }

    private void atende(HttpExchange troca) throws IOException {
        int status;
        String resposta;
        try {
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String nome = troca.getRequestURI().getPath().substring(CAMINHO.length());
            Object resultado = responde(nome, new JSONObject(corpo));
            status = resultado == null ? 404 : 200;
            resposta = resultado == null ? new JSONObject().put("error", "não encontrado").toString() : resultado.toString();
        } catch (JSONException e) {
            status = 400;
            resposta = "{\"error\":\"requisição inválida\"}";
        }
        byte[] bytes = resposta.getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders(status, bytes.length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(bytes);
        }
    }

    /** null: unknown installer, order or code, answered with 404. */
    private synchronized Object responde(String nome, JSONObject pedido) throws JSONException {
        String appInstance = pedido.optString("app_instance");
        JSONObject instalador = instaladores.get(appInstance);
        switch (nome) {
            case "installer-register":
                if (instalador == null) {
                    instalador = new JSONObject().put("idinstaller", String.valueOf(instaladores.size() + 1)).put("profile_picture", "");
                    instaladores.put(appInstance, instalador);
                }
                for (String chave : new String[]{"app_instance", "name", "mobile_phone", "email", "country_code", "country_area_code"}) {
                    instalador.put(chave, pedido.optString(chave));
                }
                enviaCodigo(instalador);
                return instalador;
            case "installer-resend":
                if (instalador == null) {
                    return null;
                }
                enviaCodigo(instalador);
                return new JSONObject().put("name", instalador.optString("name"));
            case "installer-confirm":
                if (instalador == null || !pedido.optString("code").equals(codigos.get(appInstance))) {
                    return null;
                }
                instalador.put("status", "C");
                return new JSONObject().put("idinstaller", instalador.getString("idinstaller"))
                        .put("profile_picture", instalador.optString("profile_picture"));
            case "installer-putinstaller":
                if (instalador == null) {
                    return null;
                }
                for (String chave : new String[]{"name", "mobile_phone", "email", "profile_picture"}) {
                    instalador.put(chave, pedido.opt(chave) == null ? "" : pedido.opt(chave));
                }
                return new JSONObject();
            case "installer-getorders": {
                if (instalador == null) {
                    return null;
                }
                JSONArray lista = new JSONArray();
                for (JSONObject ordem : ordens) {
                    if (ordem.getString("last_updated").compareTo(pedido.optString("last_updated")) > 0) {
                        lista.put(ordem);
                    }
                }
                return lista;
            }
            case "installer-getorderitems": {
                JSONObject ordem = ordem(pedido.optString("idinstallerorder"));
                return instalador == null || ordem == null ? null : ordem.getJSONArray("itens");
            }
            case "installer-putorder": {
                JSONObject ordem = ordem(pedido.optString("idinstallerorder"));
                if (instalador == null || ordem == null) {
                    return null;
                }
                ordem.put("status", pedido.getString("status"));
                if (pedido.has("itens")) {
                    ordem.put("itens", pedido.getJSONArray("itens"));
                }
                ordem.put("last_updated", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                return new JSONObject();
            }
            case "installer-putinstallertest":
                testes.add(pedido);
                return new JSONObject();
            case "installer-putorderitemphoto":
                fotos.add(pedido);
                return new JSONObject();
            default:
                return null;
        }
    }

    private void enviaCodigo(JSONObject instalador) throws JSONException {
        String codigo = String.format("%04d", random.nextInt(10000));
        codigos.put(instalador.getString("app_instance"), codigo);
        sms.add("SMS para +" + instalador.optString("country_area_code") + " "
                + instalador.optString("mobile_phone") + ": código de confirmação " + codigo);
        System.out.println(sms.get(sms.size() - 1));
    }
}
