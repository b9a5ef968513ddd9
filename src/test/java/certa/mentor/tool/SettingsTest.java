package certa.mentor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.swing.JOptionPane;

import org.junit.Test;

import certa.mentor.tool.MainFrame.ClockParamsPanel;
import certa.mentor.tool.MainFrame.EthernetParamsPanel;
import certa.mentor.tool.MainFrame.HmiPasswordsPanel;
import certa.mentor.tool.MainFrame.ModbusTcpParamsPanel;
import certa.mentor.tool.MainFrame.RS485ParamsPanel;

import standin.ControllerStandIn;

/**
 * The commands, the settings panels, Enter, and the write queue's rules
 */
public class SettingsTest extends Gui {

	@Test
	public void commandsReachControllerAfterConfirm() throws Exception {
		startStandIn(BITS_CALIBRATION, ControllerStandIn.RELAYS);
		connect(false);
		MainFrame f = frame();
		clickLater(f.btnReboot);
		answer(JOptionPane.NO_OPTION);
		polls();
		assertEquals("7", text(f.lblStartsCount));
		clickLater(f.btnReboot);
		answer(JOptionPane.YES_OPTION);
		waitText(f.lblStartsCount, "8");

		// Command 2 blanks the program name at input 16 and sets bit value 2 in mode register 26,
		// which the no-program label shows.
		clickLater(f.btnClearApp);
		answer(JOptionPane.YES_OPTION);
		waitText(f.lblProgName, "");
		assertTrue(f.lblModeNoProg.isVisible());

		// Net id is first moved to 9, so that command 3, which resets the settings registers, is
		// seen to bring it back to 1.
		standIn.image.getRegister(100).setValue(9);
		waitText(f.pnlNetParams1.tfNetId, "9");
		clickLater(f.btnClearMemory);
		answer(JOptionPane.YES_OPTION);
		answer(JOptionPane.OK_OPTION);
		waitText(f.pnlNetParams1.tfNetId, "1");
	}

	@Test
	public void rs485ReadAndWrite() throws Exception {
		connect(false);
		RS485ParamsPanel p = frame().pnlNetParams2;
		waitText(p.tfNetId, "1");
		assertEquals("9600", text(p.tfNetSpeed));
		assertEquals("NO", text(p.tfNetParity));
		assertEquals("1", text(p.tfNetStopBits));
		type(p.tfSetNetId, "17");
		select(p.cbxSetNetSpeed, 6);
		select(p.cbxSetNetParity, 3);
		select(p.cbxSetNetStopBits, 2);
		click(p.btnWrite);
		waitText(p.tfNetSpeed, "38400");
		waitText(p.tfNetParity, "ODD");
		waitText(p.tfNetStopBits, "2");
		waitText(p.tfNetId, "17");
		// Speed index 6 is written as 5, one less than the index, and the panel shows it as 38400.
		assertEquals(5, standIn.holdingValue(105));

		// the blank combo entries write nothing
		standIn.image.getRegister(105).setValue(1);
		standIn.image.getRegister(106).setValue(1);
		standIn.image.getRegister(107).setValue(0);
		click(p.btnWrite);
		waitText(p.tfNetParity, "NO");
		polls();
		assertEquals("2400", text(p.tfNetSpeed));
		assertEquals("1", text(p.tfNetStopBits));
	}

	@Test
	public void modbusTcpPortsReadAndWrite() throws Exception {
		connect(false);
		ModbusTcpParamsPanel p = frame().pnlModbusTcpParams;
		waitText(p.tfPort[0], "502");
		type(p.tfSetPort[2], "1502");
		click(p.btnWrite);
		// Port field 2 maps to holding 220, whose start value is 504.
		waitHolding(220, 1502);
		waitText(p.tfPort[2], "1502");
	}

	@Test
	public void ethernetReadAndWriteWithHexMac() throws Exception {
		connect(false);
		EthernetParamsPanel p = frame().pnlEthernetParams;
		waitText(p.tfIP[0], "192");
		waitText(p.tfMAC[1], "1a");
		type(p.tfSetIP[3], "50");
		type(p.tfSetMAC[0], "1A");
		click(p.btnWrite);
		waitHolding(203, 50);
		// MAC fields are hex: 1A typed becomes 26 at holding 212 and reads back lowercase.
		waitHolding(212, 26);
		waitText(p.tfMAC[0], "1a");
	}

	@Test
	public void clockReadWriteSecondsLastAndCurrentTime() throws Exception {
		connect(true);
		ClockParamsPanel p = frame().pnlClockParams;
		Calendar now = Calendar.getInstance();
		waitText(p.tfYear, Integer.toString(now.get(Calendar.YEAR) % 100));
		assertEquals("0", text(p.tfNewYear));
		assertEquals("Зап. Европа", text(p.tfSummerTime));
		type(p.tfSetYear, "30");
		select(p.cbxSetMonth, 6);
		type(p.tfSetDate, "15");
		type(p.tfSetHour, "10");
		type(p.tfSetMinute, "20");
		type(p.tfSetSecond, "5");
		select(p.cbxSetSummerTime, 1);
		type(p.tfSetCalibr, "-5");
		click(p.btnWrite);
		// the clock takes the values when the seconds arrive
		waitText(p.tfYear, "30");
		waitText(p.tfMonth, "июнь");
		// 15 June 2030 is a Saturday, so this weekday shows the whole date was taken.
		waitText(p.tfDayOfWeek, "СБ");
		waitText(p.tfNewHours, "10");
		waitText(p.tfSummerTime, "выключено");
		waitText(p.tfCalibr, "-5");

		click(p.btnSync);
		waitText(p.tfNewYear, Integer.toString(now.get(Calendar.YEAR) % 100));
		waitText(p.tfYear, Integer.toString(now.get(Calendar.YEAR) % 100));
		waitText(p.tfNewDayOfMonth, Integer.toString(now.get(Calendar.DAY_OF_MONTH)));
	}

	@Test
	public void passwordsReadAndWrite() throws Exception {
		connect(false);
		HmiPasswordsPanel p = frame().pnlPasswords;
		waitText(p.tfPwd[1], "2222");
		type(p.tfSetPwd[1], "4321");
		click(p.btnWrite);
		waitHolding(401, 4321);
		waitText(p.tfPwd[1], "4321");
	}

	@Test
	public void enterWritesFieldOrPanelAndBadInputNothing() throws Exception {
		connect(false);
		MainFrame f = frame();
		// a channel panel writes the field alone
		type(f.pnlAnalogOut.tfSetOut[0], "3");
		type(f.pnlAnalogOut.tfSetOut[1], "4");
		enter(f.pnlAnalogOut.tfSetOut[1]);
		// An output value of 4 is written as 400. Holding 5000 stays 0, checked below, because
		// field 0 is not written.
		waitHolding(5001, 400);
		assertEquals("3", text(f.pnlAnalogOut.tfSetOut[0]));
		// a settings panel writes all its fields
		type(f.pnlPasswords.tfSetPwd[0], "5");
		type(f.pnlPasswords.tfSetPwd[2], "6");
		enter(f.pnlPasswords.tfSetPwd[0]);
		waitHolding(402, 6);
		waitHolding(400, 5);
		// a combo writes its panel
		select(f.pnlNetParams1.cbxSetNetSpeed, 1);
		enter(f.pnlNetParams1.cbxSetNetSpeed);
		waitHolding(101, 0);
		// out of range or empty
		type(f.pnlNetParams1.tfSetNetId, "300");
		enter(f.pnlNetParams1.tfSetNetId);
		type(f.pnlAnalogInFilter.tfSetFlt[0], "10001");
		enter(f.pnlAnalogInFilter.tfSetFlt[0]);
		type(f.pnlPasswords.tfSetPwd[0], "");
		enter(f.pnlPasswords.tfSetPwd[0]);
		polls();
		// Each bad entry left its register at the earlier value: net id 1, filter 10, password 5.
		assertEquals(1, standIn.holdingValue(100));
		assertEquals(10, standIn.holdingValue(6109));
		assertEquals(5, standIn.holdingValue(400));
		assertEquals(0, standIn.holdingValue(5000));
	}

	@Test
	public void writeQueueKeepsOrderForceMovesToEndWaitingKeepsValue() throws Exception {
		connect(false);
		ConnectionThread c = frame().connection;
		// All six writes are queued while holding the connection's monitor. The year's second
		// value, 31, leaves the waiting 30 in place, and the forced seconds write moves to the
		// end.
		synchronized (c) {
			c.writeRegister(c.hregsRTC[0], 1, false);
			c.writeRegister(c.hregsRTC[6], 30, false);
			c.writeRegister(c.hregsRTC[6], 31, false);
			c.writeRegister(c.hregsRTC[5], 6, false);
			c.writeRegister(c.hregsRTC[4], 15, false);
			c.writeRegister(c.hregsRTC[0], 5, true);
			assertEquals(30, c.hregsRTC[6].writingValue());
		}
		// the clock took the date only if the seconds went last
		waitText(frame().pnlClockParams.tfYear, "30");
		waitText(frame().pnlClockParams.tfMonth, "июнь");
		assertEquals(5, standIn.holdingValue(300));
		assertFalse(c.hregsRTC[0].isWriting() || c.hregsRTC[6].isWriting());
	}
}
