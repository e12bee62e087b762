package net.cyvano.tinyws;

import java.net.InetAddress;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Container and DAO for Tiny webservice configuration values.
 */
public final class TinyWSConfig
{
    // Some fields have both a <type> based accessor (e.g. URL) and a raw String accessor (e.g. String)
    // because the corresponding HTML form fields need to be echoed back to the user in case of errors.
    private TinyWSDB _db;
    /**
     * Typed values are set only by validate(). Until it succeeds they hold null or 0, and after a
     * failed validate they may be partly updated.
     */
    private URL _soapEndpoint;
    private InetAddress _mcastGroup;
    private int _mcastPort, _mcastTtl, _mcastHelo, _mcastTimeout;
    private String _soapEndpointStr;
    private String _mcastGroupStr, _mcastPortStr, _mcastTtlStr, _mcastHeloStr, _mcastTimeoutStr;

    /**
     * Load configuration values from the database.
     * @param db Tiny webservice DAO
     */
    public TinyWSConfig(TinyWSDB db)
    throws Exception
    {
        _db = db;
        // loadFromDB validates, so an invalid stored value makes construction throw.
        loadFromDB();
    }

    /**
     * Load configuration values from an HTTP request; used to propagate user settings back to the user
     * in error conditions.
     * @param db Tiny webservice DAO
     * @param req HTTP request
     */
    public TinyWSConfig(TinyWSDB db, HttpServletRequest req)
    {
        // No validation here, so the typed getters return null or 0 until saveToDB runs. A missing
        // request parameter leaves its string null.
        _db = db;
        _soapEndpointStr = req.getParameter("soapEndpoint");
        _mcastGroupStr   = req.getParameter("mcastGroup");
        _mcastPortStr    = req.getParameter("mcastPort");
        _mcastHeloStr    = req.getParameter("mcastHelo");
        _mcastTimeoutStr = req.getParameter("mcastTimeout");
        _mcastTtlStr     = req.getParameter("mcastTtl");
    }

    /**
     * Reload configuration data from the database.
     */
    public final void loadFromDB()
    throws Exception
    {
        // A missing row reads as "", which later fails the numeric parse with that field's
        // message.
        _soapEndpointStr = get("soapEndpoint");
        _mcastGroupStr   = get("mcastGroup");
        _mcastPortStr    = get("mcastPort");
        _mcastTtlStr     = get("mcastTtl");
        _mcastHeloStr    = get("mcastHelo");
        _mcastTimeoutStr = get("mcastTimeout");
        validate();
    }

    /**
     * Update the database with the (possibly changed) configuration data.
     */
    public final void saveToDB()
    throws Exception
    {
        // Validation runs before any write, so an invalid form stores nothing. It also normalises
        // the strings that get stored.
        validate();
        // Each put is a separate UPDATE. The rows must already exist, as INIT_STATEMENTS creates
        // them. A failure partway leaves the earlier keys written.
        put("soapEndpoint", _soapEndpointStr);
        put("mcastGroup",   _mcastGroupStr);
        put("mcastPort",    _mcastPortStr);
        put("mcastHelo",    _mcastHeloStr);
        put("mcastTimeout", _mcastTimeoutStr);
        put("mcastTtl",     _mcastTtlStr);
    }

    /**
     * Convert all configuration values to an XML document.
     * @return Configuration values as an XML document
     */
    public final Document toXml()
    throws Exception
    {
        Document doc = TinyWSXml.newDocument();
        Element elem = doc.createElement("config");
        doc.appendChild(elem);
        Element configElem = doc.createElement("cfgdata");
        elem.appendChild(configElem);
        // Resulting tree is config > cfgdata > one element per key. elem is reused for each child.
        elem = doc.createElement("soapEndpoint");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_soapEndpointStr));
        elem = doc.createElement("mcastGroup");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_mcastGroupStr));
        elem = doc.createElement("mcastPort");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_mcastPortStr));
        elem = doc.createElement("mcastTtl");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_mcastTtlStr));
        elem = doc.createElement("mcastHelo");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_mcastHeloStr));
        elem = doc.createElement("mcastTimeout");
        configElem.appendChild(elem);
        elem.appendChild(doc.createTextNode(_mcastTimeoutStr));
        return doc;
    }

    /**
     * Get the SOAP endpoint URL.
     * @return soapEndpoint URL, null if not configured
     */
    public final URL getSoapEndpoint()
    {
        // null when the stored endpoint string is empty.
        return _soapEndpoint;
    }

    /**
     * Get the multicast group.
     * @return Multicast group
     */
    public final InetAddress getMcastGroup()
    {
        return _mcastGroup;
    }

    /**
     * Get the multicast port.
     * @return Multicast port
     */
    public final int getMcastPort()
    {
        return _mcastPort;
    }

    /**
     * Get the multicast TTL.
     * @return Multicast TTL
     */
    public final int getMcastTtl()
    {
        return _mcastTtl;
    }

    /**
     * Get the cluster Helo period.
     * @return Cluster Helo period
     */
    public final int getMcastHelo()
    {
        return _mcastHelo;
    }

    /**
     * Get the multicast timeout.
     * @return Multicast timeout
     */
    public final int getMcastTimeout()
    {
        return _mcastTimeout;
    }

// Helper methods

    private final String get(String name)
    throws Exception
    {
        Object obj = _db.select(TinyWSDB.TABLE_CONFIG, name);
        if (obj == null) {
            return "";
        } else {
           // A value that is not a String throws ClassCastException here.
           return (String)obj;
        }
    }

    private final void put(String name, String value)
    throws Exception
    {
        _db.update(TinyWSDB.TABLE_CONFIG, name, value);
    }

    private final void validate()
    throws Exception
    {
        // Holds only the last failing check, because later checks overwrite earlier messages.
        String error = null;

        // All four are parsed before any parse error is thrown, so the range checks below always
        // see real ints.
        try { _mcastTimeout = Integer.parseInt(_mcastTimeoutStr); } catch (Exception xcp) {
            error = "Invalid Cluster Peer Timeout!"; }
        try { _mcastHelo    = Integer.parseInt(_mcastHeloStr);    } catch (Exception xcp) {
            error = "Invalid Cluster Helo Period!"; }
        try { _mcastTtl     = Integer.parseInt(_mcastTtlStr);     } catch (Exception xcp) {
            error = "Invalid Multicast TTL!"; }
        try { _mcastPort    = Integer.parseInt(_mcastPortStr);    } catch (Exception xcp) {
            error = "Invalid Multicast Port!"; }
        if (error != null)
            throw new Exception(error);

        if (_mcastTimeout <= 0)
            error = "Cluster Peer Timeout must be greater than 0!";
        if (_mcastHelo <= 0)
            error = "Cluster Helo Period must be greater than 0!";
        if (_mcastTtl <= 0)
            error = "Multicast TTL must be greater than 0!";
        if (_mcastPort < 1024)
            error = "Multicast Port must be an unprivileged port!";
        // For example, Helo 3000 with Timeout 9000 passes, but equal values fail.
        if (_mcastTimeout <= _mcastHelo)
            error = "Cluster Peer Timeout must be greater than Cluster Helo Period!";
        try {
             // Accepts an IP literal or a hostname, and a hostname is resolved here.
             _mcastGroup = InetAddress.getByName(_mcastGroupStr);
             if (!_mcastGroup.isMulticastAddress())
                 error = "Invalid Multicast Group: Must reside in the multicast range (224.0.0.0/4)!";
        } catch (Exception xcp) {
            error = "Invalid Multicast Group: Neither a valid IP address nor a resolvable hostname!";
        }

        // The endpoint is optional; an empty string clears the URL.
        if (_soapEndpointStr.length() > 0) {
            try {
                _soapEndpoint = new URL(_soapEndpointStr);
                // This strips leading zeros from HTTP ports:
                _soapEndpointStr = _soapEndpoint.toString();
            } catch (Exception xcp) {
                error = "Invalid SOAP Endpoint!";
            }
        } else {
            _soapEndpoint = null;
            _soapEndpointStr = "";
        }

        // Thrown only after every check has run, so the message names the last failing one.
        if (error != null)
            throw new Exception(error);

        // Sanitize parameter values for output:
        _mcastGroupStr   = _mcastGroup.getHostAddress();
        // Reached only when all checks passed, so _mcastGroup is non-null. For example, "06666"
        // becomes "6666", and a hostname becomes its numeric address.
        _mcastPortStr    = String.valueOf(_mcastPort);
        _mcastTtlStr     = String.valueOf(_mcastTtl);
        _mcastHeloStr    = String.valueOf(_mcastHelo);
        _mcastTimeoutStr = String.valueOf(_mcastTimeout);
    }
}
