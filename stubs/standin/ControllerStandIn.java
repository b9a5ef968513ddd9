/*
 * STAND-IN for the programmable controller, a device this machine lacks. It is not the
 * controller's firmware: it serves the register map that ConnectionThread reads, with plain fixed
 * readings, keeps what is written to holding registers and coils, and prints each write.
 */
package standin;

import java.net.InetAddress;
import java.time.Duration;
import java.time.LocalDateTime;

import com.ghgande.j2mod.modbus.procimg.IllegalAddressException;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalIn;
import com.ghgande.j2mod.modbus.procimg.SimpleDigitalOut;
import com.ghgande.j2mod.modbus.procimg.SimpleInputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.util.SerialParameters;

/**
 * Serves the controller's register map over Modbus TCP (127.0.0.1) or RTU on a serial device.
 * Start: ControllerStandIn --tcp PORT | --serial DEVICE [--relays N] [--init] [--no-program] [--calibration]
 * [--stop] [--error] [--programming] [--bad-battery]
 */
public class ControllerStandIn {

	public static final int AI = 8, AO = 6, DI = 18, RELAYS = 9, FDO = 1, COUNTERS = 10;

	/** Options that set the mode bits 0..6 */
	static final String[] MODE_OPTIONS = { "--init", "--no-program", "--calibration", "--stop", "--error",
			"--programming", "--bad-battery" };

	/** Registers of unit 1, as the controller holds them */
	public final SimpleProcessImage image = new SimpleProcessImage(1) {
		@Override
		public InputRegister[] getInputRegisterRange(int ref, int count) {
			updateClock();
			return super.getInputRegisterRange(ref, count);
		}
	};

	private ModbusSlave slave;
	/** Difference of the controller's clock from the machine's */
	private Duration clockShift = Duration.ZERO;

	public static void main(String[] args) throws Exception {
		int mode = 0;
		for (int i = 0; i < MODE_OPTIONS.length; i++)
			for (String a : args)
				if (a.equals(MODE_OPTIONS[i]))
					mode |= 1 << i;
		int relays = RELAYS;
		for (int i = 0; i + 1 < args.length; i++)
			if (args[i].equals("--relays"))
				relays = Integer.parseInt(args[i + 1]);
		ControllerStandIn c = new ControllerStandIn(mode, relays);
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("--tcp")) {
				c.startTcp(Integer.parseInt(args[i + 1]));
				System.out.println("Controller stand-in: Modbus TCP on 127.0.0.1:" + args[i + 1] + ", unit 1");
			}
			else if (args[i].equals("--serial")) {
				c.startSerial(args[i + 1]);
				System.out.println("Controller stand-in: Modbus RTU on " + args[i + 1] + " 9600 8N1, unit 1");
			}
		}
		if (c.slave == null) {
			System.out.println("Usage: ControllerStandIn --tcp PORT | --serial DEVICE [options]");
			System.exit(2);
		}
	}

	/**
	 * Builds the register map
	 * @param mode mode bits of the info block
	 * @param relays number of relay outputs, whose coils come before the FDO coil
	 */
	public ControllerStandIn(int mode, int relays) {
		// info block, input registers 0-38
		putText(0, "STAND-IN");
		putText(8, "STAND-IN IO");
		putText(16, "PROGRAM1");
		int[] info = { 0x0102, 0x0103, mode, 12, 25, 0, 7, 365, 3000, AI, AO, DI, relays, FDO, COUNTERS };
		for (int i = 0; i < info.length; i++)
			image.addInputRegister(24 + i, new SimpleInputRegister(info[i]));
		// clock read back, 300-306
		for (int i = 0; i < 7; i++)
			image.addInputRegister(300 + i, new SimpleInputRegister(0));
		// ADC, Pt1000 (0.1 °C), NTC (0.1 °C), voltage (0.01 V) of each AI, DAC of each AO
		for (int i = 0; i < AI; i++) {
			image.addInputRegister(5000 + i, new SimpleInputRegister(2000 + 100 * i));
			image.addInputRegister(5000 + AI + i, new SimpleInputRegister(i == AI - 1 ? -105 & 0xFFFF : 215 + i));
			image.addInputRegister(5000 + 2 * AI + i, new SimpleInputRegister(230 + 5 * i));
			image.addInputRegister(5000 + 3 * AI + i, new SimpleInputRegister(100 * i + 23));
		}
		for (int i = 0; i < AO; i++)
			image.addInputRegister(5000 + 4 * AI + i, new SimpleInputRegister(400 * i));

		resetSettings();
		// AO setpoints, FDO PWM, counters (high, low)
		for (int i = 0; i < AO + FDO + 2 * COUNTERS; i++)
			holding(5000 + i, 0);
		for (int i = 0; i < COUNTERS; i++)
			holding(5000 + AO + FDO + 2 * i + 1, 10 * (i + 1));
		// calibration: Pt1000 R1, R2, NTC R1, R∞, U (each AI), AO W
		for (int i = 0; i < 5 * AI + AO; i++)
			holding(6000 + i, 1000 * (i / AI + 1) + i % AI);
		// FDO mode, dT, filters
		holding(6100, 0);
		for (int i = 0; i < AI; i++) {
			holding(6101 + i, 0);
			holding(6109 + i, 10);
		}
		holding(9000, 0);

		for (int i = 0; i < relays + FDO; i++)
			image.addDigitalOut(i, new Coil(i));
		for (int i = 0; i < DI; i++)
			image.addDigitalIn(i, new SimpleDigitalIn(i % 3 == 0));
	}

	/**
	 * Puts the settings registers (RS485, Ethernet, clock settings, passwords) to their start values
	 */
	private void resetSettings() {
		for (int p = 0; p < 3; p++) {
			holding(100 + 4 * p, 1);
			holding(101 + 4 * p, 3);
			holding(102 + 4 * p, 1);
			holding(103 + 4 * p, 0);
		}
		int[] eth = { 192, 168, 1, 100, 255, 255, 255, 0, 192, 168, 1, 1, 0x00, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e, 502, 503,
				504 };
		for (int i = 0; i < eth.length; i++)
			holding(200 + i, eth[i]);
		for (int i = 0; i < 7; i++)
			holding(300 + i, 0);
		holding(307, 1);
		holding(308, 0);
		for (int i = 0; i < 3; i++)
			holding(400 + i, 1111 * (i + 1));
	}

	public void startTcp(int port) throws Exception {
		slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
		start();
	}

	public void startSerial(String device) throws Exception {
		SerialParameters p = new SerialParameters();
		p.setPortName(device);
		p.setBaudRate(9600);
		p.setDatabits(8);
		p.setParity("none");
		p.setStopbits("1");
		p.setEncoding("rtu");
		slave = ModbusSlaveFactory.createSerialSlave(p);
		start();
	}

	private void start() throws Exception {
		slave.addProcessImage(1, image);
		slave.open();
	}

	public void close() {
		ModbusSlaveFactory.close(slave);
	}

	/** Sets an input register */
	public void setInput(int ref, int value) {
		((SimpleInputRegister)image.getInputRegister(ref)).setValue(value);
	}

	/** @return holding register as written, 0..65535 */
	public int holdingValue(int ref) {
		return image.getRegister(ref).toUnsignedShort();
	}

	private void putText(int ref, String text) {
		for (int i = 0; i < 8; i++) {
			int hi = 2 * i < text.length() ? text.charAt(2 * i) : 0;
			int lo = 2 * i + 1 < text.length() ? text.charAt(2 * i + 1) : 0;
			if (image.getInputRegisterCount() > ref + i)
				setInput(ref + i, (hi << 8) | lo);
			else
				image.addInputRegister(ref + i, new SimpleInputRegister((hi << 8) | lo));
		}
	}

	private void holding(int ref, int value) {
		try {
			image.getRegister(ref).setValue(value);
		}
		catch (IllegalAddressException e) {
			image.addRegister(ref, new Holding(ref, value));
		}
	}

	/**
	 * Clock read back: the machine's clock shifted to the time last set
	 */
	private synchronized void updateClock() {
		LocalDateTime t = LocalDateTime.now().plus(clockShift);
		int[] v = { t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfWeek().getValue(), t.getDayOfMonth(),
				t.getMonthValue(), t.getYear() % 100 };
		for (int i = 0; i < v.length; i++)
			setInput(300 + i, v[i]);
	}

	/**
	 * The clock takes all values when the seconds are written
	 */
	private synchronized void setClock() {
		try {
			LocalDateTime t = LocalDateTime.of(2000 + holdingValue(306), holdingValue(305), holdingValue(304),
					holdingValue(302), holdingValue(301), holdingValue(300));
			clockShift = Duration.between(LocalDateTime.now(), t);
		}
		catch (Exception e) {
			System.out.println("  clock not set: " + e.getMessage());
		}
	}

	/**
	 * Command register: 1 reboot, 2 clear program, 3 clear memory
	 */
	private void command(int cmd) {
		if (cmd == 1)
			setInput(30, image.getInputRegister(30).getValue() + 1);
		else if (cmd == 2) {
			putText(16, "");
			setInput(26, image.getInputRegister(26).getValue() | 2);
		}
		else if (cmd == 3)
			resetSettings();
	}

	/** Holding register that prints and applies what the master writes */
	private class Holding extends SimpleRegister {
		final int ref;

		Holding(int ref, int value) {
			super(value);
			this.ref = ref;
		}

		@Override
		public synchronized void setValue(byte[] bytes) {
			super.setValue(bytes);
			int v = toUnsignedShort();
			System.out.println("write holding " + ref + " = " + v + (v > 0x7FFF ? " (" + toShort() + ")" : ""));
			if (ref == 300)
				setClock();
			if (ref == 9000)
				command(v);
		}
	}

	/** Coil that prints what the master writes */
	private static class Coil extends SimpleDigitalOut {
		final int ref;

		Coil(int ref) {
			this.ref = ref;
		}

		@Override
		public void set(boolean b) {
			super.set(b);
			System.out.println("write coil " + ref + " = " + (b ? 1 : 0));
		}
	}
}
