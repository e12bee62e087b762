/*
 * Static helpers shared by the integration tests: HTTP requests against the server at BASE, form
 * and multipart encodings, jars built from the compiled test classes, polling of pages, concurrent
 * runs, and JDBC connections to the server's database. request is the single path every HTTP
 * helper goes through, and it returns status, raw bytes and text together. The server reloads
 * asynchronously, so tests change state and then call waitFor on a page that shows the change.
 */
package net.cyvano.tinyws.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * HTTP, jar and database helpers for the integration tests against a running TinyWS.
 */
public abstract class TinyWSTestSupport {

    /**
     * Paths are appended without a separator, so the URL given in the tinyws.url property must end
     * with a slash.
     */
    static final String BASE = System.getProperty("tinyws.url", "http://localhost:8080/");
    static final String SAMPLE_JAR = "tinyws-sample.jar";

    /** An HTTP answer. */
    static final class Answer {
        final int status;
        final byte[] bytes;
        /**
         * Decoded with the platform charset; bytes keeps the exact data for binary downloads.
         */
        final String body;

        Answer(int status, byte[] bytes) {
            this.status = status;
            this.bytes = bytes;
            this.body = new String(bytes);
        }
    }

    /**
     * headers holds alternating names and values; Content-Type is only set when there is a body to
     * send.
     */
    static Answer request(String path, String contentType, byte[] body, String... headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            conn.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
        }
        int status = conn.getResponseCode();
        // For status 400 and above, HttpURLConnection's getInputStream throws, so the error stream
        // is read instead; it may be null, which readAll turns into an empty array.
        return new Answer(status, readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream()));
    }

    static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // A null stream gives an empty array.
        for (int n; is != null && (n = is.read(buffer)) >= 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static Answer get(String path) throws Exception {
        return request(path, null, null);
    }

    /** Posts a form of name/value pairs. */
    static Answer post(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            // Only values are URL-encoded; names are used as they stand, so ("sql", "SELECT 1;")
            // becomes "sql=SELECT+1%3B".
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return request(path, "application/x-www-form-urlencoded", form.toString().getBytes("UTF-8"));
    }

    /** Posts the applications form: the jar as newapp (when given), then name/value pairs. */
    static Answer postApplications(String jarName, byte[] jar, String... fields) throws Exception {
        // The parts are split on this boundary, so it must not occur inside the jar bytes or field
        // values.
        String boundary = "tinyws-test-boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The plain fields come first and the file part, when there is one, after them.
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                    + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        if (jar != null) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"newapp\"; filename=\""
                    + jarName + "\"\r\nContent-Type: application/java-archive\r\n\r\n").getBytes("UTF-8"));
            body.write(jar);
            body.write("\r\n".getBytes("UTF-8"));
        }
        // The closing boundary ends with "--", which marks the end of the form.
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return request("applications", "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    /** Packs the compiled test classes of one package into a jar. */
    static byte[] jar(String packageDir) throws Exception {
        // The package must be a directory on the file system, as in the compiled test classes.
        // listFiles is not recursive, but nested classes compile into the same directory and so
        // are packed too.
        File dir = new File(TinyWSTestSupport.class.getResource("/" + packageDir).toURI());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out)) {
            for (File file : dir.listFiles()) {
                JarEntry entry = new JarEntry(packageDir + "/" + file.getName());
                entry.setTime(file.lastModified()); // the same jar each time
                jar.putNextEntry(entry);
                jar.write(Files.readAllBytes(file.toPath()));
            }
        }
        return out.toByteArray();
    }

    static byte[] sampleJar() throws Exception {
        return jar("tinyws/sample");
    }

    /** Polls a page until it contains the text; the cluster reloads asynchronously. */
    static String waitFor(String path, String text) throws Exception {
        String body = "";
        // Polls every 200 ms for up to 20 s; the error shows the last body fetched.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            body = get(path).body;
            if (body.contains(text)) {
                return body;
            }
        }
        throw new AssertionError(path + " never showed " + text + ":\n" + body);
    }

    /** Makes sure the sample application is stored and loaded. */
    static void uploadSample() throws Exception {
        // The overwrite field lets this succeed whether or not an earlier run already stored the
        // jar.
        postApplications(SAMPLE_JAR, sampleJar(), "overwrite", "1");
        waitFor("packages", "tinyws.sample");
    }

    /** A request of a concurrent run; n counts the requests. */
    interface Job {
        void run(int n) throws Exception;
    }

    /** Runs 200 requests, 8 at a time; the first failure is thrown. */
    static void atOnce(Job job) throws Exception {
        // The 200 jobs get n from 0 to 199; results are awaited in submission order, so get throws
        // the failure of the lowest-numbered failed job, wrapped in an ExecutionException, and
        // shutdownNow interrupts the rest.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Object>> runs = new ArrayList<Future<Object>>();
        for (int i = 0; i < 200; i++) {
            final int n = i;
            runs.add(pool.submit(() -> {
                job.run(n);
                return null;
            }));
        }
        try {
            for (Future<Object> run : runs) {
                run.get();
            }
        } finally {
            pool.shutdownNow();
        }
    }

    static Connection db() throws Exception {
        // Opens the tinyws database on the local MariaDB server that holds the tinywscfg and
        // tinywsapp tables; the caller must close the connection.
        return DriverManager.getConnection("jdbc:mariadb://localhost:3306/tinyws", "root", "");
    }
}
