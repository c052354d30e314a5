/*
 * Stand-in for the update backend at https://backend.example, which can't be had here: a small
 * HTTPS file server on this machine. It serves the files of one folder under /updates/, answers
 * 401 without a bearer token and an apikey header, and 404 for a missing file. Its certificate,
 * localhost.p12 beside this file (password "stickers"), is for localhost; the tests' JVM trusts it.
 */
package backend;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {
  /** Starts the server on a free port of localhost; the caller reads the port from its address. */
  public static HttpsServer start(File folder) throws Exception {
    char[] password = "stickers".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream("stubs/backend/localhost.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/updates/", exchange -> {
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      File file = new File(folder, exchange.getRequestURI().getPath().substring(9));
      int status = auth == null || !auth.startsWith("Bearer ") ||
        exchange.getRequestHeaders().getFirst("apikey") == null ? 401 :
        file.isFile() && file.getParentFile().equals(folder) ? 200 : 404;
      byte[] body = status == 200 ? Files.readAllBytes(file.toPath()) : new byte[0];
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }
}
