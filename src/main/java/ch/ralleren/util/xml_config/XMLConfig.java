package ch.ralleren.util.xml_config;

import ch.ralleren.util.config.PropertiesConfig;

import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration read from an XML file. Each element holding text gives one value, named by
 * the path of element names below the root joined with dots:
 * <pre>&lt;config&gt;&lt;ibus&gt;&lt;log&gt;&lt;level&gt;INFO&lt;/level&gt;...</pre> gives ibus.log.level=INFO.
 */
public class XMLConfig extends PropertiesConfig
{
	protected XMLConfigFile file_;
	protected String serverEdition_;
	protected String defaultChangeBy_;

	public XMLConfig(XMLConfigFile file, String serverEdition, String defaultChangeBy)
	{
		super(null, new Properties());

		file_ = file;
		serverEdition_ = serverEdition;
		defaultChangeBy_ = defaultChangeBy;
	} // XMLConfig

	public void createFromDOM(Element root)
	{
		if (root != null)
			addElements(root, "");
	} // createFromDOM

	private void addElements(Element element, String prefix)
	{
		NodeList children = element.getChildNodes();
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);

			if (child.getNodeType() == Node.ELEMENT_NODE)
				addElements((Element)child, prefix + child.getNodeName() + ".");
			else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(child.getNodeValue());
		}

		if (prefix.length() > 0 && text.toString().trim().length() > 0)
			properties_.put(prefix.substring(0, prefix.length() - 1), text.toString().trim());
	} // addElements

	/**
	 * A system property of the same name overrides the value read from the file.
	 */
	public void initFromSystemProperties()
	{
		for (Enumeration e = properties_.keys(); e.hasMoreElements();)
		{
			String name = (String)e.nextElement();
			String value = System.getProperty(name);

			if (value != null)
				properties_.put(name, value);
		}
	} // initFromSystemProperties
} // class XMLConfig
