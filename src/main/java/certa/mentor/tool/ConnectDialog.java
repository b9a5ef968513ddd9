package certa.mentor.tool;

import javax.swing.JOptionPane;

/**
 * Modal dialog to choose the connection settings
 */
public class ConnectDialog {

	/**
	 * Lists the ports, ends the frame's wait cursor and asks the user.
	 * @return the chosen settings, or null when cancelled
	 */
	static CommSettingsPanel showDialog() {
		CommSettingsPanel csp = new CommSettingsPanel();
		MainFrame frame = Main.frameInstance();
		frame.endWait();
		int res = JOptionPane.showConfirmDialog(frame, csp, "Подключение", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		return res == JOptionPane.OK_OPTION ? csp : null;
	}
}
