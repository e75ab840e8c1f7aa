package telbedor.lang.util;

public class UtilData {
	/**
	 * A number, or text that parses as one, as an int; anything else gives defaultValue.
	 */
	public static int getInt(Object value, int defaultValue) {
		if(value instanceof Number) {
			// Truncates toward zero: 1.9 gives 1.
			return ((Number) value).intValue();
		}
		try {
			// Surrounding spaces are trimmed, so " -7 " gives -7. Null becomes "null" and gives
			// defaultValue.
			return Integer.parseInt(String.valueOf(value).trim());
		}catch(NumberFormatException e) {
			return defaultValue;
		}
	}
}
