/*
 * Shows a device's network settings in a read-only two-column Swing table. The constructor builds
 * the table, with a label in each row and an empty Value cell. getConfig returns at once unless
 * the configuration is marked invalid; otherwise it starts a worker thread that requests ten
 * IpConfig registry keys, with this panel as the listener. onRegistryKeyReceived then writes each
 * returned value into its row. The row order in the table model must match the fixed row indices
 * used in onRegistryKeyReceived.
 */
package RalveTor.Configure;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Configure.Table.JNIORTable;
import RalveTor.Jr310Main;

import java.awt.Color;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

public class ConfigIp extends ConfigBase implements RegistryListener
{
	private JTextArea jTextArea1;
	private JPanel panel_config_ip;
	private JScrollPane scroll_table_ip;
	/**
	 * Column 0 holds each setting's label and column 1 holds the value received from the registry;
	 * rows 0 to 9 are addressed by fixed index.
	 */
	private JNIORTable table_config_ip;

	public ConfigIp(Jr310Main main)
	{
		super(main);

		initComponents();

		// This runs after initComponents, so the gray background replaces the beige one set while
		// the components were built.
		this.table_config_ip.setOpaque(true);
		this.table_config_ip.setBackground(Color.GRAY);
	}

	private void initComponents()
	{
		panel_config_ip = new JPanel();
		scroll_table_ip = new JScrollPane();
		table_config_ip = new JNIORTable();
		jTextArea1 = new JTextArea();

		setLayout(new java.awt.BorderLayout());

		panel_config_ip.setLayout(new java.awt.BorderLayout());

		scroll_table_ip.setBorder(null);
		scroll_table_ip.setPreferredSize(new java.awt.Dimension(454, 200));
		scroll_table_ip.setRequestFocusEnabled(false);
		table_config_ip.setBackground(new java.awt.Color(236, 233, 216));
		table_config_ip.setBorder(BorderFactory.createEtchedBorder());
		table_config_ip.setForeground(new java.awt.Color(153, 153, 153));
		// Row positions here are the indices used by onRegistryKeyReceived; for example,
		// "Hostname" is row 5, so the HostName key is written to cell (5, 1).
		table_config_ip.setModel(new DefaultTableModel(new Object[][]
		{
		{ "Saved Static IPv4 address", null },
		{ "Subnet Mask", null },
		{ "Gateway IP addr", null },
		{ "Primary DNS", null },
		{ "Secondary DNS", null },
		{ "Hostname", null },
		{ "Domain", null },
		{ "Mailhost", null },
		{ "DNS Timeout", null },
		{ "NTP Server", null } }, new String[]
		{ "Title", "Value" })
		{
			// Column classes are looked up by column index, so only columns 0 and 1 are valid; any
			// other index would throw ArrayIndexOutOfBoundsException.
			Class[] types = new Class[]

			{
					String.class, Object.class }

			;
			// The model marks only the Value column as editable, but the table is disabled below,
			// so the user still cannot edit any cell.
			boolean[] canEdit = new boolean[]

			{
					false, true }

			;

			@Override
			public Class getColumnClass(int col)
			{
				return types[col];
			}

			@Override
			public boolean isCellEditable(int row, int col)
			{
				return canEdit[col];
			}

		});
		table_config_ip.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		// Disabling the table keeps the tab view-only, which is what the note in the text area
		// tells the user.
		table_config_ip.setEnabled(false);
		table_config_ip.setRowSelectionAllowed(false);
		table_config_ip.getTableHeader().setReorderingAllowed(false);
		scroll_table_ip.setViewportView(table_config_ip);

		panel_config_ip.add(scroll_table_ip, java.awt.BorderLayout.NORTH);

		jTextArea1.setEditable(false);
		jTextArea1.setFont(new java.awt.Font("MonoSpaced", java.awt.Font.BOLD, 12));
		jTextArea1.setLineWrap(true);
		jTextArea1
				.setText("** NOTE **\nThis tab is for viewing only. "
						+ " To make changes please use the Command Line tab. "
						+ " Please refer to the documentation for assistance.");
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setBorder(null);
		jTextArea1.setOpaque(false);
		panel_config_ip.add(jTextArea1, java.awt.BorderLayout.CENTER);

		add(panel_config_ip, java.awt.BorderLayout.CENTER);

	}

	@Override
	public void getConfig(final boolean background)
	{
		// nothing to do if the configuration is still valid
		if (!isInvalidConfig())
		{
			return;
		}

		// since this is already configured for page then unmark it
		validateConfig();

		// Background refreshes update no status text; only a foreground request shows this
		// message.
		if (!background)
		{
			m_main.m_details.setStatusText("Retrieving IP Configuration");
		}

		// The registry read runs on its own thread, so the caller does not wait for the device to
		// reply.
		new Thread(new Runnable()
		{

			public void run()
			{
				// read the IP keys and listen for their values
				Registry registryInstance = m_main.m_session.getRegistryInstance();

				try
				{
					RegistryRequest rreq = new RegistryRequest();

					rreq.addKey(registryInstance.getRegKey("IpConfig/IPAddress"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/SubnetMask"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/GatewayIP"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/PrimaryDNS"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/SecondaryDNS"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/HostName"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/Domain"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/MailHost"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/DNSTimeout"));
					rreq.addKey(registryInstance.getRegKey("IpConfig/NTPServer"));

					// The listener is registered before the read is issued, so the key replies
					// reach onRegistryKeyReceived.
					rreq.addRegistryListener(ConfigIp.this);

					registryInstance.readRegistry(rreq, false, true);

				}
				catch (NotYetConnectedException e)
				{
					e.printStackTrace();
					readFailed("IP configuration", e);
				}
				catch (CommandTimeoutException e)
				{
					e.printStackTrace();
					readFailed("IP configuration", e);
				}

				// This is reached after a successful read and after either caught exception, so
				// the blur lock is released in both cases; any other exception would skip it.
				m_main.m_blur.setVisibleWithLock(false, ConfigIp.this);
			}

		}).start();
	}

	@Override
	public void unloadConfig()
	{

	}

	/**
	 * @return true if it was able to save true (valid info), false otherwise.
	 */
	@Override
	public boolean saveChanges()
	{
		// There is nothing to save because no cell can be edited, so this always reports success.
		return true;
	}

	/**
	 * Removes any temp variables so that if user hits cancel button it wil reset
	 * to prev values.
	 */
	@Override
	public void cancelChanges()
	{

	}

	// ****************************************************************************
	// * Event Methods
	// ****************************************************************************

	public void onRegistryKeyReceived(EventObject e, RegistryKey k)
	{
		// Keys are matched by a case-sensitive substring test, in this order. For example,
		// "IpConfig/SubnetMask" fails the first test and matches the second, so its value goes to
		// cell (1, 1). A key that matches none of the names is ignored.
		if (k.getKey().indexOf("IPAddress") >= 0)
		{
			setTableData(table_config_ip, 0, 1, k.getValue());

		}
		else if (k.getKey().indexOf("SubnetMask") >= 0)
		{
			setTableData(table_config_ip, 1, 1, k.getValue());

		}
		else if (k.getKey().indexOf("GatewayIP") >= 0)
		{
			setTableData(table_config_ip, 2, 1, k.getValue());

		}
		else if (k.getKey().indexOf("PrimaryDNS") >= 0)
		{
			setTableData(table_config_ip, 3, 1, k.getValue());

		}
		else if (k.getKey().indexOf("SecondaryDNS") >= 0)
		{
			setTableData(table_config_ip, 4, 1, k.getValue());

		}
		else if (k.getKey().indexOf("HostName") >= 0)
		{
			setTableData(table_config_ip, 5, 1, k.getValue());

		}
		else if (k.getKey().indexOf("Domain") >= 0)
		{
			setTableData(table_config_ip, 6, 1, k.getValue());

		}
		else if (k.getKey().indexOf("MailHost") >= 0)
		{
			setTableData(table_config_ip, 7, 1, k.getValue());

		}
		else if (k.getKey().indexOf("DNSTimeout") >= 0)
		{
			setTableData(table_config_ip, 8, 1, k.getValue());

		}
		else if (k.getKey().indexOf("NTPServer") >= 0)
		{
			setTableData(table_config_ip, 9, 1, k.getValue());
		}

	}

	/**
	 * List replies are not used by this panel; only single-key replies fill the table.
	 */
	public void onRegistryListReceived(EventObject e, String path, String[] list)
	{

	}

}
