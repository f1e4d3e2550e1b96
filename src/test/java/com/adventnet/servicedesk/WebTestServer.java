/*
 * Starts the web application once, on demand, in an embedded Jetty server bound to localhost, and
 * gives tests HTTP access to it. start() builds the server on its first call, caches the base URL
 * in a static field and returns that URL on every later call. get() calls start() itself, so
 * callers never need a separate start step. body() then reads the response, whatever its status.
 */
package com.adventnet.servicedesk;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/** Starts the web application (src/main/webapp, test class path) once per test run on a free localhost port. */
public final class WebTestServer {

    private static String baseURL;

    private WebTestServer() {
    }

    public static synchronized String start() throws Exception {
        // The method is synchronized, so concurrent first calls cannot start two servers.
        if (baseURL == null) {
            Server server = new Server();
            ServerConnector connector = new ServerConnector(server);
            connector.setHost("localhost");
            server.addConnector(connector);
            WebAppContext context = new WebAppContext("../src/main/webapp", "/");
            // Classes are loaded from the parent (test) class path first, so the webapp shares the
            // test's classes.
            context.setParentLoaderPriority(true);
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/taglibs-[^/]*\\.jar$");
            // Annotation scanning runs before JettyWebXmlConfiguration, so annotated servlets and
            // filters are registered.
            Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
            server.setHandler(context);
            server.start();
            // No port was set, so the connector binds a free one; getLocalPort reads it only after
            // start().
            baseURL = "http://localhost:" + connector.getLocalPort();
        }
        return baseURL;
    }

    /** GET of the path as the user with that login name (null: no sign-in); the connection is left open for reading. */
    public static HttpURLConnection get(String path, String loginName) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(start() + path).openConnection();
        // Redirects are not followed, so tests can assert on 3xx responses themselves.
        con.setInstanceFollowRedirects(false);
        if (loginName != null) {
            // Basic credentials with an empty password: "name:" encoded in Base64.
            con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((loginName + ":").getBytes(StandardCharsets.UTF_8)));
        }
        return con;
    }

    public static String body(HttpURLConnection con) throws Exception {
        // HttpURLConnection throws from getInputStream on 4xx and 5xx codes, so error bodies are
        // read from the error stream.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
