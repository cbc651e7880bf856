package RalveTor.Configure;

import javax.swing.JTable;

/**
 * Names a changed cell by its model row and column. getValue reads the table's model live, so it
 * returns the current value rather than a captured one.
 */
public class DataChange
{
	public JTable table;
	public int row, col;
	public Object data = null;
	
	public DataChange(JTable table, int row, int col)
	{
		this.table = table;
		this.row = row;
		this.col = col;
	}
	
	public boolean compare(DataChange otherDC)
	{
		if (this.row == otherDC.row && this.col == otherDC.col)
			return true;
		else
			return false;
	}
	
	public Object getValue()
	{
		return table.getModel().getValueAt(row, col);
	}
	
	public String toString()
	{
		return row + ", " + col + " = " + getValue() + " / " + data;
	}
}
