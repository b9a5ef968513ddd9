/*
 * Tests the connect dialog, first cancelled and then accepted, and the error dialogs for a closed
 * port and for a host that accepts TCP but never answers. Further tests check the mode labels and
 * status bar built from the info block, the dashes and red error count after the controller goes
 * away, and the reset after disconnecting. The helpers read Swing state through get, so each read
 * runs on the Swing thread.
 */
package certa.mentor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.junit.Test;

import standin.ControllerStandIn;

/**
 * Connecting, a failed connection, the live state and disconnecting
 */
public class ConnectTest extends Gui {

	/**
	 * Uses isVisible, not isShowing, so it tests the label's own flag even when its card is not on
	 * screen.
	 */
	static boolean shown(final JComponent c) throws Exception {
		return get(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return c.isVisible();
			}
		});
	}

	/**
	 * Opacity is required because the background of a non-opaque label is not painted.
	 */
	static boolean red(final JComponent c) throws Exception {
		return get(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return c.isOpaque() && Color.RED.equals(c.getBackground());
			}
		});
	}

	/**
	 * All three must hold: no connection object, the intro card on screen, and the connect button
	 * enabled again.
	 */
	void waitIntro() throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return frame().connection == null && frame().pnlIntro.isShowing() && frame().btnConnect.isEnabled();
			}
		});
	}

	@Test
	public void dialogCancelChangesNothingAndOkConnects() throws Exception {
		clickLater(frame().btnConnect);
		// Cancel makes ConnectDialog return null, so no connection is started.
		answer(JOptionPane.CANCEL_OPTION);
		waitIntro();
		assertEquals(MainFrame.TITLE, frame().getTitle());
		assertNull(frame().connection);

		connect(true);
		assertEquals(MainFrame.TITLE + " - 127.0.0.1:" + port + " - КАЛИБРОВКА", frame().getTitle());
		assertEquals("127.0.0.1:" + port, text(frame().lblStatusPort));
		assertTrue(shown(frame().scroll) && shown(frame().btnDisconnect) && frame().calibration);
		assertSame(frame().scroll, frame().pnlMainContent.getComponent(0));
	}

	@Test
	public void noPortOrSilentControllerEndsInErrorAndIntro() throws Exception {
		standIn.close();
		connectTo(port, false);
		JOptionPane pane = dialog();
		assertTrue(((String)pane.getMessage()).startsWith("Не удалось открыть порт 127.0.0.1:" + port));
		pane.setValue(JOptionPane.OK_OPTION);
		waitIntro();

		// accepts the connection but never answers
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			connectTo(silent.getLocalPort(), false);
			pane = dialog();
			assertTrue(((String)pane.getMessage()).startsWith("Контроллер не отвечает"));
			answer(JOptionPane.OK_OPTION);
		}
		waitIntro();
		assertEquals(MainFrame.TITLE, frame().getTitle());
	}

	@Test
	public void liveStateShowsModesAndStatusBar() throws Exception {
		// Mode 0x7F sets all seven mode bits, from 1 up to 64, so every mode label is shown and
		// the battery bit turns the battery label red.
		startStandIn(0x7F, ControllerStandIn.RELAYS);
		connect(false);
		MainFrame f = frame();
		// Each firmware word is printed as high byte "." low byte, so a word with high byte 1 and
		// low byte 2 reads "1.2".
		assertEquals("<html>MPU v1.2<br>BASE v1.3</html>", text(f.lblVersion));
		assertEquals("", text(f.lblProgName));
		assertTrue(shown(f.lblModeInit) && shown(f.lblModeNoProg) && shown(f.lblModeCalibr) && shown(f.lblModeStopped)
				&& shown(f.lblModeFatalError) && shown(f.lblModeProg) && shown(f.btnClearMemory));
		// The CPU temperature is read as a signed value in tenths, so 365 is shown as "36.5 °C".
		assertEquals("36.5 °C", text(f.lblCpuTemp));
		assertEquals(" 3.00 V ", text(f.lblBattery));
		assertTrue(red(f.lblBattery));
		assertEquals("7", text(f.lblStartsCount));
		assertEquals("0", text(f.lblBaseErrors));
		assertEquals("12", text(f.lblLastCycle));
		assertEquals("25", text(f.lblMaxCycle));
		// The counter label is padded with spaces, so its text is trimmed before parsing.
		int requests = Integer.parseInt(text(f.lblStatusRequests).trim());
		polls();
		assertTrue(Integer.parseInt(text(f.lblStatusRequests).trim()) > requests);
		assertEquals(" 0 ", text(f.lblStatusErrors));
		assertTrue(!red(f.lblStatusErrors));

		// Clearing info register 26, the mode word, turns every flag off, and the program name is
		// then shown.
		standIn.setInput(26, 0);
		waitText(f.lblProgName, "<html>Программа:<br><b>PROGRAM1</b></html>");
		assertTrue(!shown(f.lblModeInit) && !shown(f.lblModeNoProg) && !shown(f.lblModeCalibr) && !shown(f.lblModeStopped)
				&& !shown(f.lblModeFatalError) && !shown(f.lblModeProg) && !shown(f.btnClearMemory) && !red(f.lblBattery));
	}

	@Test
	public void lostControllerShowsDashesAndRedErrors() throws Exception {
		connect(false);
		waitText(frame().pnlPasswords.tfPwd[0], "1111");
		standIn.close();
		// Failed reads mark the registers as not good, and the fields then show "-".
		waitText(frame().pnlPasswords.tfPwd[0], "-");
		assertTrue(frame().connection.errorsCount > 0);
		assertTrue(red(frame().lblStatusErrors));
		// Failed polls only count as errors; the connection object stays until it is stopped.
		assertTrue(frame().connection != null);
	}

	@Test
	public void disconnectReturnsToIntroWithLabelsReset() throws Exception {
		connect(false);
		click(frame().btnDisconnect);
		waitIntro();
		assertEquals(MainFrame.TITLE, frame().getTitle());
		assertEquals("", text(frame().lblModel));
		// After disconnecting, the request counter shows "-" rather than a number.
		assertEquals("-", text(frame().lblStatusRequests));
		assertTrue(!shown(frame().btnReboot) && !shown(frame().pnlStatusStats) && shown(frame().lblStatusNotConnected));
	}
}
