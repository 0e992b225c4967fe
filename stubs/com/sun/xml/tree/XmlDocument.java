/*
 * Stand-in, for tests only, for the Sun parser's com.sun.xml.tree.XmlDocument, which no
 * registry serves: a Xerces DOM document with only the two members XMLUtil calls. It writes
 * itself through the JDK's Transformer.
 */
package com.sun.xml.tree;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

public class XmlDocument extends DocumentImpl
{
  private String publicId;

  private String systemId;

  public void setDoctype(String publicId, String systemId, String internalSubset)
  {
    this.publicId = publicId;
    this.systemId = systemId;
  }

  public void write(Writer out, String encoding) throws IOException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.ENCODING, encoding);
      if (publicId != null) {
        t.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
      }
      if (systemId != null) {
        t.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
      }
      t.transform(new DOMSource(this), new StreamResult(out));
    }
    catch (TransformerException e)
    {
      throw new IOException(e);
    }
  }
}
