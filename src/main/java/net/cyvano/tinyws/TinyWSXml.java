package net.cyvano.tinyws;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Helper class to perform XML operations.
 */
public final class TinyWSXml {

  //////////////////////////////////////////////////////////////////////
  // SOAP
  //////////////////////////////////////////////////////////////////////

  /** SOAP1.1 namespace. */
  public static final String SOAP_NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";

  //////////////////////////////////////////////////////////////////////
  // reusable XML structures
  //////////////////////////////////////////////////////////////////////

  // neither is thread-safe: each request thread gets its own
  private static ThreadLocal<TransformerFactory> transformerFactory = new ThreadLocal<TransformerFactory>();
  private static ThreadLocal<DocumentBuilder> documentBuilder = new ThreadLocal<DocumentBuilder>();

  /**
   * (Re)create this thread's TransformerFactory.
   */
  private final static void newTransformerFactory()
  throws Exception {
    // Created once per thread on first use; later calls on the same thread reuse it.
    if (transformerFactory.get() == null) {
      transformerFactory.set(TransformerFactory.newInstance());
    }
  }

  /**
   * (Re)create this thread's DocumentBuilder.
   */
  private final static void newDocumentBuilder()
  throws Exception {
    if (documentBuilder.get() == null) {
      // Built once per thread and reused, so these settings apply to every document this thread
      // parses.
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setValidating(true);  //TODO: revalidate docs
      dbf.setNamespaceAware(true);
      // do not resolve external entities in parsed documents
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      // nor external DTDs, which the validating parser would fetch
      dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      documentBuilder.set(dbf.newDocumentBuilder());
    }
  }

  private final static DocumentBuilder getDocumentBuilder()
  throws Exception {
    // Lazily creates the builder the first time this thread asks for one.
    if (documentBuilder.get() == null) {
      newDocumentBuilder();
    }
    return documentBuilder.get();
  }

  private final static TransformerFactory getTransformerFactory()
  throws Exception {
    if (transformerFactory.get() == null) {
      newTransformerFactory();
    }
    return transformerFactory.get();
  }

  //////////////////////////////////////////////////////////////////////
  // XML Document
  //////////////////////////////////////////////////////////////////////

  /**
   * Create a new XML document.
   */
  public final static Document newDocument()
  throws Exception {
    return getDocumentBuilder().newDocument();
  }

  /**
   * Create a new XML document.
   */
  public final static Document newDocument(InputStream is)
  throws Exception {
    // Uses this thread's shared builder, so parsing follows the validation and entity settings set
    // in newDocumentBuilder.
    return getDocumentBuilder().parse(is);
  }

  /**
   * Create a new XML document.
   */
  public final static Document newDocument(byte[] docBuffer)
  throws Exception {
    return getDocumentBuilder().parse(new ByteArrayInputStream(docBuffer));
  }

  //////////////////////////////////////////////////////////////////////
  // XSLT
  //////////////////////////////////////////////////////////////////////

  /**
   * Create a new Transformer from an identity stylesheet.
   */
  public final static Transformer newTransformer() throws Exception {
    return getTransformerFactory().newTransformer();
  }

  /**
   * Create a new Transformer from a stylesheet stored in a buffer.
   */
  public final static Transformer newTransformer(byte[] xsltBuffer)
  throws Exception {
    return getTransformerFactory().newTransformer(
      new StreamSource(new ByteArrayInputStream(xsltBuffer)));
  }

  /**
   * Create a new Transformer from a stylesheet stored in a Document.
   */
  public final static Transformer newTransformer(Document xsltDoc)
  throws Exception {
    // The stylesheet is written out and parsed again as a stream, instead of being handed over as
    // a DOMSource.
    ByteArrayOutputStream xsltOut = new ByteArrayOutputStream();
  
    // serialize the stylesheet with an identity transformation first
    getTransformerFactory().newTransformer().transform(
      new DOMSource(xsltDoc), new StreamResult(xsltOut));

    return newTransformer(xsltOut.toByteArray());
  }

  /**
   * Transform a Document into an OutputStream with a Transformer.
   */
  public final static void transform(Document doc, Transformer tr,
  OutputStream os)
  throws Exception {
    // a Transformer is not thread-safe, and the pages share one
    synchronized (tr) {
      tr.transform(new DOMSource(doc), new StreamResult(os));
    }
  }

  /**
   * transform a Document into a String with a trivial Transformer.
   */
  public final static String transform(Document doc)
  throws Exception {
    // Each call creates a fresh identity Transformer, so the lock inside transform() never blocks
    // another call.
    Transformer tr = newTransformer();
    ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
    transform(doc, tr, xmlOut);
    // Decodes with the platform default charset, so the result depends on the JVM's default
    // encoding.
    return xmlOut.toString();
  }

  //////////////////////////////////////////////////////////////////////
  // Tables
  //////////////////////////////////////////////////////////////////////

  /**
   * Append an XML table to the specified parent node.
   * @return the generated table element node.
   */
  public final static Node makeXmlTable(Node parent, ArrayList<String[]> data, String name) {
    // The parent must belong to a document; a Document passed as parent has no owner document here
    // and fails.
    Element tableElem = parent.getOwnerDocument().createElement("table");
    parent.appendChild(tableElem);

    tableElem.setAttribute("name", name);

    appendXmlTableData(tableElem, data);

    return tableElem;

  }

  /**
   * Append name/value entries to an XML table.
   */
  public final static void appendXmlTableData(Node parent, ArrayList<String[]> data) {
    // Each entry needs at least two elements: index 0 becomes the name and index 1 the value. Any
    // further elements are ignored.
    for (String[] entry : data) {
      Element entryElem = parent.getOwnerDocument().createElement("entry");
      parent.appendChild(entryElem);
      entryElem.setAttribute("name", entry[0]);
      entryElem.setAttribute("value", entry[1]);
    }
  }

  //////////////////////////////////////////////////////////////////////
  // SOAP
  //////////////////////////////////////////////////////////////////////

  /**
   * Create a SOAP message.
   */
  public final static Element newSoapMessage(Document doc) {
    Element envelopeElem = doc.createElementNS(SOAP_NAMESPACE, "soap:Envelope");
    doc.appendChild(envelopeElem);

    Element bodyElem = doc.createElement("soap:Body");
    envelopeElem.appendChild(bodyElem);

    return bodyElem;
  }

  /**
   * Create a SOAP message exception.
   */
  public final static void newSoapError(Element bodyElem, Throwable throwable) {

    // Reports the wrapped cause when there is one, so a wrapping exception shows what actually
    // failed.
    Throwable cause = throwable.getCause();

    if (cause == null) {
      cause = throwable;
    }

    String faultcode = cause.getClass().getCanonicalName();
    String faultstring = cause.getMessage();
    // Fallback order for the fault string: the cause's message, then the wrapper's message, then
    // the cause's toString().
    if (faultstring == null) {
      faultstring = throwable.getMessage();
    }
    if (faultstring == null) {
      faultstring = cause.toString();
    }
    if (faultstring == null) {
      faultstring = throwable.toString();
    }

    // The detail element carries the cause's full stack trace as text.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintStream ps = new PrintStream(os);
    cause.printStackTrace(ps);
    ps.close();

    Document doc = bodyElem.getOwnerDocument();

    Element faultElem = doc.createElement("soap:Fault");
    bodyElem.appendChild(faultElem);

    Element faultcodeElem = doc.createElement("faultcode");
    faultElem.appendChild(faultcodeElem);

    Text faultcodeText = doc.createTextNode(faultcode);
    faultcodeElem.appendChild(faultcodeText);

    Element faultstringElem = doc.createElement("faultstring");
    faultElem.appendChild(faultstringElem);

    Text faultstringText = doc.createTextNode(faultstring);
    faultstringElem.appendChild(faultstringText);

    Element detailElem = doc.createElement("detail");
    faultElem.appendChild(detailElem);

    Element stringElem = doc.createElementNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string");
    detailElem.appendChild(stringElem);

    Text detailText = doc.createTextNode(new String(os.toByteArray()));
    stringElem.appendChild(detailText);
  }

}
