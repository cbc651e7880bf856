package RalveTor.Configure.Table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header that draws titled column groups above the column titles.
 */
public class GroupableTableHeader extends JTableHeader {
	protected Vector<ColumnGroup> columnGroups = new Vector<ColumnGroup>();

	public GroupableTableHeader(TableColumnModel model) {
		super(model);
		setUI(new GroupableTableHeaderUI());
	}

	public void addColumnGroup(ColumnGroup group) {
		columnGroups.addElement(group);
	}

	/** The groups containing the column, outermost first, or null when it is in none. */
	public Enumeration<ColumnGroup> getColumnGroups(TableColumn column) {
		for (ColumnGroup group : columnGroups) {
			Vector<ColumnGroup> chain = group.getColumnGroups(column, new Vector<ColumnGroup>());
			if (chain != null) {
				return chain.elements();
			}
		}
		return null;
	}

	public void setColumnMargin() {
		int margin = getColumnModel().getColumnMargin();
		for (ColumnGroup group : columnGroups) {
			group.setColumnMargin(margin);
		}
	}
}
