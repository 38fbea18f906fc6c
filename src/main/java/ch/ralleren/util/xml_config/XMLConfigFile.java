package ch.ralleren.util.xml_config;

import ch.ralleren.util.config.ConfigException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An XML configuration file, read with JAXP.
 */
public class XMLConfigFile
{
	private String fileName_;
	private Document document_ = null;

	public XMLConfigFile(String fileName)
	{
		fileName_ = fileName;
	} // XMLConfigFile

	/**
	 * Reads the file. A missing or malformed file is reported as ConfigException.
	 */
	public void parse()
	{
		try
		{
			document_ = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(fileName_));
		}
		catch (Exception e)
		{
			throw new ConfigException("Cannot parse " + fileName_ + ": " + e);
		}
	} // parse

	/**
	 * null until parse() has run.
	 */
	public Element getRootElement()
	{
		return document_ == null ? null : document_.getDocumentElement();
	} // getRootElement
} // class XMLConfigFile
