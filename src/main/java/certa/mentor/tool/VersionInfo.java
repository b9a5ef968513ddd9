package certa.mentor.tool;

/**
 * Program version shown in the window title
 */
public class VersionInfo {
	public static final String fullString = "1.0";
}
