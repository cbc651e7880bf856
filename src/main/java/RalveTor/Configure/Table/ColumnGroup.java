package RalveTor.Configure.Table;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A titled header cell spanning several columns or nested groups.
 */
public class ColumnGroup {
	protected Vector<Object> members = new Vector<Object>(); // direct members: TableColumn or ColumnGroup
	protected String text;
	protected int margin = 0;

	public ColumnGroup(String text) {
		this.text = text;
	}

	public ColumnGroup add(Object member) {
		if (member != null) {
			members.addElement(member);
		}
		return this;
	}

	/**
	 * The chain of groups from this one down to the one directly holding the column, or null when
	 * the column is not below this group.
	 */
	Vector<ColumnGroup> getColumnGroups(TableColumn column, Vector<ColumnGroup> chain) {
		chain.addElement(this);
		if (members.contains(column)) {
			return chain;
		}
		for (Object member : members) {
			if (member instanceof ColumnGroup) {
				Vector<ColumnGroup> found = ((ColumnGroup) member).getColumnGroups(column, new Vector<ColumnGroup>(chain));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public TableCellRenderer getHeaderRenderer() {
		return null;
	}

	public Object getHeaderValue() {
		return text;
	}

	public Dimension getSize(JTable table) {
		TableCellRenderer renderer = table.getTableHeader().getDefaultRenderer();
		int height = renderer.getTableCellRendererComponent(table, getHeaderValue(), false, false, -1, -1)
				.getPreferredSize().height;
		int width = 0;
		for (Object member : members) {
			if (member instanceof TableColumn) {
				width += ((TableColumn) member).getWidth() + margin;
			} else {
				width += ((ColumnGroup) member).getSize(table).width;
			}
		}
		return new Dimension(width, height);
	}

	void setColumnMargin(int margin) {
		this.margin = margin;
		for (Object member : members) {
			if (member instanceof ColumnGroup) {
				((ColumnGroup) member).setColumnMargin(margin);
			}
		}
	}
}
