package certa.mentor.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Program settings, kept in a file in the user's home folder
 */
public class Props extends Properties {
	private static final long serialVersionUID = 1L;

	private final File file = new File(System.getProperty("user.home"), ".certa.mentor.tool.properties");

	/**
	 * Loads the saved settings; a missing or unreadable file leaves them empty
	 */
	public Props() {
		try (InputStream in = new FileInputStream(file)) {
			load(in);
		}
		catch (IOException e) {
		}
	}

	public boolean loadBool(String key, boolean def) {
		String v = getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v);
	}

	/**
	 * Sets the value and saves the settings file at once
	 */
	public void saveBool(String key, boolean value) {
		setProperty(key, Boolean.toString(value));
		try (OutputStream out = new FileOutputStream(file)) {
			store(out, null);
		}
		catch (IOException e) {
			System.err.println("Не удалось сохранить настройки: " + e.getMessage());
		}
	}
}
