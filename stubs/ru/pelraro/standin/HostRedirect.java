/*
 * Stands in for the network route to outside https hosts the code names (graph.facebook.com,
 * graph.fb.gg, m.facebook.com) or the stand-ins hand out (vk.com): an https URL handler,
 * installed once per JVM for runs and tests, that sends requests for a redirected host to a
 * stand-in server on 127.0.0.1 (same path and query) and every other host to the JDK's own
 * handler. The setting lives in system properties ("standin.redirect.<host>"), so it holds across
 * class loaders.
 */
package ru.pelraro.standin;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public final class HostRedirect {
    private static final String PREFIX = "standin.redirect.";

    private HostRedirect() {
    }

    /** Sends https requests for host to baseUrl (e.g. "http://127.0.0.1:40123/"). */
    public static synchronized void redirect(String host, String baseUrl) {
        install();
        System.setProperty(PREFIX + host, baseUrl);
    }

    private static void install() {
        if (System.getProperty(PREFIX + "installed") != null) {
            return;
        }
        try {
            // Made before the factory is set, so it keeps the JDK's https handler for other hosts.
            final URL jdkHttps = new URL("https://localhost/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    String base = System.getProperty(PREFIX + u.getHost());
                    return base != null ? new URL(base + u.getFile().substring(1)).openConnection()
                            : new URL(jdkHttps, u.toExternalForm()).openConnection();
                }

                @Override
                protected int getDefaultPort() {
                    return 443;
                }
            });
        } catch (IOException | Error e) {
            throw new IllegalStateException("can not install the host redirect", e);
        }
        System.setProperty(PREFIX + "installed", "true");
    }
}
