/*
 * Stand-in for the maker's web server, which can't be had here: a small static file server on
 * this machine that serves the files under stubs/web (the web copy of the device XML and the
 * quick-guide PDFs). It listens on the host and port that the app's smp_xml_file_uri setting names
 * and answers 404 for a file it doesn't have.
 */
package com.cyteno.plusmesh.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServerStandIn {

    static final Path ROOT = Paths.get("stubs", "web").toAbsolutePath().normalize();

    final HttpServer server;
    /** The path of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts serving on the host and port of the given address, e.g. the app's smp_xml_file_uri. */
    public WebServerStandIn(String uri) throws IOException {
        URI address = URI.create(uri);
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            Path file = ROOT.resolve(path.substring(1)).normalize();
            if (file.startsWith(ROOT) && Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
