package ch.ralleren.util.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Helper class to load properties
 */
public class LoadProperties
{
	/** This is the name of this class. It is the default class looked up
	 * in the ZIP files of the class path, in order to locate the
	 * corresponding JAR file.
	 */
    public static final String THIS_CLASS_NAME = "ch.ralleren.util.config.LoadProperties";

    /**
     * This searches through the class path for a file of the given name.
     * For each file in the class path (optionally only the JAR file named
     * <code>jarfile</code>) the file is looked up in the directory that
     * contains it; for each directory in the class path the file is looked
     * up inside that directory.
     */
    protected static Properties propertiesFromClassPathFile(String name, String jarfile)
    {
        // Tries class path entries in order, and the first matching file wins. With classpath
        // "lib/app.jar:classes" and jarfile "app.jar", it checks lib/x.properties, then
        // classes/x.properties. A jarfile name only filters file entries; directories are always
        // searched.
        try
        {
            String classpath = System.getProperty("java.class.path");
            StringTokenizer token = new StringTokenizer(classpath, File.pathSeparator);
            File cfile = null;

            while (token.hasMoreTokens() && cfile == null)
            {
                File file = new File(token.nextToken());

                // this is not the correct JAR file. Stop, we cannot
                // do any lookup
                if (file.isFile() && jarfile != null
                        && !jarfile.equalsIgnoreCase(file.getName()))
                    continue;

                if (file.isFile())
                {
                    // getParent() is null for a bare name like "app.jar"; then the file resolves
                    // against the working directory.
                    File f = new File(file.getParent(), name);
                    
                    if (f.isFile() && f.exists())
                    {
                        cfile = f;
                    }

                }
                else if (file.isDirectory())
                {
                    File f = new File(file, name);
                    if (f.isFile() && f.exists())
                        cfile = f;
                }
            }

            if (cfile == null)
                return null;

            FileInputStream fis = new FileInputStream(cfile);
            Properties props = new Properties();
            try
            {
                props.load(fis);
            }
            finally
            {
                fis.close();
            }
            return props;

        }
        catch (IOException e)
        {
            // Every I/O or security failure maps to null; callers turn null into "Resource not
            // found."
            return null;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }

    /**
     * Only file entries that open as ZIP and contain the class file of theClassName qualify.
     * Directories on the class path are not searched here.
     */
    protected static Properties propertiesFromDirectoryWithClass(String name, String className)
    {
        try
        {
            String classpath = System.getProperty("java.class.path");

            String theClassName = className;
            
            if (className == null || className.length() == 0)
                theClassName = THIS_CLASS_NAME;
                
            StringTokenizer token = new StringTokenizer(classpath, File.pathSeparator);
            File cfile = null;

            while (token.hasMoreTokens() && cfile == null)
            {
                File file = new File(token.nextToken());

                if (file.isFile())
                {
                	boolean match = false;
                	ZipFile zipfile = null;
                	try
                	{
                		// This checks if the current file is a ZIP file, and if so,
                		// it tries to find out if it maybe is the right kind of ZIP file
                		// to load the property files from.
                		zipfile = new ZipFile(file);
                		ZipEntry zipentry = zipfile.getEntry(theClassName.replace('.', '/') + ".class");
                		// now I probably have found the ZIP containing this class
                		if (zipentry != null)
                		{
                			match = true;
                		}
                		zipfile.close();
                	} 
                	catch (ZipException zipe)
                	{
						// I did not get a suitable ZIP file                		
                	}
                    
                    if (match)
                    {
                        File f = new File(file.getParent(), name);
                        if (f.isFile() && f.exists())
                            cfile = f;
                    }

                }
            }

            if (cfile == null)
                return null;

            FileInputStream fis = new FileInputStream(cfile);
            Properties props = new Properties();
            try
            {
                props.load(fis);
            }
            finally
            {
                fis.close();
            }
            return props;

        }
        catch (IOException e)
        {
            return null;
        }
        catch (SecurityException e)
        {
            return null;
        }
    }    

    /** Loads properties from resource.
	 * @param resource Name of resource to load properties from
	 * @param overwrite Default properties
	 * @return Properties from resource
	 * @throws IOException If data reading fails
	 * @see Class#getResourceAsStream(String)
	 */
	public Properties load(String resource, Properties overwrite) throws IOException
	{
		if (resource == null)
			throw new IOException("No resource specified.");

		// overwrite becomes the defaults of result and is not copied. getResourceAsStream resolves
		// a name without a leading "/" relative to this class's package.
		Properties result = new Properties(overwrite);
		InputStream is = getClass().getResourceAsStream(resource);

		if (is != null)
		{
			try
			{
				result.load(is);
			}
			finally
			{
				is.close();
			}
		}
		else
			return overwrite;

		return result;
	} // load

    /** Loads properties either from the resource. If there is a resource of that
	 * name, the function loads from there. if this does not succeed, the
	 * jarfile is searched for the directory which contains the JAR file.
	 * In the directory, the function then tries to load a file of that name.
	 * This method also works from a plain directory
	 * from the Java class path.
	 * @param resource Name of resource to load properties from
	 * @param jarfile Name of JAR file
	 * @param overwrite Default properties
	 * @return Properties from resource
	 * @throws IOException If data reading fails
	 */
	public Properties load(String resource, String jarfile, Properties overwrite) throws IOException
	{
        Properties properties = null;
        
        try
        {
            // With a non-null overwrite, a missing resource returns overwrite, and the file search
            // below never runs.
            properties = load(resource, overwrite);
            if (properties != null)
                return properties;        
        }
        catch (IOException ioe)
        {
            // we don't care about this at the moment
        }
        
        String fname = resource;    
        // The leading "/" belongs to resource syntax; "/conf/a.properties" is looked up as
        // "conf/a.properties" on disk.
        if (fname.startsWith("/"))
            fname = fname.substring(1, fname.length());

        // Properties read from a file carry no defaults; overwrite is not attached.
        properties = propertiesFromClassPathFile(fname, jarfile);
        if (properties == null)
            throw new IOException("Resource not found.");

        return properties;
	} // load
    
    public Properties load2(String resource, String className, Properties overwrite) throws IOException
    {
        Properties properties = null;
        
        try
        {
            properties = load(resource, overwrite);
            if (properties != null)
                return properties;        
        }
        catch (IOException ioe)
        {
            // we don't care about this at the moment
        }
        
        
        String fname = resource;    
        if (fname.startsWith("/"))
            fname = fname.substring(1, fname.length());

        properties = propertiesFromDirectoryWithClass(fname, className);
        if (properties == null)
            throw new IOException("Resource not found.");

        return properties;
    } // load2

	/** Loads properties from URL.
	 * @param location Location of file to load properties from
	 * @param overwrite Default properties
	 * @return Properties from URL
	 * @throws IOException If data reading fails
	 * @see Properties#load(InputStream)
	 */
	public Properties load(URL location, Properties overwrite) throws IOException
	{
		if (location == null)
			throw new IOException("No URL specified.");

		Properties result = new Properties(overwrite);
		InputStream in = location.openStream();
		try
		{
			result.load(in);
		}
		finally
		{
			in.close();
		}
		return result;
	} // load

	/** Loads properties from file.
	 * @param location Location of file to load properties from
	 * @param overwrite Default properties
	 * @return Properties from file
	 * @throws IOException If data reading fails
	 * @see Properties#load(InputStream)
	 */
	public Properties load(File location, Properties overwrite) throws IOException
	{
		if (location == null)
			throw new IOException("No file specified.");

		return load(location.toURL(), overwrite);
	} // load
} // class LoadProperties
