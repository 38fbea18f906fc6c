/*
 * Stand-in for the DOM document class of an old XML library that no registry serves.
 * IBusXmlMessage.setDocument accepts only this Document class and writes it with write(Writer).
 * The DOM itself is xerces' DocumentImpl; write serialises it with javax.xml.transform.
 */
package com.sun.xml.tree;

import java.io.IOException;
import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xerces.dom.DocumentImpl;

/**
 * A DOM document that can write itself as XML text. Build it with new XmlDocument() and the
 * DOM methods.
 */
public class XmlDocument extends DocumentImpl
{
  public void write (Writer out) throws IOException
  {
    try
    {
      TransformerFactory.newInstance ().newTransformer ().transform (new DOMSource (this), new StreamResult (out));
    }
    catch (TransformerException e)
    {
      throw new IOException ("Cannot write the document: " + e, e);
    }
  }
}
