/*
 * Builds the connection form and turns its current choices into a j2mod master, a Modbus unit id
 * and a one-line description. The serial port list is read from jSerialComm once, when the panel
 * is created, and a port can also be typed into the editable combo. getAddress, getMaster and
 * getDescr read the widgets at the moment they are called: the connection thread calls getAddress
 * and then getMaster, and uses getDescr in its error messages. The calibration field follows the
 * check box through an item listener.
 */
package certa.mentor.tool;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.facade.AbstractModbusMaster;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.facade.ModbusTCPMaster;
import com.ghgande.j2mod.modbus.util.SerialParameters;

import net.miginfocom.swing.MigLayout;

/**
 * Connection settings: a serial port (Modbus RTU) or Modbus TCP, the controller's address and
 * the calibration mode
 */
public class CommSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/** Request timeout, ms */
	static final int TIMEOUT = 1000;

	/**
	 * The strings go unchanged to SerialParameters.setBaudRate and into the description; the
	 * constructor selects "9600", so that entry must stay in the list or the selection stays on
	 * the first entry.
	 */
	private static final String[] SPEED = { "1200", "2400", "4800", "9600", "19200", "38400" };
	/**
	 * Index 0 is mapped to "none" in getMaster, and getDescr takes the first letter of each entry,
	 * giving N, E or O as in "8N1".
	 */
	private static final String[] PARITY = { "NO", "EVEN", "ODD" };
	/**
	 * The selected text goes straight to setStopbits and is appended last in the description.
	 */
	private static final String[] STOP_BITS = { "1", "2" };

	JRadioButton rbSerial = new JRadioButton("Последовательный порт:", true);
	JRadioButton rbTcp = new JRadioButton("Modbus TCP, адрес:");
	/**
	 * Filled once, when the panel is constructed.
	 */
	JComboBox<String> cbxPort = new JComboBox<String>(portNames());
	JComboBox<String> cbxSpeed = new JComboBox<String>(SPEED);
	JComboBox<String> cbxParity = new JComboBox<String>(PARITY);
	JComboBox<String> cbxStopBits = new JComboBox<String>(STOP_BITS);
	JTextField tfHost = new JTextField("127.0.0.1", 12);
	/**
	 * TCP port limited to 1..65535, starting at the standard Modbus port 502.
	 */
	JSpinner spnTcpPort = createSpinner(502, 1, 65535);
	/**
	 * Unit id limited to 1..254.
	 */
	JSpinner spnAddress = createSpinner(1, 1, 254);
	JCheckBox chkCalibration = new JCheckBox("Калибровка");

	/**
	 * Connect in calibration mode
	 */
	boolean calibration;

	public CommSettingsPanel() {
		// All layout comes from the per-component constraints below.
		super(new MigLayout("", "", ""));

		ButtonGroup group = new ButtonGroup();
		group.add(rbSerial);
		group.add(rbTcp);
		// A device path that is not listed can be typed.
		cbxPort.setEditable(true);
		cbxSpeed.setSelectedItem("9600");
		// The box starts unchecked, which matches the field's default of false, so the field and
		// the box stay equal without reading the box later.
		chkCalibration.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				calibration = chkCalibration.isSelected();
			}
		});

		add(rbSerial, "");
		add(cbxPort, "span, growx, wrap");
		// "skip 1" leaves the column under the radio button empty so the speed, parity and
		// stop-bit widgets line up under the port combo; "split, span" puts all six in one cell.
		add(new JLabel("Скорость:"), "skip 1, split, span");
		add(cbxSpeed, "");
		add(new JLabel("Четность:"), "");
		add(cbxParity, "");
		add(new JLabel("Стоп-биты:"), "");
		add(cbxStopBits, "wrap");
		add(rbTcp, "");
		add(tfHost, "split, span");
		add(new JLabel("порт:"), "");
		add(spnTcpPort, "wrap");
		add(new JLabel("Адрес контроллера:"), "");
		add(spnAddress, "wrap");
		add(chkCalibration, "span");
	}

	/**
	 * Returns an empty array when no port is found, which leaves the combo empty but still
	 * editable.
	 */
	private static String[] portNames() {
		SerialPort[] ports = SerialPort.getCommPorts();
		String[] res = new String[ports.length];
		for (int i = 0; i < ports.length; i++)
			res[i] = ports[i].getSystemPortPath();
		return res;
	}

	/**
	 * The "#" pattern shows the number without grouping separators, so 65535 is not shown as
	 * "65,535".
	 */
	private static JSpinner createSpinner(int value, int min, int max) {
		JSpinner s = new JSpinner(new SpinnerNumberModel(value, min, max, 1));
		s.setEditor(new JSpinner.NumberEditor(s, "#"));
		return s;
	}

	/**
	 * commitEdit moves text that was typed but not yet committed, for example while focus is still
	 * in the spinner, into the model before it is read.
	 */
	private static int intValue(JSpinner s) {
		try {
			s.commitEdit();
		}
		catch (ParseException e) {
			// the last valid value stays
		}
		return (Integer)s.getValue();
	}

	/**
	 * Reads the editor's item instead of the selected item, so text typed into the combo counts
	 * even before Enter is pressed; null becomes "".
	 */
	private String portName() {
		Object port = cbxPort.getEditor().getItem();
		return port == null ? "" : port.toString().trim();
	}

	/**
	 * @return connection description, e.g. "/dev/ttyUSB0 9600 8N1" or "127.0.0.1:502"
	 */
	public String getDescr() {
		if (rbTcp.isSelected())
			return tfHost.getText().trim() + ":" + intValue(spnTcpPort);
		// Example: port "/dev/ttyUSB0", speed 9600, parity EVEN, 1 stop bit gives "/dev/ttyUSB0
		// 9600 8E1". The data bits are fixed at 8, as in getMaster.
		return portName() + " " + cbxSpeed.getSelectedItem() + " 8" + ((String)cbxParity.getSelectedItem()).charAt(0)
				+ cbxStopBits.getSelectedItem();
	}

	/**
	 * @return Modbus address (unit id) of the controller
	 */
	public int getAddress() {
		return intValue(spnAddress);
	}

	/**
	 * @return Modbus master for these settings, not yet connected
	 */
	public AbstractModbusMaster getMaster() {
		if (rbTcp.isSelected())
			return new ModbusTCPMaster(tfHost.getText().trim(), intValue(spnTcpPort), TIMEOUT, false);

		// Serial branch: 8 data bits and RTU framing, with the same timeout as the TCP branch.
		SerialParameters params = new SerialParameters();
		params.setPortName(portName());
		params.setBaudRate((String)cbxSpeed.getSelectedItem());
		params.setDatabits(8);
		// Index 0 ("NO") is passed as "none", and "EVEN" or "ODD" is passed as it is shown.
		params.setParity(cbxParity.getSelectedIndex() == 0 ? "none" : (String)cbxParity.getSelectedItem());
		params.setStopbits((String)cbxStopBits.getSelectedItem());
		params.setEncoding("rtu");
		// The master is returned unconnected; the caller must call connect on it.
		return new ModbusSerialMaster(params, TIMEOUT);
	}
}
