package ilog.views.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.xml.tree.XmlDocument;

public class XMLUtilTest
{
  private static final String PREAMBLE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

  private static Document newDocument(String root, String text) throws Exception
  {
    return fill(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument(), root,
                text);
  }

  private static Document fill(Document dom, String root, String text)
  {
    dom.appendChild(dom.createElement(root)).appendChild(dom.createTextNode(text));
    return dom;
  }

  @Test
  public void writesUtf8() throws Exception
  {
    Document dom = newDocument("root", "x<y \u0007 \u00f7 \u00e9\u4e2d\ud83d\ude00");
    Element root = dom.getDocumentElement();
    root.setAttribute("a", "<>&\"'");
    root.appendChild(dom.createElement("a"));
    root.appendChild(dom.createCDATASection("<raw & \u00e9>"));
    root.appendChild(dom.createProcessingInstruction("pi", "data"));
    root.appendChild(dom.createEntityReference("ent"));
    root.appendChild(dom.createComment("dropped"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.WriteDocument(dom, out);
    assertEquals(PREAMBLE + "<root a=\"&lt;&gt;&amp;&quot;&apos;\">x&lt;y &#7; &#247; \u00e9\u4e2d"
                 + "\ud83d\ude00<a/><![CDATA[<raw & \u00e9>]]><?pi data?>&ent;</root>",
                 out.toString("UTF-8"));
  }

  @Test
  public void writesInGivenEncoding() throws Exception
  {
    Document dom = newDocument("t", "\u00e9\u0101\ud83d\ude00");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.WriteDocument(dom, out, "ISO8859_1");
    assertArrayEquals(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                       + "<t>\u00e9&#257;&#128512;</t>").getBytes("ISO-8859-1"), out.toByteArray());
    out.reset();
    XMLUtil.WriteDocument(dom, out, "ASCII");
    assertEquals("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n<t>&#233;&#257;&#128512;</t>",
                 out.toString("US-ASCII"));
    out.reset();
    XMLUtil.WriteDocument(newDocument("t", "\u00e9\u4e2d"), out, "SJIS");
    assertEquals("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n<t>&#233;\u4e2d</t>",
                 out.toString("SJIS"));
    out.reset();
    assertThrows(UnsupportedEncodingException.class,
                 () -> XMLUtil.WriteDocument(dom, out, "NoSuchEncoding"));
    assertEquals(0, out.size());
  }

  @Test
  public void declaresMimeNameOfJavaEncoding() throws Exception
  {
    String[][] names = { { "8859_2", "ISO-8859-2" }, { "Unicode", "UTF-16" },
                         { "SJIS", "Shift_JIS" }, { "Cp1252", "Cp1252" } };
    Document dom = newDocument("t", "");
    for (String[] name : names) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      XMLUtil.WriteDocument(dom, out, name[0]);
      assertTrue(name[0], out.toString(name[0])
                 .startsWith("<?xml version=\"1.0\" encoding=\"" + name[1] + "\"?>\n"));
    }
  }

  @Test
  public void writesDoctype() throws Exception
  {
    Document dom = newDocument("t", "x");
    String body = "<t>x</t>";
    assertEquals(PREAMBLE + "<!DOCTYPE t SYSTEM \"t.dtd\">\n" + body, write(dom, null, "t.dtd"));
    assertEquals(PREAMBLE + "<!DOCTYPE t PUBLIC \"-//P//EN\" \"t.dtd\">\n" + body,
                 write(dom, "-//P//EN", "t.dtd"));
    assertEquals(PREAMBLE + body, write(dom, "-//P//EN", null));
    assertEquals(PREAMBLE + "<!DOCTYPE t SYSTEM \"a%22%e9.dtd\">\n" + body,
                 write(dom, null, "a\"\u00e9.dtd"));
    DOMImplementation impl = dom.getImplementation();
    dom = impl.createDocument(null, "top", impl.createDocumentType("top", "-//P//EN", "top.dtd"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.WriteDocument(dom, out);
    assertEquals(PREAMBLE + "<!DOCTYPE top PUBLIC \"-//P//EN\" \"top.dtd\">\n<top/>",
                 out.toString("UTF-8"));
  }

  @Test
  public void writesXmlDocumentThroughItsOwnWriteElseInternally() throws Exception
  {
    XmlDocument dom = new XmlDocument();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.WriteDocument(fill(dom, "t", "\u00e9"), out, "-//P//EN", "t.dtd", "ISO8859_1");
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\"?>"
                 + "<!DOCTYPE t PUBLIC \"-//P//EN\" \"t.dtd\">\n<t>\u00e9</t>",
                 out.toString("ISO-8859-1"));
    dom = new XmlDocument()
    {
      public void write(Writer w, String encoding) throws IOException
      {
        throw new IOException("write failed");
      }
    };
    out.reset();
    XMLUtil.WriteDocument(fill(dom, "t", "\u00e9"), out, "-//P//EN", "t.dtd", "ISO8859_1");
    assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n"
                 + "<!DOCTYPE t PUBLIC \"-//P//EN\" \"t.dtd\">\n<t>\u00e9</t>",
                 out.toString("ISO-8859-1"));
  }

  private static String write(Document dom, String publicid, String systemid) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtil.WriteDocument(dom, out, publicid, systemid);
    return out.toString("UTF-8");
  }
}
