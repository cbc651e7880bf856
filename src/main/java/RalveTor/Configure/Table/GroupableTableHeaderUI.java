/*
 * Paints a table header in which each column can sit beneath one or more stacked group cells, and
 * works out that header's preferred size. paint walks the columns from left to right. For each
 * column it paints the column's groups above it, then shrinks the column's own cell to the height
 * left below them. A group's rectangle is built at its first member column and kept for the rest
 * of that paint, so later member columns reuse it. The header is cast to GroupableTableHeader to
 * look up a column's groups, so this UI only works on that header type.
 */
package RalveTor.Configure.Table;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableHeaderUI;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class GroupableTableHeaderUI extends BasicTableHeaderUI {

	public void paint(Graphics g, JComponent c) {
		Rectangle clipBounds = g.getClipBounds();
		if (header.getColumnModel() == null)
			return;
		((GroupableTableHeader) header).setColumnMargin();
		int column = 0;
		Dimension size = header.getSize();
		Rectangle cellRect = new Rectangle(0, 0, size.width, size.height);
		// Keyed by group, so a group spanning several columns gets one rectangle, fixed at the x
		// position of its first member column.
		Hashtable<ColumnGroup,Rectangle> groupRects = new Hashtable<ColumnGroup,Rectangle>();
		int columnMargin = header.getColumnModel().getColumnMargin();

		Enumeration<TableColumn> enumeration = header.getColumnModel().getColumns();
		while (enumeration.hasMoreElements()) {
			// Each column starts at full header height, and each group above it then pushes y down
			// and cuts the height.
			cellRect.height = size.height;
			cellRect.y = 0;
			TableColumn aColumn = enumeration.nextElement();
			Enumeration<ColumnGroup> cGroups = ((GroupableTableHeader) header).getColumnGroups(aColumn);
			int columnIndex = column;

			if (cGroups != null) {
				int groupHeight = 0;
				while (cGroups.hasMoreElements()) {
					ColumnGroup cGroup = cGroups.nextElement();
					Rectangle groupRect = groupRects.get(cGroup);
					if (groupRect == null) {
						groupRect = new Rectangle(cellRect);
						Dimension d = cGroup.getSize(header.getTable());
						// columnIndex starts equal to column and rises with each group first met
						// at this column. So the first new group keeps d.width, the second gets
						// d.width + 1, and so on.
						groupRect.width = d.width - (column - columnIndex);
						groupRect.height = d.height;
						columnIndex++;
						groupRects.put(cGroup, groupRect);
					}
					// Groups are painted again for every member column, and without the clip test
					// applied to column cells.
					paintCell(g, groupRect, cGroup);
					groupHeight += groupRect.height;
					// For example, a 60-pixel header with two 20-pixel groups leaves the column
					// cell at y 40 with height 20.
					cellRect.height = size.height - groupHeight;
					cellRect.y = groupHeight;
				}
			}
			cellRect.width = aColumn.getWidth() + columnMargin;
			if (cellRect.intersects(clipBounds)) {
				paintCell(g, cellRect, column);
			}
			// Stepping by width minus one makes neighbouring cells share a one-pixel edge.
			cellRect.x += cellRect.width - 1;
			column++;
		}
	}

	private void paintCell(Graphics g, Rectangle cellRect, int columnIndex) {
		TableColumn aColumn = header.getColumnModel().getColumn(columnIndex);
		TableCellRenderer renderer = aColumn.getHeaderRenderer();
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		Component component = renderer.getTableCellRendererComponent(header.getTable(), aColumn.getHeaderValue(), false, false, -1,
				columnIndex);
		rendererPane.add(component);
		// The renderer is painted two pixels narrower than the rectangle.
		rendererPane.paintComponent(g, component, header, cellRect.x, cellRect.y, cellRect.width - 2, cellRect.height, true);
	}

	private void paintCell(Graphics g, Rectangle cellRect, ColumnGroup cGroup) {
		TableCellRenderer renderer = cGroup.getHeaderRenderer();
		if (renderer == null) {
			renderer = header.getDefaultRenderer();
		}
		Component component = renderer.getTableCellRendererComponent(header.getTable(), cGroup.getHeaderValue(), false, false, -1, -1);
		rendererPane.add(component);
		// The group renderer's width is reduced by one plus the number of the group's members.
		rendererPane.paintComponent(g, component, header, cellRect.x, cellRect.y, cellRect.width - 1 - cGroup.members.size(), cellRect.height, true);
	}

	/**
	 * Returns the tallest column's renderer height plus the heights of all groups stacked over it;
	 * for example, a 16-pixel column under two 18-pixel groups needs 52. Unlike painting, a column
	 * without its own renderer falls back to the table's Object renderer.
	 */
	private int getHeaderHeight() {
		int height = 0;
		TableColumnModel columnModel = header.getColumnModel();
		for (int column = 0; column < columnModel.getColumnCount(); column++) {
			TableColumn aColumn = columnModel.getColumn(column);
			TableCellRenderer renderer = aColumn.getHeaderRenderer();
			if (renderer == null) {
				renderer = header.getTable().getDefaultRenderer(Object.class);
			}
			Component comp = renderer.getTableCellRendererComponent(header.getTable(), aColumn.getHeaderValue(), false, false, -1, column);
			int cHeight = comp.getPreferredSize().height;
			Enumeration<ColumnGroup> cGroups = ((GroupableTableHeader) header).getColumnGroups(aColumn);
			if (cGroups != null) {
				while (cGroups.hasMoreElements()) {
					ColumnGroup cGroup = cGroups.nextElement();
					cHeight += cGroup.getSize(header.getTable()).height;
				}
			}
			height = Math.max(height, cHeight);
		}
		return height;
	}

	/**
	 * The width arrives as a long so large sums can be clamped to Integer.MAX_VALUE. For example,
	 * preferred widths totalling 300, with a margin of 1 over 4 columns, give 304.
	 */
	private Dimension createHeaderSize(long width) {
		TableColumnModel columnModel = header.getColumnModel();
		width += columnModel.getColumnMargin() * columnModel.getColumnCount();
		if (width > Integer.MAX_VALUE) {
			width = Integer.MAX_VALUE;
		}
		return new Dimension((int) width, getHeaderHeight());
	}

	/**
	 * Sums the columns' preferred widths, not their current widths, in a long so no int overflow
	 * occurs before clamping.
	 */
	public Dimension getPreferredSize(JComponent c) {
		long width = 0;
		Enumeration<TableColumn> enumeration = header.getColumnModel().getColumns();
		while (enumeration.hasMoreElements()) {
			TableColumn aColumn = enumeration.nextElement();
			width = width + aColumn.getPreferredWidth();
		}
		return createHeaderSize(width);
	}
}
