package ch.ralleren.ibus.internal;

import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/** Describes product license information. */
public interface ProductLicense {

    // Header in Jar Manifest...

    /** Example: "Extreme Messaging" */
    static final String HDR_PRODUCT_NAME     = "Product-Name";
    /** Example: "2.0" */
    static final String HDR_PRODUCT_VERSION  = "Product-Version";
    /** Example: "M_128" */
    static final String HDR_RTU = "Rights-To-Use";
    /** Example: "13.02.2001" */
    static final String HDR_DATE_GENERATED = "Generated";
    /** Example: "Last day of licence" */
    static final String HDR_DATE_EXPIRES   = "Expires";
    /** Example: "Eval" */
    static final String HDR_CONTRACT_TYPE = "Contract-Type";
    /** Name of the vendor. */
    static final String HDR_VENDOR        = "Vendor";
    /** Example: "Use START_BEGIN <INSERT-PRODUCT-ID-HERE> START_END ..." */
    static final String HDR_START_MESSAGE = "Start-Message";
    /** Example: "English message how to register ..." */
    static final String HDR_REG_MESSAGE   = "Reg-Message";
    /** Example: "[stack-trace of canon]" */
    static final String HDR_STACK_TRACE = "Stack-Trace";
    /** Example: "[binary check piece of canon]" */
    static final String HDR_CHECK = "Check";

    // Helper...

    // Example: "<PRODUCT>Extreme messaging ..."
    static final String TAG_BEGIN = "<PRODUCT>";
    /**
     * Product text inside a message is enclosed by these two tags.
     */
    static final String TAG_END   = "</PRODUCT>";

    // Example: "Licence expires today!<BR>Company XY"
    static final String MSG_SEPARATOR = "<BR>";

    /**
     * SimpleDateFormat is not thread-safe, so this shared instance needs external locking when
     * threads use it concurrently. The pattern is a two-digit day, two-digit month and four-digit
     * year separated by dots.
     */
    static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    // Methods...

    public abstract String getProductName();
    public abstract String getProductVersion();
    public abstract String getExpirationDate();
    public abstract int    getNumLicenses();
    public abstract String getLicenseKind();
    public abstract void   dumpStartupString(PrintStream ps);
    public abstract void   dumpRegisterString(PrintStream ps);

    /**
     * These checks report failure by throwing LicenseRtException; returning normally means the
     * check passed.
     */
    public abstract void   isRequiredParentClassesOk() throws LicenseRtException;
    public abstract void   isCurrentDateValid() throws LicenseRtException;
    public abstract void   checkIntegrity(License wLic) throws LicenseRtException;
}
