/*
 * Base class for the GUI tests. It starts the program once through Main.main, then for each test
 * starts a new ControllerStandIn on a free loopback port and closes the connection and standIn
 * afterwards. Tests drive the real connect dialog by filling CommSettingsPanel's fields directly.
 * Every read and click runs on the Swing thread through invokeAndWait, and each wait polls every
 * 50 ms for up to 10 s.
 */
package certa.mentor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;

import standin.ControllerStandIn;

/**
 * Drives the program as Main starts it, as a user would, against a new controller stand-in on a
 * free TCP port of 127.0.0.1 for each test.
 */
public abstract class Gui {
	/**
	 * Equals the mode-word bit that ConnectionThread reads as calibration mode.
	 */
	static final int BITS_CALIBRATION = 4;

	ControllerStandIn standIn;
	int port;

	@Before
	public void startStandIn() throws Exception {
		// Main keeps the frame in a static field, so the frame is created for the first test only
		// and reused by the rest.
		if (Main.frameInstance() == null) {
			Main.main(new String[0]);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return Main.frameInstance() != null && Main.frameInstance().isShowing();
				}
			});
		}
		startStandIn(0, ControllerStandIn.RELAYS);
	}

	void startStandIn(int mode, int relays) throws Exception {
		// Closes the standIn from @Before when a test calls this again with its own mode and relay
		// count.
		if (standIn != null)
			standIn.close();
		// Binding port 0 makes the system pick a free port; the socket is closed again so that
		// standIn can bind the same number.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		standIn = new ControllerStandIn(mode, relays);
		standIn.startTcp(port);
	}

	@After
	public void stopAll() throws Exception {
		// The disconnect button is clicked only when a connection exists; the wait that follows
		// makes the next test start from the intro card.
		if (get(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return frame().connection != null;
			}
		}))
			click(frame().btnDisconnect);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return frame().connection == null;
			}
		});
		standIn.close();
	}

	static MainFrame frame() {
		return Main.frameInstance();
	}

	/**
	 * Presses "Подключить...", chooses TCP to the stand-in, and waits for the first poll shown
	 */
	void connect(final boolean calibration) throws Exception {
		connectTo(port, calibration);
		// The model label is filled only from a poll's data, so seeing it means the first poll has
		// reached the frame.
		waitText(frame().lblModel, "<html><b>STAND-IN</b><br>(STAND-IN IO)</html>");
	}

	/**
	 * Does not wait for the connection, so the failure tests can use it and then check the error
	 * dialog.
	 */
	void connectTo(final int tcpPort, final boolean calibration) throws Exception {
		// Uses invokeLater because showConfirmDialog blocks in its modal loop; invokeAndWait would
		// not return until the dialog closed.
		clickLater(frame().btnConnect);
		final JOptionPane pane = dialog();
		edt(new Runnable() {
			@Override
			public void run() {
				CommSettingsPanel csp = (CommSettingsPanel)pane.getMessage();
				csp.rbTcp.setSelected(true);
				csp.spnTcpPort.setValue(tcpPort);
				csp.chkCalibration.setSelected(calibration);
				// Setting the pane's value closes the dialog, and showConfirmDialog returns
				// OK_OPTION.
				pane.setValue(JOptionPane.OK_OPTION);
			}
		});
	}

	/**
	 * Waits for a modal dialog of the program
	 */
	static JOptionPane dialog() throws Exception {
		final JOptionPane[] res = new JOptionPane[1];
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Takes the last showing JDialog and treats its first content component as a
				// JOptionPane, as the option-pane dialogs here are built.
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
						res[0] = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
				return res[0] != null;
			}
		});
		return res[0];
	}

	/**
	 * Answers the modal dialog that is shown
	 */
	static void answer(final int option) throws Exception {
		final JOptionPane pane = dialog();
		edt(new Runnable() {
			@Override
			public void run() {
				pane.setValue(option);
			}
		});
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Runs the callable on the Swing thread; a checked exception is wrapped in a RuntimeException,
	 * which invokeAndWait then reports.
	 */
	static <T> T get(final Callable<T> c) throws Exception {
		final ArrayList<T> res = new ArrayList<T>();
		edt(new Runnable() {
			@Override
			public void run() {
				try {
					res.add(c.call());
				}
				catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		return res.get(0);
	}

	/**
	 * Waits up to 10 s for the condition, checked on the Swing thread
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		// Fails the test with "timed out" once 10 s have passed without the condition holding.
		long end = System.currentTimeMillis() + 10000;
		while (!get(c)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static String text(final Component c) throws Exception {
		return get(new Callable<String>() {
			@Override
			public String call() {
				// Any component that is not a JLabel is cast to JTextField.
				return c instanceof JLabel ? ((JLabel)c).getText() : ((JTextField)c).getText();
			}
		});
	}

	static void waitText(Component c, String expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Unlike waitFor, this does not fail inside the loop; the final assertEquals reports both
		// the expected and the actual text.
		while (!expected.equals(text(c)) && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(expected, text(c));
	}

	/**
	 * Waits until the stand-in holds the value in a holding register
	 */
	void waitHolding(int ref, int expected) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (standIn.holdingValue(ref) != expected && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(expected, standIn.holdingValue(ref));
	}

	boolean coil(int ref) {
		// Reads standIn's process image directly, not through Modbus.
		return standIn.image.getDigitalOut(ref).isSet();
	}

	/**
	 * Waits for two whole polls, so that any write queued before was sent and read back
	 */
	static void polls() throws Exception {
		final int start = frame().connection.requestsCount;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// One poll is the info read plus 13 register blocks, 14 requests in all (an empty
				// block sends no request), so more than 30 new requests covers at least two full
				// polls.
				return frame().connection.requestsCount > start + 30;
			}
		});
	}

	static void type(final JTextField tf, final String s) throws Exception {
		edt(new Runnable() {
			@Override
			public void run() {
				// Sets the text without key events; the panels read the field's text when writing.
				tf.setText(s);
			}
		});
	}

	static void select(final JComboBox<String> c, final int index) throws Exception {
		edt(new Runnable() {
			@Override
			public void run() {
				c.setSelectedIndex(index);
			}
		});
	}

	static void click(final AbstractButton b) throws Exception {
		edt(new Runnable() {
			@Override
			public void run() {
				// doClick runs the action listeners at once on the Swing thread, so the click has
				// been handled when edt returns.
				b.doClick();
			}
		});
	}

	/**
	 * Clicks a button that opens a modal dialog
	 */
	static void clickLater(final AbstractButton b) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				b.doClick();
			}
		});
	}

	static void enter(final Component c) throws Exception {
		edt(new Runnable() {
			@Override
			public void run() {
				// Calls the key listeners directly, so an EnterHandler gets VK_ENTER without the
				// field needing focus.
				for (KeyListener l : c.getKeyListeners())
					l.keyPressed(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
			}
		});
	}

	/**
	 * @return the n-th button with that caption in the container
	 */
	static AbstractButton button(Container c, String caption, int n) {
		ArrayList<AbstractButton> found = new ArrayList<AbstractButton>();
		collect(c, caption, found);
		// Throws IndexOutOfBoundsException when fewer than n + 1 buttons have the caption.
		return found.get(n);
	}

	static AbstractButton button(Container c, String caption) {
		return button(c, caption, 0);
	}

	/**
	 * Depth-first in the order components were added, so n counts the buttons in that order.
	 */
	private static void collect(Container c, String caption, ArrayList<AbstractButton> found) {
		for (Component child : c.getComponents()) {
			if (child instanceof AbstractButton && caption.equals(((AbstractButton)child).getText()))
				found.add((AbstractButton)child);
			if (child instanceof Container)
				collect((Container)child, caption, found);
		}
	}
}
