/*
 * Extends JTable to track which cells have been changed from a baseline snapshot, shade those
 * cells, and undo the changes. The revert array holds each cell's baseline value, and dataChanges
 * lists the cells that currently differ from it. Model events feed tableChanged, while setDataAt
 * writes the baseline and the cell together so that its own events are not counted as edits.
 * Registered ConfigListeners are told on separate threads when an edit is recorded and when the
 * list empties or is reset. Rows can be locked against editing or hidden from rendering, and one
 * column at a time can be hidden and shown again.
 */
package RalveTor.Configure.Table;

import RalveTor.Configure.ConfigListener;
import RalveTor.Configure.DataChange;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

public class JNIORTable extends JTable {

	private static final boolean DEBUG = false;

	/**
	 * Kept unique by equals; null listeners are never added.
	 */
	private Vector<ConfigListener> m_configListeners = new Vector<ConfigListener>();

	/**
	 * null means no pending edits. getDataChange returns this list itself, and revert and
	 * clearRevert reset it to null.
	 */
	private Vector<DataChange> dataChanges = null;
	/**
	 * Baseline value per cell, indexed by the row and column numbers given in events and to
	 * setDataAt. It is reallocated empty whenever the model is set or a non-single-cell event
	 * arrives.
	 */
	private Object revert[][];
	private int widths[];
	private TableColumn hidden = null;
	public int autoResizeMode;

	/**
	 * Single-cell events, where the row and column are both non-negative, are checked as possible
	 * edits. Any other event, such as one with TableModelEvent.ALL_COLUMNS, drops the baseline by
	 * allocating fresh arrays sized to the table's current counts.
	 */
	TableModelListener listener = new TableModelListener() {

		public void tableChanged(TableModelEvent e) {

			int row = e.getFirstRow();
			int col = e.getColumn();

			if (row >= 0 && col >= 0) {
				JNIORTable.this.tableChanged(row, col);
			} else {
				revert = new Object[JNIORTable.this.getRowCount()][JNIORTable.this.getColumnCount()];
				widths = new int[JNIORTable.this.getColumnCount()];
			}
		}

	};

	/**
	 * Row numbers are appended one at a time; duplicates are kept and none are ever removed.
	 */
	private int[] _lockedRows = null;
	private int[] _hiddenRows = null;

	public JNIORTable() {

		super();

		this.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent evt) {
				evt.setSource(JNIORTable.this);
				if (evt.getKeyChar() == KeyEvent.VK_TAB) {
				}
				if (!evt.isActionKey() && evt.getKeyCode() != KeyEvent.VK_TAB && evt.getKeyCode() != KeyEvent.VK_ENTER) {
					return;
				}
			}
		});

		this.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
			}
		});

	}

	public void addConfigListener(ConfigListener listener) {
		if (listener == null)
			return;
		for (int i = 0; i < m_configListeners.size(); i++) {
			ConfigListener l = m_configListeners.elementAt(i);
			if (l.equals(listener))
				return;
		}
		m_configListeners.add(listener);
	}

	/**
	 * Each listener is called on its own new thread, so the calls may overlap, run in any order,
	 * and run off the thread that fired them. The loop index is copied into a final local for use
	 * in the inner class.
	 */
	public void fireConfigChangeEvent() {

		for (int ndx = 0; ndx < m_configListeners.size(); ndx++) {
			final int i = ndx;
			new Thread(new Runnable() {
				public void run() {
					m_configListeners.elementAt(i).onChangeMade(new EventObject(JNIORTable.this));
				}
			}).start();
		}
	}

	public void fireConfigChangesUndoneEvent() {

		for (int ndx = 0; ndx < m_configListeners.size(); ndx++) {
			final int i = ndx;
			new Thread(new Runnable() {
				public void run() {
					m_configListeners.elementAt(i).onChangesUndone(new EventObject(JNIORTable.this));
				}
			}).start();
		}
	}

	public void addLockedRow(int row) {

		if (_lockedRows == null) {
			_lockedRows = new int[1];
			_lockedRows[0] = row;
		} else {
			_lockedRows = Arrays.copyOf(_lockedRows, _lockedRows.length + 1);
			_lockedRows[_lockedRows.length - 1] = row;
		}

	}

	/**
	 * A cell already on the list is removed once its value matches the baseline again, and the
	 * undone event fires if the list becomes empty. An unlisted cell is added, with a change
	 * event, only when its value differs from the baseline.
	 */
	public void tableChanged(int row, int col) {

		// Changes made through setDataAt are not recorded as user edits
		boolean fromSetDataAt = false;
		// The caller is found by throwing an exception and scanning the text of its stack trace. A
		// setDataAt frame at any depth suppresses recording.
		try {
			throw new Exception();
		} catch (Exception e) {
			for (int i = 0; i < e.getStackTrace().length; i++) {
				if (e.getStackTrace()[i].toString().indexOf("JNIORTable.setDataAt") > 0) {
					fromSetDataAt = true;
					break;
				}
			}
		}

		if (fromSetDataAt == false) {

			DataChange change = new DataChange(this, row, col);

			if (dataChanges == null) {
				dataChanges = new Vector<DataChange>();
			} else {
				for (int ndx = 0; ndx < dataChanges.size(); ndx++) {
					DataChange tChange = dataChanges.get(ndx);
					if (change.compare(tChange)) {
						Object value = getModel().getValueAt(row, col);
						if (compareObjects(value, revert[row][col])) {
							dataChanges.remove(ndx);
							if (dataChanges.size() == 0) {
								fireConfigChangesUndoneEvent();
							}
						}
						// Returns even when the value still differs, so a cell is never listed
						// twice.
						return;
					}
				}
			}

			// row and col come from the model event, so the model is read, not the view.
			Object value = getModel().getValueAt(row, col);
			if (!compareObjects(value, revert[row][col])) {
				if (change.row >= 0 && change.col >= 0) {
					dataChanges.addElement(change);
					fireConfigChangeEvent();
				}
			}
		}
	}

	public void setModel(TableModel model) {
		super.setModel(model);
		revert = new Object[getRowCount()][getColumnCount()];
		widths = new int[getColumnCount()];
		// Removing the listener first keeps it registered once, even when the same model is set
		// again, as addColumn does.
		model.removeTableModelListener(listener);
		model.addTableModelListener(listener);
	}

	public TableCellRenderer getCellRenderer(int row, int column) {

		// Hidden rows get a null renderer, which prepareRenderer passes back as a null component.
		if (_hiddenRows != null) {
			for (int i = 0; i < _hiddenRows.length; i++) {
				if (row == _hiddenRows[i])
					return null;
			}
		}

		TableCellRenderer renderer = super.getCellRenderer(row, column);
		Object value = getValueAt(row, column);
		// A non-null value picks the default renderer for its own class over the column's
		// renderer; for example, a Boolean cell uses the table's Boolean renderer.
		if (value != null) {
			renderer = getDefaultRenderer(value.getClass());
		}
		prepareRenderer(renderer, row, column);
		return renderer;
	}

	public TableCellEditor getCellEditor(int row, int column) {

		Object value = null;
		TableCellEditor editor = null;

		TableColumn tcol = this.getColumnModel().getColumn(column);
		editor = tcol.getCellEditor();

		value = getValueAt(row, column);
		if (value != null) {
			// A String cell keeps its column editor unless that editor yields no component or a
			// plain JLabel, in which case the String default editor is used. Any other non-null
			// value uses its class's default editor, and a null value uses the column editor or,
			// without one, the String default.
			if (value.getClass() == String.class) {
				if (editor != null) {
					Component comp = editor.getTableCellEditorComponent(this, value, true, row, column);
					if (comp == null) {
						return getDefaultEditor(value.getClass());
					} else if (comp.getClass() == JLabel.class) {
						return getDefaultEditor(value.getClass());
					}
                    return editor;
				}
            }
            return getDefaultEditor(value.getClass());
        }
        if (editor == null)
            editor = super.getDefaultEditor(String.class);
        return editor;
	}

	public boolean editCellAt(int row, int column, EventObject e) {

		// Locked rows refuse every edit before the superclass is asked.
		if (_lockedRows != null) {
			for (int i = 0; i < _lockedRows.length; i++) {
				if (row == _lockedRows[i])
					return false;
			}
		}

		boolean val = super.editCellAt(row, column, e);
		Component comp = getEditorComponent();

		Object value = getValueAt(row, column);

		String temp = "";
		if (value != null) {
			if (value.getClass() == String.class) {
				temp = (String) getValueAt(row, column);
			}
		}
		int len = temp.length();

		// An edit started with no event has all of its text selected, so typing replaces the old
		// value.
		if (comp != null && comp instanceof JTextComponent) {
			if (e == null)
				((JTextComponent) comp).selectAll();
		}

		return val;
	}

	public void addColumn(TableColumn column) {
		super.addColumn(column);
		// Setting the same model again reallocates revert and widths for the new column count,
		// which also clears every baseline value.
		setModel(getModel());
	}

	public void hideColumn(int column) {
		TableColumn column_to_remove = this.getColumnModel().getColumn(column);
		this.removeColumn(column_to_remove);
		// Only one column is remembered; hiding another column replaces this reference.
		hidden = column_to_remove;
	}

	public void hideRow(int row) {
		if (_hiddenRows == null) {
			_hiddenRows = new int[1];
			_hiddenRows[0] = row;
		} else {
			_hiddenRows = Arrays.copyOf(_hiddenRows, _hiddenRows.length + 1);
			_hiddenRows[_hiddenRows.length - 1] = row;
		}
	}

	public void showColumn(int column) {
		// Puts the hidden column back at view index column; with nothing hidden there is nothing to do.
		if (hidden == null)
			return;
		// addColumn appends the column at the last view index and resets the baseline, so the
		// column is then moved from there to the requested position.
		addColumn(hidden);
		moveColumn(getColumnCount() - 1, column);
		hidden = null;
		this.addColumnSelectionInterval(column, column);
	}

	
   class PasswordCellRenderer extends JPasswordField implements TableCellRenderer
    {
        public PasswordCellRenderer()
        {
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
        {
        	// Casts the cell value to String, so this renderer only suits String cells.
        	this.setText((String)table.getValueAt(row,column));
          return this;
        }
    
    }
	

	public void commitChange() {
		int row = this.getSelectedRow();
		int col = this.getSelectedColumn();
		// Acts only when a cell is selected; a NullPointerException from stopping the edit is
		// swallowed.
		if (row >= 0 && col >= 0) {
			TableCellEditor editor = this.getCellEditor(row, col);
			if (editor != null) {
				try {
					editor.stopCellEditing();
				} catch (NullPointerException e) {
				}
			}
		}
	}

	public Vector getDataChange() {
		return dataChanges;
	}

	public int getUndoBufferSize() {
		int rows = 0;
		if (dataChanges != null && dataChanges.size() > 0)
			rows = dataChanges.size();
		return rows;
	}

	public void setDataAt(int row, int col, Object data) {

		// Rows at or past the row count are ignored.
		if (row < getRowCount()) {
			setDataAt(row, col, data, false);
		}
	}

	public void setDataAt(int row, int col, Object data, boolean undo) {

		// Unless undoing, a cell with a pending edit is left as the user set it, so new data does
		// not overwrite unsaved edits.
		if (undo == false && dataChanges != null) {
			for (int i = 0; i < dataChanges.size(); i++) {
				DataChange change = dataChanges.get(i);
				if (change.row == row && change.col == col)
					return;
			}
		}

		if (revert == null) {
			revert = new Object[getRowCount()][getColumnCount()];
		}
		if (row < this.getRowCount()) {
			// The baseline is written before the value, so the cell matches its baseline once set.
			// The resulting model event is ignored in any case, since it comes through setDataAt.
			this.revert[row][col] = data;
		}

		this.setValueAt(data, row, col);

	}

	public void revert() {

		this.getSelectionModel().setSelectionInterval(0, 0);

		this.getColumnModel().getSelectionModel().setSelectionInterval(0, 0);
		if (dataChanges != null) {
			// Walks from the newest change to the oldest, writing each cell's baseline back with
			// undo true so the pending-edit check in setDataAt does not block it.
			for (int i = dataChanges.size() - 1; i >= 0; i--) {
				DataChange change = dataChanges.get(i);
				Object undo = revert[change.row][change.col];
				setDataAt(change.row, change.col, undo, true);
			}
			dataChanges = null;
		}
		// clearRevert then takes the restored values as the new baseline and fires the undone
		// event.
		this.clearRevert();
	}

	public void clearRevert() {

		// The baseline is read through getValueAt, that is, in the table's view order.
		for (int r = 0; r < getRowCount(); r++)
			for (int c = 0; c < getColumnCount(); c++) {
				revert[r][c] = getValueAt(r, c);
			}
		dataChanges = null;
		fireConfigChangesUndoneEvent();
	}

	public void setRowSelectionAllowed(boolean rowSelectionAllowed) {
		super.setRowSelectionAllowed(rowSelectionAllowed);
	}

    /**
     * The same reference counts as equal; otherwise the toString texts are compared, with a null
     * read as empty text because its toString throws. So null equals "", and an Integer 5 equals
     * "5".
     */
    private boolean compareObjects(Object first, Object second)
    {

    	if (first == second) {
        	return true;
        }
        String str1 ="";
        String str2 ="";
        try {
        	str1 = first.toString();
        } catch (Exception e) {
        	
        }
        try {
        	str2 = second.toString();
        } catch (Exception e) {
        	
        }
        if (str1.equals(str2)){
	        	return true;
        }
        return false;

    }
    
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {

		// A null renderer, as returned for hidden rows, yields a null component.
		if (renderer == null) {
			return null;
		}
		Component c = super.prepareRenderer(renderer, row, column);
		// Every cell starts white. Only editable cells whose text differs from the baseline turn
		// light gray; for example, a value of "12" against a baseline of "10".
		c.setBackground(Color.WHITE);
		boolean color = true;
		if (this.isCellEditable(row, column)) {
			Object ov = getValueAt(row,column);
			if (compareObjects(ov, revert[row][column]) )
				color = false;
			String str1 ="";
			String str2 ="";
	        try {
	        	str1 = ov.toString();
	        } catch (Exception e) {} 
	        try {
	        	str2 = revert[row][column].toString();
	        } catch (Exception e) {}
			if (str1.equals(str2)) color = false; 
			if (color) {
				c.setBackground(Color.LIGHT_GRAY);
			}
		}
		return c;
	}

}
