package certa.mentor.tool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.procimg.InputRegister;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.BitVector;

/**
 * Modbus connection to the controller. Its own thread opens the master, reads the info block,
 * then sends the queued writes and reads all registers until stop(). The fields and registers
 * change only under synchronized (this), and the frame is called on the Swing thread.
 */
public class ConnectionThread implements Runnable {

	// Register map, Modbus references from 0
	static final int INFO_ADDR = 0, INFO_SIZE = 39;
	static final int RS485_ADDR = 100, RS485_SIZE = 12;
	static final int ETHERNET_ADDR = 200, ETHERNET_SIZE = 21;
	static final int RTC_ADDR = 300, RTC_SIZE = 7, RTC2_ADDR = 307, RTC3_ADDR = 308;
	static final int PASSWORDS_ADDR = 400, PASSWORDS_SIZE = 3;
	static final int IO_ADDR = 5000, CAL_ADDR = 6000;
	static final int PARAMS_ADDR = 6100, PARAMS_SIZE = 17;
	static final int COMMAND_ADDR = 9000;
	static final int CMD_REBOOT = 1, CMD_CLEAR_APP = 2, CMD_CLEAR_MEMORY = 3;

	// Register types
	static final int HOLDING = 0, INPUT = 1, COIL = 2, DINPUT = 3;

	/** Pause between polls, ms */
	static final int POLL_PAUSE = 200;

	/**
	 * Value of one controller register or bit, and its pending write
	 */
	public static class Register {
		final int type, ref;
		boolean signed;
		private int value;
		private boolean good, hex;

		/** A write of valueToWrite waits in the queue or is being sent */
		public boolean needWrite;
		public int valueToWrite;

		Register(int type, int ref) {
			this.type = type;
			this.ref = ref;
		}

		public boolean isGood() {
			return good;
		}

		/**
		 * @return the last read value: signed for signed registers, 0..65535 for others, 0/1 for bits
		 */
		public int getValue() {
			return value;
		}

		public boolean isHex() {
			return hex;
		}

		public void setHex(boolean hex) {
			this.hex = hex;
		}

		public boolean isWriting() {
			return needWrite;
		}

		public int writingValue() {
			return valueToWrite;
		}

		void setRaw(int raw) {
			value = signed ? (short)raw : raw;
			good = true;
		}
	}

	private final MainFrame frame;
	private final CommSettingsPanel settings;
	private AbstractModbusMaster master;
	private int unitId;
	private volatile boolean stopped;

	/** Registers read on every poll, in the order read */
	private final ArrayList<Register[]> blocks = new ArrayList<Register[]>();
	private final LinkedList<Register> writeQueue = new LinkedList<Register>();

	String model = "", baseModel = "", firmware = "", baseFirmware = "", progName = "";
	boolean modeInit, modeNoProgram, modeCalibration, modeStopped, modeFatalError, modeProgramming, badBattery;
	int lastCycle, maxCycle, baseErrors, startsCount, requestsCount, errorsCount;
	/** CPU temperature, °C */
	double cpuTemp;
	/** Battery voltage, V */
	double batteryVolts;
	int actualAiCount, actualAoCount, actualDiCount, actualRelayCount, actualFdoCount, actualCntCount;

	Register[] hregsRS485, hregsEthernet, hregsRTC, hregsRTC2, hregsRTC3, iregsRTC, hregsPasswords, hregsCal,
			iregs50xx, hregs50xx, hregs61xx, coils, dinputs;

	/**
	 * Starts the connection thread
	 */
	public ConnectionThread(MainFrame frame, CommSettingsPanel settings) {
		this.frame = frame;
		this.settings = settings;
		Thread thread = new Thread(this, "ConnectionThread");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Asks the thread to close the connection and end
	 */
	public synchronized void stop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * Queues a write. A register already waiting keeps its value, unless forceWrite moves it to the
	 * end of the queue with the new value.
	 */
	public synchronized void writeRegister(Register reg, int value, boolean forceWrite) {
		if (reg.needWrite) {
			if (!forceWrite)
				return;
			writeQueue.remove(reg);
		}
		reg.valueToWrite = value;
		reg.needWrite = true;
		writeQueue.add(reg);
	}

	public void clearMemory() {
		writeRegister(new Register(HOLDING, COMMAND_ADDR), CMD_CLEAR_MEMORY, false);
	}

	public void clearApp() {
		writeRegister(new Register(HOLDING, COMMAND_ADDR), CMD_CLEAR_APP, false);
	}

	public void rebootController() {
		writeRegister(new Register(HOLDING, COMMAND_ADDR), CMD_REBOOT, false);
	}

	@Override
	public void run() {
		String error = open();
		if (error != null) {
			if (master != null)
				master.disconnect();
			reportDisconnected(error);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.connected();
			}
		});

		while (!stopped) {
			sendWrites();
			int[] info = read(INPUT, INFO_ADDR, INFO_SIZE);
			if (info != null) {
				synchronized (this) {
					setInfo(info);
				}
			}
			for (int i = 0; i < blocks.size() && !stopped; i++)
				readBlock(blocks.get(i));

			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					frame.updateData();
				}
			});
			synchronized (this) {
				try {
					if (!stopped)
						wait(POLL_PAUSE);
				}
				catch (InterruptedException e) {
					stopped = true;
				}
			}
		}
		master.disconnect();
		synchronized (this) {
			notifyAll();
		}
		reportDisconnected(null);
	}

	/**
	 * Calls frame.disconnected on the Swing thread
	 */
	private void reportDisconnected(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.disconnected(message);
			}
		});
	}

	/**
	 * Opens the master, reads the info block and sizes the registers from its counts
	 * @return error message, or null when connected
	 */
	private String open() {
		try {
			unitId = settings.getAddress();
			master = settings.getMaster();
			master.connect();
			// One try a request: a failed one counts as an error and the poll goes on.
			master.setRetries(1);
		}
		catch (Exception e) {
			return "Не удалось открыть порт " + settings.getDescr() + ":\n" + e.getMessage();
		}
		int[] info;
		try {
			info = readRaw(INPUT, INFO_ADDR, INFO_SIZE);
		}
		catch (Exception e) {
			return "Контроллер не отвечает (" + settings.getDescr() + "):\n" + e.getMessage();
		}
		count(true);
		synchronized (this) {
			setInfo(info);
			int ai = info[33], ao = info[34];
			actualAiCount = ai;
			actualAoCount = ao;
			actualDiCount = info[35];
			actualRelayCount = info[36];
			actualFdoCount = info[37];
			actualCntCount = info[38];

			hregsRS485 = block(HOLDING, RS485_ADDR, RS485_SIZE);
			hregsEthernet = block(HOLDING, ETHERNET_ADDR, ETHERNET_SIZE);
			hregsRTC = block(HOLDING, RTC_ADDR, RTC_SIZE);
			hregsRTC2 = block(HOLDING, RTC2_ADDR, 1);
			hregsRTC3 = signed(block(HOLDING, RTC3_ADDR, 1), 0, 1);
			iregsRTC = block(INPUT, RTC_ADDR, RTC_SIZE);
			hregsPasswords = block(HOLDING, PASSWORDS_ADDR, PASSWORDS_SIZE);
			// ADC, Pt1000, NTC, voltage (each AI), DAC (AO); the temperatures are signed
			iregs50xx = signed(block(INPUT, IO_ADDR, 4 * ai + ao), ai, 3 * ai);
			// AO setpoints, FDO PWM, high and low word of each counter
			hregs50xx = block(HOLDING, IO_ADDR, ao + actualFdoCount + 2 * actualCntCount);
			// Pt1000 R1, Pt1000 R2, NTC R1, NTC R∞, voltage U (each AI), AO W
			hregsCal = block(HOLDING, CAL_ADDR, 5 * ai + ao);
			// FDO mode, dT of 8 AI (signed), filters of 8 AI
			hregs61xx = signed(block(HOLDING, PARAMS_ADDR, PARAMS_SIZE), 1, 9);
			coils = block(COIL, 0, actualRelayCount + actualFdoCount);
			dinputs = block(DINPUT, 0, actualDiCount);
		}
		return null;
	}

	private Register[] block(int type, int addr, int count) {
		Register[] regs = new Register[count];
		for (int i = 0; i < count; i++)
			regs[i] = new Register(type, addr + i);
		blocks.add(regs);
		return regs;
	}

	private static Register[] signed(Register[] regs, int from, int to) {
		for (int i = from; i < to; i++)
			regs[i].signed = true;
		return regs;
	}

	private void setInfo(int[] info) {
		model = ascii(info, 0);
		baseModel = ascii(info, 8);
		progName = ascii(info, 16);
		firmware = (info[24] >> 8) + "." + (info[24] & 0xFF);
		baseFirmware = (info[25] >> 8) + "." + (info[25] & 0xFF);
		int mode = info[26];
		modeInit = (mode & 1) != 0;
		modeNoProgram = (mode & 2) != 0;
		modeCalibration = (mode & 4) != 0;
		modeStopped = (mode & 8) != 0;
		modeFatalError = (mode & 16) != 0;
		modeProgramming = (mode & 32) != 0;
		badBattery = (mode & 64) != 0;
		lastCycle = info[27];
		maxCycle = info[28];
		baseErrors = info[29];
		startsCount = info[30];
		cpuTemp = (short)info[31] / 10.0;
		batteryVolts = info[32] / 1000.0;
	}

	/**
	 * @return text of 8 registers from pos, two characters a register, high byte first, zero-padded
	 */
	private static String ascii(int[] regs, int pos) {
		byte[] b = new byte[16];
		int len = 0;
		for (int i = 0; i < 8; i++) {
			b[len++] = (byte)(regs[pos + i] >> 8);
			b[len++] = (byte)regs[pos + i];
		}
		while (len > 0 && b[len - 1] == 0)
			len--;
		return new String(b, 0, len, StandardCharsets.US_ASCII);
	}

	private void readBlock(Register[] regs) {
		if (regs.length == 0)
			return;
		int[] vals = read(regs[0].type, regs[0].ref, regs.length);
		synchronized (this) {
			for (int i = 0; i < regs.length; i++) {
				if (vals == null)
					regs[i].good = false;
				else
					regs[i].setRaw(vals[i]);
			}
		}
	}

	/**
	 * Reads and counts one request
	 * @return values 0..65535 (0/1 for bits), or null when the request failed
	 */
	private int[] read(int type, int addr, int count) {
		int[] res = null;
		try {
			res = readRaw(type, addr, count);
		}
		catch (Exception e) {
		}
		count(res != null);
		return res;
	}

	private int[] readRaw(int type, int addr, int count) throws ModbusException {
		int[] res = new int[count];
		if (type == COIL || type == DINPUT) {
			BitVector bits = type == COIL ? master.readCoils(unitId, addr, count)
					: master.readInputDiscretes(unitId, addr, count);
			for (int i = 0; i < count; i++)
				res[i] = bits.getBit(i) ? 1 : 0;
		}
		else {
			InputRegister[] regs = type == INPUT ? master.readInputRegisters(unitId, addr, count)
					: master.readMultipleRegisters(unitId, addr, count);
			for (int i = 0; i < count; i++)
				res[i] = regs[i].toUnsignedShort();
		}
		return res;
	}

	private synchronized void count(boolean ok) {
		requestsCount++;
		if (!ok)
			errorsCount++;
	}

	/**
	 * Sends the queued writes in the order queued
	 */
	private void sendWrites() {
		while (!stopped) {
			Register reg;
			int value;
			synchronized (this) {
				reg = writeQueue.poll();
				if (reg == null)
					return;
				value = reg.valueToWrite;
			}
			boolean ok = true;
			try {
				if (reg.type == COIL)
					master.writeCoil(unitId, reg.ref, value != 0);
				else
					master.writeSingleRegister(unitId, reg.ref, new SimpleRegister(value & 0xFFFF));
			}
			catch (Exception e) {
				ok = false;
			}
			count(ok);
			synchronized (this) {
				// a forced write queued it again while it was being sent
				if (!writeQueue.contains(reg))
					reg.needWrite = false;
			}
		}
	}
}
