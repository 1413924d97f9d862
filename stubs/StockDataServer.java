// Stand-in for the stock data server and the web server that hosts the ticker. It serves the files
// under web/ at http://localhost:8080/ and answers the quote request posted to
// /StockInfo/Stockinfo.dll with one record per requested symbol, built from stubs/quotes.txt
// ("symbol current previous" a line, read again on each request). A symbol not in the table gets a
// record of the symbol alone. Run from the project root: java stubs/StockDataServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class StockDataServer {
    static final Path WEB = Path.of("web");
    static final Path QUOTES = Path.of("stubs", "quotes.txt");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        server.createContext("/", StockDataServer::serveFile);
        server.createContext("/StockInfo/Stockinfo.dll", StockDataServer::serveQuotes);
        server.start();
        System.out.println("Serving web/ and quotes at http://localhost:8080/");
    }

    static void serveFile(HttpExchange exchange) throws IOException {
        Path file = WEB.resolve(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "Not found".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        if (file.toString().endsWith(".jnlp")) {
            exchange.getResponseHeaders().set("Content-Type", "application/x-java-jnlp-file");
        }
        send(exchange, 200, Files.readAllBytes(file));
    }

    // The ticker posts "&MaxTicks=0&ticker=AAA,BBB,". A record is tab-separated with the symbol
    // first, the current value 9th and the previous value 11th; the other fields are filler.
    static void serveQuotes(HttpExchange exchange) throws IOException {
        Map<String, String[]> quotes = new HashMap<>();
        for (String line : Files.readAllLines(QUOTES)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                quotes.put(fields[0], fields);
            }
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
        StringBuilder reply = new StringBuilder("Stock quotes<BR>\n");
        for (String param : body.split("&")) {
            if (!param.startsWith("ticker=")) {
                continue;
            }
            for (String symbol : param.substring(7).split(",")) {
                if (symbol.isEmpty()) {
                    continue;
                }
                String[] quote = quotes.get(symbol);
                reply.append(quote == null ? symbol : String.join("\t", symbol, "-", "-", "-", "-", "-", "-", "-",
                        quote[1], "-", quote[2]));
                reply.append("<BR>\n");
            }
        }
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
