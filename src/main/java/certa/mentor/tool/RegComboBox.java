package certa.mentor.tool;

import javax.swing.JComboBox;

/**
 * Combo box to choose a register value
 */
public class RegComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public RegComboBox(String[] items) {
		super(items);
	}
}
