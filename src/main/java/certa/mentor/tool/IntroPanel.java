/*
 * Centred card with the program title above a hint to press the connect button; the push gaps keep
 * both labels in the middle.
 */
package certa.mentor.tool;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Card shown while no controller is connected
 */
public class IntroPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	public IntroPanel() {
		super(new MigLayout("", "push[]push", "push[]20[]push"));
		add(new JLabel("<html><h1>" + MainFrame.TITLE + "</h1></html>"), "wrap");
		add(new JLabel("Для подключения к контроллеру нажмите \"Подключить...\""), "");
	}
}
