package certa.mentor.tool;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Program start
 */
public class Main {

	static Props props = new Props();

	private static MainFrame frame;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame = new MainFrame();
				// The frame maximizes itself; the state saved on closing wins over it.
				if (!props.loadBool(MainFrame.PROP_MAXIMIZE, true))
					frame.setExtendedState(JFrame.NORMAL);
				frame.setVisible(true);
			}
		});
	}

	static MainFrame frameInstance() {
		return frame;
	}
}
