/*
 * Holds one product section of a license, taken from a Properties set whose keys such as
 * Product-Name, Rights-To-Use, Generated, Expires and Check are copied into string fields by the
 * constructor. The getters return those strings as read, except getNumLicenses, which parses the
 * rights count. isCurrentDateValid compares the Generated and Expires dates with the clock.
 * checkIntegrity hashes every product field together with the parent License's customer ID and the
 * LIC_RSA_PUBLIC_KEY text, and compares the hex digest with the Check value. Both checks report
 * failure only by throwing LicenseRtException.
 */
package ch.ralleren.ibus.internal;

import ch.ralleren.util.DataFormatHelper;
import ch.ralleren.util.MD5OutputStream;
import ch.ralleren.util.config.Config;

import java.io.IOException;
import java.io.PrintStream;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * <P>
 * The Product Licence of iBus.
 *
 *
 */
public class CoreLicense implements ProductLicense {
    /** Product name */
    String productName_;
    /** Product version */
    String productVersion_;
    /** Rights-To-Use */
    String rtu_;
    /** Date Generated */
    String dateGenerated_;
    /** Date Expires */
    String dateExpires_;
    /** Contract Type */
    String contractType_;
    /** Vendor */
    String vendor_;
    /** Start Message */
    String startMessage_;
    /** Register Messageg */
    String regMessage_;
    /** Stack Trace */
    String stackTrace_;
    /** License check-string */
    String check_;

    /**
     * Constant text that is fed into the product digest in checkIntegrity, and License declares a
     * field of the same name for its header digest. Any change to this text changes every computed
     * digest, so existing Check values would stop matching.
     */
    private static final String LIC_RSA_PUBLIC_KEY = "aced00057372002273756e2e73656375726974792e70726f76696465722e4453415075626c69634b6579d6727d0d0419eb7b0200014c0001797400164c6a6176612f6d6174672f426967496e74656765723b7872001973756e2e73656375726974792e783530392e583530394b6579b5a01dbe649a72a60300034c0005616c67696474001f4c73756e2f73656375726974792f783530392f416c676f726974686d49643b5b000a656e636f6465644b65797400025b425b00036b65797400025b4278707a000001b9308201b53082012a06052b0e03020c3082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e817b552564014c3bfecf492a038184000281802f68130799402f691fc814256bfd3fc6d485a0e23a0fc35f736fca5c024e424060b08e54bac0f054ebe49e5386b8f69e7930753d1487ac573e56d3fe4a084598115f36e424862c6c8041e2e3bbfa35b3a7d627f142a0defa030531f9a5a7cf4cb4488dcf76b1025a8c589a80cd9d5e3ab7524d367999a4a801d348902258d24578737200146a6176612e6d6174682e426967496e74656765728cfc9f1fa93bfb1d020006490008626974436f756e744900096269744c656e67746849001366697273744e6f6e7a65726f427974654e756d49000c6c6f776573745365744269744900067369676e756d5b00096d61676e69747564657400025b42787200106a6176612e6c616e672e4e756d62657286ac951d0b94e08b0200007870ffefffff000003fefffffffefffffffe00000001757200025b42acf317f8060854e00200007870000000802f68130799402f691fc814256bfd3fc6d485a0e23a0fc35f736fca5c024e424060b08e54bac0f054ebe49e5386b8f69e7930753d1487ac573e56d3fe4a084598115f36e424862c6c8041e2e3bbfa35b3a7d627f142a0defa030531f9a5a7cf4cb4488dcf76b1025a8c589a80cd9d5e3ab7524d367099a4a801d348902258d245";

    // ---------- CONSTRUCTORS -----------------------------------------------

    protected CoreLicense(Properties l, License parent) throws LicenseRtException {
        // getProperty returns null for a missing key, and no field is checked here, so a missing
        // key only shows up later in a method that uses that field, such as checkIntegrity or the
        // dump methods.
        productName_ = l.getProperty("Product-Name");
        productVersion_ = l.getProperty("Product-Version");
        rtu_ = l.getProperty("Rights-To-Use");
        dateGenerated_ = l.getProperty("Generated");
        dateExpires_ = l.getProperty("Expires");
        contractType_ = l.getProperty("Contract-Type");
        vendor_ = l.getProperty("Vendor");
        startMessage_ = l.getProperty("Start-Message");
        regMessage_ = l.getProperty("Reg-Message");
        stackTrace_ = l.getProperty("Stack-Trace");
        check_ = l.getProperty("Check");
        // The fields are printed to standard error only when the ibus.app.dumplicense setting is
        // true, and the default is false. Start-Message, Reg-Message, Stack-Trace and Check are
        // never printed.
        if (Config.getConfig().getBoolean("ibus.app.dumplicense", Boolean.FALSE)) {
            System.err.println("*** Product License Information ***");
            System.err.println("* Product name:  " + productName_);
            System.err.println("* Version:       " + productVersion_);
            System.err.println("* RTU:           " + rtu_);
            System.err.println("* Issued:        " + dateGenerated_);
            System.err.println("* Expires:       " + dateExpires_);
            System.err.println("* Type:          " + contractType_);
            System.err.println("* Vendor:        " + vendor_);
        }
    }

    // ---------- PUBLIC METHODS ---------------------------------------------

    /**
     * Returns the name of the product.
     *
     * @return the name of the product
     */
    @Override
    public String getProductName() {
        return productName_;
    }

    /**
     * Returns the version of the product.
     *
     * @return the version of the product
     */
    @Override
    public String getProductVersion() {
        return productVersion_;
    }

    /**
     * Returns the number of licenses.
     *
     * @return the number of licenses.
     */
    @Override
    public int getNumLicenses() {
        try {
            // Rights-To-Use is parsed as a decimal int. Any failure, such as a missing value or
            // text like "ten", yields 0 instead of an exception.
            return Integer.parseInt(rtu_);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the expiration date of the license.
     *
     * @return the expiration date of the licence
     */
    @Override
    public String getExpirationDate() {
        return dateExpires_;
    }

    /**
     * Returns the license kind.
     *
     * @return the license kind
     */
    @Override
    public String getLicenseKind() {
        return contractType_;
    }

    /**
     * Writes the product startup message to the output stream given as an argument.
     *
     * @param p
     *            the output stream.
     */
    @Override
    public void dumpStartupString(PrintStream p) {
        // An empty message prints nothing, and the message must not be null because length() is
        // called on it. Each <BR> is replaced by the line separator, so "Welcome<BR>Enjoy" prints
        // as two lines.
        if (startMessage_.length() > 0) {
            p.println(DataFormatHelper.stringReplace(startMessage_, "<BR>",
                    ch.ralleren.ibus.config.Config.LINE_SEPARATOR));
        }
    }

    /**
     * Writes the product register message to the output stream given as an argument.
     *
     * @param p
     *            the output stream.
     */
    @Override
    public void dumpRegisterString(PrintStream p) {
        // Same handling as dumpStartupString, applied to the Reg-Message text.
        if (regMessage_.length() > 0) {
            p.println(DataFormatHelper.stringReplace(regMessage_, "<BR>",
                    ch.ralleren.ibus.config.Config.LINE_SEPARATOR));
        }
    }

    // ---------- DoNotEdit METHODS
    // ------------------------------------------------

    public void isRequiredParentClassesOk() throws LicenseRtException {
    }

    /**
     * Determines if the license is expired.
     */
    @Override
    public void isCurrentDateValid() throws LicenseRtException {
        long now = (new java.util.Date()).getTime();
        long generated, expires;

        try {
            // Both dates must parse with ProductLicense.DATE_FORMAT. A ParseException from either
            // one is reported as an invalid date format, not as an expired license.
            generated = ProductLicense.DATE_FORMAT.parse(dateGenerated_).getTime();
            expires = ProductLicense.DATE_FORMAT.parse(dateExpires_).getTime();
        } catch (ParseException e) {
            throw new LicenseRtException("Invalid date format.");
        }

        // The license is valid when Generated is at most one day (86400000 ms) ahead of now and
        // now has not passed Expires. A Generated time 23 hours ahead of the local clock passes.
        // One 25 hours ahead fails with the same "License expired." message as a passed expiry
        // date.
        if (!((generated <= now + 86400000) && (now <= expires))) {
            throw new LicenseRtException("License expired.");
        }
    }

    /**
     * Checks the license integrity.
     */
    @Override
    public void checkIntegrity(License parent) throws LicenseRtException {
        try {
            // The digest covers the fields in this fixed order, with no separators, using the
            // platform default charset. Reordering, adding or altering any value changes the
            // digest so that it no longer equals check_.
            MD5OutputStream o = new MD5OutputStream();
            o.write(productName_.getBytes());
            o.write(productVersion_.getBytes());
            o.write(rtu_.getBytes());
            o.write(dateGenerated_.getBytes());
            o.write(dateExpires_.getBytes());
            o.write(contractType_.getBytes());
            o.write(vendor_.getBytes());
            o.write(startMessage_.getBytes());
            o.write(regMessage_.getBytes());
            o.write(stackTrace_.getBytes());

            // Mixing in the parent's customer ID means a product section only verifies under a
            // header with the same Customer-ID.
            o.write(parent.getCustomerID().getBytes());
            // The constant is hashed as its characters, not decoded, and is always the last input.
            o.write(LIC_RSA_PUBLIC_KEY.getBytes());

            // The test is exact string equality on the hex form, so a missing Check value (null)
            // never matches and is reported as a corrupt file.
            if (!DataFormatHelper.byte2hex(o.digest()).equals(check_)) {
                throw new LicenseRtException("The license file is corrupt.");
            }
        } catch (IOException e) {
            // An IOException from the digest stream is rethrown as LicenseRtException, with its
            // toString text as the message.
            throw new LicenseRtException(e.toString());
        }
    }

}
