/*
 * Drives the admin pages over HTTP against a running server. The sample jar is uploaded once
 * before all tests, so the pages always have a package to show. Tests that change the config or
 * the stored applications undo the change afterwards, and they use waitFor because the server
 * reloads asynchronously. The invalid-config test also reads the config table directly, to prove
 * that a rejected form left the stored values alone.
 */
package net.cyvano.tinyws.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin pages: setup, config, applications, packages and status.
 */
public class PagesIT extends TinyWSTestSupport {

    @BeforeClass
    public static void upload() throws Exception {
        uploadSample();
    }

    @Test
    public void setupShowsTheSqlAndRunsEachStatement() throws Exception {
        String page = get("setup").body;
        assertTrue(page, page.contains("name=\"sql\""));
        assertTrue(page, page.contains("CREATE TABLE tinywscfg"));

        // One statement per line; the first succeeds and the second fails, and the page reports a
        // result for each.
        page = post("setup", "sql", "SELECT 1;\nSELECT * FROM nosuchtable;\n").body;
        assertTrue(page, page.contains("<td>OK</td>"));
        // This is the database's own error text for a missing table.
        assertTrue(page, page.contains("nosuchtable' doesn't exist"));
    }

    @Test
    public void configIsShownSavedAndReloaded() throws Exception {
        assertTrue(get("config").body.contains("value=\"225.66.66.66\""));
        try {
            // With a helo period of 3000, a timeout of 9001 is valid; the status page shows it in
            // milliseconds once it is reloaded.
            String page = postConfig("225.66.66.66", "9001").body;
            assertFalse(page, page.contains("Error"));
            waitFor("status", "9001ms");
        } finally {
            // Puts back the 9000 ms that the other tests expect.
            postConfig("225.66.66.66", "9000");
            waitFor("status", "9000ms");
        }
    }

    @Test
    public void invalidConfigIsShownAndNotSaved() throws Exception {
        // A timeout of 1000 is below the helo period of 3000, so the form is shown again with the
        // rejected value in it.
        String page = postConfig("225.66.66.66", "1000").body;
        assertTrue(page, page.contains("Cluster Peer Timeout must be greater than Cluster Helo Period!"));
        assertTrue(page, page.contains("value=\"1000\""));

        page = postConfig("127.0.0.1", "9000").body;
        assertTrue(page, page.contains("Must reside in the multicast range"));
        assertTrue(page, page.contains("value=\"127.0.0.1\""));

        // Sorted by name, mcastGroup comes before mcastTimeout, so the first row holds the group
        // and the second the timeout.
        try (Connection db = db();
                ResultSet rs = db.createStatement().executeQuery(
                        "SELECT name, value FROM tinywscfg WHERE name IN ('mcastTimeout', 'mcastGroup') ORDER BY name")) {
            rs.next();
            assertEquals("225.66.66.66", rs.getString(2));
            rs.next();
            assertEquals("9000", rs.getString(2));
        }
    }

    private static Answer postConfig(String group, String timeout) throws Exception {
        // Only the group and timeout vary; the port 6666 is the one ClusterIT listens on, and the
        // helo period of 3000 sets the lower bound for the timeout.
        return post("config", "soapEndpoint", "", "mcastGroup", group, "mcastPort", "6666", "mcastTtl", "1",
                "mcastHelo", "3000", "mcastTimeout", timeout);
    }

    @Test
    public void applicationsAreListedDownloadedAndDeleted() throws Exception {
        assertTrue(get("applications").body.contains("applications?" + SAMPLE_JAR));
        // Naming a jar in the query string downloads it, and its bytes must match the upload
        // exactly.
        assertArrayEquals(sampleJar(), get("applications?" + SAMPLE_JAR).bytes);

        String page = postApplications("extra.jar", jar("tinyws/extra"), "overwrite", "1").body;
        // The list offers a delete checkbox named "del" plus the file name.
        assertTrue(page, page.contains("name=\"delextra.jar\""));
        // The nested class is listed as Extra_Nested once the jar is loaded.
        waitFor("packages", "Class Extra_Nested");

        // A post without a jar part only deletes; the sample must stay listed.
        page = postApplications(null, null, "delextra.jar", "1").body;
        assertFalse(page, page.contains("extra.jar"));
        assertTrue(page, page.contains(SAMPLE_JAR));
    }

    @Test
    public void applicationErrorsAreShown() throws Exception {
        // Without the overwrite field, an existing name is refused.
        assertTrue(postApplications(SAMPLE_JAR, sampleJar()).body.contains(SAMPLE_JAR + ": file exists"));
        assertTrue(postApplications("bad name.jar", sampleJar()).body.contains("Invalid filename: bad name.jar"));
        // copy.jar holds the same classes as the sample, so its classes clash and the jar is
        // refused; the last check proves it was not stored.
        assertTrue(postApplications("copy.jar", sampleJar()).body.contains("Duplicate class tinyws.sample."));
        assertTrue(get("applications?nosuch.jar").body.contains("No such application: nosuch.jar"));
        assertFalse(get("applications").body.contains("copy.jar"));
    }

    @Test
    public void packagesListsPublishedMethodsAndDescriptions() throws Exception {
        String page = get("packages").body;
        assertTrue(page, page.contains("Package tinyws.sample"));
        assertTrue(page, page.contains("Sample: Sample application of the integration tests"));
        assertTrue(page, page.contains("<b>add</b>(int a, int b): Adds two numbers"));
        assertTrue(page, page.contains("href=\"servlet/tinyws.sample?wsdl\""));
        assertTrue(page, page.contains("Class TinyWSUploader"));
    }

    @Test
    public void pagesAreRenderedAtOnce() throws Exception {
        String[] pages = { "status", "packages", "config", "setup" };
        // The 200 requests cycle through the four pages, 50 times each; a page ending in </html>
        // with its own heading shows it was rendered whole and not mixed with another.
        atOnce(n -> {
            String page = get(pages[n % pages.length]).body;
            assertTrue(page, page.contains("<h1>TinyWS " + pages[n % pages.length] + "</h1>"));
            assertTrue(page, page.trim().endsWith("</html>"));
        });
    }

    @Test
    public void statusShowsServerAndCluster() throws Exception {
        String page = get("status").body;
        assertTrue(page, page.contains("<td>TinyWS version</td><td>2.2</td>"));
        assertTrue(page, page.contains("<td>Multicast group</td><td>225.66.66.66</td>"));
        // At least the sample package must be loaded.
        assertFalse(page, page.contains("<td>Loaded packages</td><td>0</td>"));
        assertTrue(page, page.contains("<h2>Cluster members</h2>"));
        assertTrue(page, page.contains("<h2>Parameters</h2>"));
    }
}
