package certa.mentor.tool;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * Calls the action when Enter is pressed. The event's source is the given text field, so a
 * channel panel writes that field alone; without a field the action gets null and writes all.
 */
public class EnterHandler extends KeyAdapter {
	private final ActionListener action;
	private final JTextField tf;

	public EnterHandler(ActionListener action, JTextField tf) {
		this.action = action;
		this.tf = tf;
	}

	@Override
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
			action.actionPerformed(tf == null ? null : new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, "enter"));
	}
}
