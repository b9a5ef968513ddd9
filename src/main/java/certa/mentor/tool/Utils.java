package certa.mentor.tool;

import java.net.URL;
import java.util.Locale;

/**
 * Small conversion helpers
 */
public class Utils {

	/**
	 * Formats a number with the given digits after a '.' point: 5.234 with 2 digits gives "5.23"
	 */
	public static String FormatDouble(double value, int digits) {
		return String.format(Locale.ROOT, "%." + digits + "f", value);
	}

	/**
	 * Parses an integer, or returns def when the text is not one
	 */
	public static int StringToIntDef(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		}
		catch (Exception e) {
			return def;
		}
	}

	/**
	 * Parses a number with a '.' or ',' point; NaN for empty or bad text
	 */
	public static double StringToDouble(String s) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		}
		catch (Exception e) {
			return Double.NaN;
		}
	}

	public static int Round(double d) {
		return (int)Math.round(d);
	}

	/**
	 * @return URL of a resource that lies beside the classes
	 */
	public static URL getResource(String name) {
		return Utils.class.getResource(name);
	}
}
