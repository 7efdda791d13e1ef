/*
 * Runs as a JUnit rule: before() opens an HTTP server on localhost:8080 for each test, and after()
 * stops it. Each request's decoded query parameters, plus its path, are appended to a shared list,
 * and the status and body set through answer() for that path are returned. Tests call answer()
 * before the app sends, then await() to poll until the n-th query to a path exists. While waiting,
 * waitFor runs the Robolectric main looper so the app's reply handlers execute. The handler thread
 * and the test thread share the answers and queries through one monitor.
 */
package intime.executiveapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

/**
 * The server the app's URLs point at (localhost:8080), for the tests: records each query and
 * answers the status and body set for its path (200 and an empty body otherwise). A test rule: it
 * runs for each test.
 */
class TestServer extends ExternalResource {
    private HttpServer server;
    /**
     * Maps a path to a pair of status (Integer) and body (String); a path with no entry gets 200
     * and an empty body.
     */
    private final Map<String, Object[]> answers = new HashMap<>();
    /**
     * Every request in arrival order, across all paths; each map holds its parameters plus a
     * "path" entry used for filtering.
     */
    private final List<Map<String, String>> queries = new ArrayList<>();
    /** While set, answers wait until it is counted down. */
    volatile CountDownLatch gate;

    @Override
    protected void before() throws IOException {
        // Binds the fixed port the app's URLs use, so before() fails if the port is already taken.
        // A backlog of 0 lets the system choose.
        server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
        // A single context on "/" catches every path.
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            query.put("path", exchange.getRequestURI().getPath());
            String raw = exchange.getRequestURI().getRawQuery();
            // A request without a query string records only its path.
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                // The limit of 2 keeps any later '=' in the value: "a=b=c" gives a → "b=c", and
                // "flag" gives flag → "".
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            Object[] answer;
            // Inside the lambda, this is the TestServer, so this block shares the monitor with
            // answer() and queries().
            synchronized (this) {
                queries.add(query);
                // The answer is picked when the request arrives, so a later answer() call affects
                // only later requests.
                answer = answers.getOrDefault(query.get("path"), new Object[]{200, ""});
            }
            try {
                // The wait happens outside the lock, so tests can still read queries and set
                // answers while a response is held back.
                if (gate != null) gate.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the response is still sent.
                Thread.currentThread().interrupt();
            }
            byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
            // An empty body passes length 0, which HttpServer treats as chunked with any length;
            // closing the stream ends it.
            exchange.sendResponseHeaders((Integer) answer[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Replaces any earlier answer for the same path.
     */
    synchronized void answer(String path, int status, String body) {
        answers.put(path, new Object[]{status, body});
    }

    /**
     * Returns a new list, so callers can read it without holding the lock while the handler keeps
     * appending.
     */
    synchronized List<Map<String, String>> queries(String path) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> query : queries) {
            if (query.get("path").equals(path)) found.add(query);
        }
        return found;
    }

    /** Waits for the count-th query to path and returns it. */
    Map<String, String> await(String path, int count) {
        // count is 1-based: count 2 waits for the second query to path, not the latest.
        waitFor(() -> queries(path).size() >= count);
        return queries(path).get(count - 1);
    }

    @Override
    protected void after() {
        // Releases any handler still held by the gate before the server stops.
        if (gate != null) gate.countDown();
        // A delay of 0 stops at once, freeing port 8080 for the next test's before().
        server.stop(0);
    }

    /** Runs the main looper, where the app's answers arrive, until done holds. */
    static void waitFor(BooleanSupplier done) {
        // At most 1000 rounds of a looper pass plus a 10 ms sleep, about ten seconds, and fewer if
        // done holds early.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Runs the tasks that background threads have posted to the main looper, where the app
            // handles its HTTP replies.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final check, so a condition that became true during the last sleep still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    static String text(Activity activity, int id) {
        // A missing view or one that is not a TextView makes this throw instead of returning text.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
