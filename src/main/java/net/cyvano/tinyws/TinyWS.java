package net.cyvano.tinyws;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

import net.cyvano.tinyws.annotation.TinyWSParams;
import net.cyvano.tinyws.cluster.McastReceiver;
import net.cyvano.tinyws.cluster.McastSender;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A minimal SOAP server. It uses no SOAP libraries, only the javax.xml
 * classes, the built-in DOM parser and XSL classes, and parses everything
 * manually.
 */
@SuppressWarnings("serial")
public class TinyWS extends HttpServlet {
    /**
     * TinyWS version.
     */
    private static final String TINYWS_VERSION = "2.2";

    /**
     * MIME content type for XML files.
     */
    private static final String CONTENT_TYPE_XML = "text/xml";

    /**
     * MIME content type for HTML files.
     */
    private static final String CONTENT_TYPE_HTML = "text/html";

    /**
     * MIME content type for PHP files.
     */
    private static final String CONTENT_TYPE_PHP = "text/plain";

    /**
     * MIME content type for all other files.
     */
    private static final String CONTENT_TYPE_JAR = "application/octet-stream";

    /**
     * SOAP endpoint path.
     */
    private static final String SERVLET_PATH = "servlet";

    /**
     * Jar file management path.
     */
    private static final String APPLICATIONS_PATH = "applications";

    /**
     * Status info path.
     */
    private static final String STATUS_PATH = "status";

    /**
     * Package list path.
     */
    private static final String PACKAGES_PATH = "packages";

    /**
     * Config management path.
     */
    private static final String CONFIG_PATH = "config";

    /**
     * DB init management path.
     */
    private static final String SETUP_PATH = "setup";

    /**
     * Bytes per MB.
     */
    private static final int TO_MB = 1024 * 1024;

    /**
     * Maximum size of a resource.
     */
    private static final int MAX_RESOURCE_SIZE = TO_MB;

    /**
     * XML DATETIME format.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * DATETIME formatter.
     */
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat(
            DATETIME_FORMAT);

    /**
     * Mcast sender of cfg/app updates (and pings).
     */
    private McastSender _mcastSend;

    /**
     * Mcast receiver of cfg/app updates (and pings).
     */
    private McastReceiver _mcastRecv;

    /**
     * Last cluster config updater.
     */
    private String _lastCfgUpdater = "";

    /**
     * Last cluster apps updater.
     */
    private String _lastAppsUpdater = "";

    /**
     * VM handle.
     */
    private Runtime runtime;

    /**
     * Database access.
     */
    private TinyWSDB db;

    /**
     * Reloadable configuration (cached from DB).
     */
    private TinyWSConfig _config;

    /**
     * The current application (contains methods, types and classes).
     */
    private TinyWSLoader loader;

    /**
     * Used to upload new applications.
     */
    private TinyWSUploader _uploader;

    /**
     * Handle to servlet context.
     */
    private ServletContext servletContext;

    /**
     * Servlet context path.
     */
    private String contextPath;

    /**
     * The WSDL stylesheet file content.
     */
    private Document wsdlXsl;

    /**
     * The PHP stylesheet file content.
     */
    private Document phpXsl;

    /**
     * The HTML stylesheet transformer.
     */
    private Transformer htmlXsl;

    /**
     * Servlet context attributes for status.
     */
    private ArrayList<String[]> attributes;

    /**
     * Servlet init params for status.
     */
    private ArrayList<String[]> parameters;

    /**
     * Servlet init date for status.
     */
    private Date initDate;

    /**
     * Logs a last seen cluster member address as cfg updater.
     * 
     * @param hostaddress host address of cluster member
     */
    public final void setLastCfgUpdater(final String hostaddress) {
        // Recorded for display on the status page only.
        _lastCfgUpdater = hostaddress;
    }

    /**
     * Logs a last seen cluster member address as apps updater.
     * 
     * @param hostaddress host address of cluster member
     */
    public final void setLastAppsUpdater(final String hostaddress) {
        _lastAppsUpdater = hostaddress;
    }

    /**
     * Reloads applications.
     * 
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    public final synchronized void reloadApps() throws Exception {
        _uploader.loadFromDB();
        this.loader = _uploader.getLoader();
    }

    /**
     * Reloads config.
     * 
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    public final synchronized void reloadConfig() throws Exception {
        _config.loadFromDB();
    }

    /**
     * Loads internal resources (our stylesheets).
     * 
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void loadResources() throws Exception {
        wsdlXsl = TinyWSXml.newDocument(loadResource("wsdl.xsl"));
        phpXsl = TinyWSXml.newDocument(loadResource("php.xsl"));
        htmlXsl = TinyWSXml.newTransformer(loadResource("html.xsl"));
    }

    /**
     * Loads and returns a resource.
     * 
     * @param name
     *            resource name
     * @return byte array
     * @throws IOException
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final byte[] loadResource(final String name) throws IOException {
        // getResourceAsStream needs a path starting with "/", relative to the web application
        // root.
        InputStream stream = servletContext.getResourceAsStream("/" + name);
        if (stream == null) {
            throw new IOException("Resource " + name + " not found");
        }

        // A stylesheet larger than MAX_RESOURCE_SIZE, which is 1 MB, is rejected.
        return TinyWSLoader.readInputStreamIntoByteArray(stream, "Resource "
                + name, MAX_RESOURCE_SIZE);
    }

    /**
     * Restarts the Mcast send and receive threads.
     * 
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    public final synchronized void restartMcast() throws Exception {
        // The old threads are closed before new ones are created, and the new ones read the
        // current _config.
        stopMcast();
        startMcast();
    }

    /**
     * Creates and starts the Mcast send and receive threads.
     * 
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void startMcast() throws Exception {
        _mcastRecv = new McastReceiver(this, _config);
        _mcastSend = new McastSender(this, _config);
        _mcastRecv.start();
        _mcastSend.start();
    }

    /**
     * Tries to stop the Mcast send and receive threads.
     */
    private final void stopMcast() {
        _mcastSend.close();
        _mcastRecv.close();
    }

    /**
     * Returns our public endpoint URL.
     * 
     * @param req
     *            user request
     * @return endpoint URL
     */
    private final String getEndpoint(final HttpServletRequest req) {
        String endpoint;
        URL soapEndpoint = _config.getSoapEndpoint();
        if (soapEndpoint == null) {
            // With no configured endpoint, the URL is built from the request's scheme, host, port
            // and context path, so it reflects how this request reached the server.
            endpoint = req.getScheme() + "://" + req.getServerName() + ":"
                    + req.getServerPort() + contextPath;
        } else {
            endpoint = soapEndpoint.toString();
        }
        // Ensures exactly one slash before the servlet path, whether or not the configured URL
        // ends with one.
        if (!(endpoint.endsWith("/"))) {
            endpoint = endpoint + "/";
        }
        endpoint = endpoint + SERVLET_PATH;
        return endpoint;
    }

    /**
     * Shuts down the servlet and cluster membership.
     */
    @Override
    public void destroy() {
        stopMcast();
    }

    /**
     * Initializes the servlet.
     */
    @Override
    public final void init() throws ServletException {
        runtime = Runtime.getRuntime();
        initDate = new Date();
        servletContext = getServletContext();
        contextPath = servletContext.getContextPath();

        // save all attributes out of servletContext
        attributes = new ArrayList<String[]>();
        Enumeration<String> attributeNames = servletContext.getAttributeNames();
        while (attributeNames.hasMoreElements()) {
            String s = attributeNames.nextElement();
            // This is a snapshot taken at init. Attributes set or changed later do not appear on
            // the status page.
            attributes.add(new String[] { s,
                    servletContext.getAttribute(s).toString() });
        }

        // save all servlet parameters out of servletConfig
        parameters = new ArrayList<String[]>();
        Enumeration<String> parameterNames = getInitParameterNames();
        while (parameterNames.hasMoreElements()) {
            String s = parameterNames.nextElement();
            parameters.add(new String[] { s, getInitParameter(s) });
        }

        // The order matters. The config and uploader both need db, and the loader comes from the
        // uploader. startMcast runs last because it needs _config, and any failure aborts the
        // servlet's start.
        try {
            db = new TinyWSDB();
            _config = new TinyWSConfig(db);
            _uploader = new TinyWSUploader(db);
            loader = _uploader.getLoader();
            loadResources();
            startMcast();
        } catch (Exception e) {
            log("TinyWS init failed :-(", e);
            throw new ServletException(e);
        }
    }

    /**
     * Returns the last part of the servlet's path.
     * 
     * @param req
     *            user request
     * @return last part of servlet path
     */
    private static final String getServletPath(final HttpServletRequest req) {
        String servletPath = req.getServletPath();
        // getServletPath usually starts with "/", so "/status" becomes "status" to match the path
        // constants.
        if (servletPath.startsWith("/")) {
            return servletPath.substring(1);
        } else {
            return servletPath;
        }
    }

    /**
     * Renders a package's information as XML, WSDL or PHP to output stream.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showPackage(final HttpServletRequest req,
            final HttpServletResponse resp, final OutputStream os)
            throws Exception {
        String contentType = CONTENT_TYPE_XML;
        Document xsl = null;
        String query = req.getQueryString();
        if (query != null) {
            // Matching is case-insensitive, so "WSDL" and "wsdl" both select the WSDL stylesheet.
            // Any other query gives the package's plain XML.
            query = query.toLowerCase();
            if ("wsdl".equals(query)) {
                xsl = wsdlXsl;
            }
            if ("php".equals(query)) {
                xsl = phpXsl;
                contentType = CONTENT_TYPE_PHP;
            }
        }
        resp.setContentType(contentType);

        // find package in URI
        String packageName = req.getRequestURI();
        // The package name is the last path segment of the URI.
        int i = packageName.lastIndexOf('/');
        if (i != -1) {
            packageName = packageName.substring(i + 1);
        }

        Transformer tr;
        if (xsl == null) {
            tr = TinyWSXml.newTransformer();
        } else {
            // patch XSL with user's package name, one request at a time
            synchronized (xsl) {
                // This relies on the stylesheet's last top-level node being its root element. A
                // trailing comment or processing instruction would break the cast.
                Element ns = (Element) xsl.getLastChild();
                ns.setAttribute("xmlns:tns",
                        TinyWSLoader.packageNameToNamespaceUri(packageName));
                tr = TinyWSXml.newTransformer(xsl);
            }

            tr.setParameter("package",
                    TinyWSLoader.packageNameToNamespaceUri(packageName));
        }
        tr.setParameter("endpoint", getEndpoint(req));

        TinyWSXml.transform(loader.getXmlForPackage(packageName), tr, os);
    }

    /**
     * Renders status information as HTML to output stream.
     * 
     * @param req
     *            user request
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showStatus(final HttpServletRequest req,
            final HttpServletResponse resp, final OutputStream os)
            throws Exception {
        resp.setContentType(CONTENT_TYPE_HTML);

        ArrayList<String[]> clusterPeers = _mcastRecv.getPeers();

        // info table
        ArrayList<String[]> infos = new ArrayList<String[]>();
        infos.add(new String[] { "TinyWS version", TINYWS_VERSION });
        infos.add(new String[] { "Startup", initDate.toString() });
        infos.add(new String[] { "Server info", servletContext.getServerInfo() });
        infos.add(new String[] { "API version",
                servletContext.getMajorVersion() + "."
                        + servletContext.getMinorVersion() });
        infos.add(new String[] { "#CPU",
                String.valueOf(runtime.availableProcessors()) });
        infos.add(new String[] {
                "Operating system",
                System.getProperty("os.name") + " "
                        + System.getProperty("os.version") + " "
                        + System.getProperty("os.arch") });
        infos.add(new String[] { "Servlet name", getServletName() });
        infos.add(new String[] { "Servlet info", getServletInfo() });
        infos.add(new String[] { "Context path", contextPath });
        infos.add(new String[] { "Servlet context name",
                servletContext.getServletContextName() });
        infos.add(new String[] { "Hostname", InetAddress.getLocalHost()
                .getHostName() });
        infos.add(new String[] { "Current time", new Date().toString() });
        infos.add(new String[] { "URL to TinyWS", getEndpoint(req) });
        // Integer division truncates, so 1572864 bytes shows as "1MB".
        infos.add(new String[] { "Max memory",
                String.valueOf(runtime.maxMemory() / TO_MB) + "MB" });
        infos.add(new String[] { "Total memory",
                String.valueOf(runtime.totalMemory() / TO_MB) + "MB" });
        infos.add(new String[] { "Free memory",
                String.valueOf(runtime.freeMemory() / TO_MB) + "MB" });
        infos.add(new String[] { "Loaded packages",
                String.valueOf(loader.getPackagesCount()) });
        infos.add(new String[] { "Loaded classes",
                String.valueOf(loader.getClassesCount()) });
        infos.add(new String[] { "Loaded methods",
                String.valueOf(loader.getMethodsCount()) });
        infos.add(new String[] { "Loaded types",
                String.valueOf(loader.getTypesCount()) });
        infos.add(new String[] { "Multicast group",
                _config.getMcastGroup().getHostAddress() });
        infos.add(new String[] { "Multicast port",
                String.valueOf(_config.getMcastPort()) });
        infos.add(new String[] { "Multicast ttl",
                String.valueOf(_config.getMcastTtl()) + " hop(s)" });
        infos.add(new String[] { "Cluster helo period",
                String.valueOf(_config.getMcastHelo()) + "ms" });
        infos.add(new String[] { "Cluster peer timeout",
                String.valueOf(_config.getMcastTimeout()) + "ms" });
        infos.add(new String[] { "#Cluster members",
                String.valueOf(clusterPeers.size()) });
        infos.add(new String[] { "Last cluster update (config)", _lastCfgUpdater });
        infos.add(new String[] { "Last cluster update (applications)", _lastAppsUpdater });

        Document doc = TinyWSXml.newDocument();
        Element statusElem = doc.createElement(STATUS_PATH);
        doc.appendChild(statusElem);

        TinyWSXml.makeXmlTable(statusElem, infos, "Info");

        // cluster membership info table
        TinyWSXml.makeXmlTable(statusElem, clusterPeers, "Cluster members");

        // servlet config attributes
        TinyWSXml.makeXmlTable(statusElem, attributes, "Attributes");

        // servlet config init parameters
        TinyWSXml.makeXmlTable(statusElem, parameters, "Parameters");

        TinyWSXml.transform(doc, htmlXsl, os);
    }

    /**
     * Lists all WSDL/PHP links to installed packages to output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showPackages(final HttpServletResponse resp,
            final OutputStream os) throws Exception {
        resp.setContentType(CONTENT_TYPE_HTML);
        TinyWSXml.transform(loader.getXmlForAllPackages(), htmlXsl, os);
    }

    /**
     * Lists all application JARs and a form to install a new application JAR to
     * output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @param error
     *            message
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showApplications(final HttpServletResponse resp,
            final OutputStream os, final String error) throws Exception {
        resp.setContentType(CONTENT_TYPE_HTML);

        Document doc = TinyWSXml.newDocument();
        Element applicationsElem = doc.createElement(APPLICATIONS_PATH);
        doc.appendChild(applicationsElem);

        if (error != null) {
            Element elem = doc.createElement("error");
            applicationsElem.appendChild(elem);
            elem.appendChild(doc.createTextNode(error));
        }

        String[] applications = new TinyWSUploader(db).listApplications();
        // The apps element is left out entirely when no application is installed.
        if (applications.length > 0) {
            Element appsElem = doc.createElement("apps");
            applicationsElem.appendChild(appsElem);
            for (String application : applications) {
                Element appElem = doc.createElement("app");
                appsElem.appendChild(appElem);
                appElem.appendChild(doc.createTextNode(application));
            }
        }

        TinyWSXml.transform(doc, htmlXsl, os);
    }

    /**
     * Lists the applications, or sends the application JAR named in the query
     * string, to output stream.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showApplications(final HttpServletRequest req,
            final HttpServletResponse resp, final OutputStream os)
            throws Exception {
        String application = req.getQueryString();
        if (application == null) {
            // show applications
            showApplications(resp, os, null);
        } else {
            // render application
            if (application.startsWith("?")) {
                application = application.substring(1);
            }
            downloadApplication(resp, os, application);
        }
    }

    /**
     * Sends a JAR installed in the DB to output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @param application
     *            to deliver
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void downloadApplication(final HttpServletResponse resp,
            final OutputStream os, final String application) throws Exception {
        byte[] appData;
        try {
            appData = _uploader.downloadApplication(application);
        } catch (Exception e) {
            // A failed download falls back to the HTML application list with the error. The JAR
            // headers below are set only after success, so this path keeps the HTML type.
            showApplications(resp, os, e.getMessage());
            return;
        }
        resp.setContentType(CONTENT_TYPE_JAR);
        resp.setHeader("Content-Disposition", "attachment; filename="
                + application);
        os.write(appData);
    }

    /**
     * Sends the given configuration to output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @param config
     *            to render
     * @param error
     *            message
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showConfig(final HttpServletResponse resp,
            final OutputStream os, final TinyWSConfig config, final String error)
            throws Exception {
        resp.setContentType(CONTENT_TYPE_HTML);

        Document doc = config.toXml();
        if (error != null) {
            Element elem = doc.createElement("error");
            doc.getDocumentElement().appendChild(elem);
            elem.appendChild(doc.createTextNode(error));
        }

        TinyWSXml.transform(doc, htmlXsl, os);
    }

    /**
     * Sends the currently active configuration to output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showConfig(final HttpServletResponse resp,
            final OutputStream os) throws Exception {
        showConfig(resp, os, _config, null);
    }

    /**
     * Sends setup configuration info and SQL to output stream.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @param sql
     *            statements
     * @param statements
     *            executed
     * @param results
     *            database results
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showSetup(final HttpServletResponse resp,
            final OutputStream os, final String sql,
            final String statements[], final String[] results) throws Exception {
        resp.setContentType(CONTENT_TYPE_HTML);

        Document doc = TinyWSXml.newDocument();
        Element rootElem = doc.createElement(SETUP_PATH);
        doc.appendChild(rootElem);

        // Statements and results are paired by index, so a length mismatch leaves out the whole
        // list. The SQL text is always shown.
        if (statements != null && results != null
                && statements.length == results.length) {
            Element setupsElem = doc.createElement("inits");
            rootElem.appendChild(setupsElem);
            for (int i = 0; i < statements.length; ++i) {
                Element setupElem = doc.createElement("init");
                setupsElem.appendChild(setupElem);

                Element statementElem = doc
                        .createElement("statement");
                setupElem.appendChild(statementElem);
                statementElem.appendChild(doc.createTextNode(statements[i]));

                Element resultElem = doc
                        .createElement("result");
                setupElem.appendChild(resultElem);
                resultElem.appendChild(doc.createTextNode(results[i]));
            }
        }

        Element sqlElem = doc.createElement("sql");
        rootElem.appendChild(sqlElem);
        sqlElem.appendChild(doc.createTextNode(sql));

        TinyWSXml.transform(doc, htmlXsl, os);
    }

    /**
     * Shows the current setup SQL file.
     * 
     * @param resp
     *            HTTP servlet response
     * @param os
     *            output stream
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final void showSetup(final HttpServletResponse resp,
            final OutputStream os) throws Exception {
        showSetup(resp, os, TinyWSDB.INIT_STATEMENTS, null, null);
    }

    /**
     * Response to HTTP GET.
     */
    @Override
    protected final void doGet(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
        String servletPath = getServletPath(req);
        // The page is built in memory first. If rendering fails, nothing partial has been sent,
        // and sendError still works because the response is uncommitted.
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        try {
            if (SERVLET_PATH.equals(servletPath)) {
                showPackage(req, resp, outputBuffer);
            } else if (STATUS_PATH.equals(servletPath)) {
                showStatus(req, resp, outputBuffer);
            } else if (PACKAGES_PATH.equals(servletPath)) {
                showPackages(resp, outputBuffer);
            } else if (APPLICATIONS_PATH.equals(servletPath)) {
                showApplications(req, resp, outputBuffer);
            } else if (CONFIG_PATH.equals(servletPath)) {
                showConfig(resp, outputBuffer);
            } else if (SETUP_PATH.equals(servletPath)) {
                showSetup(resp, outputBuffer);
            } else {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND,
                        req.getRequestURI());
                return;
            }
        } catch (Exception e) {
            logError(req, "doGet", e);
            throw new ServletException(e);
        }
        byte[] outputArray = outputBuffer.toByteArray();
        // The length is known only because the whole page was buffered.
        resp.setContentLength(outputArray.length);
        resp.getOutputStream().write(outputArray);
        resp.flushBuffer();
    }

    /**
     * Response to HTTP POST.
     */
    @Override
    protected final void doPost(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException,
            IOException {
        String servletPath = getServletPath(req);
        if (SERVLET_PATH.equals(servletPath)) {
            soapHandler(req, resp);
        } else if (APPLICATIONS_PATH.equals(servletPath)) {
            modifyApplications(req, resp);
        } else if (CONFIG_PATH.equals(servletPath)) {
            modifyConfig(req, resp);
        } else if (SETUP_PATH.equals(servletPath)) {
            modifySetup(req, resp);
        } else {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, req.getRequestURI());
        }
    }

    /**
     * @param req
     *            user request
     * @return post data POSTed to request
     * @throws Exception
     *             in case something goes wrong like DB access, class loading or
     *             memory
     */
    private final HashMap<String, Object[]> getPostData(
            final HttpServletRequest req) throws Exception {
        HashMap<String, Object[]> postData = new HashMap<String, Object[]>();

        int idx;
        // A non-multipart request yields an empty map, so every field reads as absent.
        if (ServletFileUpload.isMultipartContent(req)) {
            ServletFileUpload upload = new ServletFileUpload();
            FileItemIterator items = upload.getItemIterator(req);
            InputStream itemstream;
            String name, fieldname;
            while (items.hasNext()) {
                Object[] obj = new Object[2];

                FileItemStream item = items.next();
                fieldname = item.getFieldName();
                name = item.getName();
                itemstream = item.openStream();
                if (item.isFormField()) {
                    // For a form field, slot 0 holds the item name and slot 1 holds the value as a
                    // String. For a file, slot 1 holds the bytes.
                    obj[0] = name;
                    obj[1] = Streams.asString(itemstream);
                    postData.put(fieldname, obj);
                } else {
                    // Some browsers send the full client path as the file name. Cutting after the
                    // last slash and then after the last backslash keeps only the base name for
                    // both separator styles.
                    idx = name.lastIndexOf('/');
                    if (idx >= 0) {
                        name = name.substring(idx + 1);
                    }
                    idx = name.lastIndexOf('\\');
                    if (idx >= 0) {
                        name = name.substring(idx + 1);
                    }

                    obj[0] = name;

                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] readBuffer = new byte[8192];
                    int readBytes;
                    while ((readBytes = itemstream.read(readBuffer)) >= 0) {
                        data.write(readBuffer, 0, readBytes);
                    }
                    itemstream.close();
                    obj[1] = data.toByteArray();

                    // A file field with no file chosen, or an empty file, is left out of the map,
                    // so callers see it as absent.
                    if (name.length() > 0 && data.size() > 0) {
                        postData.put(fieldname, obj);
                    }

                }
            }
        }

        return postData;
    }

    /**
     * Installs or deletes applications.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @throws ServletException
     *             when anything goes wrong
     */
    private final void modifyApplications(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException {
        String error = null;
        try {
            HashMap<String, Object[]> postData = getPostData(req);

            Object[] obj = postData.get("overwrite");
            // Overwriting happens only when the field value is exactly "1".
            boolean forceOverwrite = (obj != null) && "1".equals(obj[1]);

            obj = postData.get("newapp");
            if (obj != null) {
                String appname = (String) obj[0];
                byte[] appdata = (byte[]) obj[1];
                _uploader.uploadApplication(appname, appdata, forceOverwrite);
            }

            // The list is read after the upload, so a just-uploaded application can also be
            // deleted in the same request through its "del" plus name checkbox.
            String[] apps = _uploader.listApplications();
            for (String app : apps) {
                obj = postData.get("del" + app);
                if (obj != null && "1".equals(obj[1])) {
                    _uploader.deleteApplication(app);
                }
            }

            // The cluster is notified on every successful post, even if nothing changed.
            _mcastSend.sendAppsUpdate();
        } catch (Exception e) {
            logError(req, "modifyApplications", e);
            error = e.getMessage();
        }
        // The page is rendered even after a failure and carries the error message. Only a
        // rendering failure becomes a ServletException.
        try {
            showApplications(resp, resp.getOutputStream(), error);
        } catch (Exception e) {
            logError(req, "modifyApplications", e);
            throw new ServletException(e);
        }
    }

    /**
     * Modifies config and returns the config page.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @throws ServletException
     *             when anything goes wrong
     */
    private final void modifyConfig(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException {
        String error = null;

        // The config is built from the request before saving. On failure, the page shows the
        // submitted values along with the error rather than the active config.
        TinyWSConfig newConfig = new TinyWSConfig(db, req);
        try {
            newConfig.saveToDB();
            // The cluster is told only after the save succeeds.
            _mcastSend.sendCfgUpdate();
        } catch (Exception e) {
            logError(req, "modifyConfig", e);
            error = e.getMessage();
        }

        try {
            showConfig(resp, resp.getOutputStream(), newConfig, error);
        } catch (Exception e) {
            logError(req, "modifyConfig", e);
            throw new ServletException(e);
        }
    }

    /**
     * Performs DB initialization.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @throws ServletException
     *             when anything goes wrong
     */
    private final void modifySetup(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException {
        String sql = req.getParameter("sql");
        // Trailing whitespace is stripped, then statements are split at a semicolon that ends a
        // line. For example, "A;\nB;\n" becomes "A;\nB;", which splits into "A" and "B;".
        String[] initStatements = sql.replaceAll("\\s+$", "").split(
                ";\\r?\\n");
        // Yields one result per statement. showSetup lists the pairs only when both arrays have
        // equal length.
        String[] results = db.initDatabase(initStatements);
        try {
            showSetup(resp, resp.getOutputStream(), sql, initStatements,
                    results);
        } catch (Exception e) {
            logError(req, "modifySetup", e);
            throw new ServletException(e);
        }
    }

    /**
     * Logs an exception to servlet log.
     * 
     * @param req
     *            user request
     * @param function
     *            name of the failing function
     * @param t
     *            throwable to log
     */
    private final void logError(final HttpServletRequest req,
            final String function, final Throwable t) {
        log("TinyWS " + function + " failed serving " + req.getRequestURI()
                + " for " + req.getRemoteAddr(), t);
    }

    /**
     * Handles an incoming SOAP request sent by HTTP POST.
     * 
     * @param req
     *            user request
     * @param resp
     *            response
     * @throws ServletException
     *             when anything goes wrong
     */
    private final void soapHandler(final HttpServletRequest req,
            final HttpServletResponse resp) throws ServletException {
        try {
            String soapAction = req.getHeader("SOAPAction");
            // The SOAPAction value must be wrapped in double quotes. Its content is not used
            // beyond that check.
            if (soapAction.startsWith("\"") && soapAction.endsWith("\"")) {
                // find package/class in URI
                String className = req.getRequestURI();
                // The class name is the last URI segment. Together with the method's local name it
                // forms the lookup key "class.method".
                className = className.substring(className.lastIndexOf('/') + 1);
    
                // parse the incoming SOAP request
                Document inDoc = TinyWSXml.newDocument(req.getInputStream());
    
                // expect exactly one Envelope node
                Node envelopeNode = inDoc.getDocumentElement();
                if (envelopeNode == null
                        || !"Envelope".equals(envelopeNode
                                .getLocalName())
                        || !TinyWSXml.SOAP_NAMESPACE.equals(envelopeNode
                                .getNamespaceURI())) {
                    throw new Exception(
                            "SOAP message must contain exactly one Envelope element in the "
                                    + TinyWSXml.SOAP_NAMESPACE + " namespace");
                }
    
                // expect exactly one Body node
                NodeList bodyNodes = inDoc.getElementsByTagNameNS(
                        TinyWSXml.SOAP_NAMESPACE, "Body");
                // Counts Body elements anywhere in the document, not only direct children of
                // Envelope.
                if (bodyNodes.getLength() != 1) {
                    throw new Exception(
                            "Envelope element must contain exactly one Body element in the "
                                    + TinyWSXml.SOAP_NAMESPACE + " namespace");
                }
                Node bodyNode = bodyNodes.item(0);
    
                // find exactly one and only the first method element in the body node
                Node methodNode = null;
                NodeList bodyChildNodes = bodyNode.getChildNodes();
                // Takes the first element child of Body as the method call. Whitespace and other
                // non-element children are skipped.
                for (int i = 0; i < bodyChildNodes.getLength(); ++i) {
                    Node node = bodyChildNodes.item(i);
                    if (node.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }
                    if (methodNode != null) {
                        throw new Exception(
                                "Body element must not contain more than one method element");
                    }
                    methodNode = node;
                    break;
                }
                if (methodNode == null) {
                    throw new Exception("Body element must not be empty");
                }
                String methodSimpleName = methodNode.getLocalName();
                String methodName = className + "." + methodSimpleName;
    
                // lookup method
                Method method = loader.getProvidedMethods().get(methodName);
                if (method == null) {
                    throw new Exception("Unknown method: " + methodName);
                }
    
                // check namespace
                Class<?> javaClass = method.getDeclaringClass();
                Package javaPackage = javaClass.getPackage();
                // Classes in the default package have no Package, and their namespace is derived
                // from the empty name.
                String packageName = (javaPackage == null) ? "" : javaPackage.getName();
                String namespaceUri = TinyWSLoader.packageNameToNamespaceUri(packageName);
                // The method element must use the namespace derived from the declaring class's
                // package.
                if (!namespaceUri.equals(methodNode.getNamespaceURI())) {
                    throw new Exception("Body element must be in the "
                            + namespaceUri + " namespace");
                }
    
                // create SOAP output message and populate Body
                Document outDoc = TinyWSXml.newDocument();
                Element bodyElem = TinyWSXml.newSoapMessage(outDoc);
    
                // invoke method and return its result
                Object object;
                // Static methods get no receiver. TinyWSUploader calls reuse the servlet's own
                // uploader, so the upload state stays shared with this servlet. Any other class
                // needs an accessible no-argument constructor and gets a fresh instance per call.
                if (Modifier.isStatic(method.getModifiers())) {
                    // static methods need no instance
                    object = null;
                } else if (TinyWSUploader.class.equals(javaClass)) {
                    // use pre instantiated uploader
                    object = _uploader;
                } else {
                    // instantiate new instance
                    object = javaClass.newInstance();
                }
                // The method must carry TinyWSParams, whose names give the element name for each
                // parameter in declaration order. Without the annotation, getAnnotation returns
                // null and the call ends as a SOAP fault.
                Object result = method.invoke(object, deserialize(
                        methodNode.getChildNodes(),
                        method.getAnnotation(TinyWSParams.class).value(),
                        method.getParameterTypes(), namespaceUri));
                // An uploader call may change the installed applications, so the cluster is told
                // to reload after any such call, even a read-only one.
                if (TinyWSUploader.class.equals(javaClass)) {
                    _mcastSend.sendAppsUpdate();
                }
                // The Response element is namespace-qualified with the package namespace. The
                // Result element and everything serialized below it are created without a
                // namespace.
                Element responseElem = outDoc.createElementNS(namespaceUri,
                        methodSimpleName + "Response");
                bodyElem.appendChild(responseElem);
                Element resultElem = outDoc.createElement(methodSimpleName
                        + "Result");
                responseElem.appendChild(resultElem);
                serialize(resultElem, result);

                writeXml(outDoc, resp);
            } else {
                throw new Exception("Invalid SOAPAction header");
            }
        } catch (Throwable t) {
            // validation error
            try {
                logError(req, "soapHandler", t);

                // The status must be set before writeXml flushes the buffer, because the status
                // cannot change after commit.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

                Document doc = TinyWSXml.newDocument();
                Element bodyElem = TinyWSXml.newSoapMessage(doc);
                TinyWSXml.newSoapError(bodyElem, t);

                writeXml(doc, resp);
            } catch (Exception e) {
                throw new ServletException(e);
            }
        }
    }
    
    /**
     * Sends resulting XML to user.
     * 
     * @param doc
     *            to serialize and send
     * @param resp
     *            response
     * @throws Exception
     *             in case something went wrong
     */
    private static final void writeXml(final Document doc,
            final HttpServletResponse resp) throws Exception {
        // send it back
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        // Buffered so the Content-Length header can be set before any body bytes are sent.
        TinyWSXml.transform(doc, TinyWSXml.newTransformer(), outputBuffer);
        byte[] outputArray = outputBuffer.toByteArray();
        resp.setContentType(CONTENT_TYPE_XML);
        resp.setContentLength(outputArray.length);
        resp.getOutputStream().write(outputArray);
        resp.flushBuffer();
    }

    /**
     * Serializes a single atomic type.
     * 
     * @param parent
     *            parent node to append serialized object into
     * @param object
     *            to serialize into XML
     * @throws Exception
     *             in case of any reflection problem
     */
    private static final void marshal(final Node parent, final Object object)
            throws Exception {
        Class<?> javaClass = object.getClass();
        Document doc = parent.getOwnerDocument();
        String s;
        if (String.class.equals(javaClass)) {
            s = (String) object;
        } else if (boolean.class.equals(javaClass)) {
            s = Boolean.toString(boolean.class.cast(object));
        } else if (Boolean.class.equals(javaClass)) {
            s = ((Boolean) object).toString();
        } else if (byte.class.equals(javaClass)) {
            s = Byte.toString(byte.class.cast(object));
        } else if (byte[].class.equals(javaClass)) {
            s = new String(Base64.encodeBase64(byte[].class.cast(object)));
        } else if (Byte.class.equals(javaClass)) {
            s = ((Byte) object).toString();
        } else if (float.class.equals(javaClass)) {
            s = Float.toString(float.class.cast(object));
        } else if (Float.class.equals(javaClass)) {
            s = ((Float) object).toString();
        } else if (double.class.equals(javaClass)) {
            s = Double.toString(double.class.cast(object));
        } else if (Double.class.equals(javaClass)) {
            s = ((Double) object).toString();
        } else if (int.class.equals(javaClass)) {
            s = Integer.toString(int.class.cast(object));
        } else if (Integer.class.equals(javaClass)) {
            s = ((Integer) object).toString();
        } else if (long.class.equals(javaClass)) {
            s = Long.toString(long.class.cast(object));
        } else if (Long.class.equals(javaClass)) {
            s = ((Long) object).toString();
        } else if (short.class.equals(javaClass)) {
            s = Short.toString(short.class.cast(object));
        } else if (Short.class.equals(javaClass)) {
            s = ((Short) object).toString();
        } else if (void.class.equals(javaClass)) {
            s = null;
        } else if (URI.class.equals(javaClass)) {
            s = ((URI) object).toString();
        } else if (Date.class.equals(javaClass)) {
            // SimpleDateFormat keeps mutable parse state and is not thread-safe. Every format and
            // parse on the shared instance must hold this lock.
            synchronized (dateTimeFormatter) {
                s = dateTimeFormatter.format((Date) object);
            }
            // XML DATETIME needs a colon inside the time zone offset
            s = s.substring(0, s.length() - 2) + ":"
                    + s.substring(s.length() - 2);
        } else if (InetAddress.class.equals(javaClass)) {
            s = ((InetAddress) object).getHostAddress();
        } else if (Inet4Address.class.equals(javaClass)) {
            s = ((Inet4Address) object).getHostAddress();
        } else if (Inet6Address.class.equals(javaClass)) {
            s = ((Inet6Address) object).getHostAddress();
        } else if (UUID.class.equals(javaClass)) {
            s = ((UUID) object).toString();
        } else if (javaClass.isEnum()) {
            s = ((Enum<?>) object).toString();
        } else {
            // Anything not listed above, including subclasses of listed types, is rejected. The
            // test is exact class equality.
            throw new Exception("Unsupported marshalling of type " + javaClass);
        }

        // Every supported value becomes a single text node under parent, which is the form
        // unmarshal expects when it reads first children.
        parent.appendChild(doc.createTextNode(s));
    }

    /**
     * Serializes an object recursively into the parent node's owner document.
     * 
     * @param parent
     *            parent node to append serialized object into
     * @param object
     *            to serialize into XML
     * @throws Exception
     *             in case of errors
     */
    private final void serialize(final Node parent, final Object object)
            throws Exception {
        // A null value leaves its element empty rather than omitting it.
        if (object == null) {
            return;
        }

        Document doc = parent.getOwnerDocument();
        Class<?> javaClass = object.getClass();

        // Order matters: BASE_TYPES is checked before the array test. An array class listed there
        // is marshalled as one text value rather than one element per member.
        String baseName = TinyWSLoader.BASE_TYPES.get(javaClass);
        Class<?> componentType = javaClass.getComponentType();
        ArrayList<Field> fields = loader.getProvidedTypes().get(javaClass);
        if (baseName != null) {
            // marshal a basic value
            marshal(parent, object);
        } else if (componentType != null) {
            // serialize array members
            for (int i = 0; i < Array.getLength(object); ++i) {
                // Members are named by typeToName of the component type. deserialize expects the
                // same name when reading arrays back.
                Element elem = doc.createElement(loader.typeToName(componentType));
                parent.appendChild(elem);
                serialize(elem, Array.get(object, i));
            }
        } else if (fields != null) {
            // a member of a complex type
            for (Field field : fields) {
                Element elem = doc.createElement(field.getName());
                parent.appendChild(elem);
                serialize(elem, getFieldValue(field, object));
            }
        } else if (javaClass.isEnum()) {
            // marshal an enum value
            marshal(parent, object);
        } else {
            throw new Exception("Unresolvable type: " + javaClass);
        }
    }

    /**
     * Retrieves the value of a field, directly if the field is public, else
     * through its getter method.
     * 
     * @param field
     *            to get value of
     * @param object
     *            this field belongs to
     * @return the value of the field
     * @throws Exception
     *             in case of any reflection problem
     */
    private static final Object getFieldValue(final Field field,
            final Object object) throws Exception {
        // Class.getMethod finds only public methods, so a non-public field needs a public getter
        // named by fieldToGetterName.
        return (Modifier.isPublic(field.getModifiers())) ? field.get(object)
                : object.getClass()
                        .getMethod(TinyWSLoader.fieldToGetterName(field))
                        .invoke(object);
    }

    /**
     * Attempts to detect a simple atomic type node and returns unmarshalled data.
     * 
     * @param node
     *            with a single text node to unmarshal
     * @param type
     *            of node to unmarshal
     * @return unmarshalled object
     * @throws Exception
     *             when the node's structure does not match the type or when the
     *             value could not be parsed
     */
    private static final Object unmarshal(final Node node, final Class<?> type)
            throws Exception {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() != Node.TEXT_NODE) {
            throw new Exception("Unmarshalling of non-text node " + node);
        }
        Object o;
        String s = node.getNodeValue();
        if (String.class.equals(type)) {
            o = s;
        } else if (boolean.class.equals(type)) {
            // Only the exact text "true" gives true. "TRUE", "1" or anything else gives false and
            // never raises an error.
            o = (Boolean.TRUE.toString().equals(s)) ? Boolean.TRUE
                    : Boolean.FALSE;
        } else if (Boolean.class.equals(type)) {
            o = (Boolean.TRUE.toString().equals(s)) ? Boolean.TRUE
                    : Boolean.FALSE;
        } else if (byte.class.equals(type)) {
            o = Byte.valueOf(s);
        } else if (byte[].class.equals(type)) {
            // The element text is taken as Base64, which mirrors marshal.
            o = Base64.decodeBase64(s.getBytes());
        } else if (Byte.class.equals(type)) {
            o = Byte.valueOf(s);
        } else if (float.class.equals(type)) {
            o = Float.valueOf(s);
        } else if (Float.class.equals(type)) {
            o = Float.valueOf(s);
        } else if (double.class.equals(type)) {
            o = Double.valueOf(s);
        } else if (Double.class.equals(type)) {
            o = Double.valueOf(s);
        } else if (int.class.equals(type)) {
            o = Integer.valueOf(s);
        } else if (Integer.class.equals(type)) {
            o = Integer.valueOf(s);
        } else if (long.class.equals(type)) {
            o = Long.valueOf(s);
        } else if (Long.class.equals(type)) {
            o = Long.valueOf(s);
        } else if (short.class.equals(type)) {
            o = Short.valueOf(s);
        } else if (Short.class.equals(type)) {
            o = Short.valueOf(s);
        } else if (void.class.equals(type)) {
            o = null;
        } else if (URI.class.equals(type)) {
            o = new URI(s);
        } else if (Date.class.equals(type)) {
            // Removes the colon from the time zone offset so the "Z" pattern can parse it. For
            // example, "+01:00" at the end of the text becomes "+0100". The offset must be the
            // last six characters.
            s = s.substring(0, s.length() - 3) + s.substring(s.length() - 2);
            // Same lock as in marshal, since the formatter is shared by all requests.
            synchronized (dateTimeFormatter) {
                o = dateTimeFormatter.parse(s);
            }
        } else if (InetAddress.class.equals(type)) {
            o = InetAddress.getByName(s);
        } else if (Inet4Address.class.equals(type)) {
            o = Inet4Address.getByName(s);
        } else if (Inet6Address.class.equals(type)) {
            o = Inet6Address.getByName(s);
        } else if (UUID.class.equals(type)) {
            o = UUID.fromString(s);
        } else if (type.isEnum()) {
            // The enum constant is looked up by its declared name, so the text must match it
            // exactly, including case.
            Method m = type.getDeclaredMethod("valueOf", String.class);
            o = m.invoke(null, s);
        } else {
            throw new Exception("Unsupported unmarshalling of node " + node
                    + " to type " + type);
        }
        return o;
    }

    /**
     * Deserializes a node recursively into an object of the given type.
     * 
     * @param node
     *            to deserialize
     * @param name
     *            of node
     * @param type
     *            of node
     * @param namespaceUri
     *            of node
     * @return deserialized object
     * @throws Exception
     *             when the referenced types have any problem
     */
    private final Object deserialize(final Node node, final String name,
            final Class<?> type, final String namespaceUri) throws Exception {
        Object obj = null;
        // A node created without namespace support has a null namespace and fails this check.
        if (!namespaceUri.equals(node.getNamespaceURI())) {
            throw new Exception("Argument " + node + " must be in the "
                    + namespaceUri + " namespace, not in "
                    + node.getNamespaceURI());
        }
        if (!node.getLocalName().equals(name)) {
            throw new Exception("Unexpected argument " + node);
        }

        String baseName = TinyWSLoader.BASE_TYPES.get(type);
        Class<?> componentType = type.getComponentType();
        ArrayList<Field> fields = loader.getProvidedTypes().get(type);
        if (baseName != null) {
            // unmarshal a basic value
            obj = unmarshal(node.getFirstChild(), type);
        } else if (componentType != null) {
            // deserialize array members
            NodeList nl = node.getChildNodes();
            ArrayList<Object> objs = new ArrayList<Object>();
            for (int i = 0; i < nl.getLength(); ++i) {
                // Whitespace text between member elements is skipped. Every element child counts
                // as one member and must be named after the component type.
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    objs.add(deserialize(nl.item(i),
                            loader.typeToName(componentType), componentType, namespaceUri));
                }
            }
            // Array.set unboxes each value when the component type is primitive.
            obj = Array.newInstance(componentType, objs.size());
            for (int i = 0; i < objs.size(); ++i) {
                Array.set(obj, i, objs.get(i));
            }
        } else if (fields != null) {
            // deserialize complex type members
            NodeList nl = node.getChildNodes();
            // Complex types need an accessible no-argument constructor.
            obj = type.newInstance();
            for (Field f : fields) {
                // Each field is searched for by name among this element's children, so field
                // elements may come in any order. A missing field leaves null, or fails for a
                // NATIVE_TYPES field.
                Object value = deserialize(nl, f.getName(), f.getType(), namespaceUri);
                if (Modifier.isPublic(f.getModifiers())) {
                    f.set(obj, value);
                } else {
                    // A non-public field needs a public setter whose single parameter has exactly
                    // the field's type.
                    type.getMethod(TinyWSLoader.fieldToSetterName(f), f.getType())
                            .invoke(obj, value);
                }
            }
        } else if (type.isEnum()) {
            // unmarshal an enum value
            obj = unmarshal(node.getFirstChild(), type);
        } else {
            throw new Exception("Unresolvable type: " + type);
        }
        return obj;
    }

    /**
     * Deserializes the named arguments out of the given nodes.
     * 
     * @param nodes
     *            to match types on
     * @param names
     *            of node
     * @param types
     *            of node
     * @param namespaceUri
     *            of node
     * @return deserialized arguments
     * @throws Exception
     *             when the referenced types have any problem
     */
    private final Object[] deserialize(final NodeList nodes,
            final String[] names, final Class<?>[] types,
            final String namespaceUri) throws Exception {
        Object[] objs = new Object[names.length];
        for (int i = 0; i < names.length; ++i) {
            // Arguments are looked up by element name, not by position, so the order of the
            // request's child elements does not matter. The result array follows the parameter
            // order that method.invoke expects.
            objs[i] = deserialize(nodes, names[i], types[i], namespaceUri);
        }
        return objs;
    }

    /**
     * Tries to locate a node with the name and type, and return an object of this
     * type.
     * 
     * @param nodes
     *            to match types on
     * @param name
     *            of node
     * @param type
     *            of node
     * @param namespaceUri
     *            of node
     * @return deserialized object, or null if no node matches
     * @throws Exception
     *             when the referenced types have any problem
     */
    private final Object deserialize(final NodeList nodes, final String name,
            final Class<?> type, final String namespaceUri) throws Exception {
        // The first node with a matching local name wins, and any later duplicates are ignored.
        // The namespace is checked only inside deserialize(Node, ...), after the match.
        for (int i = 0; i < nodes.getLength(); ++i) {
            if (name.equals(nodes.item(i).getLocalName())) {
                return deserialize(nodes.item(i), name, type, namespaceUri);
            }
        }

        // A type in NATIVE_TYPES cannot take null, so a missing argument fails here instead of
        // reaching invoke or a setter as null.
        if (TinyWSLoader.NATIVE_TYPES.containsKey(type)) {
            throw new Exception("Type " + type + " (parameter " + name
                    + ") cannot be null");
        }

        return null;
    }
}
