/*
 * Stand-in for the FGTS server that can't be had here: a small HTTP server on 127.0.0.1 serving
 * the workers of a data file (workers.xml next to this file). Form posts, XML replies, each
 * computed from the data and the request:
 *   POST /login    nis, password             -> <name> and one <employer> per employer
 *   POST /check    nis + registration fields -> one <mismatch> per field that does not match
 *   POST /register nis + registration fields + password -> keeps the password (in memory)
 * Refusals come back as <error> with a message for the user.
 * Start: FgtsServer.start(port, dataFile) (port 0 = a free port, see getPort()), or main(port, dataFile).
 */
package fgts.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

public class FgtsServer {
    // Registration fields compared with the worker's data, and how a reply names them
    private static final String[][] REGISTRATION = {
        {"name", "Nome"}, {"father", "Nome do pai"}, {"mother", "Nome da mãe"},
        {"birthday", "Data de nascimento"}, {"city", "Município de nascimento"}, {"cpf", "CPF"},
        {"rg", "RG"}, {"voterRegistration", "Título de eleitor"}
    };

    /**
     * Keyed by the nis attribute; a later worker with the same nis replaces an earlier one.
     */
    private final Map<String, Element> workers = new HashMap<>();
    /**
     * Starts with every worker's key, so a lookup for a known NIS never gives null here.
     * Registered passwords live only in memory and are lost when the process ends.
     */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final HttpServer server;

    private FgtsServer(int port, File dataFile) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile)
                .getElementsByTagName("worker");
        for (int i = 0; i < list.getLength(); i++) {
            Element worker = (Element) list.item(i);
            workers.put(worker.getAttribute("nis"), worker);
            // A worker without a password attribute gets "", which login reports as having no
            // password yet.
            passwords.put(worker.getAttribute("nis"), worker.getAttribute("password"));
        }
        // Backlog 0 takes the system default. The server is already serving when the constructor
        // returns.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/login", handler(this::login));
        server.createContext("/check", handler(this::check));
        server.createContext("/register", handler(this::register));
        server.start();
    }

    public static FgtsServer start(int port, String dataFile) throws Exception {
        return new FgtsServer(port, new File(dataFile));
    }

    /**
     * The port actually bound, which differs from the one asked for when that was 0.
     */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        // Stops at once, without waiting for exchanges still open.
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        FgtsServer fgtsServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088,
                args.length > 1 ? args[1] : "stubs/server/fgts/server/workers.xml");
        System.out.println("FGTS server stand-in on http://127.0.0.1:" + fgtsServer.getPort() + "/");
    }

    private String login(Map<String, String> form) {
        // Separators are dropped, so "123.456.789-0" looks up "1234567890".
        String nis = digits(form.get("nis"));
        Element worker = workers.get(nis);
        if (worker == null) {
            return error("NIS não encontrado no cadastro do FGTS.");
        }
        if (passwords.get(nis).isEmpty()) {
            return error("Este NIS ainda não tem senha cadastrada. Cadastre uma nova senha.");
        }
        if (!passwords.get(nis).equals(form.get("password"))) {
            return error("Senha incorreta. Confira a senha cadastrada para este NIS.");
        }
        StringBuilder xml = new StringBuilder();
        tag(xml, "name", worker.getAttribute("name"));
        NodeList employers = worker.getElementsByTagName("employer");
        for (int i = 0; i < employers.getLength(); i++) {
            Element employer = (Element) employers.item(i);
            xml.append("<employer>\n");
            NamedNodeMap fields = employer.getAttributes();
            for (int j = 0; j < fields.getLength(); j++) {
                // Every attribute of the employer becomes a tag of the same name, unescaped.
                tag(xml, fields.item(j).getNodeName(), fields.item(j).getNodeValue());
            }
            // Each employer needs a history and a pendencies element, or lines() gets no item.
            tag(xml, "history", lines(employer, "history"));
            tag(xml, "pendencies", lines(employer, "pendencies"));
            xml.append("</employer>\n");
        }
        return xml.toString();
    }

    private String check(Map<String, String> form) {
        Element worker = workers.get(digits(form.get("nis")));
        if (worker == null) {
            return error("NIS não encontrado no cadastro do FGTS.");
        }
        StringBuilder xml = new StringBuilder();
        // An absent form field normalizes to "", so it matches only an empty attribute.
        for (String[] field : REGISTRATION) {
            if (!normalize(worker.getAttribute(field[0])).equals(normalize(form.get(field[0])))) {
                tag(xml, "mismatch", field[1] + " não confere com o cadastro do NIS.");
            }
        }
        // Empty when every field matches.
        return xml.toString();
    }

    private String register(Map<String, String> form) {
        String nis = digits(form.get("nis"));
        // A reply starting with <error> means an unknown NIS. Otherwise it holds mismatches, which
        // are folded into one general refusal.
        String reply = check(form);
        if (reply.length() > 0) {
            return reply.startsWith("<error>") ? reply : error("Os dados informados não conferem com o cadastro do NIS.");
        }
        if (form.getOrDefault("password", "").isEmpty()) {
            return error("Informe a nova senha.");
        }
        // Reached only for a NIS that is in workers, since check refused the others.
        passwords.put(nis, form.get("password"));
        StringBuilder xml = new StringBuilder();
        tag(xml, "registered", nis);
        return xml.toString();
    }

    private HttpHandler handler(Function<Map<String, String>, String> page) {
        return (HttpExchange exchange) -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs without '=' or with an empty name are skipped. A repeated name keeps its
                // last value.
                if (eq > 0) {
                    // URLDecoder also turns '+' into a space.
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // The page's tags are wrapped in one <fgts> root, so its reply can be empty or hold
            // many tags.
            byte[] reply = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<fgts>\n" + page.apply(form) + "</fgts>\n")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            // The full length is known, so the reply is sent with a fixed Content-Length.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        };
    }

    // The element's text lines, each trimmed, blank ones dropped
    private static String lines(Element parent, String name) {
        StringBuilder text = new StringBuilder();
        // With "  a \n\n b " this gives "a\nb".
        for (String line : parent.getElementsByTagName(name).item(0).getTextContent().split("\n")) {
            if (!line.trim().isEmpty()) {
                text.append(text.length() > 0 ? "\n" : "").append(line.trim());
            }
        }
        return text.toString();
    }

    private static String error(String message) {
        StringBuilder xml = new StringBuilder();
        tag(xml, "error", message);
        return xml.toString();
    }

    private static void tag(StringBuilder xml, String name, String value) {
        xml.append('<').append(name).append('>')
                .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                .append("</").append(name).append(">\n");
    }

    private static String digits(String value) {
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    // Compared without accents, case, spaces or punctuation: "São Paulo" matches "SAO PAULO"
    private static String normalize(String value) {
        // NFD splits "ã" into "a" plus a combining mark, which \p{M} then removes.
        return value == null ? "" : Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toUpperCase().replaceAll("[^A-Z0-9]", "");
    }
}
