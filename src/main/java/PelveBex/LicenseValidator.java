package PelveBex;

import java.util.Calendar;
import java.util.Date;

/** Provides an interface for validating an entered SerialNumber.
 * It has to be checked using the LicenseKey in conjunction with
 * the <b>ProductVersion</b> String. The actual check is done by this
 * Validator in this order:<br>
 * Check whether SerialNumber and LicenseKey are correct.
 * Check whether this revision of the Product fits to the LicenseKey.
 */
final class LicenseValidator {

	/** All valid types of Licenses which are reported. */
	enum LicenseType {		
		undefiend,
		free,
		demo,
		small,
		pro,
		expert
	}
	
	/** Checks whether a String consist of digits only.
	  */	
	private static boolean isDigitsOnly(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
	
	/** Helper Class to deliver a Result the Validation function.
	  */
	final static class LicenseInfo {
		/** This int helps to define whether the LicenseKey given is valid
		  * or not and why it is not valid. <br>
		  * -1 indicates that the LicenseKey is generally not valid <br>
		  * 0 indicates the check of the key was successful <br>
		  * 21 indicates that the key was ok, but the date is expired
		  */
		int status = -1;
		
		/** Anyway a ExpiryDate is defined; maybe its null.
		  */
		Date expiryDate;
		
		/** Saves whether the check of a LicenseKey was Valid or not.
		  */
		boolean valid = false;
		
		/** Anyway a type is defined, for free, demo and others.
		  */
		LicenseType type = LicenseType.undefiend;
	}
	
	/** Checks whether a given LicenseKey is valid or not.
	  */
	static LicenseInfo validateLicense(String serialNumber, String licenseKey, String productVersion) {
		LicenseInfo tmpObj = new LicenseInfo();
		tmpObj.status = -1;
		try {
			if (licenseKey.length() > 0) {
				String[] licenseKeys = licenseKey.split("-"); //$NON-NLS-1$
				if (licenseKeys.length == 4) {
					// Sum up the shifted characters of the SerialNumber.
					long a = 0;
					for (int i = 0; i < serialNumber.length(); i++) {
						a = a + (serialNumber.substring(i, i+1).toCharArray()[0] << 1 );
					}
					while((a = a / 2) > 1000) {
						//Nothing to do;
					}
					
					a = (a - 52);
					
					int b = (String.valueOf(productVersion).length());
					
					String productVersionInt = ""; //$NON-NLS-1$
					for (int i = 0; i < String.valueOf(productVersion).length(); i++) {
						if (!String.valueOf(productVersion).substring(i, i + 1).equals(".")) { //$NON-NLS-1$
							int versionInt = (Integer.valueOf(productVersion.substring(i, i+1))) *7;
							if(versionInt < 10) {
								versionInt = versionInt + 52; 
							}
							productVersionInt = productVersionInt + String.valueOf(versionInt);
						}
					}
					productVersionInt = productVersionInt + String.valueOf(b);
					if (licenseKeys[1].length() > 3) {
						productVersionInt = productVersionInt + licenseKeys[1].substring(licenseKeys[1].length() - 2, licenseKeys[1].length()-2 + 2);
					}
	
					// Check ExpiryDate and Licensetype
					if (isDigitsOnly(licenseKeys[2])&&isDigitsOnly(licenseKeys[3]) && licenseKeys[3].length() == 7 && licenseKeys[2].length() == 6) {
						int licenseType = Integer.valueOf(licenseKeys[2].substring(0, 3));
						if(licenseType > 700) {
							licenseType = licenseType - 700;
						}
						if(licenseType - 5 == (serialNumber.substring(1, 2).toCharArray()[0])) {
							tmpObj.type = LicenseType.pro;
						} else if (licenseType - 4 == (serialNumber.substring(1, 2).toCharArray()[0])){
							tmpObj.type = LicenseType.small;
						} else if (licenseType - 3 == (serialNumber.substring(1, 2).toCharArray()[0])){
							tmpObj.type = LicenseType.expert;
						}else if (licenseType - 9 == (serialNumber.substring(1, 2).toCharArray()[0])){
							tmpObj.type = LicenseType.free;
						}else if (licenseType - 8 == (serialNumber.substring(1, 2).toCharArray()[0])){
							tmpObj.type = LicenseType.demo;
						}
						
						//Check the expiry date
						if (!(tmpObj.type.equals(LicenseType.pro) || tmpObj.type.equals(LicenseType.small) || tmpObj.type.equals(LicenseType.expert) || tmpObj.type.equals(LicenseType.undefiend))) {
							int sodDay = Integer.valueOf(licenseKeys[3].substring(5, 7)) - 44;
							int sodMonth = Integer.valueOf(licenseKeys[3].substring(0, 2)) - 17;
							int sodYear = 1344 + Integer.valueOf(licenseKeys[3].substring(2, 5));
							Calendar cal = Calendar.getInstance();
							cal.set(sodYear, sodMonth-1, sodDay, 0, 0, 0);
							tmpObj.expiryDate = cal.getTime();
							Date currentDate = new Date();
							if (cal.getTime().getTime() < currentDate.getTime()) {
								//Return that the LicenseKey has expired.
								tmpObj.status = 21;
				
								tmpObj.expiryDate = cal.getTime();
								tmpObj.valid = false;
								return tmpObj;
							}
						}

						// Calculate the additional checksum of all digits in LicenseKeys
						int checkSum = 0;
						for (int i = 0; i < licenseKeys.length; i++) {
							if (i == 0) {
								//Do not include the first two digits in the checksum
								for (int ii = 2; ii < licenseKeys[i].length(); ii++) {
									checkSum = checkSum + Integer.valueOf(licenseKeys[i].substring(ii, ii + 1));
								}
							} else {
								//Digits should be numeric given
								for (int ii = 0; ii < licenseKeys[i].length(); ii++) {
									checkSum = checkSum + Integer.valueOf(licenseKeys[i].substring(ii, ii + 1));
								}
							}
						}
						if (checkSum > 100) {
							checkSum = checkSum - 50;
						}

						String checkString;
						if (String.valueOf(checkSum).length() == 1) {
							checkString = "0" + String.valueOf(checkSum); //$NON-NLS-1$
						} else {
							checkString = String.valueOf(checkSum);
						}

						// Finally check the entered SerialNumber with the given LicenseKey
						//Plausi Check of LicenseKeys 
						if (isDigitsOnly(licenseKeys[0]) && isDigitsOnly(licenseKeys[1]) && isDigitsOnly(licenseKeys[2]) && isDigitsOnly(licenseKeys[3]) && licenseKeys[0].length() == 5 && licenseKeys[2].length() == 6) {
							if (licenseKeys[0].substring(2, 5).equals(String.valueOf(a)) && licenseKeys[1].equals(productVersionInt) && checkString.equals(licenseKeys[0].substring(0, 2))) {
								tmpObj.status = 0;
								tmpObj.valid = true;
								return tmpObj;
							} else {
								tmpObj.status = -1;
								tmpObj.valid = false;
								return tmpObj;
							}
						} else {
							tmpObj.status = -1;
							tmpObj.valid = false;
							return tmpObj;
						}
					} else {
						tmpObj.status = -1;
						tmpObj.valid = false;
						return tmpObj;
					}
				} else {
					tmpObj.status = -1;
					tmpObj.valid = false;
					return tmpObj;
				}
			} else {
				tmpObj.status = -1;
				tmpObj.valid = false;
				return tmpObj;
			}
		} catch (Exception ex) {
			//Return that the LicenseKey is not valid.
			tmpObj.status = -1;
			tmpObj.valid = false;
			return tmpObj;
		}
	}
}
