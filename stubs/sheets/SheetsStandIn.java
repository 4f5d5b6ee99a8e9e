/*
 * Stand-in for the spreadsheet web app behind Sheets sync (a script deployed on the user's
 * spreadsheet), which can't be had here. Like it, it holds one ledger: GET answers the last ledger
 * POSTed to it (an empty body before the first), and POST replaces it. It listens on 127.0.0.1.
 *
 * Start: java stubs/sheets/SheetsStandIn.java 8787
 * then set the app's Sheets connection to http://127.0.0.1:8787/exec
 */
package sheets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class SheetsStandIn {
    private final HttpServer server;
    private volatile byte[] ledger = new byte[0];

    private SheetsStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Port 0 takes any free port; url() tells which. */
    public static SheetsStandIn start(int port) throws IOException { return new SheetsStandIn(port); }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/exec"; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            ledger = exchange.getRequestBody().readAllBytes();
            answer = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(exchange.getRequestMethod())) answer = ledger;
        else { status = 405; answer = new byte[0]; }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(answer); }
    }

    public static void main(String[] args) throws IOException {
        SheetsStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Sheets stand-in listening at " + standIn.url());
    }
}
