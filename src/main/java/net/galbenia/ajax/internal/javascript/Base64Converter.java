package net.galbenia.ajax.internal.javascript;

/**
 * Writes a module index as two characters of a base 64 alphabet that passes through a query
 * string unencoded, so indices 0 to 4095 fit. For example 0 is "AA", 1 is "AB" and 64 is "BA".
 */
public class Base64Converter {
	private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_"; //$NON-NLS-1$

	public static String intToBase64(int value) {
		return new StringBuffer().append(ALPHABET.charAt((value >> 6) & 63)).append(ALPHABET.charAt(value & 63)).toString();
	}

	/**
	 * @throws NumberFormatException for a character outside the alphabet
	 */
	public static int base64ToInt(String value) {
		int result = 0;
		for (int i = 0; i < value.length(); i++) {
			int digit = ALPHABET.indexOf(value.charAt(i));
			if (digit == -1) {
				throw new NumberFormatException("Invalid base 64 value [" + value + ']'); //$NON-NLS-1$
			}
			result = (result << 6) + digit;
		}
		return result;
	}
}
