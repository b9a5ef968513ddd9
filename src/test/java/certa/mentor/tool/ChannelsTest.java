/*
 * Tests each channel panel of the main frame from end to end. A test connects over TCP to the
 * ControllerStandIn, waits for polled values to appear, types or clicks as a user would, and then
 * checks both the register or coil that standIn received and the value read back into the panel.
 * Calibration tests connect with the calibration box checked. The expected numbers come from the
 * registers that ControllerStandIn starts with.
 */
package certa.mentor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import org.junit.Test;

import certa.mentor.tool.MainFrame.AInputsNTCPanel;
import certa.mentor.tool.MainFrame.AInputsPtPanel;
import certa.mentor.tool.MainFrame.AInputsVoltPanel;
import certa.mentor.tool.MainFrame.AOutputsPanel;
import certa.mentor.tool.MainFrame.CountersPanel;
import certa.mentor.tool.MainFrame.DOutputsPanel;
import certa.mentor.tool.MainFrame.FDOPanel;

/**
 * The input and output channels
 */
public class ChannelsTest extends Gui {

	/**
	 * Caption of every panel's write button; button() returns the first match inside the panel it
	 * is given.
	 */
	static final String WRITE = "Записать";

	@Test
	public void filtersReadAndWrite() throws Exception {
		connect(false);
		MainFrame.AInputsFilterPanel p = frame().pnlAnalogInFilter;
		waitText(p.tfFlt[2], "10");
		type(p.tfSetFlt[2], "20");
		click(button(p, WRITE));
		// Filter registers follow the FDO mode register (6100) and the eight dT registers
		// (6101..6108), so filter 2 is at 6109 + 2 = 6111.
		waitHolding(6111, 20);
		waitText(p.tfFlt[2], "20");
	}

	@Test
	public void pt1000TemperaturesAndCalibration() throws Exception {
		connect(true);
		AInputsPtPanel p = frame().pnlAnalogInPt;
		waitText(p.tfTempPt[0], "21.5");
		assertEquals("-10.5", text(p.tfTempPt[7]));
		assertEquals("2100", text(p.tfADCPt[1]));
		assertEquals("1001", text(p.tfR1Pt[1]));
		assertEquals("2001", text(p.tfR2Pt[1]));
		// The fourth "<-" is channel 1's second button; it copies that channel's ADC value (2100)
		// into R2, which WRITE then sends to 6008 + 1 = 6009.
		click(button(p, "<-", 3));
		click(button(p, WRITE));
		waitHolding(6009, 2100);
		waitText(p.tfR2Pt[1], "2100");
	}

	@Test
	public void ntcTemperaturesAndCalibration() throws Exception {
		connect(true);
		AInputsNTCPanel p = frame().pnlAnalogInNTC;
		assertTrue(p.isShowing());
		waitText(p.tfTempNTC[1], "23.5");
		assertEquals("2000", text(p.tfADCNTC[0]));
		assertEquals("3000", text(p.tfR1NTC[0]));
		assertEquals("4000", text(p.tfR2NTC[0]));
		// The second "<-" is channel 0's R∞ button; R∞ registers follow three blocks of eight, at
		// 6000 + 3 * 8 = 6024.
		click(button(p, "<-", 1));
		click(button(p, WRITE));
		waitHolding(6024, 2000);
		waitText(p.tfR2NTC[0], "2000");
	}

	@Test
	public void temperatureShiftSignedTenths() throws Exception {
		connect(false);
		MainFrame.AInputsTempShiftPanel p = frame().pnlAnalogTempShift;
		waitText(p.tfdT[0], "0.0");
		type(p.tfSetdT[0], "-2.5");
		click(button(p, WRITE));
		// -2.5 °C is -25 tenths, sent as the 16-bit two's complement 0x10000 - 25 = 65511; reading
		// it back as signed gives "-2.5" again.
		waitHolding(6101, 0x10000 - 25);
		waitText(p.tfdT[0], "-2.5");
	}

	@Test
	public void voltageInputsAndCalibration() throws Exception {
		connect(true);
		AInputsVoltPanel p = frame().pnlAnalogInVolt;
		waitText(p.tfVoltage[1], "1.23");
		assertEquals("2100", text(p.tfADCVolt[1]));
		assertEquals("5001", text(p.tfCalVolt[1]));
		// Voltage panels have one "<-" per channel; channel 1's U register is 6000 + 4 * 8 + 1 =
		// 6033.
		click(button(p, "<-", 1));
		click(button(p, WRITE));
		waitHolding(6033, 2100);
		waitText(p.tfCalVolt[1], "2100");
	}

	@Test
	public void digitalInputsGreenWhenOne() throws Exception {
		connect(false);
		MainFrame.DInputsPanel p = frame().pnlDigitalIn;
		waitText(p.tfDI[15], "1");
		assertEquals(Color.GREEN, p.tfDI[15].getBackground());
		assertEquals("0", text(p.tfDI[16]));
		assertTrue(!Color.GREEN.equals(p.tfDI[16].getBackground()));
	}

	@Test
	public void countersThirtyTwoBitAndAllZero() throws Exception {
		connect(false);
		CountersPanel p = frame().pnlCounter;
		waitText(p.tfCounter[9], "100");
		type(p.tfSetCounter[0], "70000");
		click(button(p, WRITE));
		// A 32-bit counter is split into words: 70000 = 1 * 65536 + 4464, with the high word at
		// 5007 and the low word at 5008.
		waitHolding(5007, 1);
		waitHolding(5008, 4464);
		waitText(p.tfCounter[0], "70000");
		// "Все 0" only fills the set fields; nothing is sent until WRITE.
		click(button(p, "Все 0"));
		click(button(p, WRITE));
		waitText(p.tfCounter[9], "0");
		waitText(p.tfCounter[0], "0");
	}

	@Test
	public void analogOutputsVoltsAllTenAndCalibration() throws Exception {
		connect(true);
		AOutputsPanel p = frame().pnlAnalogOut;
		waitText(p.tfOut[0], "0.00");
		assertEquals("400", text(p.tfDAC[1]));
		assertEquals("6001", text(p.tfW[1]));
		type(p.tfSetOut[0], "7.5");
		click(button(p, WRITE));
		// Output volts are written in hundredths: 7.5 V becomes 750.
		waitHolding(5000, 750);
		waitText(p.tfOut[0], "7.50");
		click(button(p, "Все 10"));
		// "+" raises AO0's W by one and "-" lowers AO1's; AO1 shows 6001, so the checks below
		// expect 6001 at 6040 and 6000 at 6041, which means AO0 started at 6000.
		click(button(p, "+", 0));
		click(button(p, "-", 1));
		click(button(p, WRITE));
		waitText(p.tfOut[5], "10.00");
		waitHolding(6040, 6001);
		waitHolding(6041, 6000);
	}

	@Test
	public void relaysToggleAllOneAllZero() throws Exception {
		connect(false);
		DOutputsPanel p = frame().pnlDigitalOut;
		waitText(p.tfCoils[2], "0");
		// "1/0" writes the coil at once, with no WRITE step.
		click(button(p, "1/0", 2));
		waitText(p.tfCoils[2], "1");
		assertTrue(coil(2) && !coil(1));
		click(button(p, "1/0", 2));
		waitText(p.tfCoils[2], "0");
		click(button(p, "Все 1"));
		waitText(p.tfCoils[8], "1");
		// With the default relay count, "Все 1" sets coils 0..8 and leaves coil 9, which is the
		// solid-state output.
		assertTrue(coil(0) && !coil(9));
		click(button(p, "Все 0"));
		waitText(p.tfCoils[0], "0");
		assertTrue(!coil(8));
	}

	@Test
	public void solidStateModeDiscreteAndPwm() throws Exception {
		connect(false);
		FDOPanel p = frame().pnlFDO;
		waitText(p.tfMode, "дискр.");
		// Combo index 2 is shown as "ШИМ", but register 6100 holds 1, so the combo index and the
		// register value are not the same number.
		select(p.cbxSetMode, 2);
		type(p.tfSetPWM, "40");
		click(p.btnWrite);
		waitText(p.tfMode, "ШИМ");
		waitText(p.tfPWM, "40");
		assertEquals(1, standIn.holdingValue(6100));
		click(button(p, "1/0"));
		waitText(p.tfDO, "1");
		assertTrue(coil(9));
	}

	@Test
	public void fewerRelaysSwitchTheirOwnCoils() throws Exception {
		// Mode 0 with eight relays: coils 0..7 are relays and coil 8 is the solid-state output.
		startStandIn(0, 8);
		connect(false);
		// the solid-state output is coil 8, right after the eight relays
		click(button(frame().pnlFDO, "1/0"));
		waitText(frame().pnlFDO.tfDO, "1");
		assertTrue(coil(8));
		// DO9 has no relay: its button leaves the solid-state coil alone
		click(button(frame().pnlDigitalOut, "1/0", 8));
		// Waits long enough that a wrong write would already have reached standIn before the
		// check.
		polls();
		assertTrue(coil(8));
		assertEquals("1", text(frame().pnlFDO.tfDO));
	}
}
