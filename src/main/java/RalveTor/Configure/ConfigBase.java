package RalveTor.Configure;

import JniorProtocol.Helpers.Boolean2;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.util.EventObject;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

/**
 * Base for configuration panes. It also acts as a ConfigListener so that change notices from child
 * tables can be passed on to its own listeners.
 */
public abstract class ConfigBase extends JPanel implements ConfigListener {
	protected Jr310Main m_main;
	/**
	 * Holds ConfigListener objects. addConfigListener keeps out null entries and duplicates by
	 * equals.
	 */
	protected Vector m_configListeners = new Vector(); // list of listeners for this class
	protected Vector m_configPanes = new Vector(); // list of this objects descendants to catch their notifications

	/**
	 * Zero means never loaded. isInvalidConfig then always returns true, since the current time is
	 * far above 600,000 ms.
	 */
	private long m_lastRefresh = 0;
	// we will consider these values invalid after 10 minutes (600,000 milliseconds)
	public final static int CONFIG_DIRTY_TIMEOUT = 600000;

	private static final boolean DEBUG = false;

	public ConfigBase(Jr310Main main) {
		m_main = main;

		// Main is registered on every pane, so change events from any pane reach it.
		addConfigListener(main);
		m_configPanes.add(this);
	}

	/**
	 * Sets the invalidation time to 0 (aka. invalid)
	 *
	 */
	public void invalidateConfig() { m_lastRefresh = 0; }
	/**
	 * Sets the invalidation time to "now" (aka. valid)
	 *
	 */
	public void validateConfig() { m_lastRefresh = System.currentTimeMillis(); }

	/**
	 * Returns <i>true</i> if the configuration is considered <u>invalid</u>
	 *
	 * @return <i>boolean</i> representing whether the configuration data is dirty.
	 */
	public boolean isInvalidConfig() { return (System.currentTimeMillis() - CONFIG_DIRTY_TIMEOUT) > m_lastRefresh; }

	/**
	 * Ideally this will query the JNIOR and populate the panel's GUI elements
	 * @param reget Whether to force a retrieval of the config and notify the user (Used for canceled/saved action)
	 */
	public abstract void getConfig(boolean reget);
	/**
	 * Unload the current configuration and clear GUI elements in the panel.
	 */
	public abstract void unloadConfig();
	/**
	 * Save the changes made to the JNIOR configuration or email settings.
	 * @return true if the save was successful.
	 */
	public abstract boolean saveChanges();
	/**
	 * Cancel any changes made to the JNIOR configuration and email settings.
	 *
	 */
	public abstract void cancelChanges();

	/**
	 * Joins a checkbox cell and the cell to its right as "flag,value". For example, checked with
	 * "x" gives "enabled,x", checked with "<default>" gives "enabled", and unchecked with an empty
	 * cell gives "". An unchecked box with a value gives ",x". If the checkbox cell cannot be
	 * read, it counts as unchecked.
	 */
	protected String getEmailValue(JNIORTable table, int row, int col) {
		String emailValue = "";
		boolean isChecked = false;

		try { isChecked = new Boolean2(table.getValueAt(row, col).toString(), 1).booleanValue(); } catch (Exception e) { e.printStackTrace(); }
		if (isChecked) { emailValue = "enabled"; }

		String value = "";
		// A null cell is treated as an empty value.
		try { value = table.getValueAt(row, col + 1).toString(); } catch (NullPointerException e) { }

		emailValue += "," + value;

		/* format the email value appropriately */
		emailValue = emailValue.replace("<default>", "");
		// These two checks drop the trailing comma once the value is empty or was only the
		// "<default>" placeholder.
		if (emailValue.equals("enabled,")) { emailValue = "enabled"; }
		if (emailValue.equals(",")) { emailValue = ""; }

		return emailValue;
	}

	/**
	 * A load whose registry read failed: the pane is marked for loading again, the overlay lock the
	 * load holds is released and the user is told.
	 */
	protected void readFailed(String what, Exception e) {
		invalidateConfig();
		m_main.m_blur.setVisibleWithLock(false, this);
		JOptionPane.showMessageDialog(this, what + " could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Tells the user that a save failed. saveChanges returns the false given back, so the pane keeps
	 * its edits and stays in the change list for the next save.
	 */
	protected boolean saveFailed(String what, Exception e) {
		JOptionPane.showMessageDialog(this, what + " could not be saved: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public void setTableData(JNIORTable table, int row, int col, Object value) {
		table.setDataAt(row, col, value);
	}

	/**
	 * Sets the preferred column width in a JTable
	 *
	 * @param table - Table to set column widths on.
	 * @param col - Which column to set the width of.
	 * @param colWidth - What the preferred width is.
	 */
	public void setColumnWidth(JTable table, int col, int colWidth) { table.getColumnModel().getColumn(col).setPreferredWidth(colWidth); }

	/**
	 * This will forward all notifications from objects (ideally descendants of ConfigBase) to objects interested in hearing
	 * of it. <i>(e.g. Jr310Main)</i>
	 */
	public void fireConfigChangeEvent() {
		// Each listener runs on its own new thread. Listeners run in no fixed order, and this
		// method returns before any of them have finished.
		for (int i = 0; i < m_configListeners.size(); i++) {
			final int index = i;
			new Thread(new Runnable() { public void run() { ((ConfigListener)m_configListeners.elementAt(index)).onChangeMade(new EventObject(ConfigBase.this)); } }).start();
		}
	}

	/**
	 * This will forward all notifications from objects (ideally descendants of ConfigBase) to objects interested in hearing
	 * of it. <i>(e.g. Jr310Main)</i>
	 */
	public void fireConfigChangesUndoneEvent() {
		for (int i = 0; i < m_configListeners.size(); i++) {
			final int index = i;
			new Thread(new Runnable() { public void run() { ((ConfigListener)m_configListeners.elementAt(index)).onChangesUndone(new EventObject(ConfigBase.this)); } }).start();
		}
	}

	/**
	 * Whenever a child of ConfigBase or a listener of that child requests to be notified of a configuration
	 * 	change, that listener is cataloged using this method call.
	 *
	 *	@param listener Some object that implements the ConfigListener interface.
	 */
	public void addConfigListener(ConfigListener listener) {
		if (listener == null) { return; }

		for (int i = 0; i < m_configListeners.size(); i++) {
			if (m_configListeners.elementAt(i).equals(listener)) { return; }
		}

		m_configListeners.add(listener);
	}

	/**
	 * The proper way to handle a notification will be passed to the children panels.
	 */
	public void onChangeMade(EventObject event) {
		// The event source must be a JNIORTable; any other source fails this cast.
		JNIORTable table = (JNIORTable)event.getSource();
		if (table == null) { return; }
		// A table with no pending data changes produces no event for the listeners.
		if (table.getDataChange().size() == 0) { return; }

		/* the table holds changes, so pass the change event on to the listeners */
		fireConfigChangeEvent();
	}

	/**
	 * The proper way to handle a notification will be passed to the children panels.
	 */
	public void onChangesUndone(EventObject event) { fireConfigChangesUndoneEvent(); }
}
