/*
 * Converts between byte arrays and hexadecimal text. One method writes space-separated two-digit
 * uppercase pairs, and the other parses unspaced digit pairs back into bytes.
 */
package com.melrano.common;

import java.io.ByteArrayOutputStream;

/**
 * Contains methods to help formatting data.
 */

public class StringFormat {
	/**
	 * Bytes {0x0A, 0xFF} give "0A FF", and an empty array gives "".
	 */
	public static String toHexString(byte[] values) {
		String result = new String();
		if (values.length > 0)
			result += String.format("%02X", values[0]);
		for (int i = 1; i < values.length; i++)
			result +=  (" " + String.format("%02X", values[i]));
		return result;
	}

	public static byte[] toHexValue(String value) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// Empty or odd-length input yields an empty array; "1a" gives 1*16+10 = 26.
		if ((value.length() > 0) && (value.length() % 2 == 0)) {
			for (int i = 0; i < value.length() / 2; i++) {
				int buffer = toInt(value.charAt(i * 2)) * 16 + toInt(value.charAt(i * 2 + 1));
				byteArrayOutputStream.write(buffer);
			}
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Any character outside 0-9, a-f and A-F maps to 0.
	 */
	private static int toInt(char value) {
		int result = 0;
		if (value >= '0' && value <= '9')
			result = value - '0';
		else if (value >= 'a' && value <= 'f')
			result = value + 10 - 'a';
		else if (value >= 'A' && value <= 'F')
			result = value + 10 - 'A';
		return result;
	}

}
