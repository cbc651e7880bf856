package RalveTor.Devices.Externals;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Panel that lays external devices out on a GridBagLayout of ROWS x COLS cells. deviceGrid records
 * which component holds each cell, and add() reads it to find free space.
 */
public class ExternalDisplayPane
    extends JPanel
    implements ComponentListener
{
    private static final boolean DEBUG = false;

    private Vector devices = new Vector();
    private Component[][] deviceGrid;
    private static final int ROWS = 10; // the total rows we can have on the screen
    private static final int COLS = 2; // the total columns we can have on the screen

    public ExternalDisplayPane()
    {
        this.deviceGrid = new Component[ROWS][COLS];

        initComponents();

        addComponentListener(this);
    }

    /**
     * Puts the device at the first cell, scanning row by row, whose span fits inside ROWS x COLS
     * and holds no other device (empty slots and non-device fillers are free). comp must be an
     * ExternalDevice or the cast throws. If nothing fits, nothing is added and comp is still
     * returned.
     */
    public Component add(Component comp)
    {
        int col = 0;
        int row = 0;
        boolean foundOne = false;
        
        ExternalDevice device = (ExternalDevice)comp;

        int colspan = device.width;
        int rowspan = device.height;
        rows:
        for(row = 0; row < deviceGrid.length; row++)
        {
            if(row+rowspan > ROWS)
                break; // If we cant fit it, then get out of here
            columns:
            for(col = 0; col < deviceGrid[row].length; col++)
            {
                if(col+colspan > COLS)
                {
                    break columns; // If we cant fit it, then get out of here
                }

                // every cell of the span is checked for an existing device
                if (deviceGrid[row][col] == null ||
                    !(deviceGrid[row][col] instanceof ExternalDevice))
                {
                    foundOne = true;
                    for(int rsp = 0; rsp < rowspan; rsp++)
                    {
                        for(int csp = 0; csp < colspan; csp++)
                        {
                            if (deviceGrid[row+rsp][col+csp] instanceof ExternalDevice)
                                foundOne = false;
                        }
                    }
                }
                if (foundOne)
                {
                    // A filler left in the chosen cell is taken off the panel so the device can
                    // take its place.
                    if (deviceGrid[row][col] != null)
                    {
                        remove(deviceGrid[row][col]);
                    }
                    break rows; // if we found a window
                }
            }
            if (foundOne)
            {
                // if we found a window
                break rows;
            }
        }
        if (foundOne)
        {
            // if we found our window, add it in
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = col;
            gbc.gridy = row;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.gridwidth = colspan;
            gbc.gridheight = rowspan;
            // Equal weights make both columns share extra space evenly.
            gbc.weightx = 0.50d;
            gbc.weighty = 0.50d;
            gbc.insets = new Insets(3, 3, 3, 3);

            // Add it to our Vector
            devices.add(device);
            add(device, gbc);

            // Reserve the positions in our grid of the window
            for (int r = row; r < row + rowspan; r++)
            {
                for (int c = col; c < col + colspan; c++)
                {
                    deviceGrid[r][c] = device;
                }
            }

            // A one-column device in column 0 gets a transparent filler in column 1 of its top
            // row when no device covers that cell, so the column keeps its half width. Filler
            // cells still count as free for a later device.
            if (col == 0 && colspan == 1 && deviceGrid[row][1] == null)
            {
                JPanel filler = new JPanel();
                filler.setOpaque(false);
                GridBagConstraints gbc3 = new GridBagConstraints();
                gbc3.fill = GridBagConstraints.BOTH;
                gbc3.gridx = 1;
                gbc3.gridy = row;
                gbc3.gridwidth = 1;
                gbc3.gridheight = 1;
                gbc3.weightx = 0.50d;
                gbc3.weighty = 0.50d;
                deviceGrid[row][1] = filler;

                add(filler, gbc3);
            }
        }

        return comp;
    }

    /**
     * Clears the device list and the grid along with the children, so the next add() starts again
     * from row 0.
     */
    public void removeAll()
    {
        devices = new Vector();
        deviceGrid = new Component[ROWS][COLS];
        super.removeAll();
    }

    public Vector getDevices()
    {
        return devices;
    }

    private void initComponents()
    {
        setLayout(new GridBagLayout());
    }

    /**
     * On each resize, sets each column's minimum width to an equal share of the panel width. For
     * example, 401 px gives 200 per column, and integer division drops the remainder.
     */
    public void componentResized(ComponentEvent e)
    {
        GridBagLayout l;
        int[] columns;

        l = (GridBagLayout)this.getLayout();
        
        columns = new int[COLS];
        for(int i = 0; i < columns.length; i++)
        {
            columns[i] = this.getWidth()/columns.length;
        }
        l.columnWidths = columns;
    }

    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    public void componentHidden(ComponentEvent e) {}
}
