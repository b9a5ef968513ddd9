/*
 * Checks the main window's first state, and that closing it drops the connection and saves the
 * window state that the next start of Main restores. Tests run in name order, so the maximized
 * start is checked before the second test saves a normal state.
 */
package certa.mentor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.JFrame;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the closing of the main window
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest extends Gui {

	@Test
	public void startShowsMaximizedIntro() throws Exception {
		final MainFrame f = frame();
		assertEquals(JFrame.MAXIMIZED_BOTH, f.getExtendedState());
		assertEquals(MainFrame.TITLE, f.getTitle());
		assertTrue(get(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return f.pnlIntro.isShowing() && f.lblStatusNotConnected.isShowing() && f.btnConnect.isEnabled()
						&& !f.btnDisconnect.isEnabled() && !f.lblModeInit.isVisible();
			}
		}));
		assertEquals("Не подключено", text(f.lblStatusNotConnected));
	}

	@Test
	public void stopsConnectionOnClosingAndNextStartRestoresState() throws Exception {
		final MainFrame old = frame();
		connect(false);
		edt(new Runnable() {
			@Override
			public void run() {
				old.setExtendedState(JFrame.NORMAL);
			}
		});
		// The closing handler has to see the normal state, so the test waits until the frame
		// reports it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return old.getExtendedState() == JFrame.NORMAL;
			}
		});
		try {
			edt(new Runnable() {
				@Override
				public void run() {
					old.windowClosing(new WindowEvent(old, WindowEvent.WINDOW_CLOSING));
				}
			});
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return old.connection == null;
				}
			});
			// Closing saved the normal state, so the stored maximize flag reads false even with
			// true as the default.
			assertFalse(new Props().loadBool(MainFrame.PROP_MAXIMIZE, true));

			Main.main(new String[0]);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return frame() != old && frame().isShowing();
				}
			});
			assertNotSame(old, frame());
			assertEquals(JFrame.NORMAL, frame().getExtendedState());
		}
		finally {
			// Restores the maximize flag and disposes the old frame, whose connection is already
			// stopped, so a later start opens maximized again.
			Main.props.saveBool(MainFrame.PROP_MAXIMIZE, true);
			old.dispose();
		}
	}
}
