/*
 * Connection factory for this provider that runs a license check on every construction and hands
 * out this package's Connection. When the "ibus.version" config flag is true, the check prints the
 * product version. It then requires a developer license and a run-time license whose versions
 * match the constant. Finally, it prints the run-time license's startup text to standard error.
 */
package ch.ralleren.jms.mbus;

import ch.ralleren.ibus.internal.License;
import ch.ralleren.ibus.internal.ProductLicense;
import ch.ralleren.jms.IBusConnection;
import ch.ralleren.jms.config.ConnectionParameters;
import ch.ralleren.util.config.Config;

public class ConnectionFactory extends ch.ralleren.jms.strategy.ConnectionFactory {

  static final String PROVIDER = "mbus";
  static final String IBUS_VERSION = "4.1.2";
  
  public ConnectionFactory(int domain) {
    super (PROVIDER, domain);
    checkLicense();
  }

  /**
   * @see ch.ralleren.jms.strategy.ConnectionFactory#requiresClientID()
   */
  public boolean requiresClientID() {
    return false;
  }

  
  public ch.ralleren.jms.strategy.Connection createConnection(
        IBusConnection iBusConnection, String clientID,
        ConnectionParameters config) {
      // only the topic domain is supported
      if (getDomain() != 1) {
        throw new IllegalArgumentException("Point to point domain not supported.");
      }
      return new Connection(iBusConnection, clientID);
  }

	private static final String getProductName() {
		return "iBus//MessageBus";
	}

	/** Throws a license exception if license is bad! */
	private static final void checkLicense() {
		License lic = License.getInstance();
		ProductLicense plic;

		// Config errors are printed and swallowed, so a missing or unreadable flag never stops the
		// license check.
		try {
			Boolean doPrint = Config.getConfig().getBoolean("ibus.version");
			if (doPrint != null && doPrint.booleanValue()) {
				System.out.println(getProductName() + " version " + IBUS_VERSION);
			}
		} catch (Exception e) {
			System.err.println("Error getting bus config?" + e);
			e.printStackTrace();
		}

		// checks for iBus developer license
		if ( (plic = lic.getProductLicense("ibusdev")) == null)
			License.fail("No iBus developer licenses installed.");
		int length = plic.getProductVersion().length();
		if (length > IBUS_VERSION.length() ||
				!plic.getProductVersion().equals(IBUS_VERSION.substring(0, length)))
			License.fail("The version number in the license file does not match the version of iBus (ibusdev)");

		// checks for iBus run time
		if ( (plic = lic.getProductLicense("ibusrt")) == null)
			License.fail("No iBus run-time licenses installed.");
		length = plic.getProductVersion().length();
		if (length > IBUS_VERSION.length() ||
				!plic.getProductVersion().equals(IBUS_VERSION.substring(0, length)))
			License.fail("The version number in the license file does not match the version of iBus (ibusrt)");
		
		// plic now holds the run-time license, so its startup text and its kind are what get
		// reported.
		plic.dumpStartupString(System.err);

		if (plic.getLicenseKind().equals("demo"))
			System.err.println("This demo license expires on " + plic.getExpirationDate());
		
		
	}
}
