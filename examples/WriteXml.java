import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import ilog.views.xml.XMLUtil;

/**
 * Parses an XML file and writes it to standard output with XMLUtil.
 * Arguments: FILE [ENCODING [SYSTEMID [PUBLICID]]]
 */
public class WriteXml
{
  public static void main(String[] args) throws Exception
  {
    Document dom = DocumentBuilderFactory.newInstance().newDocumentBuilder()
      .parse(new File(args[0]));
    // Takes a Java encoding name, such as ISO8859_1 or SJIS.
    String encoding = args.length > 1 ? args[1] : "UTF8";
    String systemid = args.length > 2 ? args[2] : null;
    String publicid = args.length > 3 ? args[3] : null;
    // XMLUtil takes the public id before the system id, the reverse of the command-line order.
    XMLUtil.WriteDocument(dom, System.out, publicid, systemid, encoding);
  }
}
