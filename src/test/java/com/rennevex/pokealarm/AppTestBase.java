/*
 * Base class for the Robolectric tests. A static block starts one local HTTP server and one HTTPS
 * server for the whole JVM, both answering from the shared PAGES map, and points the app at them
 * through system properties. Before every test, resetProcess clears the app's static singletons
 * and PokeMap's first-zoom flag, empties PAGES, zeroes HITS and stores a known account and alert
 * radius, so each test starts fresh. Helpers let tests set the game world from JSON, feed GPS
 * fixes and pump the main looper until a condition holds.
 */
package com.rennevex.pokealarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Resets the app's process-wide singletons before each test, as a new process would, and serves
 * the pages the app reads (update page over HTTP, map endpoint over HTTPS) on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Path -> status and body, e.g. "/update" -> {"200", "[versioncode: 2]"}; others are 404. */
    static final Map<String, String[]> PAGES = new ConcurrentHashMap<>();
    /**
     * Counts requests to either server until resetProcess zeroes it. Tests use it to learn that a
     * background fetch reached the server.
     */
    static final java.util.concurrent.atomic.AtomicInteger HITS = new java.util.concurrent.atomic.AtomicInteger();
    static String httpBase;
    static String httpsBase;

    static {
        try {
            // Port 0 lets the system pick a free loopback port. The real ports are read back below
            // to build the base URLs.
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(localSslContext()));
            for (HttpServer server : new HttpServer[] {http, https}) {
                server.createContext("/", exchange -> {
                    HITS.incrementAndGet();
                    // Only the path is looked up, so query strings are ignored. Paths not in PAGES
                    // get status 404 with a short body.
                    String[] page = PAGES.getOrDefault(exchange.getRequestURI().getPath(), new String[] {"404", "not found"});
                    byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
                    // The exact body length is sent with the headers, so the whole body is written
                    // before the stream closes. The status is parsed from the string, so a
                    // non-numeric status throws inside the handler.
                    exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                });
                server.start();
            }
            httpBase = "http://127.0.0.1:" + http.getAddress().getPort();
            httpsBase = "https://127.0.0.1:" + https.getAddress().getPort();
        } catch (Exception e) {
            // Any setup failure fails class initialisation, so every test in this JVM fails.
            throw new IllegalStateException(e);
        }
        // These are set after the servers start so the URLs carry their real ports. The map URL
        // keeps {lat} and {lon} placeholders, which PagesTest shows being filled as
        // /map/52.5/13.25.
        System.setProperty("pokealarm.update.url", httpBase + "/update");
        System.setProperty("pokealarm.map.url", httpsBase + "/map/{lat}/{lon}");
    }

    /** A self-signed certificate for 127.0.0.1, made by the JDK's keytool and trusted by this JVM. */
    private static SSLContext localSslContext() throws Exception {
        // Only the temp file's unique path is kept. The empty file is deleted so keytool creates
        // the keystore at that path.
        File store = File.createTempFile("local", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "local", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore serves as the trust store, so clients using this context accept the
        // self-signed certificate.
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // Making this the default factory for HttpsURLConnection lets the app's HTTPS calls pass
        // certificate checks against the local server.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    Application app;

    @Before
    public void resetProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each pair names a class and the static field holding its singleton. Nulling the field
        // makes the next getInstance build a new instance. A renamed field makes every test fail
        // here with NoSuchFieldException.
        for (String[] field : new String[][] {{"PokemonAlert", "mPokemonAlert"}, {"PokemonLocator", "mPokemonLocator"},
                {"LocationTracker", "instance"}, {"PokeApi", "mPokeApi"}, {"PokeDex", "mPokeDex"},
                {"PokemonFilter", "mPokeFilter"}}) {
            Field f = Class.forName("com.rennevex.pokealarm." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The static first-zoom flag is set back to true before each test, so one test's camera
        // state never carries into the next.
        Field firstZoom = PokeMap.class.getDeclaredField("mFirstZoom");
        firstZoom.setAccessible(true);
        firstZoom.set(null, true);
        PAGES.clear();
        HITS.set(0);
        // commit rather than apply writes the values before the test body runs. The stored account
        // lets PokeApi log in without signing up. PokeApiTest clears it to exercise sign-up, and
        // the 100 m radius sets which spawns ScanTest expects to alert.
        prefs().edit().putString("username", "ash").putString("password", "pallet").putInt("alert_radius", 100).commit();
        // Grants fine location so the location code under test runs as if the user had allowed it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("PokeAlarm", Context.MODE_PRIVATE);
    }

    /** Makes the game's world the given JSON spawns. */
    static void world(String json) throws Exception {
        File file = File.createTempFile("world", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        // The file path goes into a system property that the game client reads its world from. A
        // later call replaces the world for later scans, and the file is removed when the JVM
        // exits.
        System.setProperty("pokegoapi.world", file.getPath());
    }

    private long mFixTime = System.currentTimeMillis();

    /** A GPS fix, a minute after the last one so that a 30 s request interval lets it through. */
    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Each fix is stamped 60000 ms after the previous one, counting from when the test object
        // was made. Elapsed realtime is set to the same moment in nanoseconds.
        location.setTime(mFixTime += 60000);
        location.setElapsedRealtimeNanos(mFixTime * 1000000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling the main looper delivers the location to listeners before fix returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time so work posted from background
        // threads runs. Returns false after 20 s, so the caller's assertTrue fails instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }
}
