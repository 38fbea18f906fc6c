package ch.ralleren.jms;

import com.sun.xml.tree.XmlDocument;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <B>An IBus text message carrying XML content.</B>
 * <P>
 * The XML content is stored as the text of an <CODE>IBusTextMessage</CODE>
 * and can be set and retrieved as a DOM Document.
 */

public class IBusXmlMessage extends IBusTextMessage {
    /**
    * Turns parser warnings and errors into fatal errors.
    */
    private static class DocumentCheck extends HandlerBase {
        private final IBusXmlMessage owner;
        private DocumentCheck (final IBusXmlMessage owner)
        {
            this.owner = owner;
        }
        public void warning (SAXParseException e) throws SAXException
        {
            fatalError (e);
        }
        public void error (SAXParseException e) throws SAXException
        {
            fatalError (e);
        }
    }

    /**
    * Set the message content of the XmlMessage.
    * @see #getDocument
    * @exception MessageNotWriteableException  if the message is in read-only mode.
    * @exception JMSException if the document is not an XmlDocument or cannot be written.
    */
    public void setDocument (Document document) throws JMSException
    {
        checkWriteable ();
        if (document instanceof XmlDocument) {
            try {
                XmlDocument xmlDocument = (XmlDocument) document;
                StringWriter sw = new StringWriter ();
                xmlDocument.write (sw);
                setText (sw.getBuffer ().toString ());
            }
            catch (IOException e) {
                JMSException exception = new JMSException ("Unable to create XML: " + e);
                exception.setLinkedException (e);
                throw exception;
            }
        }
        else {
            throw new JMSException ("Unknown Document class: " + document.getClass ());
        }
    }

    /**
    * Retrieve a DOM Document representing the XML content of the message.
    * <P>
    * Both methods getDocument(true) and getDocument(false) will fail if the text cannot be parsed.
    * @param validate Use a validating parser. If true, the XML document will be validated against the DTD specified by
    * the DOCTYPE declaration of the XML and fail if does not validate.
    * @return the Document, or null if the message has no text.
    * @see #setDocument
    * @exception JMSException if an internal error occurs.
    */
    public Document getDocument (boolean validate) throws JMSException
    {
        String text = getText (validate);   // may be null
        if (text == null) {
            return null;
        }
        try {
            DocumentBuilder parser = getDocumentBuilder (validate);
            return parser.parse (new InputSource (new StringReader (text)));
        }
        catch (Exception e) {
            JMSException exception = new JMSException ("Unable to create Document: " + e);
            exception.setLinkedException (e);
            throw exception;
        }
    }

    /**
    * Set the message content of the XmlMessage.
    * @param text            XML content.
    * @param validate        check the XML string.
    *
    * @exception MessageNotWriteableException  if the message is in read-only mode.
    * @exception JMSException if an internal error occurs or if the parser detects an error.
    */
    public void setText (String text, boolean validate) throws JMSException
    {
        checkWriteable ();
        // only store checked strings
        setText (validate (text, validate));
    }

    /**
    * Return the string containing the message's XML formatted data.
    * @param validate Use a validating parser. If true, the XML document will be validated against the DTD specified by
    * the DOCTYPE declaration of the XML and fail if does not validate.
    *
    * @exception JMSException if an internal error occurs or if the parser detects an error.
    */
    public String getText (boolean validate) throws JMSException
    {
        if (getText () == null) {
            return null;
        }
        return validate (getText (), validate);
    }

    /**
    * Check the string by parsing it.
    * @param text String to be checked.
    * @param validate Use a validating parser. If true, the XML document will be validated against the DTD specified by
    * the DOCTYPE declaration of the XML and fail if does not validate.
    *
    * @exception JMSException if an internal error occurs or if the parser detects an error.
    */
    String validate (String text, boolean validate) throws JMSException
    {
        SAXParser parser = GetSAXParser (validate);
        try {
            parser.parse (new InputSource (new StringReader (text)), new DocumentCheck (this));
        }
        catch (Exception e) {
            JMSException exception = new JMSException ("XML document check failed: " + e);
            exception.setLinkedException (e);
            throw exception;
        }
        return text;
    }

    /**
    * Create a SAXParser, validating if requested.
    */
    static SAXParser GetSAXParser (boolean validate) throws JMSException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance ();
        factory.setValidating (validate);
        try {
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception e) {
            // parser does not support the feature
        }
        try {
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e) {
            // parser does not support the feature
        }
        if (!validate) {
            try {
                factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception e) {
                // parser does not support the feature
            }
        }
        try {
            return factory.newSAXParser ();
        }
        catch (Exception e) {
            JMSException exception = new JMSException ("Unable create SAXParser: " + e);
            exception.setLinkedException (e);
            throw exception;
        }
    }

    static DocumentBuilder getDocumentBuilder (boolean validate) throws JMSException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
        factory.setValidating (validate);
        try {
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception e) {
            // parser does not support the feature
        }
        try {
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception e) {
            // parser does not support the feature
        }
        if (!validate) {
            try {
                factory.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception e) {
                // parser does not support the feature
            }
        }
        try {
            return factory.newDocumentBuilder ();
        }
        catch (ParserConfigurationException e) {
            JMSException exception = new JMSException ("Unable create DocumentBuilder: " + e);
            exception.setLinkedException (e);
            throw exception;
        }
    }
}
