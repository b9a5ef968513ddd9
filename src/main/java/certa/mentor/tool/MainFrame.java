/*
 * Builds the main Swing window of a configuration tool for a controller that is reached through a
 * ConnectionThread. The window has a toolbar with connect, disconnect and device commands, a card
 * area and a status bar of counters; the card area shows an intro panel while disconnected and a
 * scrollable work panel while connected. The connect listener collects settings from ConnectDialog
 * and creates the thread. connected() rebuilds every channel panel, whose layout and field widths
 * depend on the calibration flag, and disconnected() restores the intro and clears the fields.
 * updateData() copies the thread's register arrays and status fields into the display while
 * holding the connection's monitor, the same lock each panel's write listener takes before it
 * converts, range-checks and passes values to connection.writeRegister.
 */
package certa.mentor.tool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import certa.mentor.tool.ConnectionThread.Register;
import net.miginfocom.swing.MigLayout;

/**
 * Main frame window
 */
public class MainFrame extends JFrame implements WindowListener {

	private static final long serialVersionUID = 1L;

	// Toolbar
	protected JButton btnConnect, btnDisconnect, btnClearMemory, btnClearApp, btnReboot;
    /**
     * Every mode label and the three command buttons are added with hidemode 3, so a hidden one
     * takes no toolbar space; updateData toggles them from the connection's mode flags and
     * resetControls hides them all.
     */
    JLabel lblModel, lblVersion, lblModeInit, lblModeNoProg, lblModeCalibr, lblModeProg, lblProgName,
    		lblModeStopped, lblModeFatalError;

    /**
     * Toolbar uses MigLayout, so the order of the add calls in the constructor fixes the
     * left-to-right order of the items.
     */
    JPanel pnlToolbar;
	// main content
	JScrollPane scroll;
	/**
	 * pnlMainContent uses a CardLayout and holds one child at a time: pnlIntro while disconnected,
	 * or the scroll pane wrapping pnlWorkContent while connected. connected() and disconnected()
	 * swap them with removeAll followed by add.
	 */
	JPanel pnlMainContent, pnlWorkContent;
	
	// status bar
	JPanel pnlStatus, pnlStatusStats;
	/**
	 * The statistic labels sit inside pnlStatusStats, which is visible only while connected;
	 * lblStatusNotConnected is shown in its place otherwise.
	 */
	JLabel lblStatusNotConnected, lblStatusPort, lblStatusRequests, lblStatusErrors, 
		lblLastCycle, lblMaxCycle, lblBaseErrors, lblStartsCount, lblBattery, lblCpuTemp;
	
	// Panels
	IntroPanel pnlIntro;
    /**
     * Channel panels stay null until createControls runs and are replaced on every connection, so
     * code that touches them relies on connected() having been called first.
     */
    AInputsFilterPanel pnlAnalogInFilter;
    AInputsPtPanel pnlAnalogInPt;
    AInputsNTCPanel pnlAnalogInNTC;
    AInputsTempShiftPanel pnlAnalogTempShift; 
    AInputsVoltPanel pnlAnalogInVolt;
    DInputsPanel pnlDigitalIn;
    CountersPanel pnlCounter;
    AOutputsPanel pnlAnalogOut;
    DOutputsPanel pnlDigitalOut;
    FDOPanel pnlFDO;
    RS485ParamsPanel pnlNetParams1, pnlNetParams2, pnlNetParams3;
    ModbusTcpParamsPanel pnlModbusTcpParams;
    EthernetParamsPanel pnlEthernetParams;
    ClockParamsPanel pnlClockParams;
    HmiPasswordsPanel pnlPasswords;


    /**
     * Non-null from the moment the connect listener creates the thread until disconnected() clears
     * it; the same object also serves as the lock under which panels read registers and request
     * writes.
     */
    protected ConnectionThread connection;
    
    static final String TITLE = "Mentor Tool v" + VersionInfo.fullString;
    /**
     * Preference key under which windowClosing stores whether the frame was maximized when it was
     * closed.
     */
    static final String PROP_MAXIMIZE = "main.maximized";
    
    /**
     * Copied from the dialog's settings on connect and read by createControls, by each panel's
     * field initializers and constructor, and by their refresh code, so it must be set before the
     * panels are built.
     */
    boolean calibration;

    /**
     * Connect toolbar button clicked
     */
    ActionListener connect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// A click is ignored while a connection object exists, so a second thread is never
			// created over a live one.
			if (connection != null)
				return;

	        // The wait cursor is set before the modal settings dialog opens; endWait is the
	        // counterpart that clears it.
	        startWait();
			// get connection settings
			CommSettingsPanel csp = ConnectDialog.showDialog();
		    // A null result means the dialog was dismissed, and the method returns before touching
		    // the title, the status bar or the connection field.
		    if (csp == null)
		    	return;	// cancelled
		    
	    	calibration = csp.calibration;
		    String portDescr = csp.getDescr();
	    	lblStatusPort.setText(portDescr);
	    	// The title gains the port description, plus a calibration marker when that mode was
	    	// chosen; resetControls puts the bare TITLE back.
	    	setTitle(TITLE + " - "+portDescr+(calibration?" - КАЛИБРОВКА":""));
		    
			// create connectionThread with this settings
		    connection = new ConnectionThread(Main.frameInstance(), csp);
		}
	};
	    
    /**
     * Disconnect toolbar button clicked
     */
	ActionListener disconnect = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only stops the thread and waits for it; clearing the field and resetting the
			// controls are left to disconnected().
			closeConnection();
		}
	};

    /**
     * Clear memory toolbar button clicked
     */
	ActionListener clearMemory = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			// confirm, inform, and send command to connected device
			if (JOptionPane.showConfirmDialog(null, "<html>После стирания памяти, контроллер вернется к заводским настройкам.<br>" +
					"Калибровка входов/выходов сохранится.<br>Стереть всю память?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// Runs only after the user answers Yes. The button carrying this listener is made
				// visible only while the controller reports calibration mode, and the follow-up
				// message is shown as soon as clearMemory returns.
				connection.clearMemory();

				JOptionPane.showMessageDialog(null, "<html>Очистка памяти занимает примерно 15 секунд.<br>" +
						"После очистки контроллер перезапустится с заводскими параметрами портов.</html>");
			}
		}
	};

    /**
     * Reboot toolbar button clicked
     */
	ActionListener reboot = new ActionListener() {
		// Answering No or closing the confirmation dialog sends nothing to the controller.
		@Override
		public void actionPerformed(ActionEvent e) {
			// confirm and send command to connected device
			if (JOptionPane.showConfirmDialog(null, "<html>Перезапустить контроллер?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				connection.rebootController();
		}
	};

	/**
     * Clear app toolbar button clicked
     */
	ActionListener clearApp = new ActionListener() {
		// The clear-app and reboot buttons start hidden and become visible on the first updateData
		// after connecting.
		@Override
		public void actionPerformed(ActionEvent e) {
			// confirm and send command to connected device
			if (JOptionPane.showConfirmDialog(null, "<html>Стереть программу?</html>",
					"Внимание", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
				connection.clearApp();
		}
	};
	
    /**
	 * Main window constructor
	 */
	public MainFrame() {
		super(TITLE);

		setLayout(new BorderLayout());

		// Closing does nothing by default so that windowClosing can shut the connection down
		// first; that handler switches the frame to EXIT_ON_CLOSE afterwards.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		// setup toolbar
		pnlToolbar = new JPanel(new MigLayout("", "", ""));

		btnConnect = new JButton("Подключить...");
		btnConnect.addActionListener(connect);
		btnDisconnect = new JButton("Отключить");
		btnDisconnect.addActionListener(disconnect);
		lblModel = new JLabel(" ");
        lblVersion = new JLabel(" ");
        lblModeInit = new JLabel("<html><center><b><font color='black'>INIT</font></b></center></html>");
        lblModeNoProg = new JLabel("<html><center><b><font color='purple'>Программа<br>не загружена</font></b></center></html>");
        lblModeCalibr = new JLabel("<html><center><b><font color='DarkGreen'>Режим<br>калибровки</font></b></center></html>");
		lblModeProg = new JLabel("<html><center><b><font color='red'>Запись<br>ПО</font></b></center></html>");
		lblProgName = new JLabel(" ");
        lblModeStopped = new JLabel("<html><center><b><font color='blue'>STOP</font></b></center></html>");
        lblModeFatalError = new JLabel("<html><center><b><font color='red'>ERROR</font></b></center></html>");
		btnClearMemory = new JButton("Очистить память");
		btnClearMemory.addActionListener(clearMemory);
		btnClearApp = new JButton("Удалить программу");
		btnClearApp.addActionListener(clearApp);
		btnReboot = new JButton("Перезапустить");
		btnReboot.addActionListener(reboot);

		// Buttons come first, then model and firmware labels, then the mode labels and command
		// buttons that collapse when hidden.
		pnlToolbar.add(btnConnect, "");
		pnlToolbar.add(btnDisconnect, "");
		pnlToolbar.add(lblModel, "al left, gapx 20");
		pnlToolbar.add(lblVersion, "al left, gapx 10");
		pnlToolbar.add(lblModeInit, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeNoProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeCalibr, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearMemory, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeStopped, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeFatalError, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblModeProg, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(lblProgName, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnClearApp, "hidemode 3, al left, gapx 30");
		pnlToolbar.add(btnReboot, "hidemode 3, al left, gapx 30");
		
		// The toolbar goes to the top edge, the card area to the center and the status bar to the
		// bottom of the frame's BorderLayout.
		add(pnlToolbar, BorderLayout.NORTH);

		// main content panel
		pnlMainContent = new JPanel(new CardLayout());
   		// MigLayout with default constraints; createControls fills it using wrap, span and split
   		// constraints that shape the grid row by row.
   		pnlWorkContent = new JPanel(new MigLayout(""));
		// The scroll pane is built once and reused on every connection; only the content of
		// pnlWorkContent is rebuilt.
		scroll = new JScrollPane(pnlWorkContent);
		// The intro panel is created once and shown again whenever no connection is active.
		pnlIntro = new IntroPanel();
        
        add(pnlMainContent, BorderLayout.CENTER);

        // Status bar
        pnlStatus = new JPanel();
        // Status labels line up horizontally; the stats panel is nested so that all of its labels
        // can be hidden with one setVisible call.
        pnlStatus.setLayout(new BoxLayout(pnlStatus, BoxLayout.X_AXIS));
        pnlStatus.setBorder(BorderFactory.createSoftBevelBorder(BevelBorder.LOWERED));
        
        pnlStatusStats = new JPanel();
        pnlStatusStats.setLayout(new BoxLayout(pnlStatusStats, BoxLayout.X_AXIS));
        lblStatusNotConnected = new JLabel("Не подключено");
        lblStatusPort = new JLabel("");
        lblStatusRequests = new JLabel("");
        lblStatusErrors = new JLabel("");
        lblLastCycle = new JLabel("");
        lblMaxCycle = new JLabel("");
        lblBaseErrors = new JLabel("");
        lblStartsCount = new JLabel("");
        lblBattery = new JLabel("");
        lblCpuTemp = new JLabel("");

        // Fixed caption labels are interleaved with the value labels, so each value reads after
        // its caption; the cycle time is shown as last value followed by the maximum in
        // parentheses.
        pnlStatusStats.add(lblStatusPort);
        pnlStatusStats.add(new JLabel("    Темп-ра: "));
        pnlStatusStats.add(lblCpuTemp);
        pnlStatusStats.add(new JLabel("    Батарейка: "));
        pnlStatusStats.add(lblBattery);
        pnlStatusStats.add(new JLabel("    К-во включений: "));
        pnlStatusStats.add(lblStartsCount);
        pnlStatusStats.add(new JLabel("    Ошибки BASE: "));
        pnlStatusStats.add(lblBaseErrors);
        pnlStatusStats.add(new JLabel("    Цикл: "));
        pnlStatusStats.add(lblLastCycle);
        pnlStatusStats.add(new JLabel(" мс (макс. "));
        pnlStatusStats.add(lblMaxCycle);
        pnlStatusStats.add(new JLabel(")        Запросы: "));
        pnlStatusStats.add(lblStatusRequests);
        pnlStatusStats.add(new JLabel("    Ошибки: "));
        pnlStatusStats.add(lblStatusErrors);
        
        pnlStatus.add(lblStatusNotConnected);
        pnlStatus.add(pnlStatusStats);
        
        add(pnlStatus, BorderLayout.SOUTH);

        // The minimum size keeps the toolbar and status bar usable; the preferred size only
        // matters to pack() before the frame is maximized.
        setMinimumSize(new Dimension(800, 400));
		setPreferredSize(new Dimension(980, 620));
		// Puts the intro card in place and resets every label and button, the same path used after
		// a lost connection, so the first display matches the disconnected state.
		disconnected(null);
		pack();
		setLocationByPlatform(true);
		// Starts maximized; windowClosing records under PROP_MAXIMIZE whether it still is when the
		// window closes.
		setExtendedState(MAXIMIZED_BOTH);
	}

	/**
	 * Recreates work panels after connecting to controller
	 */
	private void createControls() {
	
		// Removes the panels left from an earlier connection before new ones are built and added.
		pnlWorkContent.removeAll();
		
        // Каналы
        pnlAnalogInFilter = new AInputsFilterPanel();
        pnlAnalogInPt = new AInputsPtPanel();
        pnlAnalogInNTC = new AInputsNTCPanel();
        pnlAnalogTempShift = new AInputsTempShiftPanel();
        pnlAnalogInVolt = new AInputsVoltPanel();
        // 8 is the split point of the discrete-input layout: DI1 to DI8 form the left column and
        // the remaining inputs the right column.
        pnlDigitalIn = new DInputsPanel(8);
        pnlCounter = new CountersPanel();
        pnlAnalogOut = new AOutputsPanel();
        pnlDigitalOut = new DOutputsPanel();
        pnlFDO = new FDOPanel();
        // Each RS485 panel gets a base index into hregsRS485 with four registers per port, so the
        // three ports start at 0, 4 and 8.
        pnlNetParams1 = new RS485ParamsPanel(0, "RS485 №1");
        pnlNetParams2 = new RS485ParamsPanel(4, "RS485 №2");
        pnlNetParams3 = new RS485ParamsPanel(8, "RS485 №3");
        pnlModbusTcpParams = new ModbusTcpParamsPanel();
        pnlEthernetParams = new EthernetParamsPanel();
        pnlClockParams = new ClockParamsPanel();
        pnlPasswords = new HmiPasswordsPanel();
        
		// The note spans the full first row of the grid above the port settings panels.
		pnlWorkContent.add(new JLabel("<html>Параметры портов вступают в силу после снятия перемычки Init, " +
				"или при перезапуске контроллера.</html>"), "span");
        pnlWorkContent.add(pnlNetParams1, "");
        pnlWorkContent.add(pnlNetParams2, "");
        pnlWorkContent.add(pnlNetParams3, "");
		pnlWorkContent.add(pnlModbusTcpParams, "");
		// Clock and password panels span two rows so they sit beside both the RS485/Modbus row and
		// the Ethernet row that follows.
		pnlWorkContent.add(pnlClockParams, "spany 2, aligny top");
		pnlWorkContent.add(pnlPasswords, "spany 2, aligny top, wrap");
		pnlWorkContent.add(pnlEthernetParams, "span 4, wrap");

		// Calibration mode adds ADC and calibration columns to the input panels, so the inputs are
		// split over two rows and the outputs join the second row; otherwise all inputs share one
		// row and the outputs get their own row after a note about outputs used by the running
		// program.
		if (calibration) {
	        pnlWorkContent.add(pnlAnalogInFilter, "split, span");
	        pnlWorkContent.add(pnlAnalogInPt, "");
	        pnlWorkContent.add(pnlAnalogInNTC, "");
	        pnlWorkContent.add(pnlAnalogTempShift, "wrap");
	        pnlWorkContent.add(pnlAnalogInVolt, "split, span");
	        pnlWorkContent.add(pnlDigitalIn, "");
	        pnlWorkContent.add(pnlCounter, "");
	        pnlWorkContent.add(pnlAnalogOut, "");
	        pnlWorkContent.add(pnlDigitalOut, "");
	        pnlWorkContent.add(pnlFDO, "");
	        
            // Maximizes again to give the wider calibration layout room.
            setExtendedState(MAXIMIZED_BOTH);
		}
		else {
	        pnlWorkContent.add(pnlAnalogInFilter, "split, span");
	        pnlWorkContent.add(pnlAnalogInPt, "");
	        pnlWorkContent.add(pnlAnalogInNTC, "");
	        pnlWorkContent.add(pnlAnalogTempShift, "");
	        pnlWorkContent.add(pnlAnalogInVolt, "");
	        pnlWorkContent.add(pnlDigitalIn, "");
	        pnlWorkContent.add(pnlCounter, "wrap");
			pnlWorkContent.add(new JLabel("<html>Если выход контроллера задействован в программе, то его не получится изменить при работающей программе.</html>"), "span");
			pnlWorkContent.add(pnlAnalogOut, "split, span");
	        pnlWorkContent.add(pnlDigitalOut, "");
	        pnlWorkContent.add(pnlFDO, "");
		}
	}
	
	/**
	 * Reset the data fields on disconnect
	 */
	private void resetControls() {
		// Drops the port description and calibration marker that the connect listener added to the
		// title.
		setTitle(TITLE);

		// Device command buttons stay hidden until updateData shows them for a live connection.
		btnClearMemory.setVisible(false);
		btnClearApp.setVisible(false);
		btnReboot.setVisible(false);

		
        // Model, firmware and program labels are emptied, not dashed, so they take no visible
        // space in the toolbar.
        lblModel.setText("");
        lblVersion.setText("");
        lblProgName.setText("");

        lblModeInit.setVisible(false);
        lblModeNoProg.setVisible(false);
        lblModeCalibr.setVisible(false);
        lblModeStopped.setVisible(false);
        lblModeFatalError.setVisible(false);
		lblModeProg.setVisible(false);

        // A dash marks the absence of data, the same placeholder updateRegister shows for a
        // register that has no good value.
        lblLastCycle.setText("-");
        lblMaxCycle.setText("-");
        lblBaseErrors.setText("-");
        lblStartsCount.setText("-");
        lblCpuTemp.setText("-");
        lblBattery.setText("-");
        lblStatusRequests.setText("-");
        lblStatusErrors.setText("-");
	}

	/**
	 * Switches the whole frame to the wait cursor; the connect listener calls it before opening
	 * the settings dialog.
	 */
	void startWait() {
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
	
	/**
	 * Passing null clears the frame's own cursor, so the default cursor of the component under the
	 * mouse applies again.
	 */
	void endWait() {
		setCursor(null);
	}
	
	/**
	 * ConnectionThread callback function to inform that connection is established
	 */
	public void connected() {
		
		// Create display controls, and insert into the frame
		createControls();

		// Swaps the card to the scrollable work area, which createControls has just filled.
		pnlMainContent.removeAll();
		pnlMainContent.add(scroll);
		
		// Connect and disconnect are enabled in opposite states, so only one of them can be
		// clicked at a time.
		btnConnect.setEnabled(false);
		btnDisconnect.setEnabled(true);
		pnlStatusStats.setVisible(true);
		lblStatusNotConnected.setVisible(false);
		
		repaint();
	}
	
	/**
	 * ConnectionThread callback function to inform that connection is lost
	 * @param message - optional error message
	 */
	public void disconnected(String message) {

		// Remove all controls added during connection, and insert intro
		pnlMainContent.removeAll();
		// The intro card replaces whatever was shown; this runs both at construction and whenever
		// a connection ends.
		pnlMainContent.add(pnlIntro);

		btnConnect.setEnabled(true);
		btnDisconnect.setEnabled(false);
		pnlStatusStats.setVisible(false);
		lblStatusNotConnected.setVisible(true);
		
		// The error dialog is modal, so the connection field is cleared and the controls are reset
		// only after the user closes it.
		if (message != null)
			JOptionPane.showMessageDialog(this, message, "Ошибка", JOptionPane.ERROR_MESSAGE);
		// Clearing the field lets the connect listener accept a new click and makes the panel
		// listeners and updateData skip their work.
		connection = null;

		// Clear controls data
		resetControls();
		
		repaint();
	}

	/**
	 * Updates register text input field with register information
	 * @param tf Calling controls text field
	 * @param reg Register that was read
	 * @param digitsDiv divider applied to the register value
	 * @param pointPos number of digits after the decimal point
	 * @param greenIfOne highlight the field green when the value is 1
	 */
	private void updateRegister(JTextField tf, Register reg, int digitsDiv, int pointPos, boolean greenIfOne){
		// Starts from a dash that stays when the register has no good value. Hex registers show
		// their raw value in hexadecimal; others are divided by digitsDiv and passed to
		// Utils.FormatDouble with pointPos digits, so a value of 523 with divider 100 and 2 digits
		// gives 523 / 100 = 5.23.
		String str = "-";
        if (reg.isGood()){
        	if(reg.isHex())
				str = Integer.toHexString(reg.getValue());
        	else 
                str = Utils.FormatDouble((double)reg.getValue() / digitsDiv, pointPos);
        }
        // The highlight follows the displayed text: with greenIfOne set, the field turns green
        // only when it reads exactly "1" and loses its background otherwise; with greenIfOne false
        // the background is left untouched.
        if (greenIfOne) {
            if ("1".equals(str))
            	tf.setBackground(Color.GREEN);
            else 
            	tf.setBackground(null);
        }
        
        // A pending write is formatted with the same scaling, but updateRegisterText only checks
        // whether it is null and then adds an arrow marker to the current value.
        String writing = null;
        if (reg.isWriting())
			writing = Utils.FormatDouble((double)reg.writingValue() / digitsDiv, pointPos);

        updateRegisterText(tf, str, writing);
	}

	/**
	 * Updates 32-bit register text input field with register information
	 * @param tf Calling controls text field
	 * @param reg1 High word register
	 * @param reg2 Low word register
	 */
	private void updateRegister32(JTextField tf, Register reg1, Register reg2){
		// Both halves must be good or a dash is shown. The high word is shifted into bits 16 to 31
		// of a long: high 1 and low 4464 give 65536 + 4464 = 70000.
		String str = "-";
        if (reg1.isGood() && reg2.isGood()){
        	str = Long.toString(((long)reg1.getValue() << 16) | reg2.getValue()); 
        }
        
        // A pending write on either half marks the field; the blank string only serves to make
        // writing non-null.
        String writing = null;
        if (reg1.isWriting() || reg2.isWriting())
			writing = " ";

        updateRegisterText(tf, str, writing);
	}
	
	/**
	 * Updates register represented by text field with register information
	 * @param tf Calling controls text field
	 * @param str - value to display
	 */
	private void updateRegisterText(JTextField tf, String str, String writing) {
		// A pending write puts " -> " before the value in right-aligned fields, such as those from
		// createRegViews, and " <- " after it in the others.
		if (writing != null) {
			if (tf.getHorizontalAlignment() == SwingConstants.RIGHT)
        		str = " -> " + str;
        	else
        		str += " <- ";
		}
		// setText runs only when the text differs, so a refresh that changes nothing fires no
		// document events on the field.
		if (!str.equals(tf.getText()))
			tf.setText(str);
	}
	
	/**
	 * Error count seen on the previous refresh; updateData compares against it to decide whether
	 * the errors label is flashed red.
	 */
	private int errors = 0;

	/**
	 * Display current data received from controller
	 */
	public void updateData() {
		
		// Nothing is done while disconnected. The whole refresh holds the connection's monitor,
		// the same lock the panels' write listeners take, so a refresh and a write listener never
		// run inside each other's locked section.
		if (connection != null){
			synchronized (connection){
				// Model and firmware labels use HTML line breaks to stack the main and BASE values
				// in two lines within the toolbar.
				lblModel.setText("<html><b>" + connection.model + "</b><br>(" + connection.baseModel + ")</html>");
				lblVersion.setText("<html>MPU v" + connection.firmware + "<br>BASE v" + connection.baseFirmware + "</html>");
				// The program name is blanked when the controller reports that no program is
				// loaded.
				lblProgName.setText(connection.modeNoProgram ? "" : "<html>Программа:<br><b>" + connection.progName + "</b></html>");
		        lblModeInit.setVisible(connection.modeInit);
		        lblModeNoProg.setVisible(connection.modeNoProgram);
		        lblModeCalibr.setVisible(connection.modeCalibration);
		        // The clear-memory button follows calibration mode, while clear-app and reboot are
		        // shown on every refresh once data arrives.
		        btnClearMemory.setVisible(connection.modeCalibration);
		        btnClearApp.setVisible(true);
		        btnReboot.setVisible(true);
		        lblModeStopped.setVisible(connection.modeStopped);
		        lblModeFatalError.setVisible(connection.modeFatalError);
				lblModeProg.setVisible(connection.modeProgramming);
				lblLastCycle.setText(Integer.toString(connection.lastCycle));
				lblMaxCycle.setText(Integer.toString(connection.maxCycle));
				lblBaseErrors.setText(Integer.toString(connection.baseErrors));
				lblStartsCount.setText(Integer.toString(connection.startsCount));
				// CPU temperature is shown with one decimal and battery voltage with two, both
				// through Utils.FormatDouble.
				lblCpuTemp.setText(Utils.FormatDouble(connection.cpuTemp, 1) + " °C");
				lblBattery.setText(" " + Utils.FormatDouble(connection.batteryVolts, 2) + " V ");
		        // The label must be opaque for its red background to paint; both settings are
		        // undone when the battery is reported good.
		        if (connection.badBattery) {
		        	lblBattery.setOpaque(true);
		        	lblBattery.setBackground(Color.RED);
		        }
		        else {
		        	lblBattery.setOpaque(false);
		        	lblBattery.setBackground(null);
		        }
				lblStatusRequests.setText(" " + Integer.toString(connection.requestsCount) + " ");

				// Red marks only a refresh on which the count changed: going from 3 to 5 paints
				// the label red and stores 5, and the next refresh still at 5 clears the colour.
				int errs = connection.errorsCount;
				lblStatusErrors.setText(" " + Integer.toString(errs) + " ");
		        if (errs != errors) {
		        	errors = errs;
		        	lblStatusErrors.setOpaque(true);
		        	lblStatusErrors.setBackground(Color.RED);
		        }
		        else {
		        	lblStatusErrors.setOpaque(false);
		        	lblStatusErrors.setBackground(null);
		        }
		        
		        //update panels
		        pnlNetParams1.updateData();
		        pnlNetParams2.updateData();
		        pnlNetParams3.updateData();
		        pnlModbusTcpParams.updateData();
		        pnlEthernetParams.updateData();
		        pnlClockParams.updateData();
		        pnlPasswords.updateData();
                pnlDigitalIn.updateData();
                pnlCounter.updateData();
                pnlAnalogInFilter.updateData();
                pnlAnalogInPt.updateData();
                pnlAnalogInNTC.updateData();
                pnlAnalogTempShift.updateData();
                pnlAnalogInVolt.updateData();
                pnlAnalogOut.updateData();
                pnlDigitalOut.updateData();
                pnlFDO.updateData();
			}
		}
	}

	public void loadConfig(File file) {
	}
	
	/**
	 * Close active connection
	 */
	private void closeConnection() {

		// stop() is called first, then the current thread waits on the connection's monitor for at
		// most 3000 ms, returning earlier only if that object is notified; an interrupt ends the
		// wait silently. The field is cleared later, in disconnected().
		if (connection != null) {
			// close connection
			connection.stop();
			// wait for thread to finish
			synchronized (connection) {
				try {
					connection.wait(3000);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}

	@Override
	public void windowOpened(WindowEvent e) {
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// The connection is closed before anything else. JFrame applies its default close
		// operation after the listeners return, so switching to EXIT_ON_CLOSE here makes this same
		// close request end the application.
		closeConnection();
		
		// exit
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// Stores whether the frame is maximized at the moment of closing, under PROP_MAXIMIZE.
		Main.props.saveBool(PROP_MAXIMIZE, (getExtendedState() == MAXIMIZED_BOTH));
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
	
    /**
     * Shared by the panels to build a button already wired to its listener.
     */
    static JButton createButton (String caption, ActionListener action) {
		JButton b = new JButton(caption);
		b.addActionListener(action);
		return b;
	}

    /**
     * Creates text field to display register data
     * @param width - field width
     * @return created field
     */
    private static JTextField createRegView (int width) {
		// Read-only display for a register value; being unfocusable, it is skipped by keyboard
		// focus traversal, which then moves only between edit fields and buttons.
		JTextField tf = new JTextField(width);
		tf.setEditable(false);
		tf.setFocusable(false);
		return tf;
	}
	
    /**
     * Creates text field to input register data
     * @param width - field width
     * @return created field
     */
    private static JTextField createRegEdit (int width, ActionListener action) {
		JTextField tf = new JTextField(width);
		// The key listener is built from the panel's write listener and this field.
		tf.addKeyListener(new EnterHandler(action, tf));
		return tf;
	}
	
    /**
     * Creates combo box to input values
     * @param items - list of contained values
     * @return created combo box
     */
	static RegComboBox createRegCombo(String[] items, KeyListener enter){
		// Starts on index 0, the blank entry of every item array; each write listener maps that
		// index to a value outside its allowed range, so a blank selection writes nothing.
		RegComboBox c = new RegComboBox(items);
		c.addKeyListener(enter);
		c.setSelectedIndex(0);
		return c;
	}
	
	/**
	 * Same as writeReg(reg, value, minVal, maxVal, false)
	 * @param reg - register to write
	 * @param value - new value
	 * @param minVal - minimal allowed value
	 * @param maxVal - maximal allowed value
	 */
	private void writeReg(Register reg, int value, int minVal, int maxVal) {
		// Non-forcing form used by coil toggles and combo-box settings.
		writeReg(reg, value, minVal, maxVal, false);
	}
	
	/**
	 * Writes value to register if no writing already in progress
	 * @param reg - register to write
	 * @param value - new value
	 * @param minVal - minimal allowed value
	 * @param maxVal - maximal allowed value
	 * @param forceWrite - should we overwrite current writing, or stay silent
	 */
	private void writeReg(Register reg, int value, int minVal, int maxVal, boolean forceWrite) {
		// Out-of-range values are dropped without notice; forceWrite is handed to writeRegister
		// unchanged.
		if ( value >= minVal && value <= maxVal )
			connection.writeRegister(reg, value, forceWrite);
	}
	
	private void writeRegFromTF(Register reg, JTextField tf, int multiplier, int minVal, int maxVal, JTextField src) {
		// Non-forcing form used by most edit fields; only the clock's seconds and calibration pass
		// forceWrite as true.
		writeRegFromTF(reg, tf, multiplier, minVal, maxVal, src, false);
	}
	
	/**
	 * Reads textfield data and writes it to a register if no writing already in progress
	 * @param reg - register to write
	 * @param tf - source text field
	 * @param multiplier - multiplier applied to the entered value before writing
	 * @param minVal - minimal allowed value
	 * @param maxVal - maximal allowed value
	 * @param src - key source text field. If it is not NULL and does not equal to current textfield, then keys handling is skipped
	 * @param forceWrite - should we overwrite current writing, or stay silent
	 */
	private void writeRegFromTF(Register reg, JTextField tf, int multiplier, int minVal, int maxVal, JTextField src, boolean forceWrite) {

		// do not handle this key
		if (src != null && src != tf)
			return;

		// Starts one below the minimum, so text that fails to parse as hex leaves a value outside
		// the range and nothing is written.
		int val = minVal - 1;
        // Hex registers parse the text in base 16 without applying the multiplier and keep the
        // field text: "1A" gives 26.
        if (reg.isHex()){
        	try{
				val = Integer.parseInt(tf.getText(), 16);
			} catch (Exception e) {}
        }
        else {
        	// Decimal input is cleared from the field before the range check, so a rejected value
        	// also disappears from the field.
        	double d = Utils.StringToDouble(tf.getText());
        	tf.setText("");
        	
        	// Text that converts to NaN returns here, before any rounding or range check.
        	if (Double.isNaN(d))
        		return;
        	// The value is scaled and then rounded through Utils.Round: with multiplier 100, "7.5"
        	// gives 750, inside the 0..1000 analog-output range.
        	val = Utils.Round(d * multiplier);
        }

		// The bounds apply to the scaled value, so a range of -100..100 with multiplier 10 accepts
		// entries from -10.0 to 10.0.
		if ( val >= minVal && val <= maxVal )
			connection.writeRegister(reg, val, forceWrite);
    }

	private void writeRegFromTF32(Register reg1, Register reg2, JTextField tf, JTextField src) {

		// do not handle this key
		if (src != null && src != tf)
			return;

		// -1 is below the lower bound of 0, so text that Long.parseLong rejects writes nothing;
		// the field is cleared either way.
		long val = -1;
		try{
			val = Long.parseLong(tf.getText());
		} catch (Exception e) {}
		tf.setText("");

		// Accepts the full unsigned 32-bit span and splits it into two 16-bit words: 70000
		// (0x11170) gives high 0x1 and low 0x1170 = 4464, the inverse of updateRegister32.
		if ( val >= 0 && val <= 0xFFFFFFFFL ) {
			// 0xFFFF0000 is a negative int that widens to a long with its upper bits set; since
			// val fits in 32 bits, the mask still keeps just bits 16 to 31 before the shift.
			connection.writeRegister(reg1, (int)((val & 0xFFFF0000) >> 16), false);		// high
			connection.writeRegister(reg2, (int)(val & 0xFFFF), false);					// low
		}
    }

	
	/**
	 * Display fields made here are right-aligned, so a pending write shows as " -> value".
	 */
	private static JTextField[] createRegViews(int count, int width) {
		JTextField[] res = new JTextField[count]; 
		for (int i = 0; i < count; i++) {
			res[i] = createRegView(width);
			res[i].setHorizontalAlignment(SwingConstants.RIGHT);
		}
		
		return res;
	}
	
	/**
	 * Edit fields keep the default alignment and all share the one action listener passed in.
	 */
	private static JTextField[] createRegEdits(int count, int width, ActionListener action) {
		JTextField[] res = new JTextField[count];
	    for (int i = 0; i < count; i++)
	    	res[i] = createRegEdit(width, action);
		
		return res;
		
	}

	/**
	 * Blanks every field in the array, e.g. edit fields after their values were handed on.
	 */
	void resetTF(JTextField[]tfSet) {
		for (int i = 0; i < tfSet.length; i++)
			tfSet[i].setText("");
	}

	/**
	 * The image is loaded through Utils.getResource by file name, with the description shown as a
	 * tooltip.
	 */
	JLabel jumpersImage(String filename, String descr) {
		JLabel img = new JLabel(new ImageIcon(Utils.getResource(filename)));
		img.setToolTipText(descr);
		return img;
	}
	

	// combo box items
	private static String[] FDO_CFG = { "", "дискр.", "ШИМ" };
	/**
	 * Index 0 of each array is a blank entry. Write listeners subtract one from the selected
	 * index, or use it directly where the register counts from 1, so SPEED index 1, "1200", stores
	 * register value 0.
	 */
	private	static String[] SPEED = { "", "1200", "2400", "4800", "9600", "19200", "38400" };
	private	static String[] STOP_BITS = { "", "1", "2" };
	private	static String[] PARITY = { "", "NO", "EVEN", "ODD" };
	private	static String[] WEEKDAY = { "", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС" };
	private	static String[] MONTH = { "", "январь", "февраль", "март", "апрель", "май", "июнь",
					"июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь" };
	/**
	 * Register value st is displayed as entry st + 1, so values 0 to 4 cover the five named
	 * entries after the blank.
	 */
	private	static String[] SUMMERTIME = { "", "выключено", "Зап. Европа", "Центр. Европа", "Вост. Европа", "США, Канада"};
	

	// Up/Down keys change the register value, Esc clears the field
	class UpDownHandler extends KeyAdapter {
		/**
		 * Register adjusted by the arrow keys and the field showing the value being set.
		 */
		private final Register reg;
		private final JTextField tf;

		public UpDownHandler(Register reg, JTextField tf) {
			this.reg = reg;
			this.tf = tf;
		}

		/**
		 * The base value is the field's integer text; when that is missing or negative it falls
		 * back to the pending write value if needWrite is set, else to the last read value.
		 * Results outside 0..1023 are ignored; 500 with Ctrl+Up gives 510, which is requested and
		 * shown in the field.
		 */
		private void incRegValue(int delta) {
			if (connection != null) {
				synchronized (connection) {
					if (reg.isGood()) {
						int val = Utils.StringToIntDef(tf.getText(), -1);
						if (val < 0)
							val = reg.needWrite ? reg.valueToWrite : reg.getValue();
						int newVal = val + delta;
						if (newVal >= 0 && newVal <= 1023) {
							connection.writeRegister(reg, newVal, false);
							tf.setText(Integer.toString(newVal));
						}
					}
				}
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// Holding Ctrl makes the step ten instead of one, in both directions.
			if (e.getKeyCode() == KeyEvent.VK_UP)
				incRegValue(e.isControlDown() ? 10 : 1);
			if (e.getKeyCode() == KeyEvent.VK_DOWN)
				incRegValue(e.isControlDown() ? -10 : -1);
			// Escape only clears the field; the register keeps its value.
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				tf.setText("");
		}
	}
	
    /**
     * Copies the source text into the target and moves focus there; the input panels use it to put
     * a live ADC reading into a calibration edit field.
     */
    class CopyAction implements ActionListener {
    	final JTextField src, tgt;
    	
    	CopyAction(JTextField src, JTextField tgt) {
    		this.src = src;
    		this.tgt = tgt;
    	}
    	
		@Override
		public void actionPerformed(ActionEvent e) {
			tgt.setText(src.getText());
			tgt.requestFocusInWindow();
		}
	};
	
    /**
     * Adjusts the target field's number by a fixed step without writing anything to the
     * controller.
     */
    class IncAction implements ActionListener {
    	final JTextField src, tgt;
    	final int step;
    	
    	IncAction(JTextField src, JTextField tgt, int step) {
    		this.src = src;
    		this.tgt = tgt;
    		this.step = step;
    	}
    	
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// The target's own text is preferred; when it does not yield a non-negative number,
			// the source's value is used instead.
			int v = Utils.StringToIntDef(tgt.getText(), -1);
			if (v < 0)
				v = Utils.StringToIntDef(src.getText(), -1);
			
			// Nothing changes unless the start value is above zero; the result is clamped to
			// 0..65535, so a source showing 1200 with step 1 fills an empty target with 1201.
			if (v > 0) {
				v += step;
				if (v < 0)	v = 0;
				if (v > 65535)	v = 65535;
				tgt.setText(Integer.toString(v));
			}
			// Focus moves to the target even when its text was left unchanged.
			tgt.requestFocusInWindow();
		}
	};
		
	// Канал аналоговых входов 0-10V
	class AInputsVoltPanel extends JPanel {
		private static final long serialVersionUID = 1L;


		/**
		 * Calibration points for 0-10 V inputs go to hregsCal block 4, at index 4 * cnt + i; with
		 * cnt 8 that is registers 32 to 39.
		 */
		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAiCount;
						// When the event comes from a text field, writeRegFromTF skips every field
						// except that one; a button click or a null event writes every channel.
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;
						
						// The loop bound comes from the controller's channel count while the field
						// arrays hold eight entries.
						for(int i = 0; i < cnt; i++)
							writeRegFromTF(connection.hregsCal[4 * cnt + i], tfSetVolt[i], 1, 0, 65535, src);

						// Refreshes at once so the panel reflects register state right after the
						// writes are requested.
						updateData();
					}
				}
			}
		};
		
		/**
		 * The width depends on the calibration flag, so these fields must be created after that
		 * flag is set; the extra calibration columns make the value column narrower.
		 */
		JTextField tfVoltage[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCVolt[] =  createRegViews(8, 5);
		JTextField tfCalVolt[] =  createRegViews(8, 10);
		JTextField tfSetVolt[] = createRegEdits(8, 5, writeData);

		public AInputsVoltPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Ан. входы 0-10 В"));
            
            // The header naming the 10 V reference point appears only in calibration mode, above
            // the calibration columns.
            if (calibration)
            	add(new JLabel("<html><b>U =  10 В</b></html>"), "skip 3, span 3, al center, wrap");
            add(jumpersImage("volts.png", "Положение перемычек для измерения напряжения"), "al left");
            add(new JLabel("Напр., В"), calibration ? "al center" : "al center, wrap");
            if (calibration) {
            	add(new JLabel("АЦП"), "al center");
            	add(new JLabel("Калибровка U"), "span 3, al right, wrap");
            }
            // All eight rows are laid out whatever channel count the controller reports;
            // updateData fills only the first actualAiCount of them.
            for (int i = 0; i < 8; i++) {
            	add(new JLabel("AI" + (i+1) + ": "), "al right");
            	add(tfVoltage[i], calibration ? "" : "wrap");
            	if (calibration) {
                	add(tfADCVolt[i], "");
                	add(tfCalVolt[i], "");
                	add(tfSetVolt[i], "");
                	add(createButton("<-", new CopyAction(tfADCVolt[i], tfSetVolt[i])), "wrap");
            	}
            }
            if (calibration)
            	add(createButton("Записать", writeData), "span, al right");
		}
		
		/**
		 * Blanks the set-point fields without touching the registers.
		 */
		public void reset() {
			resetTF(tfSetVolt);
		}
		
		public void updateData(){
			// Voltages come from iregs50xx block 3, divided by 100 with two decimals; raw ADC
			// values sit in block 0, shared by all input types, and the stored calibration point
			// in hregsCal block 4.
			if (isVisible()) {
				int cnt = connection.actualAiCount;
				for(int i = 0; i < cnt; i++) {
					updateRegister(tfVoltage[i], connection.iregs50xx[3 * cnt + i], 100, 2, false);
					if (calibration) {
						updateRegister(tfADCVolt[i], connection.iregs50xx[0 + i], 1, 0, false);
						updateRegister(tfCalVolt[i], connection.hregsCal[4 * cnt + i], 1, 0, false);
					}
				}
			}
		}
	}
	
	// Канал аналоговых входов температуры с поправками
	class AInputsTempShiftPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAiCount;
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;
						
						// Shifts are entered in °C and multiplied by 10: "-2.5" becomes -25,
						// inside -100..100, i.e. up to 10.0 °C either way. They occupy hregs61xx
						// from index 1, after the register at index 0 that FDOPanel uses for the
						// output mode.
						for(int i = 0; i < cnt; i++)
							writeRegFromTF(connection.hregs61xx[1 + i], tfSetdT[i], 10, -100, 100, src);
						
						updateData();
					}
				}
			}
		};
		
		JTextField tfdT[] = createRegViews(8, 6);
		JTextField tfSetdT[] =  createRegEdits(8, 5, writeData);
		
		public AInputsTempShiftPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Поправки температур"));
            
            add(new JLabel("dT, °C"), "al center, span, wrap");
            for (int i = 0; i < 8; i++) {
            	add(new JLabel("AI" + (i+1) + ": "), "al right");
            	add(tfdT[i], "");
            	add(tfSetdT[i], "wrap");
            }
            
        	// Unlike the calibration panels, this panel has its write button in every mode.
        	add(createButton("Записать", writeData), "span, al right");
		}
		
		/**
		 * Shifts are shown in tenths of a degree with one decimal: a register value of -25
		 * displays as -2.5.
		 */
		public void updateData(){
			if (isVisible()) {
	            int cnt = connection.actualAiCount;
				for(int i = 0; i < cnt; i++)
					updateRegister(tfdT[i], connection.hregs61xx[1 + i], 10, 1, false);
			}
		}
	}
	
	// Канал аналоговых входов NTC
	class AInputsNTCPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAiCount;
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;
						
						// NTC points go to hregsCal block 2 for R1 and block 3 for R∞, each at
						// block * cnt + i; both use the single-field rule of the voltage panel.
						for(int i = 0; i < cnt; i++) {
							writeRegFromTF(connection.hregsCal[2 * cnt + i], tfSetR1NTC[i], 1, 0, 65535, src);
							writeRegFromTF(connection.hregsCal[3 * cnt + i], tfSetR2NTC[i], 1, 0, 65535, src);
						}

						updateData();
					}
				}
			}
		};
		
		JTextField tfTempNTC[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCNTC[] =  createRegViews(8, 5);
		JTextField tfR1NTC[] = createRegViews(8, 10);
		JTextField tfR2NTC[] = createRegViews(8, 10);
		JTextField tfSetR1NTC[] = createRegEdits(8, 5, writeData);
		JTextField tfSetR2NTC[] = createRegEdits(8, 5, writeData);
		
		public AInputsNTCPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Ан. входы NTC 10k"));
            
            if (calibration) {
            	// Reference headers are shown only in calibration mode, above the R1 and R∞ column
            	// groups.
            	add(new JLabel("<html><b>R1 =  842,7 Ом</b> (&gt;105 °C)</html>"), "skip 3, span 3, al center");
            	add(new JLabel("<html><b>R∞</b> (&lt;-40 °C)</html>"), "skip 1, span 3, al center, wrap");
            }
            add(jumpersImage("ntc.png", "Положение перемычек для датчика NTC"), "al left");
            add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
            if (calibration) {
            	add(new JLabel("АЦП"), "al center");
            	add(new JLabel("Калибровка R1"), "span 3, al right");
            	add(new JLabel("Калибровка R∞"), "span 4, al right, wrap");
            }
            for (int i = 0; i < 8; i++) {
            	add(new JLabel("AI" + (i+1) + ": "), "al right");
            	add(tfTempNTC[i], calibration ? "" : "wrap");
            	if (calibration) {
                	add(tfADCNTC[i], "");
                	add(tfR1NTC[i], "");
                	add(tfSetR1NTC[i], "");
                	// Each copy button puts the channel's live ADC reading into the matching
                	// calibration edit field.
                	add(createButton("<-", new CopyAction(tfADCNTC[i], tfSetR1NTC[i])), "");
                	add(tfR2NTC[i], "skip 1");
                	add(tfSetR2NTC[i], "");
                	add(createButton("<-", new CopyAction(tfADCNTC[i], tfSetR2NTC[i])), "wrap");
            	}
            }
            if (calibration)
            	add(createButton("Записать", writeData), "span, al right");
		}
		
		public void updateData(){
			if (isVisible()) {
	            int cnt = connection.actualAiCount;
				for(int i = 0; i < cnt; i++) {
					// NTC temperature comes from iregs50xx block 2 in tenths of a degree: 253
					// shows as 25.3.
					updateRegister(tfTempNTC[i], connection.iregs50xx[2 * cnt + i], 10, 1, false);
					if (calibration) {
						updateRegister(tfADCNTC[i], connection.iregs50xx[0 + i], 1, 0, false);
						updateRegister(tfR1NTC[i], connection.hregsCal[2 * cnt + i], 1, 0, false);
						updateRegister(tfR2NTC[i], connection.hregsCal[3 * cnt + i], 1, 0, false);
					}
				}
			}
		}
	}

	// Канал аналоговых входов PT-1000
	class AInputsPtPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAiCount;
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;
						
						// Pt1000 calibration points use hregsCal blocks 0 and 1, the first two
						// blocks of the shared calibration layout.
						for(int i = 0; i < cnt; i++) {
							writeRegFromTF(connection.hregsCal[0 + i], tfSetR1Pt[i], 1, 0, 65535, src);
							writeRegFromTF(connection.hregsCal[1 * cnt + i], tfSetR2Pt[i], 1, 0, 65535, src);
						}

						updateData();
					}
				}
			}
		};
		
		JTextField tfTempPt[] = createRegViews(8, calibration ? 4 : 8);
		JTextField tfADCPt[] =  createRegViews(8, 5);
		JTextField tfR1Pt[] = createRegViews(8, 10);
		JTextField tfR2Pt[] = createRegViews(8, 10);
		JTextField tfSetR1Pt[] = createRegEdits(8, 5, writeData);
		JTextField tfSetR2Pt[] = createRegEdits(8, 5, writeData);
		
		public AInputsPtPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Ан. входы Pt1000"));
            
            if (calibration) {
            	// Reference resistor values for the two calibration points are shown above their
            	// column groups only in calibration mode.
            	add(new JLabel("<html><b>R1 =  842,7 Ом</b> (-40 °C)</html>"), "skip 3, span 3, al center");
            	add(new JLabel("<html><b>R2 = 1535,8 Ом</b> (140 °C)</html>"), "skip 1, span 3, al center, wrap");
            }
            add(jumpersImage("pt1000.png", "Положение перемычек для датчика Pt1000"), "al left");
            add(new JLabel("Темп., °C"), calibration ? "al center" : "al center, wrap");
            if (calibration) {
            	add(new JLabel("АЦП"), "al center");
            	add(new JLabel("Калибровка R1"), "span 3, al right");
            	add(new JLabel("Калибровка R2"), "span 4, al right, wrap");
            }
            for (int i = 0; i < 8; i++) {
            	add(new JLabel("AI" + (i+1) + ": "), "al right");
            	add(tfTempPt[i], calibration ? "" : "wrap");
            	if (calibration) {
                	add(tfADCPt[i], "");
                	add(tfR1Pt[i], "");
                	add(tfSetR1Pt[i], "");
                	add(createButton("<-", new CopyAction(tfADCPt[i], tfSetR1Pt[i])), "");
                	add(tfR2Pt[i], "skip 1");
                	add(tfSetR2Pt[i], "");
                	add(createButton("<-", new CopyAction(tfADCPt[i], tfSetR2Pt[i])), "wrap");
            	}
            }
            if (calibration)
            	add(createButton("Записать", writeData), "span, al right");
		}
		
		public void updateData(){
			int cnt = connection.actualAiCount;
			
			if (isVisible()) {
				for(int i = 0; i < cnt; i++) {
					// Pt1000 temperature comes from iregs50xx block 1 in tenths of a degree, with
					// one decimal.
					updateRegister(tfTempPt[i], connection.iregs50xx[1 * cnt + i], 10, 1, false);
					if (calibration) {
						updateRegister(tfADCPt[i], connection.iregs50xx[0 + i], 1, 0, false);
						updateRegister(tfR1Pt[i], connection.hregsCal[0 + i], 1, 0, false);
						updateRegister(tfR2Pt[i], connection.hregsCal[1 * cnt + i], 1, 0, false);
					}
				}
			}
		}
	}

	// Канал фильтров аналоговых входов
	class AInputsFilterPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAiCount;
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;

						// Filter factors are written unscaled within 0..10000 to hregs61xx
						// starting at index 9.
						for(int i = 0; i < cnt; i++)
							writeRegFromTF(connection.hregs61xx[9 + i], tfSetFlt[i], 1, 0, 10000, src);

						updateData();
					}
				}
			}
		};
		
		JTextField tfFlt[] = createRegViews(8, 6);
		JTextField tfSetFlt[] =  createRegEdits(8, 5, writeData);
		
		public AInputsFilterPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Фильтры ан. входов"));
            
			// The tooltip explains the factor as the number of cycles over which the ADC value is
			// averaged.
			JLabel lbl = new JLabel("К-т фильтрации");
			lbl.setToolTipText("Коэффициент фильтрации - это количество циклов, в течении которых усредняется значение АЦП");
            add(lbl, "al center, span, wrap");
            for (int i = 0; i < 8; i++) {
            	add(new JLabel("AI" + (i+1) + ": "), "al right");
            	add(tfFlt[i], "");
            	add(tfSetFlt[i], "wrap");
            }
            
        	add(createButton("Записать", writeData), "span, al right");
		}
		
		public void updateData(){
			if (isVisible()) {
	            int cnt = connection.actualAiCount;
				for(int i = 0; i < cnt; i++)
					updateRegister(tfFlt[i], connection.hregs61xx[9 + i], 1, 0, false);
			}
		}
	}

	// Канал аналоговых выходов
	class AOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;


		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						int cnt = connection.actualAoCount;
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;

						for(int i = 0; i < cnt; i++) {
							// Output volts are multiplied by 100 within 0..1000, so "10" becomes
							// 1000, i.e. 10.00 V. In calibration mode the W value goes to hregsCal
							// at 5 * actualAiCount + i, after the five input blocks.
							writeRegFromTF(connection.hregs50xx[0 + i], tfSetOut[i], 100, 0, 1000, src);
							if (calibration) 
								writeRegFromTF(connection.hregsCal[5 * connection.actualAiCount + i], tfSetW[i], 1, 0, 65535, src);
						}
						updateData();
					}
				}
			}
		};
		
		/**
		 * Arrays hold six outputs; loops use the controller's actualAoCount.
		 */
		JTextField tfOut[] = createRegViews(6, 10);
		JTextField tfDAC[] =  createRegViews(6, 5);
		JTextField tfW[] =  createRegViews(6, 10);
		JTextField tfSetW[] =  createRegEdits(6, 5, writeData);
		JTextField tfSetOut[] =  createRegEdits(6, 5, writeData);

		/**
		 * Only fills edit fields; nothing reaches the controller until the write button runs
		 * writeData.
		 */
		ActionListener all10 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for(int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("10");
			}
		};

		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for(int i = 0; i < connection.actualAoCount; i++)
					tfSetOut[i].setText("0");
			}
		};

		public AOutputsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Аналоговые выходы"));
            
			add(new JLabel("Напряжение, В"), "skip 1, span 2, al left");
			if (calibration) {
				add(new JLabel("ЦАП"), "span 1, al right");
				add(new JLabel("Калибовка W"), "span 2, al right, wrap");
			}
            for (int i = 0; i < 6; i++){
            	// In normal mode the rows have no trailing wrap, so each label starts a new row
            	// with newline; in calibration mode the trailing "-" button wraps instead.
            	add(new JLabel("AO" + (i+1) + ": "), (calibration ? "al right" : "al right, newline"));
            	add(tfOut[i], "");
            	add(tfSetOut[i], "");
            	if (calibration) {
                	add(tfDAC[i], "");
                	add(tfW[i], "");
                	add(tfSetW[i], "");
                	// The + and - buttons start from the W edit field or, if that is empty, from
                	// the current W reading.
                	add(createButton("+", new IncAction(tfW[i], tfSetW[i], 1)), "");
                	add(createButton("-", new IncAction(tfW[i], tfSetW[i], -1)), "wrap");
            	}
            }
            JPanel pnlSet = new JPanel(new MigLayout("", "", ""));
           	pnlSet.add(createButton("Все 10", all10), "");
           	pnlSet.add(createButton("Все 0", all0), "");
            pnlSet.add(createButton("Записать", writeData), "");
            // The button group closes the panel on its own row in normal mode.
            add(pnlSet, (calibration? "span, al right" : "span, al right, newline"));
		}
		
		public void updateData() {

			if (isVisible()) {
				
				int cnt = connection.actualAoCount;
				for(int i = 0; i < cnt; i++){
					// Output values are shown divided by 100 with two decimals, matching the
					// scaling applied on write.
					updateRegister(tfOut[i], connection.hregs50xx[0 + i], 100, 2, false);
				}
				for(int i = 0; i < cnt; i++) {
					// DAC readings follow the four input blocks in iregs50xx, at 4 * actualAiCount
					// + i.
					updateRegister(tfDAC[i], connection.iregs50xx[4 * connection.actualAiCount + i], 1, 0, false);
				}
				for(int i = 0; i < cnt; i++){
					updateRegister(tfW[i], connection.hregsCal[5 * connection.actualAiCount + i], 1, 0, false);
				}
			}
		}
		}

	// Канал дискретных выходов
	class DOutputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener coilsOn = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null){
					synchronized (connection) {
						// Writes 1 to each relay coil the controller reports; the 0..1 range
						// always accepts it.
						for(int i = 0; i < connection.actualRelayCount; i++)
							writeReg(connection.coils[i], 1, 0, 1);

						updateData();
					}
				}
			}
		};
		
		ActionListener coilsOff = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null){
					synchronized (connection) {
						// Same loop as coilsOn, writing 0 to each reported relay coil.
						for(int i = 0; i < connection.actualRelayCount; i++)
							writeReg(connection.coils[i], 0, 0, 1);

						updateData();
					}
				}
			}
		};
		
		/**
		 * Nine fields are laid out; updateData fills only the first actualRelayCount.
		 */
		JTextField tfCoils[] = createRegViews(9, 7);
		
	    class CoilAction implements ActionListener {
			final int address;
			public CoilAction(int aAddress) {
		   		address = aAddress;
		   }
		   @Override
		   public void actionPerformed(ActionEvent e){
				// Buttons exist for nine outputs, but a click beyond actualRelayCount does
				// nothing. The new value inverts the last read value: 0 becomes 1 and anything
				// else becomes 0.
				if (connection != null && address < connection.actualRelayCount){
					synchronized (connection) {
						Register r = connection.coils[address];
						int val = r.getValue();
						writeReg(r, (val == 0 ? 1 : 0), 0, 1);				
						updateData();
					}
			    }
			}
		};

		public DOutputsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Дискретные выходы"));
            
            for (int i = 0; i < 9; i++) {
            	add(new JLabel("DO" + (i+1)), "al right" );
            	add(tfCoils[i], "");
            	JButton btn = new JButton("1/0");
            	btn.addActionListener(new CoilAction(i));
            	add(btn, "wrap");
            }
            JPanel pnlSet = new JPanel(new MigLayout("", "", ""));
            JButton btn = new JButton("Все 1");
            btn.addActionListener(coilsOn);
            pnlSet.add(btn, "");
            btn = new JButton("Все 0");
            btn.addActionListener(coilsOff);
            pnlSet.add(btn, "");
            add(pnlSet, "span, al center");
		}
		
		public void updateData() {
			if (isVisible()) {
				
				if (isVisible()) {
					// Coils use greenIfOne, so an output that reads 1 is highlighted.
					for(int i = 0; i < connection.actualRelayCount; i++)
						updateRegister(tfCoils[i], connection.coils[i], 1, 0, true);
				}
			}
		}
	}

	// Полупроводниковый выход
	class FDOPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						// PWM duty in percent, 0..100, goes to the hregs50xx register right after
						// the analog outputs. The mode combo index minus one gives 0 or 1, and the
						// blank entry gives -1, which writeReg drops.
						writeRegFromTF(connection.hregs50xx[connection.actualAoCount], tfSetPWM, 1, 0, 100, null);
						writeReg(connection.hregs61xx[0], cbxSetMode.getSelectedIndex() - 1, 0, 1);
						// The combo returns to its blank entry after each write attempt.
						cbxSetMode.setSelectedIndex(0);
						updateData();
					}
				}
			}
		};
		/**
		 * Created with the write listener and no text field, and attached to the mode combo box.
		 */
		EnterHandler enter = new EnterHandler(write, null);
       
		JTextField tfMode = createRegView(7);
		JTextField tfDO = createRegView(7);
		JTextField tfPWM = createRegView(7);
		RegComboBox cbxSetMode = createRegCombo(FDO_CFG, enter);
		JTextField tfSetPWM = createRegEdit(4, write);

		protected JButton btnWrite = createButton("Записать", write);

		/**
		 * Shifts the value by one to index FDO_CFG past its blank entry: 0 shows "дискр.", 1 shows
		 * "ШИМ", -1 the blank; any other value is shown as its number.
		 */
		private String modeString(int value) {
			String res;
			value++;
			if (value >= 0 && value < FDO_CFG.length)
				res = FDO_CFG[value];
			else
				res = Integer.toString(value - 1);
			
			return res;
		}
		
		public FDOPanel() {
			super(new MigLayout("", "", ""));
			setBorder(BorderFactory.createTitledBorder("Полупроводниковый выход"));
						
			add(new JLabel("Режим:"), "al right");
			add(tfMode, "");
			add(cbxSetMode, "wrap");
			add(new JLabel("Дискр.:"), "al right");
			add(tfDO, "");
			JButton btn = new JButton("1/0");
			// The toggle is bound to coil index actualRelayCount, the coil after the relays, read
			// from the connection when the panel is built, so the panel must be constructed while
			// connected.
			btn.addActionListener(new DOAction(connection.actualRelayCount));
			add(btn, "wrap");
			add(new JLabel("ШИМ (%):"), "al right");
			add(tfPWM, "");
			add(tfSetPWM, "wrap");
			add(btnWrite, "skip 1, span 2");
		}
		
		public void updateData(){
			if (isVisible()) {
				updateRegister(tfPWM, connection.hregs50xx[connection.actualAoCount], 1, 0, false);
				// The discrete state shown here reads that same coil, highlighted green when it
				// reads 1.
				updateRegister(tfDO, connection.coils[connection.actualRelayCount], 1, 0, true);
				Register r = connection.hregs61xx[0];
				// The mode is shown through modeString instead of a number, and a pending write is
				// marked only while needWrite is set.
				updateRegisterText(tfMode, r.isGood() ? modeString(r.getValue()) : "-",
						r.needWrite ? modeString(r.writingValue()) : null);
			}
		}
	
	   class DOAction implements ActionListener {
		   final int address;
		   
		   public DOAction(int aAddress) {
			   address = aAddress;
		   }

		   @Override
		   public void actionPerformed(ActionEvent e){
				// Same inversion as CoilAction: the last read value 0 becomes 1, anything else 0.
				if (connection != null){
					synchronized (connection) {
						Register r = connection.coils[address];
						int val = r.getValue();
						writeReg(r, (val == 0 ? 1 : 0), 0, 1);				
						updateData();
					}
			    }
			}
    	};
	}
	
	// Канал дискретных входов
	class DInputsPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * Eighteen input fields, all right-aligned displays.
		 */
		JTextField tfDI[] = createRegViews(18, 4);

		public DInputsPanel(int startPos){
			// The column spec puts a 20-pixel gap between the left and right label/field pairs.
			super(new MigLayout("", "[][]20[][]", ""));
			setBorder(BorderFactory.createTitledBorder("Дискретные входы"));
			
            // Jumpers image
            add(jumpersImage("pt1000.png", "Положение перемычек для дискретного входа"), "span 2, al left");

			// left column: DI1..startPos, right column: the rest
			int l = 0, r = startPos;
			// DI9 goes beside the image before the loop; each pass then adds one left entry
			// (DI1..DI8) and one right entry (DI10..DI18). With startPos 8, the ninth pass finds
			// the left side done, adds blanks and places DI18, and the loop stops because ldone is
			// now set.
			boolean ldone = false, rdone = false;
			add(new JLabel("DI" + (r+1) + ": "), "al right");
			add(tfDI[r++], "wrap");
			while (!ldone && !rdone) {
				if (l < startPos) {
					add(new JLabel("DI" + (l+1) + ": "), "al right");
					add(tfDI[l++], "");
				}
				else {
					ldone = true;
					if (rdone) break;
					add(new JLabel(" "), "");
					add(new JLabel(" "), "");
				}
				if (r < tfDI.length) {
					add(new JLabel("DI" + (r+1) + ": "), "al right");
					add(tfDI[r++], "wrap");
				}
				else {
					rdone = true;
					if (ldone) break;
					add(new JLabel(" "), "");
					add(new JLabel(" "), "wrap");
				}
			}

		}
		
		public void updateData(){
			if (isVisible()) {
				// Only the first actualDiCount inputs are refreshed, each green when it reads 1.
				for(int i = 0; i < connection.actualDiCount; i++)
					updateRegister(tfDI[i], connection.dinputs[i], 1, 0, true);
			}
		}
	}

	// Канал счетчиков
	class CountersPanel extends JPanel {
		private static final long serialVersionUID = 1L;

		ActionListener writeData = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */
						
						int startAddr = connection.actualAoCount + connection.actualFdoCount;
						// Counters start in hregs50xx after the analog outputs and the FDO
						// registers, two per counter, high word first: with 6 outputs and 1 FDO,
						// counter 0 uses 7 and 8, counter 1 uses 9 and 10. The single-field rule
						// of the voltage panel applies.
						JTextField src = (e != null && e.getSource() instanceof JTextField) ? (JTextField)e.getSource() : null;

						for(int i = 0; i < connection.actualCntCount; i++)
							writeRegFromTF32(connection.hregs50xx[startAddr + i * 2], connection.hregs50xx[startAddr + i * 2 + 1], tfSetCounter[i], src);

						updateData();
					}
				}
			}
		};

		ActionListener all0 = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fills the edit fields with zero; the counters are reset only when writeData
				// runs.
				for(int i = 0; i < connection.actualCntCount; i++)
					tfSetCounter[i].setText("0");
			}
		};

		JTextField tfCounter[] = createRegViews(10, 10);
		JTextField tfSetCounter[] =  createRegEdits(10, 9, writeData);

		public CountersPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Счетчики импульсов"));
            
            for (int i = 0; i < 10; i++) {
            	// Counters are labelled by input, DI9 to DI18, and each row starts with newline.
            	add(new JLabel("DI" + (i+9) + ": "), "al right, newline");
            	add(tfCounter[i], "");
            	add(tfSetCounter[i], "");
            }
            
            JPanel pnlSet = new JPanel(new MigLayout("", "", ""));
           	pnlSet.add(createButton("Все 0", all0), "");
            pnlSet.add(createButton("Записать", writeData), "");
            add(pnlSet, "span, al right, newline");
		}
		
		public void updateData(){
			if (isVisible()) {
				// Same addressing as writeData, each pair joined by updateRegister32 into one
				// 32-bit count.
				int startAddr = connection.actualAoCount + connection.actualFdoCount;
				for(int i = 0; i < connection.actualCntCount; i++){
					Register rhi = connection.hregs50xx[startAddr + i * 2];
					Register rlo = connection.hregs50xx[startAddr + i * 2 + 1];
					updateRegister32(tfCounter[i], rhi, rlo);
				}
			}
		}
	}

	// Панель настроек ModbusTCP
	class ModbusTcpParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
	    ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						// Three port numbers live at hregsEthernet 18 to 20, after the Ethernet
						// address block; each accepts 0..65535.
						for(int i = 0; i < tfPort.length; i++)
							writeRegFromTF(connection.hregsEthernet[18 + i], tfSetPort[i], 1, 0, 65535, null);

						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfPort[] = createRegViews(3, 4);
		JTextField tfSetPort[] = createRegEdits(3, 4, write);
		protected JButton btnWrite = createButton("Записать", write);

		public ModbusTcpParamsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Порты MODBUS TCP"));
            
            for (int i = 0; i < tfPort.length; i++) {
            	add(new JLabel("Порт №" + (i+1) + ":"), "");
            	add(tfPort[i], "");
            	add(tfSetPort[i], "wrap");
            }
            add(btnWrite, "span 4, align right");
		}
	
		public void updateData() {
			if (isVisible()) {
				for(int i = 0; i < tfPort.length; i++)
					updateRegister(tfPort[i], connection.hregsEthernet[18 + i], 1, 0, false);
			}
		}
	}

	// Панель настроек Ethernet
	class EthernetParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
	    ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						// IP, mask and gateway octets occupy hregsEthernet 0 to 11, four each, as
						// decimal 0..255; each octet passes its own range check, so one rejected
						// field does not stop the others.
						writeRegFromTF(connection.hregsEthernet[0], tfSetIP[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[1], tfSetIP[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[2], tfSetIP[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[3], tfSetIP[3], 1, 0, 255, null);
						
						writeRegFromTF(connection.hregsEthernet[4], tfSetMask[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[5], tfSetMask[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[6], tfSetMask[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[7], tfSetMask[3], 1, 0, 255, null);
						
						writeRegFromTF(connection.hregsEthernet[8], tfSetGW[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[9], tfSetGW[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[10], tfSetGW[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[11], tfSetGW[3], 1, 0, 255, null);
						
						// MAC bytes at 12 to 17 are hex registers once updateData has marked them,
						// so writeRegFromTF parses them in base 16 and leaves their fields filled
						// after writing.
						writeRegFromTF(connection.hregsEthernet[12], tfSetMAC[0], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[13], tfSetMAC[1], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[14], tfSetMAC[2], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[15], tfSetMAC[3], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[16], tfSetMAC[4], 1, 0, 255, null);
						writeRegFromTF(connection.hregsEthernet[17], tfSetMAC[5], 1, 0, 255, null);

						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);
		
		JTextField tfIP[] = createRegViews(4, 3);
		JTextField tfMask[] = createRegViews(4, 3);
		JTextField tfGW[] = createRegViews(4, 3);
		JTextField tfMAC[] = createRegViews(6, 3);
		JTextField tfSetIP[] = createRegEdits(4, 3, write);
		JTextField tfSetMask[] = createRegEdits(4, 3, write);
		JTextField tfSetGW[] = createRegEdits(4, 3, write);
		JTextField tfSetMAC[] = createRegEdits(6, 3, write);
		protected JButton btnWrite = createButton("Записать", write);

		public EthernetParamsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Параметры Ethernet"));
            
            add(new JLabel("  IP:"), "al right");
            add(tfIP[0], ""); add(tfIP[1], ""); add(tfIP[2], ""); add(tfIP[3], "");
            add(new JLabel("   Маска:"), "al right");
            add(tfMask[0], ""); add(tfMask[1], ""); add(tfMask[2], ""); add(tfMask[3], "");
            add(new JLabel("   Шлюз:"), "al right");
            add(tfGW[0], ""); add(tfGW[1], ""); add(tfGW[2], ""); add(tfGW[3], "");
            add(new JLabel("   MAC:"), "al right");
            add(tfMAC[0], ""); add(tfMAC[1], ""); add(tfMAC[2], ""); add(tfMAC[3], "");
            add(tfMAC[4], ""); add(tfMAC[5], "wrap");
            add(tfSetIP[0], "skip 1"); add(tfSetIP[1], ""); add(tfSetIP[2], ""); add(tfSetIP[3], "");
            add(tfSetMask[0], "skip 1"); add(tfSetMask[1], ""); add(tfSetMask[2], ""); add(tfSetMask[3], "");
            add(tfSetGW[0], "skip 1"); add(tfSetGW[1], ""); add(tfSetGW[2], ""); add(tfSetGW[3], "");
            add(tfSetMAC[0], "skip 1"); add(tfSetMAC[1], ""); add(tfSetMAC[2], ""); add(tfSetMAC[3], "");
            add(tfSetMAC[4], ""); add(tfSetMAC[5], "wrap");
            // The note tells the user to enter zeros to load default values.
            add(new JLabel("Введите нули для загрузки значений по умолчанию"), "skip 1, span 17, al left");
            add(btnWrite, "span 4, align right");
		}
	
		public void updateData() {
			if (isVisible()) {
				
				// Marks the MAC registers as hex on every refresh, which makes updateRegister show
				// them and writeRegFromTF parse them in base 16.
				for(int i = 12; i <= 17; i++)
					connection.hregsEthernet[i].setHex(true);

				updateRegister(tfIP[0], connection.hregsEthernet[0], 1, 0, false);
				updateRegister(tfIP[1], connection.hregsEthernet[1], 1, 0, false);
				updateRegister(tfIP[2], connection.hregsEthernet[2], 1, 0, false);
				updateRegister(tfIP[3], connection.hregsEthernet[3], 1, 0, false);

				updateRegister(tfMask[0], connection.hregsEthernet[4], 1, 0, false);
				updateRegister(tfMask[1], connection.hregsEthernet[5], 1, 0, false);
				updateRegister(tfMask[2], connection.hregsEthernet[6], 1, 0, false);
				updateRegister(tfMask[3], connection.hregsEthernet[7], 1, 0, false);
				
				updateRegister(tfGW[0], connection.hregsEthernet[8], 1, 0, false);
				updateRegister(tfGW[1], connection.hregsEthernet[9], 1, 0, false);
				updateRegister(tfGW[2], connection.hregsEthernet[10], 1, 0, false);
				updateRegister(tfGW[3], connection.hregsEthernet[11], 1, 0, false);

				updateRegister(tfMAC[0], connection.hregsEthernet[12], 1, 0, false);
				updateRegister(tfMAC[1], connection.hregsEthernet[13], 1, 0, false);
				updateRegister(tfMAC[2], connection.hregsEthernet[14], 1, 0, false);
				updateRegister(tfMAC[3], connection.hregsEthernet[15], 1, 0, false);
				updateRegister(tfMAC[4], connection.hregsEthernet[16], 1, 0, false);
				updateRegister(tfMAC[5], connection.hregsEthernet[17], 1, 0, false);
			}
		}
	}
	
	/**
	 * Settings for one RS485 port: address, speed, stop bits and parity in four consecutive
	 * hregsRS485 registers from startAddr.
	 */
	class RS485ParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
		/** index of this port's first register in hregsRS485 */
		private final int startAddr;
		
	    ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						// Address range is 1..254. Speed stores the combo index minus one (0..5),
						// stop bits the index itself (1..2) and parity the index minus one (0..2);
						// the blank first entry of each combo fails its range and is skipped, and
						// each combo returns to blank after its attempt.
						writeRegFromTF(connection.hregsRS485[startAddr], tfSetNetId, 1, 1, 254, null);
						writeReg(connection.hregsRS485[startAddr + 1], cbxSetNetSpeed.getSelectedIndex() - 1, 0, 5);
						cbxSetNetSpeed.setSelectedIndex(0);
						writeReg(connection.hregsRS485[startAddr + 2], cbxSetNetStopBits.getSelectedIndex(), 1, 2);
						cbxSetNetStopBits.setSelectedIndex(0);
						writeReg(connection.hregsRS485[startAddr + 3], cbxSetNetParity.getSelectedIndex() - 1, 0, 2);
						cbxSetNetParity.setSelectedIndex(0);
						
						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

	    JTextField tfNetId = createRegView(6);
	    JTextField tfNetSpeed = createRegView(6);
		JTextField tfNetParity = createRegView(6);
	    JTextField tfNetStopBits = createRegView(6);
        JTextField tfSetNetId = createRegEdit(4, write);
        RegComboBox cbxSetNetSpeed =  createRegCombo(SPEED, enter);
        RegComboBox cbxSetNetParity = createRegCombo(PARITY, enter);
        RegComboBox cbxSetNetStopBits = createRegCombo(STOP_BITS, enter);
		protected JButton btnWrite = createButton("Записать", write);
		

		public RS485ParamsPanel(int startAddr, String caption) {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder(caption));
            this.startAddr = startAddr;
            
            add(new JLabel("Адрес:"), "al right");
            add(tfNetId, "");
            add(tfSetNetId, "wrap");
            add(new JLabel("Скорость:"), "al right");
            add(tfNetSpeed, "");
            add(cbxSetNetSpeed, "wrap");
            add(new JLabel("Четность:"), "al right");
            add(tfNetParity, "");
            add(cbxSetNetParity, "wrap");
            add(new JLabel("Стоп-биты:"), "al right");
            add(tfNetStopBits, "");
            add(cbxSetNetStopBits, "wrap");
			add(btnWrite, "span 2, align right");
		}

		/**
		 * Shifted like modeString: 0 shows "NO", 1 "EVEN", 2 "ODD", -1 the blank, and any other
		 * value its number.
		 */
		private String parityString(int value) {
			value++;
			if (value >= 0 && value < PARITY.length)
				return PARITY[value];
			else
				return Integer.toString(value - 1);
		}
		
		public void updateData() {
			if (isVisible()) {
				updateRegister(tfNetId, connection.hregsRS485[startAddr], 1, 0, false);
				updateRegister(tfNetSpeed, connection.hregsRS485[startAddr + 1], 1, 0, false);
		        // The speed is first shown as a number, then replaced by its baud text when
		        // Utils.StringToIntDef yields 0..5: value 3 becomes SPEED[4], "9600".
		        int s = Utils.StringToIntDef(tfNetSpeed.getText(), -1);
		      	if (s >= 0 && s < SPEED.length - 1)
		      		tfNetSpeed.setText(SPEED[s + 1]);
		      	
				Register r = connection.hregsRS485[startAddr + 3];
				// Parity is shown through parityString instead of a number, with a write marker
				// only while needWrite is set.
				updateRegisterText(tfNetParity, r.isGood() ? parityString(r.getValue()) : "-",
						r.needWrite ? parityString(r.writingValue()) : null);
				
				// Stop bits are shown as a plain number, 1 or 2.
				updateRegister(tfNetStopBits, connection.hregsRS485[startAddr + 2], 1, 0, false);
			}
		}
	}
	
	// Панель настроек часов
	class ClockParamsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
	    ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						/* Запись всех данных в контроллер и очистка полей 'Записать' */

						writeReg(connection.hregsRTC2[0], cbxSetSummerTime.getSelectedIndex() - 1, 0, 4);
						cbxSetSummerTime.setSelectedIndex(0);
						// RTC calibration, -500..500, is forced just like the seconds below.
						writeRegFromTF(connection.hregsRTC3[0], tfSetCalibr, 1, -500, 500, null, true);
						// Minutes 0..59, hours 0..23, day of month 1..31 and year 0..99 are
						// range-checked one by one; a rejected field does not stop the others.
						writeRegFromTF(connection.hregsRTC[1], tfSetMinute, 1, 0, 59, null);
						writeRegFromTF(connection.hregsRTC[2], tfSetHour, 1, 0, 23, null);
						// Day of week and month store their combo index directly, 1..7 and 1..12,
						// so the blank index 0 is skipped.
						writeReg(connection.hregsRTC[3], cbxSetDOW.getSelectedIndex(), 1, 7);		// day of week
						cbxSetDOW.setSelectedIndex(0);
						writeRegFromTF(connection.hregsRTC[4], tfSetDate, 1, 1, 31, null);				// day of month
						writeReg(connection.hregsRTC[5], cbxSetMonth.getSelectedIndex(), 1, 12);	// month
						cbxSetMonth.setSelectedIndex(0);
						// Two-digit year, matching the value btnSync puts in the field.
						writeRegFromTF(connection.hregsRTC[6], tfSetYear, 1, 0, 99, null);
						// seconds are written last, with force write
						writeRegFromTF(connection.hregsRTC[0], tfSetSecond, 1, 0, 59, null, true);

						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		/**
		 * Current clock values, read from the input registers iregsRTC.
		 */
		JTextField tfSeconds = createRegView(9), tfMinutes = createRegView(9),
				tfHours = createRegView(9), tfDayOfWeek = createRegView(9),
				tfDayOfMonth = createRegView(9), tfMonth = createRegView(9),
				tfYear = createRegView(9), tfSummerTime = createRegView(9), tfCalibr = createRegView(9);
		/**
		 * Read-only views of the values being set, read back from the holding registers hregsRTC.
		 */
		JTextField tfNewSeconds = createRegView(4), tfNewMinutes = createRegView(4),
				tfNewHours = createRegView(4), tfNewDayOfWeek = createRegView(4),
				tfNewDayOfMonth = createRegView(4), tfNewMonth = createRegView(4),
				tfNewYear = createRegView(4);
		JTextField tfSetSecond = createRegEdit(4, write), tfSetMinute = createRegEdit(4, write),
				tfSetHour = createRegEdit(4, write);
		RegComboBox cbxSetDOW = createRegCombo(WEEKDAY, enter);
		JTextField tfSetDate = createRegEdit(4, write);
		RegComboBox cbxSetMonth = createRegCombo(MONTH, enter);
		JTextField tfSetYear = createRegEdit(4, write);
		RegComboBox cbxSetSummerTime = createRegCombo(SUMMERTIME, enter);
		JTextField tfSetCalibr = createRegEdit(6, write);
		protected JButton btnWrite = createButton("Записать", write);

		protected JButton btnSync = createButton("Зап. текущее время", new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Fills the time and date edit fields from the local clock and runs the write
				// listener directly; the summer-time and calibration fields are left as they are.
				Calendar cal = Calendar.getInstance();
				// Two-digit year: a year ending in 07 gives 7.
				tfSetYear.setText(Integer.toString(cal.get(Calendar.YEAR) % 100));
				// month starts from 1
				cbxSetMonth.setSelectedIndex(cal.get(Calendar.MONTH) + 1);
				tfSetDate.setText(Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
				// In Java, the day of the week from 1 to 7 and starting from Sunday
				int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
				// In controller, Monday is 1 and Sunday is 7
				if (dow == 0) dow = 7;
				// E.g. Sunday is Calendar value 1, giving 0, which becomes 7; Monday is 2, giving
				// 1.
				cbxSetDOW.setSelectedIndex(dow);
				tfSetHour.setText(Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
				tfSetMinute.setText(Integer.toString(cal.get(Calendar.MINUTE)));
				tfSetSecond.setText(Integer.toString(cal.get(Calendar.SECOND)));
				
				// write to controller
				write.actionPerformed(null);
			}
		});
		

		public ClockParamsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Настройка часов"));
            
			// The note says that all data is written to the RTC when the seconds are written,
			// which is why the seconds go last.
			add(new JLabel("Все данные записываются в RTC при записи секунд"), "span");
            // The calibration row is added only in calibration mode.
            if (calibration) {
        		add(new JLabel("Калибровка:"), "al right");
    			add(tfCalibr, "");
    			add(tfSetCalibr, "span 2, wrap");
    		}
    		add(new JLabel("Летнее время:"), "al right");
    		add(tfSummerTime, "");
    		add(cbxSetSummerTime, "span 2, wrap");
    		add(new JLabel("Год:"), "al right");
    		add(tfYear, "");
    		add(tfNewYear, "");
    		add(tfSetYear, "wrap");
    		add(new JLabel("Месяц:"), "al right");
    		add(tfMonth, "");
    		add(tfNewMonth, "");
    		add(cbxSetMonth, "wrap");
    		add(new JLabel("День:"), "al right");
    		add(tfDayOfMonth, "");
    		add(tfNewDayOfMonth, "");
    		add(tfSetDate, "wrap");
    		add(new JLabel("День недели:"), "al right");
    		add(tfDayOfWeek, "");
    		add(tfNewDayOfWeek, "");
    		add(cbxSetDOW, "wrap");
    		add(new JLabel("Час:"), "al right");
    		add(tfHours, "");
    		add(tfNewHours, "");
    		add(tfSetHour, "wrap");
    		add(new JLabel("Минута:"), "al right");
    		add(tfMinutes, "");
    		add(tfNewMinutes, "");
    		add(tfSetMinute, "wrap");
    		add(new JLabel("Секунда:"), "al right");
    		add(tfSeconds, "");
    		add(tfNewSeconds, "");
    		add(tfSetSecond, "wrap");
            add(btnSync, "span 2, align left");
            add(btnWrite, "span 2, align right");
		}
		
		public void updateData() {
			if (isVisible()) {
				updateRegister(tfNewSeconds, connection.hregsRTC[0], 1, 0, false);
				updateRegister(tfNewMinutes, connection.hregsRTC[1], 1, 0, false);
				updateRegister(tfNewHours, connection.hregsRTC[2], 1, 0, false);
				updateRegister(tfNewDayOfWeek, connection.hregsRTC[3], 1, 0, false);
				updateRegister(tfNewDayOfMonth, connection.hregsRTC[4], 1, 0, false);
				updateRegister(tfNewMonth, connection.hregsRTC[5], 1, 0, false);
				updateRegister(tfNewYear, connection.hregsRTC[6], 1, 0, false);

				updateRegister(tfSummerTime, connection.hregsRTC2[0], 1, 0, false);
		        // Summer-time value st in 0..4 is replaced by SUMMERTIME[st + 1] once shown as a
		        // number.
		        int st = Utils.StringToIntDef(tfSummerTime.getText(), -1);
		        if (st >= 0 && st < SUMMERTIME.length - 1)
		        	tfSummerTime.setText(SUMMERTIME[st + 1]);

		        updateRegister(tfCalibr, connection.hregsRTC3[0], 1, 0, false);

				updateRegister(tfSeconds, connection.iregsRTC[0], 1, 0, false);
				updateRegister(tfMinutes, connection.iregsRTC[1], 1, 0, false);
				updateRegister(tfHours, connection.iregsRTC[2], 1, 0, false);
				updateRegister(tfDayOfWeek, connection.iregsRTC[3], 1, 0, false);
		        // Weekday 1..7 maps straight into WEEKDAY, whose index 0 is the blank.
		        int dw = Utils.StringToIntDef(tfDayOfWeek.getText(), -1);
		        if (dw > 0 && dw < WEEKDAY.length)
		        	tfDayOfWeek.setText(WEEKDAY[dw]);

		        updateRegister(tfDayOfMonth, connection.iregsRTC[4], 1, 0, false);
				updateRegister(tfMonth, connection.iregsRTC[5], 1, 0, false);
		        // Month 1..12 maps straight into MONTH in the same way.
		        int m = Utils.StringToIntDef(tfMonth.getText(), -1);
		        if (m > 0 && m < MONTH.length)
		        	tfMonth.setText(MONTH[m]);

		        updateRegister(tfYear, connection.iregsRTC[6], 1, 0, false);
			}
		}
	}
	
	// Панель паролей для дисплея
	class HmiPasswordsPanel extends JPanel {
		private static final long serialVersionUID = 1L;
		
	    ActionListener write = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (connection != null) {
					synchronized (connection) {
						// Three passwords at hregsPasswords 0 to 2, each 0..9999 and written as
						// plain integers.
						for(int i = 0; i < tfPwd.length; i++)
							writeRegFromTF(connection.hregsPasswords[i], tfSetPwd[i], 1, 0, 9999, null);

						updateData();
					}
				}
			}
		};
		EnterHandler enter = new EnterHandler(write, null);

		JTextField tfPwd[] = createRegViews(3, 4);
		JTextField tfSetPwd[] =  createRegEdits(3, 4, write);
		/**
		 * Captions match the password registers by index, in the order of tfPwd and tfSetPwd.
		 */
		String[]pwdNames = { "Пользователь:", "Сервис:", "Разработчик:" };
		protected JButton btnWrite = createButton("Записать", write);

		public HmiPasswordsPanel() {
			super(new MigLayout("", "", ""));
            setBorder(BorderFactory.createTitledBorder("Пароли для дисплея"));
            
            for (int i = 0; i < tfPwd.length; i++) {
            	add(new JLabel(pwdNames[i]), "");
            	add(tfPwd[i], "");
            	add(tfSetPwd[i], "wrap");
            }
            add(btnWrite, "span 4, align right");
		}
	
		public void updateData() {
			if (isVisible()) {
				for(int i = 0; i < tfPwd.length; i++) {
					updateRegister(tfPwd[i], connection.hregsPasswords[i], 1, 0, false);
				}
			}
		}
	}
	
}
