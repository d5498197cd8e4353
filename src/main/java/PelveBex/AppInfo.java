/*
 * Holds the product name and code in static fields read through getters, and takes the core
 * version from core.LicenceChecker.
 */
package PelveBex;

/** Provides application meta information.
  */
final class AppInfo {

	static String productName = ""; //$NON-NLS-1$

	static String getProductName() {
		return productName;
	}

	static String productCode = ""; //$NON-NLS-1$

	static String getProductCode() {
		return productCode;
	}

	/**
	 * Asks core.LicenceChecker on each call instead of caching the result in a field.
	 */
	static String getCoreVersion() {
		return core.LicenceChecker.getVersion();
	}
}
