/*
 * Loads a license whose header section, between <HEADER> and </HEADER>, names the customer and
 * carries a check value, followed by <PRODUCT> sections that each become a CoreLicense. fromStream
 * reads the header as properties and requires all four header keys. It then checks the version and
 * the MD5 digest of the header, and reads product sections into a vector until a section yields no
 * keys. One shared instance is built while the class is initialised, through initLicense, from the
 * ibuslicense.bin resource. If that fails, fail prints a report and ends the process with status
 * 1.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.util.DataFormatHelper;
import ch.ralleren.util.MD5OutputStream;
import ch.ralleren.util.config.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

/**
 * Provides methods for querying and checking a license.
 *
 *
 */
public final class License {

    /** Static instance */
    private static License license_ = initLicense();

    // ---------- PRIVATE VARS
    // -------------------------------------------------

    private String customerName_;
    private String customerID_;
    private String check_;
    private String licenseVersion_;
    /**
     * Product licenses in the order their sections were read. Access goes through the synchronized
     * methods getProductLicenses and addProductLicense.
     */
    private java.util.Vector licenses = new java.util.Vector();

    // ---------- CONSTANTS --------------------------------------------------

    public final static String VERSION = "2";

    /** Customer is an end-user */
    public final static String ENDUSER = "enduser";
    /** Customer is using a demo-license with limited time */
    public final static String DEMO = "demo";
    /** Customer is using an OEM-license (partner of the vendor) */
    public final static String OEM = "oem";
    /** Customer is using an academic license for universities */
    public final static String ACADEMIC = "academic";

    /**
     * Header keys read by fromStream. If any of the four is missing, loading fails.
     */
    public final static String HDR_VERSION = "Certificate-Version";
    public final static String HDR_CUSTOMER_NAME = "Customer-Name";
    public final static String HDR_CUSTOMER_ID = "Customer-ID";
    public final static String HDR_CHECK = "Check";

    /**
     * Markers passed to LicenseInputStream for the header section. Product sections use <PRODUCT>
     * and </PRODUCT> instead.
     */
    public final static String TAG_BEGIN = "<HEADER>";
    public final static String TAG_END = "</HEADER>";

    /**
     * Appended last to the header digest in checkIntegrity. CoreLicense hashes a field of the same
     * name into each product digest.
     */
    private static final String LIC_RSA_PUBLIC_KEY = "aced00057372002273756e2e73656375726974792e70726f76696465722e4453415075626c69634b6579d6727d0d0419eb7b0200014c0001797400164c6a6176612f6d6174672f426967496e74656765723b7872001973756e2e73656375726974792e783530392e583530394b6579b5a01dbe649a72a60300034c0005616c67696474001f4c73756e2f73656375726974792f783530392f416c676f726974686d49643b5b000a656e636f6465644b65797400025b425b00036b65797400025b4278707a000001b9308201b53082012a06052b0e03020c3082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e817b552564014c3bfecf492a038184000281802f68130799402f691fc814256bfd3fc6d485a0e23a0fc35f736fca5c024e424060b08e54bac0f054ebe49e5386b8f69e7930753d1487ac573e56d3fe4a084598115f36e424862c6c8041e2e3bbfa35b3a7d627f142a0defa030531f9a5a7cf4cb4488dcf76b1025a8c589a80cd9d5e3ab7524d367999a4a801d348902258d24578737200146a6176612e6d6174682e426967496e74656765728cfc9f1fa93bfb1d020006490008626974436f756e744900096269744c656e67746849001366697273744e6f6e7a65726f427974654e756d49000c6c6f776573745365744269744900067369676e756d5b00096d61676e69747564657400025b42787200106a6176612e6c616e672e4e756d62657286ac951d0b94e08b0200007870ffefffff000003fefffffffefffffffe00000001757200025b42acf317f8060854e00200007870000000802f68130799402f691fc814256bfd3fc6d485a0e23a0fc35f736fca5c024e424060b08e54bac0f054ebe49e5386b8f69e7930753d1487ac573e56d3fe4a084598115f36e424862c6c8041e2e3bbfa35b3a7d627f142a0defa030531f9a5a7cf4cb4488dcf76b1025a8c589a80cd9d5e3ab7524d367099a4a801d348902258d245";
    /**
     * The leading slash makes getResourceAsStream treat the name as absolute, so the file is
     * looked up at the root of the class path, not beside this package.
     */
    public final static String LICENSE_FILE = "/ibuslicense.bin";

    // ---------- CONSTRUCTORS
    // -----------------------------------------------------

    /**
     * Reads the license from the license file found in the class path.
     */
    public License() throws LicenseRtException {
        InputStream is = this.getClass().getResourceAsStream(LICENSE_FILE);
        if (is == null) {
            throw new LicenseRtException("License file \"" + LICENSE_FILE + "\" not found in CLASSPATH.");
        } else {
            try {
                // On a load failure, the message is prefixed with the resource's URL so the report
                // shows which file was bad.
                this.fromStream(is);
            } catch (LicenseRtException e) {
                // make error message more gracious
                URL licenseURL = this.getClass().getResource(LICENSE_FILE);
                throw new LicenseRtException("Error processing " + licenseURL + ": " + e.getMessage());
            }

            try {
                // A failure to close only prints a warning, and the license already loaded stays
                // in use.
                is.close();
            } catch (IOException ioex) {
                System.err.println("License<init>: got ioexception on closing: " + ioex);
            }
        }
    }

    /**
     * Reads a license from the InputStream.
     * 
     * @param is
     *          the input stream
     */
    public License(InputStream is) throws LicenseRtException {
        // This constructor does not close the stream, so the caller keeps ownership of it.
        this.fromStream(is);
    }

    private void fromStream(InputStream is) throws LicenseRtException {
        Properties theLicense = null;
        try {
            // Load the core data.
            theLicense = new Properties();
            // Properties.load reads key=value lines from a LicenseInputStream built over is with
            // the header markers. The same underlying stream is wrapped again for each product
            // section below.
            theLicense.load(new LicenseInputStream(is, TAG_BEGIN, TAG_END));
            customerName_ = theLicense.getProperty(HDR_CUSTOMER_NAME);
            customerID_ = theLicense.getProperty(HDR_CUSTOMER_ID);
            check_ = theLicense.getProperty(HDR_CHECK);
            licenseVersion_ = theLicense.getProperty(HDR_VERSION);

            // Test parse results
            if (customerName_ == null || customerID_ == null || check_ == null || licenseVersion_ == null) {
                // An empty file, or one lacking any of the four header keys, ends loading here.
                throw new LicenseRtException("Empty or corrupted license file.");
            }

            // Same dumplicense switch as in CoreLicense. It prints only the header values.
            if (Config.getConfig().getBoolean("ibus.app.dumplicense", Boolean.FALSE)) {
                System.err.println("*** iBus License Owner ***");
                System.err.println("* Customer name: " + customerName_);
                System.err.println("* Customer ID:   " + customerID_);
                System.err.println("* License form:  " + licenseVersion_);
            }
            // The version is compared as exact text with "2", so a value such as "2.0" is
            // rejected. This happens before the digest check and before any product section is
            // read.
            if (!licenseVersion_.equals(VERSION)) {
                throw new LicenseRtException("License version mismatch. Expected: " + License.VERSION + ", but got: " + licenseVersion_);
            }

            // Check md5 integrity of the core data
            checkIntegrity();

            // Load the product data.
            do {
                // A new Properties is created on each pass, so keys from the previous product
                // cannot carry over into the next one.
                theLicense = new Properties();
                theLicense.load(new LicenseInputStream(is, "<PRODUCT>", "</PRODUCT>"));
                // A section yielding no keys at all ends the loop. This is how the end of the
                // product list is detected.
                if (theLicense.propertyNames().hasMoreElements() == false) {
                    break;
                }

                // Each CoreLicense gets this License as its parent. Its date and integrity checks
                // are not run here.
                addProductLicense(new CoreLicense(theLicense, this));
            } while (true);
        } catch (IOException e) {
            // IOExceptions from the header or any product section all end up as this one message.
            throw new LicenseRtException("The license file is corrupted.");
        }
    }

    /**
     * Returns the license instance.
     *
     * @return the current license
     */
    public static License getInstance() {
        // Returns the instance built once, during class initialisation. It is never rebuilt.
        return license_;
    }

    // ---------- PUBLIC METHODS
    // ---------------------------------------------------

    /**
     * Returns the customer name.
     *
     * @return the customer name
     */
    public String getCustomerName() {
        return customerName_;
    }

    /**
     * Returns the customer ID.
     *
     * @return the customer ID
     */
    public String getCustomerID() {
        return customerID_;
    }

    /**
     * Returns an array containing every ProductLicense.
     *
     * @return an array containing every ProductLicense.
     */
    public synchronized ProductLicense[] getProductLicenses() {
        // Copies the vector into a new array, so callers can iterate without holding the lock and
        // cannot change the stored list.
        ProductLicense[] temp = new ProductLicense[licenses.size()];
        licenses.copyInto(temp);
        return temp;
    }

    /**
     * Returns the ProductLicense for a given product.
     *
     * @param productName
     *            a product name
     * @return the ProductLicense for a given product
     */
    public synchronized ProductLicense getProductLicense(String productName) {
        // Linear search over that copy by exact, case-sensitive name. When names repeat, the first
        // section read wins. null is returned if none match. Every stored product needs a non-null
        // name for equals to be called.
        ProductLicense[] temp = getProductLicenses();
        for (int i = 0; i < temp.length; i++) {
            if (temp[i].getProductName().equals(productName)) {
                return temp[i];
            }
        }
        return null;
    }

    /**
     * Adds a ProductLicense.
     *
     * @param theLicense
     *            a product license
     */
    private synchronized void addProductLicense(ProductLicense theLicense) {
        licenses.addElement(theLicense);
    }

    // ---------- DoNotEdit METHODS
    // ------------------------------------------------

    /**
     * Checks the license integrity.
     */
    public void checkIntegrity() throws LicenseRtException {
        try {
            // The header digest covers customer name, then customer ID, then LIC_RSA_PUBLIC_KEY,
            // with no separators. It does not cover licenseVersion_ or the product sections, which
            // carry their own Check values.
            MD5OutputStream o = new MD5OutputStream();
            o.write(customerName_.getBytes());
            o.write(customerID_.getBytes());
            o.write(LIC_RSA_PUBLIC_KEY.getBytes());

            // A mismatch, including a missing Check value, gives the same message CoreLicense uses
            // for a bad product digest.
            if (!DataFormatHelper.byte2hex(o.digest()).equals(check_)) {
                throw new LicenseRtException("The license file is corrupt.");
            }
        } catch (IOException ioe) {
            throw new LicenseRtException("IO Failure: " + ioe.toString());
        }
    }

    /**
     * Terminates iBus with an error message which is Not Believed To Be Warm. (Sorry.)
     *
     * @param reason
     *            the reason why the Not-Believed-To-Be-Warm exit occured
     */
    public static synchronized void fail(String reason) {
        // Prints a framed report with the reason to standard error. System.exit(1) then ends the
        // JVM, so the caller does not continue.
        System.err.println();
        System.err.println("==============================================================================");
        System.err.println("IBUS LICENSE FAILURE.");
        System.err.println();
        System.err.println("Reason: " + reason);
        System.err.println();
        System.err.println("> If your license has expired, contact info@vendor.example for a new one.");
        System.err.println();
        System.err.println("> If no license file was found, follow the installation instructions in the");
        System.err.println("  Programmer's Manual.");
        System.err.println();
        System.err.println("> On technical problems, contact support@vendor.example.");
        System.err.println();
        System.err.println("IBUS ABORTED.");
        System.err.println("==============================================================================");
        System.err.println();
        System.exit(1);
    }

    /**
     * Reads the license file and checks it.
     * 
     * @see getInstance
     */
    private static License initLicense() {
        // Runs from the static field initializer, so the first use of License reads and verifies
        // the resource file.
        try {
            if (license_ != null) {
                throw new LicenseRtException("A license was already created.");
            }

            return new License();
        } catch (LicenseRtException mlrex) {
            // Any LicenseRtException from reading or checking the file is passed to fail, which
            // ends the process.
            fail(mlrex.getMessage());
            return null;
        }
    }
}
