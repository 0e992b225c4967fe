package ilog.views.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes DOM documents as XML.
 * If the document is a <code>com.sun.xml.tree.XmlDocument</code>, its own
 * writing facility is used; otherwise an internal writer is used.
 */
public class XMLUtil
{
  // Map from Java default encoding names to the MIME names in the
  // XML preamble.
  private static Hashtable encodingMap = new Hashtable();
  static
  {
    encodingMap.put("JIS", "ISO-2022-JP");
    encodingMap.put("SJIS", "Shift_JIS");
    encodingMap.put("EUCJIS", "EUC-JP");
    encodingMap.put("GB2312", "GB2312");
    encodingMap.put("BIG5", "Big5");
    encodingMap.put("KSC5601", "EUC-KR");
    encodingMap.put("ISO2022KR", "ISO-2022-KR");
    encodingMap.put("KOI8_R", "KOI8-R");

    encodingMap.put("CP037", "EBCDIC-CP-US");   // USA & Canada
    encodingMap.put("CP037", "EBCDIC-CP-CA");
    encodingMap.put("CP037", "EBCDIC-CP-NL");   // Netherlands
    encodingMap.put("CP277", "EBCDIC-CP-DK");   // Denmark & Norway
    encodingMap.put("CP277", "EBCDIC-CP-NO");   // Denmark & Norway
    encodingMap.put("CP278", "EBCDIC-CP-FI");   // Finland & Sweden
    encodingMap.put("CP278", "EBCDIC-CP-SE");   // Finland & Sweden
    encodingMap.put("CP280", "EBCDIC-CP-IT");   // Italy
    encodingMap.put("CP284", "EBCDIC-CP-ES");   // Spain
    encodingMap.put("CP285", "EBCDIC-CP-GB");
    encodingMap.put("CP297", "EBCDIC-CP-FR");
    encodingMap.put("CP420", "EBCDIC-CP-AR1");  // Arabic

    encodingMap.put("CP424", "EBCDIC-CP-HE");   // Hebrew
    encodingMap.put("CP500", "EBCDIC-CP-CH");   // Switzerland
    encodingMap.put("CP870", "EBCDIC-CP-ROECE");
    encodingMap.put("CP870", "EBCDIC-CP-YU");   // Yugoslavia

    encodingMap.put("CP871", "EBCDIC-CP-IS");   // Iceland
    encodingMap.put("CP918", "EBCDIC-CP-AR2");  // Arabic (Pakistan)
  }

  /**
   * Writes the document as UTF-8 XML.
   */
  public static void WriteDocument(Document dom, OutputStream 
                                   outputstream) throws IOException
  {
    WriteDocument(dom, outputstream, null, null);
  }

  /**
   * Writes the document as XML in the given encoding.
   */
  public static void WriteDocument(Document dom, OutputStream 
                                   outputstream, String encoding) throws 
                                   IOException, UnsupportedEncodingException
  {
    WriteDocument(dom, outputstream, null, null, encoding);
  }

  public static void WriteDocument(Document dom, OutputStream 
                                   outputstream, String publicid, String 
                                   systemid) throws IOException
  {
    try
    {
      // "UTF8" is the Java name; "UTF-8" is the name declared in the preamble. Every Java platform
      // supports UTF-8, so the catch block is not expected to run.
      writeDocumentTo(dom, new OutputStreamWriter(outputstream, "UTF8"), 
                      publicid, systemid, "UTF-8");
    }
    catch (UnsupportedEncodingException x)
    {
    }
  }

  public static void WriteDocument(Document dom, OutputStream 
                                   outputstream, String publicid, String 
                                   systemid, String encoding)
  throws IOException, UnsupportedEncodingException
  {
    // An unknown encoding makes the OutputStreamWriter constructor throw
    // UnsupportedEncodingException before anything is written.
    writeDocumentTo(dom, new OutputStreamWriter(outputstream, encoding), 
                    publicid, systemid, xmlEncodingName(encoding));
  }

  private static void writeDocumentTo(Document dom, Writer writer, 
                                      String publicid, String systemid, 
                                      String encoding)
  throws IOException
  {
    Class c = null;
    try
    {
      // The class is looked up by name so this code still loads when that parser is absent; a
      // failed lookup leaves c null and selects the internal writer.
      c = Class.forName("com.sun.xml.tree.XmlDocument");
    }
    catch (Exception x)
    {
    }
    if (c != null && c.isInstance(dom)) 
    {
      try
      {
        // The three String parameters match setDoctype(String, String, String); the third argument
        // is passed as null, so only the public and system identifiers are set.
        c.getMethod("setDoctype", String.class, String.class, String.class).invoke(dom,
                                                                                  publicid,
                                                                                  systemid,
                                                                                  null);
        // The document's own write(Writer, String) receives the MIME name, so the preamble it
        // writes declares the same encoding the Writer was built with. It writes to a buffer that
        // reaches the Writer only once it has succeeded.
        StringWriter buffer = new StringWriter();
        c.getMethod("write", Writer.class, String.class).invoke(dom,
                                                                buffer,
                                                                encoding);
        writer.write(buffer.toString());
        writer.flush();
      }
      catch (Exception e)
      {
        // If either reflective call fails, the internal writer produces the output instead, so the
        // caller still gets a document.
        new XMLWriter(publicid, systemid, encoding).write(dom, writer);
      }
    }
    else
    {
      new XMLWriter(publicid, systemid, encoding).write(dom, writer);
    }
  }

  private static class XMLWriter
  {
    private String publicId;

    private String systemId;

    private String encoding;

    private int maxChar;

    private CharsetEncoder encoder;

    /**
     * Constructs an <code>XMLWriter</code> with an optional PUBLIC and/or
     * SYSTEM identifier.  
     *
     * @param publicId The Public Identifier, or null if there isn't one
     *                 to output as part of the DOCTYPE declaration.
     * @param systemId The System Identifier, or null if there isn't one
     *                 to output as part of the DOCTYPE declaration.
     * @param encoding The character encoding.
     */
    XMLWriter(String publicId, String systemId, 
              String encoding)
    {
      this.publicId = publicId;
      this.systemId = systemId;
      // The name passes through xmlEncodingName a second time; an input that is already a MIME
      // name usually comes back unchanged.
      this.encoding = xmlEncodingName(encoding);
      maxChar = 65535;
      // maxChar is the highest character escape() writes literally; anything above it becomes a
      // numeric reference the target encoding does not need to hold. For example, 'é' (233) stays
      // literal in ISO-8859-1 but becomes &#233; in US-ASCII. A character the Writer's encoding
      // can't hold becomes a reference too.
      if (this.encoding.equals("US-ASCII")) {
        maxChar = 127;
      }
      else if (this.encoding.startsWith("ISO-8859")) { 
        maxChar = 255;
      }
    }

    /** Saves a DOM tree to a Writer, declaring the encoding in the preamble */
    void write(Document doc, Writer w) throws IOException
    {
      if (w == null) {
        throw new IllegalArgumentException("writer should not be null");
      }
      if (doc == null) {
        throw new IllegalArgumentException("can't write a null document");
      }

      w.write("<?xml version=\"1.0\" encoding=\"");
      w.write(encoding);
      w.write("\"?>\n");

      String sysid = systemId;
      String pubid = publicId;

      if (sysid == null && doc.getDoctype() != null &&
          doc.getImplementation().hasFeature("XML", "2.0"))
      {
        sysid = doc.getDoctype().getSystemId();
        pubid = doc.getDoctype().getPublicId();
      }

      // A DOCTYPE is written only when a system identifier was supplied; a public identifier alone
      // is not output.
      if (sysid != null) {
        w.write("<!DOCTYPE ");
        // The DOCTYPE name is taken from the root element's tag.
        w.write(doc.getDocumentElement().getTagName());
        if (pubid != null) {
          w.write(" PUBLIC ");
          w.write(quote(pubid));
          w.write(' ');
          w.write(quote(sysid));
        }
        else {
          w.write(" SYSTEM ");
          w.write(quote(sysid));
        }
        w.write(">\n");
      }

      encoder = Charset.forName(((OutputStreamWriter)w).getEncoding()).newEncoder();
      writeNode(doc.getDocumentElement(), w);
      w.flush();
    }

    // output a DOM tree to a stream; comments are skipped.
    private void writeNode(Node node, Writer w) throws IOException
    {
      if (node == null) {
        return;
      }

      switch (node.getNodeType()) {
        case Node.ELEMENT_NODE:
          w.write('<');
          w.write(node.getNodeName());
          NamedNodeMap attrs = node.getAttributes();
          for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr)attrs.item(i);
            w.write(' ');
            w.write(attr.getNodeName());
            w.write("=\"");
            w.write(this.escape(attr.getNodeValue()));
            w.write('"');
          }
          NodeList children = node.getChildNodes();
          // A null child list is treated as empty.
          int len = (children != null) ? children.getLength() : 0;
          // An element with no children is written in self-closing form, e.g. <a/>.
          if (len == 0) {
            w.write("/>");
          }
          else {
            w.write('>');
            for (int i = 0; i < len; i++) {
              writeNode(children.item(i), w);
            }
            w.write("</");
            w.write(node.getNodeName());
            w.write('>');
          }
          break;
        case Node.TEXT_NODE:
          w.write(this.escape(node.getNodeValue()));
          break;
        case Node.CDATA_SECTION_NODE:
          w.write("<![CDATA[");
          // CDATA content is written raw; its text must not contain "]]>".
          w.write(node.getNodeValue());
          w.write("]]>");
          break;
        case Node.ENTITY_REFERENCE_NODE:
          w.write('&');
          w.write(node.getNodeName());
          w.write(';');
          break;
        case Node.PROCESSING_INSTRUCTION_NODE:
          w.write("<?");
          w.write(node.getNodeName());
          String data = node.getNodeValue();
          if (data != null && data.length() > 0) {
            w.write(' ');
            w.write(data);
          }
          w.write("?>");
          break;
      }
      // The writer is flushed after every node, so output already written stays in the stream even
      // if a later node fails.
      w.flush();
    }

    // Replaces XML-unsafe substrings in the text with entity refs
    private String escape(String s)
    {
      StringBuffer sb = new StringBuffer();
      char c;
      int len = (s != null) ? s.length() : 0;
      for (int i = 0; i < len; i++) {
        c = s.charAt(i);
        switch (c) {
          case '<': sb.append("&lt;"); break;
          case '>': sb.append("&gt;"); break;
          case '&': sb.append("&amp;"); break;
          case '"': sb.append("&quot;"); break;
          case '\'': sb.append("&apos;"); break;
          default:
            // Tab, line feed and carriage return are the only characters below 32 that are written
            // literally; other control characters, those above maxChar and those the encoding
            // can't hold become decimal references to the whole character, such as &#7; or
            // &#128512; for a surrogate pair.
            String ch = s.substring(i, s.offsetByCodePoints(i, 1));
            i += ch.length() - 1;
            if (((c > 31) && (c <= maxChar) && encoder.canEncode(ch)) || (c == 9) || (c == 10) ||
                (c == 13)) {
              if (c != 247) {
                sb.append(ch);
              }
                // char 247 is always written as a character reference
              else {
                sb.append("&#");
                sb.append(Integer.toString(c));
                sb.append(';');
              }
            }
            else {
              sb.append("&#");
              sb.append(Integer.toString(ch.codePointAt(0)));
              sb.append(';');
            }
        }
      }
      return sb.toString();
    }
  }

  // Converts a Java encoding name to the MIME name used in the
  // XML preamble.
  private static String xmlEncodingName(String encoding)
  {
    // A null name stays null, and the XMLWriter constructor calls equals on the result, so a null
    // encoding must not reach it.
    if (encoding == null) {
      return null;
    }
    // Java names such as ISO8859_1 or 8859_1 become ISO-8859-1; the suffix after the underscore is
    // copied unchanged.
    if (encoding.startsWith("ISO8859_")) {
      return "ISO-8859-" + encoding.substring(8);
    }
    else if (encoding.startsWith("8859_")) {
      return "ISO-8859-" + encoding.substring(5);
    }
    if ("ASCII7".equalsIgnoreCase(encoding) || "ASCII".equalsIgnoreCase(encoding)) {
      return "US-ASCII";
    }
    if ("UTF8".equalsIgnoreCase(encoding)) {
      return "UTF-8";
    }
    // Every Java name starting with "Unicode" maps to UTF-16, whatever its byte-order variant.
    if (encoding.startsWith("Unicode")) {
      return "UTF-16";
    }
    String xmlEncoding = (String)encodingMap.get(encoding);
    if (xmlEncoding != null) {
      return xmlEncoding;
    }
    // Names not recognised here are written to the preamble unchanged.
    return encoding;
  }

  // Characters used when quoting literals
  private static final char SPACE = (char)0x20;

  private static final char QUOTE = (char)0x22;

  // Returns s in double quotes; quotes, control and non-ASCII
  // characters are written as '%' followed by their hex code
  private static String quote(String s) throws IOException
  {
    StringBuffer sb = new StringBuffer();
    sb.append(QUOTE);
    for (int i = 0; i < s.length(); i++) {
      // A double quote would end the quoted literal, so it is written as %22; a character below
      // space or above 127 is written as '%' plus lowercase hex with no padding, e.g. tab gives %9
      // and 'é' gives %e9.
      if ((s.charAt(i) == QUOTE) || (s.charAt(i) < SPACE) || (s.charAt(i) > 127)) {
        sb.append('%');
        sb.append(Integer.toHexString(s.charAt(i)));
      }
      else {
        sb.append(s.charAt(i));
      }
    }
    sb.append(QUOTE);
    return sb.toString();
  }
}
