/*
 * Stand-in for the game's ranking server, which can't be had here. Run it before the game with
 * `java stubs/RankServer.java 8642`; it listens on localhost only, keeps every submitted score in
 * memory and answers in the game's protocol: "status" or "status|detail".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RankServer {
    private static final List<Integer> scores = new ArrayList<>();
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", RankServer::handle);
        server.start();
        System.out.println("ranking stand-in listening on localhost:" + args[0]);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String reply;
        String phone = form.getOrDefault("pn", "");
        if (form.containsKey("pm")) {
            reply = rank(form.getOrDefault("uid", ""), form.getOrDefault("sc", ""));
        } else if (form.containsKey("pw")) {
            boolean known = !phone.isEmpty() && form.get("pw").equals(passwords.get(phone));
            reply = known ? "1|pilot" + phone : "0";
        } else if (!phone.matches("[0-9]+")) {
            reply = "0";
        } else {
            String password = String.valueOf(1000 + random.nextInt(9000));
            passwords.put(phone, password);
            System.out.println("SMS to " + phone + ": your password is " + password);
            reply = "1";
        }
        System.out.println(form + " -> " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The rank of the score among all submitted so far, 1 the highest; 0 when no player is named. */
    private static String rank(String player, String score) {
        if (player.isEmpty() || !score.matches("-?[0-9]+")) {
            return "0";
        }
        int value = Integer.parseInt(score);
        scores.add(value);
        int rank = 1;
        for (int other : scores) {
            if (other > value) {
                rank++;
            }
        }
        return String.valueOf(rank);
    }
}
