/*
 * Checks how the server describes packages and answers SOAP calls. Most calls go through the PHP
 * clients that the server generates: php writes them to temp files, loads them, runs a snippet
 * with the php command, and the test compares what the snippet prints. Wire-level rules, such as
 * the SOAPAction quoting, unknown methods and whitespace between array items, are checked with raw
 * envelopes sent through request. The sample jar is uploaded once before all tests.
 */
package net.cyvano.tinyws.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Package descriptions and SOAP calls, made through the PHP client that TinyWS generates.
 */
public class SoapIT extends TinyWSTestSupport {

    /**
     * Endpoint of the Sample class; the WSDL must give BASE plus this path as its location.
     */
    private static final String SAMPLE_URL = "servlet/tinyws.sample.Sample";

    @BeforeClass
    public static void upload() throws Exception {
        uploadSample();
    }

    /** Runs PHP code with the generated clients of the sample and management packages loaded. */
    private static String php(String code) throws Exception {
        // Both clients are loaded into every script, so snippets can use Sample and TinyWSUploader
        // alike.
        StringBuilder script = new StringBuilder();
        for (String pkg : new String[] { "tinyws.sample", "net.cyvano.tinyws" }) {
            File client = File.createTempFile("client", ".php");
            client.deleteOnExit();
            Files.write(client.toPath(), get("servlet/" + pkg + "?php").bytes);
            script.append("require '").append(client).append("';");
        }
        // Error output is merged into standard output so that a PHP failure shows up in the
        // assertion message.
        Process php = new ProcessBuilder("php", "-r", script + code).redirectErrorStream(true).start();
        // The output is read before waitFor; waiting first could block on a full pipe.
        String out = new String(readAll(php.getInputStream())).trim();
        assertEquals(out, 0, php.waitFor());
        return out;
    }

    private static byte[] envelope(String method, String arguments) {
        // The namespace matches the urn:tinyws.sample target namespace of the WSDL; the method
        // element wraps one element per argument.
        return ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + method
                + " xmlns=\"urn:tinyws.sample\">" + arguments + "</" + method + "></soap:Body></soap:Envelope>")
                .getBytes();
    }

    @Test
    public void packageIsDescribedAsXmlWsdlAndPhp() throws Exception {
        String xml = get("servlet/tinyws.sample").body;
        assertTrue(xml, xml.contains("<package doc=\"Sample: Sample application of the integration tests\""));
        // The nested Person class is described as a struct named after the outer and inner class
        // joined by an underscore.
        assertTrue(xml, xml.contains("<struct name=\"Sample_Person\" namespace=\"tns\" type=\"Sample_Person\">"));
        String wsdl = get("servlet/tinyws.sample?wsdl").body;
        assertTrue(wsdl, wsdl.contains("xmlns:tns=\"urn:tinyws.sample\""));
        assertTrue(wsdl, wsdl.contains("location=\"" + BASE + SAMPLE_URL + "\""));
        assertTrue(get("servlet/tinyws.sample?php").body.contains("class Sample"));
    }

    @Test
    public void twoPackagesAreDescribedAtOnce() throws Exception {
        atOnce(n -> {
            // Even requests ask for the sample package and odd ones for the management package;
            // each WSDL must name only its own namespace, so descriptions built at the same time
            // do not leak into each other.
            String pkg = n % 2 == 0 ? "tinyws.sample" : "net.cyvano.tinyws";
            String wsdl = get("servlet/" + pkg + "?wsdl").body;
            assertTrue(wsdl, wsdl.contains("xmlns:tns=\"urn:" + pkg + "\""));
            assertFalse(wsdl, wsdl.contains("xmlns:tns=\"urn:" + (n % 2 == 0 ? "net.cyvano.tinyws" : "tinyws.sample")));
        });
    }

    @Test
    public void managementInterfaceUploadsListsDownloadsAndDeletes() throws Exception {
        byte[] jar = jar("tinyws/extra");
        // The jar is written to a temp file because the PHP snippet reads it with
        // file_get_contents.
        File file = File.createTempFile("extra", ".jar");
        file.deleteOnExit();
        Files.write(file.toPath(), jar);
        // Each loop polls up to 100 times, 200 ms apart, for up to 20 s, because the list changes
        // only after the asynchronous reload. The output is three space-separated fields: the list
        // after upload, the MD5 of the download and the list after delete.
        String[] out = php("$u = new TinyWSUploader();"
                + "$u->uploadApplication('extra.jar', file_get_contents('" + file + "'), true);"
                + "for ($i = 0; $i < 100 && !in_array('extra.jar', $u->listApplications()); $i++) usleep(200000);"
                + "echo implode(',', $u->listApplications()), ' ', md5($u->downloadApplication('extra.jar')), ' ';"
                + "$u->deleteApplication('extra.jar');"
                + "for ($i = 0; $i < 100 && in_array('extra.jar', $u->listApplications()); $i++) usleep(200000);"
                + "echo implode(',', $u->listApplications());").split(" ");
        assertTrue(out[0], out[0].contains("extra.jar") && out[0].contains(SAMPLE_JAR));
        // Formats the digest as 32 zero-padded lowercase hex digits, as PHP's md5 prints it, so
        // the download must equal the uploaded bytes.
        assertEquals(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jar))), out[1]);
        assertFalse(out[2], out[2].contains("extra.jar"));
    }

    @Test
    public void baseTypesArraysAndEnums() throws Exception {
        // 2 + 3 gives 5, the array comes back reversed, and next('BLUE') wraps round to RED.
        assertEquals("5 c,b,a RED", php("$s = new Sample(); echo $s->add(2, 3), ' ',"
                + " implode(',', $s->reverse(array('a', 'b', 'c'))), ' ', $s->next('BLUE');"));
    }

    @Test
    public void arraysOfPrimitivesWithIndentedItems() throws Exception {
        // The line breaks and indents between items must be ignored: 2 and 3 give exactly two
        // results, 4 and 9.
        Answer answer = request(SAMPLE_URL, "text/xml",
                envelope("squares", "<numbers>\n  <int>2</int>\n  <int>3</int>\n</numbers>"), "SOAPAction", "\"squares\"");
        assertEquals(answer.body, 200, answer.status);
        assertTrue(answer.body, answer.body.contains("<squaresResult><int>4</int><int>9</int></squaresResult>"));
    }

    @Test
    public void structsBothWays() throws Exception {
        // The struct goes both ways: the name comes back upper-cased and the age, a bean property,
        // goes from 41 to 42.
        assertEquals("ANN 42", php("$p = (new Sample())->birthday(array('name' => 'ann', 'age' => 41));"
                + " echo $p->name, ' ', $p->age;"));
    }

    @Test
    public void datesBothWays() throws Exception {
        // Sending a date with a +01:00 offset and getting back exactly 86400 seconds more shows
        // the date survives both conversions.
        assertEquals("86400", php("$d = '2026-12-11T10:00:00+01:00';"
                + " echo strtotime((new Sample())->nextDay($d)) - strtotime($d);"));
    }

    @Test
    public void datesOfConcurrentCalls() throws Exception {
        atOnce(n -> {
            // Days run from 1 to 27, so day + 1 is at most 28 and stays in February 2026, which
            // has 28 days; concurrent calls check that dates are parsed and formatted per request.
            int day = 1 + n % 27;
            Answer answer = request(SAMPLE_URL, "text/xml",
                    envelope("nextDay", "<date>2026-02-" + String.format("%02d", day) + "T12:00:00+00:00</date>"),
                    "SOAPAction", "\"nextDay\"");
            assertTrue(answer.body, answer.body.contains(
                    "<nextDayResult>2026-02-" + String.format("%02d", day + 1) + "T"));
        });
    }

    @Test
    public void exceptionsReachTheCallerAsFaults() throws Exception {
        // The exception thrown by fail reaches PHP as a SoapFault that carries its message.
        assertEquals("SoapFault boom", php("try { (new Sample())->fail('boom'); }"
                + " catch (SoapFault $f) { echo get_class($f), ' ', $f->getMessage(); }"));
    }

    @Test
    public void soapActionMustBeQuoted() throws Exception {
        // An unquoted SOAPAction is refused with status 500 and a fault; the same call with quotes
        // returns 3.
        Answer answer = request(SAMPLE_URL, "text/xml", envelope("add", "<a>1</a><b>2</b>"), "SOAPAction", "add");
        assertEquals(500, answer.status);
        assertTrue(answer.body, answer.body.contains("<faultstring>Invalid SOAPAction header</faultstring>"));

        answer = request(SAMPLE_URL, "text/xml", envelope("add", "<a>1</a><b>2</b>"), "SOAPAction", "\"add\"");
        assertEquals(200, answer.status);
        assertTrue(answer.body, answer.body.contains("<addResult>3</addResult>"));
    }

    @Test
    public void unknownMethodIsAFault() throws Exception {
        Answer answer = request(SAMPLE_URL, "text/xml", envelope("nosuch", ""), "SOAPAction", "\"nosuch\"");
        assertEquals(500, answer.status);
        assertTrue(answer.body, answer.body.contains("<soap:Fault>"));
        // The fault names the unknown method with its full class name.
        assertTrue(answer.body, answer.body.contains("Unknown method: tinyws.sample.Sample.nosuch"));
    }
}
