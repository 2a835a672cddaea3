/*
 * Stand-in for the servlet that serves the client: it answers /forms/frmservlet
 * with the lines of a key=value parameter file and serves the archive files of a
 * folder under /forms/java/. Usage: StandInServer <port> <parameter file> <archive folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Listens only on the loopback address, where port 0 picks a free port that main prints. The
 * archive handler looks up just the last path segment in the folder and sends it with a
 * Last-Modified header from the file's time, or a 404.
 */
public class StandInServer
{
    private static final byte[] NOT_FOUND = "Not found\n".getBytes();

    public static HttpServer start(int port, File params, File archives) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> send(exchange, 404, NOT_FOUND));
        server.createContext("/forms/frmservlet", exchange -> send(exchange, 200, Files.readAllBytes(params.toPath())));
        server.createContext("/forms/java/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            File archive = new File(archives, path.substring(path.lastIndexOf('/') + 1));
            if (archive.isFile())
            {
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(archive.lastModified()).atZone(ZoneOffset.UTC)));
                send(exchange, 200, Files.readAllBytes(archive.toPath()));
            }
            else
            {
                send(exchange, 404, NOT_FOUND);
            }
        });
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("Stand-in server on http://localhost:" + server.getAddress().getPort() + "/forms/frmservlet");
    }
}
