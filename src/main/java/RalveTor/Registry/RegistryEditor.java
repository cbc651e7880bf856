/*
 * Swing panel that browses and edits a remote registry through the session's Registry object. A
 * tree on the left shows folders, and a list on the right shows "key = value" lines for the chosen
 * folder. Tree selection, expansion, refresh and each edit action call updateRegTree, which raises
 * a locked overlay and asks the registry to list the selected path. The reply comes back through
 * onRegistryListReceived, which rebuilds that node's children, reads every leaf value in one
 * batch, fills the list and closes the overlay. selPath and selectedNode are set by the tree
 * listeners and read by every action; loadEditor must run first so that this panel is registered
 * to receive replies.
 */
package RalveTor.Registry;

import JniorProtocol.Exceptions.CommandTimeoutException;
import JniorProtocol.Exceptions.NotLoggedInException;
import JniorProtocol.Exceptions.NotYetConnectedException;
import JniorProtocol.Listeners.RegistryListener;
import JniorProtocol.Registry.Registry;
import JniorProtocol.Registry.RegistryKey;
import JniorProtocol.Registry.RegistryRequest;

import RalveTor.Jr310Main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.EventObject;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** 
 *  <li> This class represents registry editor item for RalveTor.</li>
 *
 * <p> RegistryEditor is responsible for providing GUI to
 * edit the Registry of the JNIOR.</p>
 * 
 */
public class RegistryEditor extends JPanel implements RegistryListener {
	private static final boolean DEBUG = false;
	
    /**
     * Application object that supplies the session, the status text, the blocking overlay and the
     * demo flag checked before each write.
     */
    private Jr310Main main;
    
	/**
	 * Source of every read, write and listing; this panel registers itself as its listener in
	 * loadEditor.
	 */
	private Registry registry = null;
	/**
	 * Built only on the first listing reply, which installs its model into tree_registry; null
	 * means the tree has not been built yet.
	 */
	private JTree jt;
	/**
	 * Last node picked by selection or expansion; onRegistryListReceived replaces its children, or
	 * its parent's children if it is a leaf.
	 */
	private DefaultMutableTreeNode selectedNode;
	/**
	 * Path of the picked node; treePathToString turns it into the folder prefix used to build full
	 * key names.
	 */
	private TreePath selPath = null;
	private boolean saveReg = false;
	/**
	 * Set by the first listing reply; resetEditor clears it so the next loadEditor lists the root
	 * again.
	 */
	private boolean loaded = false;

	
    /** 
     * <li> Construct the RegistryEditor object, intialize main reference object with Jr310Main,
     * registry reference with session registry, and set other properties. </li> 
     */
    public RegistryEditor(Jr310Main main) {
        // creates the RegistryEditor Object
        initComponents();
        this.main = main;
        // The registry instance is fetched once, here, and kept for the panel's lifetime.
        registry = main.m_session.getRegistryInstance();
        // Fixed cell sizes spare the JList from measuring each entry when a large folder is
        // listed.
        lst_registry.setFixedCellWidth(200);
        lst_registry.setFixedCellHeight(18);    	
    }
    
    /**
     * <li> Reset the registry editor. </li>
     */
    public void resetEditor() {
    	loaded = false;
    	// Selecting row 0 moves the selection back to the root; if that changes the selection and
    	// the root has children, the tree's selection listener refreshes it.
    	tree_registry.setSelectionRow(0);
    }
    
    /**
     * <li> Prepare the registry editor, listing the registry on first use. </li>
     */
    public void loadEditor() {
    	try {
	    	registry.addRegistryListener(this);
			// Only the first load lists the root and shows the overlay. Later calls just register
			// the listener. A failed listing closes the overlay and is shown to the user.
			if(!loaded) {
				main.m_details.setStatusText("Loading Registry Editor for First Time Use");
				main.m_details.clearSubStatus();
				main.m_blur.setVisibleWithLock(true,this);
				// The empty path lists the root; because selPath is still null, treePathToString
				// also returns "", so the reply's path check matches.
				registry.listRegistry("");
			}	
		} catch(CommandTimeoutException e) {
			e.printStackTrace();
			closeWorking();
			JOptionPane.showMessageDialog(this, "The registry could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
			closeWorking();
			JOptionPane.showMessageDialog(this, "The registry could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
    }
    
 
    /** This method is called from within the constructor to
     * initialize the form. 
     */
    private void initComponents() {
        jSplitPane1 = new JSplitPane();
        scroll_panel_reg_tree = new JScrollPane();
        tree_registry = new JTree();
        jScrollPane1 = new JScrollPane();
        lst_registry = new JList();
        jPanel3 = new JPanel();
        jPanel7 = new JPanel();
        btn_add_key = new JButton();
        btn_edit_key = new JButton();
        btn_create_folder = new JButton();
        btn_delete_folder = new JButton();
        btn_delete_key = new JButton();
        btn_registry_refresh = new JButton();

        // The split pane fills the centre and the button strip sits above it.
        setLayout(new java.awt.BorderLayout());

        // The divider starts 225 pixels in, which sets the tree's initial width.
        jSplitPane1.setDividerLocation(225);
        jSplitPane1.setDividerSize(3);
        jSplitPane1.setMinimumSize(new java.awt.Dimension(200, 26));
        jSplitPane1.setPreferredSize(new java.awt.Dimension(300, 326));
        scroll_panel_reg_tree.setBorder(null);
        tree_registry.setMaximumSize(new java.awt.Dimension(0, 0));
        tree_registry.setPreferredSize(null);
        tree_registry.setRequestFocusEnabled(false);
        // With no model, the tree stays empty until the first listing reply installs jt's model.
        tree_registry.setModel(null);
        tree_registry.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                tree_registryMouseClicked(evt);
            }
        });
        tree_registry.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent evt) {
                tree_registryTreeExpanded(evt);
            }
            public void treeCollapsed(TreeExpansionEvent evt) {
            }
        });
        tree_registry.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                tree_registryValueChanged(evt);
            }
        });

        scroll_panel_reg_tree.setViewportView(tree_registry);

        jSplitPane1.setLeftComponent(scroll_panel_reg_tree);

        // The list starts empty; each listing reply swaps in a new model rather than editing this
        // one.
        lst_registry.setModel(new DefaultListModel());
        lst_registry.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lst_registryMouseClicked(evt);
            }
        });
        lst_registry.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent evt) {
                lst_registryValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(lst_registry);

        jSplitPane1.setRightComponent(jScrollPane1);

        add(jSplitPane1, BorderLayout.CENTER);

        jPanel3.setLayout(new java.awt.BorderLayout());

        // The buttons sit at the right edge.
        jPanel7.setLayout(new java.awt.FlowLayout(FlowLayout.RIGHT));

        btn_add_key.setBackground(new java.awt.Color(200, 200, 200));
        btn_add_key.setText("Add Key");
        // All buttons start disabled. Choosing a folder in the tree enables four of them, and
        // choosing a list line enables editing and deleting a key.
        btn_add_key.setEnabled(false);
        btn_add_key.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_add_keyActionPerformed(evt);
            }
        });

        jPanel7.add(btn_add_key);

        btn_edit_key.setBackground(new java.awt.Color(200, 200, 200));
        btn_edit_key.setText("Edit Key");
        btn_edit_key.setEnabled(false);
        btn_edit_key.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_edit_keyActionPerformed(evt);
            }
        });

        jPanel7.add(btn_edit_key);

        btn_create_folder.setBackground(new java.awt.Color(200, 200, 200));
        btn_create_folder.setText("Create Folder");
        btn_create_folder.setEnabled(false);
        btn_create_folder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_create_folderActionPerformed(evt);
            }
        });

        jPanel7.add(btn_create_folder);

        btn_delete_folder.setBackground(new java.awt.Color(200, 200, 200));
        btn_delete_folder.setText("Delete Folder");
        btn_delete_folder.setEnabled(false);
        btn_delete_folder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_delete_folderActionPerformed(evt);
            }
        });

        jPanel7.add(btn_delete_folder);

        btn_delete_key.setBackground(new java.awt.Color(200, 200, 200));
        btn_delete_key.setText("Delete Key");
        btn_delete_key.setEnabled(false);
        btn_delete_key.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_delete_keyActionPerformed(evt);
            }
        });

        jPanel7.add(btn_delete_key);

        btn_registry_refresh.setBackground(new java.awt.Color(200, 200, 200));
        btn_registry_refresh.setText("Refresh");
        btn_registry_refresh.setEnabled(false);
        btn_registry_refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                btn_registry_refreshActionPerformed(evt);
            }
        });

        jPanel7.add(btn_registry_refresh);

        jPanel3.add(jPanel7, BorderLayout.SOUTH);

        add(jPanel3, BorderLayout.NORTH);

    }

    /** Enables/Disables the buttons for editing and deleting a key 
     */
    private void lst_registryValueChanged(ListSelectionEvent evt) {
        int selind = lst_registry.getSelectedIndex();
        // An index of -1 means nothing is selected, which keeps both key buttons disabled.
        btn_edit_key.setEnabled(selind>=0);
        btn_delete_key.setEnabled(selind>=0);
    }

    private void btn_delete_folderActionPerformed(ActionEvent evt) {
    	// Check if this is a demo
    	if(main.m_demo) {
			JOptionPane.showMessageDialog(this, "Demo Version","Demo Applet", JOptionPane.ERROR_MESSAGE);
			return;
		}
    	int ans = JOptionPane.showConfirmDialog(
    			this,
    			"Are you sure you want to delete the folder "+treePathToString(selPath), 
    			"Registry Folder Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		if(ans == JOptionPane.YES_OPTION) {
			// Get the list of keys
			RegistryRequest request = new RegistryRequest();
			// Gathers one RegistryKey per list line, so only keys shown for this folder are sent
			// and its subfolders are not included.
			for(int i=0;i<lst_registry.getModel().getSize();i++) {
				// The name is the text before " = "; every list line is built that way in
				// onRegistryListReceived.
				String key = lst_registry.getModel().getElementAt(i).toString().substring(0,lst_registry.getModel().getElementAt(i).toString().indexOf(" = "));
				// Each key is paired with an empty value, the same value
				// btn_delete_keyActionPerformed writes under its "Removing Key" status.
				request.addKey(registry.getRegKey(key,""));
			}
			
			try {
				registry.writeRegistry(request, false);
				
				TreePath path = tree_registry.getSelectionPath();
				TreePath parent = path.getParentPath();
				// Selecting the parent fires tree_registryValueChanged, which updates selPath to
				// the parent, so the listing on the next line covers the parent folder.
				tree_registry.setSelectionPath(parent);	// Select the parent path
				registry.listRegistry(treePathToString(selPath));
			} catch(NotLoggedInException ne) {
				ne.printStackTrace();
			} catch(NotYetConnectedException ne) {
				ne.printStackTrace();
			} catch(CommandTimeoutException e) {
				e.printStackTrace();
			}
		}
    }

    /** This method handles mouse click events in the registry list 
     * <p> When double click is detected, it launches modal key editor dialog </p>
     */
    private void lst_registryMouseClicked(MouseEvent evt) {
    	if (evt.getClickCount() == 2 && lst_registry.getSelectedValue() != null) { 
    		// A double-click edits the key named before " = " in the clicked line.
    		String regKey = lst_registry.getSelectedValue().toString().substring(0,lst_registry.getSelectedValue().toString().indexOf(" = "));
    		editRegKey(regKey);
    	}
    }

	/** This method handles mouse click events in the registry tree 
	 * <p> When double click is detected, it launches modal key editor dialog </p>
	 */
    private void tree_registryMouseClicked(MouseEvent evt) {
    	String content;
    	String regKey;
		// Only leaf nodes open the editor. For a path "/", "AppData/", "Enabled", the prefix is
		// "AppData/", so the key becomes "AppData/Enabled".
		if (evt.getClickCount() == 2 && selectedNode != null && selectedNode.getChildCount()<=0) {
			content = selectedNode.getPath()[selectedNode.getPath().length-1].toString();
			regKey = treePathToString(selPath) + content;					
			editRegKey(regKey);
		}
    }
    
    /**
     * Skips the root at index 0 and joins the middle components. After the loop, i points at the
     * last component, which is added only if it ends with '/'. So "/", "AppData/", "Sub/" gives
     * "AppData/Sub/", and "/", "AppData/", "Key" gives "AppData/". A null or root-only path gives
     * "".
     */
    private String treePathToString(TreePath tp) {
    	String ret = "";
    	Object[] path;
		int i;
		if(tp != null) {
			path = tp.getPath();
			if(tp.getPathCount() > 1) {
				for(i=1;i<tp.getPathCount()-1;i++) {
					ret = ret.concat(path[i].toString());
				} 
				if(path[i].toString().charAt(path[i].toString().length()-1) == '/')
					ret = ret.concat(path[i].toString());
			}
		}
		return ret;
    }

    private void tree_registryValueChanged(TreeSelectionEvent evt) {
    	// Deselection events also reach this listener; only newly added paths are acted on.
    	if(!evt.isAddedPath()) return;
    	selectedNode = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
    	selPath = evt.getPath();
		
		// A leaf keeps its selection but triggers no listing, so the list still shows its folder's
		// keys.
		if(selectedNode.getChildCount() == 0) {
			// User must have clicked on the key in tree; do not update
			return;
		}
		
    	TreePath oldTP = evt.getOldLeadSelectionPath();
    	// Reselecting the same folder would repeat an identical listing, so it is skipped.
    	if(selPath.equals(oldTP)) {
    		// Same path as before, ignore
			return;
    	}
		updateRegTree();
     	btn_add_key.setEnabled(tree_registry.getSelectionCount()>0);
     	btn_create_folder.setEnabled(tree_registry.getSelectionCount()>0);
     	btn_delete_folder.setEnabled(tree_registry.getSelectionCount()>0);
     	btn_registry_refresh.setEnabled(tree_registry.getSelectionCount()>0);
    }

    private void tree_registryTreeExpanded(TreeExpansionEvent evt) {
    	selectedNode = (DefaultMutableTreeNode)evt.getPath().getLastPathComponent();
		// Expanding a node also selects it. If the selection changes, the selection listener lists
		// it and replaces the "loading..." placeholder. If the path was already selected, no
		// listing is made.
		tree_registry.setSelectionPath(evt.getPath());
		selPath = evt.getPath();
		
    }
    
    private void btn_registry_refreshActionPerformed(ActionEvent evt) {
    	updateRegTree();
    }

    private void btn_delete_keyActionPerformed(ActionEvent evt) {
   	// Check if this is a demo
    	if(main.m_demo) {
			JOptionPane.showMessageDialog(this, "Demo Version","Demo Applet", JOptionPane.ERROR_MESSAGE);
			return;
		}

    	String key;
		if(lst_registry.getSelectedValue() != null) {
			// The key name is the text before " = ".
			key = lst_registry.getSelectedValue().toString().substring(0,lst_registry.getSelectedValue().toString().indexOf(" = "));
			// Keys whose name (after the last '/') begins with '$' are dynamic and refused before any prompt.
			if(key.charAt(key.lastIndexOf('/')+1) == '$') {
				JOptionPane.showMessageDialog(this, "Dynamic Keys are not editable.","Can not edit this key.",JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			int ans = JOptionPane.showConfirmDialog(
					this,
					"Are you sure you want to delete registry key "+key, 
					"Registry Key Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if(ans == JOptionPane.YES_OPTION) {
				try {
					main.m_details.setStatusText("Removing Key");
					main.m_blur.setVisibleWithLock(true,this);
					// The overlay raised above is closed by the reply to updateRegTree, or by the
					// handlers below if the write fails.
					registry.writeRegistry(key,"");
					updateRegTree();
				} catch(NotLoggedInException e) {
					e.printStackTrace();
					closeWorking();
					JOptionPane.showMessageDialog(this, "The key could not be deleted: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(NotYetConnectedException e) {
					e.printStackTrace();
					closeWorking();
					JOptionPane.showMessageDialog(this, "The key could not be deleted: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch(CommandTimeoutException e) {
					e.printStackTrace();
					closeWorking();
					JOptionPane.showMessageDialog(this, "The key could not be deleted: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		} 
    }

    private void btn_edit_keyActionPerformed(ActionEvent evt) {
    	String key = "";
		if(lst_registry.getSelectedValue() != null) {
			// The list selection wins. Otherwise the selected tree node's own text is used, and
			// with neither the empty key makes editRegKey return.
			key = lst_registry.getSelectedValue().toString().substring(0,lst_registry.getSelectedValue().toString().indexOf(" = "));
		} else if(selectedNode != null) {
			key = selectedNode.getPath()[selectedNode.getPath().length-1].toString();
		}
		editRegKey(key);
    }

    private void btn_add_keyActionPerformed(ActionEvent evt) {
			// Check if this is a demo
    	if(main.m_demo) {
			JOptionPane.showMessageDialog(this, "Demo Version","Demo Applet", JOptionPane.ERROR_MESSAGE);
			return;
		}
    	String newvalname;
    	try {
			newvalname = JOptionPane.showInputDialog(
					this, 
					"Enter the registry key that you would like to add to " + treePathToString(selPath) + ":",
					"Adding registry key",
					JOptionPane.WARNING_MESSAGE);
			if(newvalname == null) {
				return;
			}
			// replaceAll removes every space, inside the name too, not just at the ends.
			String nvn = newvalname.replaceAll(" ",""); // Strip spaces
			if(nvn.length() == 0) {
				return;
			}

			// A leading '/' names the key from the root, so "/Net/Port" becomes "Net/Port".
			// Otherwise the folder prefix is added, so "Mode" under "AppData/" becomes
			// "AppData/Mode".
			if(nvn.charAt(0) == '/') {
				newvalname = nvn.substring(1);
			} else {
				newvalname = treePathToString(selPath) + nvn;
			}
			String newValue = JOptionPane.showInputDialog(
					this, 
					"Enter the value for " + newvalname + ":",
					"Adding registry key",
					JOptionPane.WARNING_MESSAGE);
			// Cancelling the value prompt writes nothing, but an empty value is written as given.
			if(newValue != null) {
				registry.writeRegistry(newvalname, newValue);
				updateRegTree();
			}
		} catch(NotLoggedInException e) {
			e.printStackTrace();
		} catch (NotYetConnectedException e) {
			e.printStackTrace();
		} catch(CommandTimeoutException e) {
			e.printStackTrace();
		}
    }

    private void btn_create_folderActionPerformed(ActionEvent evt) {
   	// Check if this is a demo
    	if(main.m_demo) {
			JOptionPane.showMessageDialog(this, "Demo Version","Demo Applet", JOptionPane.ERROR_MESSAGE);
			return;
		}
    	
    	String newvalname;
    	String comment;
    	try {
			newvalname = JOptionPane.showInputDialog(
					this, 
					"Enter the name of the folder that you would like to add to " + treePathToString(selPath) + ":",
					"Creating registry folder",
					JOptionPane.WARNING_MESSAGE);
			if(newvalname == null) {
				return;
			}
			newvalname = newvalname.replaceAll(" ",""); // Strip spaces
			if(newvalname.length() == 0) {
				return;
			}
			
			// The folder is made by writing a placeholder key named Comment inside it; under
			// "AppData/", the name "Logs" becomes "AppData/Logs/Comment".
			comment = "Comment"; // this is a dummy key value
			if(newvalname.charAt(0) == '/') {
				// Remove leading slash: the folder is named from the root, "/New" gives "New/Comment"
				comment = newvalname.substring(1) + "/" + comment;
			} else {
				comment = treePathToString(selPath) + newvalname + "/" +comment;
			}
			registry.writeRegistry(
					comment,
					"This is a placeholder.  You can change the value to be meaningful.");
			updateRegTree();
		} catch(NotLoggedInException e) {
			e.printStackTrace();
		} catch(NotYetConnectedException e) {
			e.printStackTrace();
		} catch(CommandTimeoutException t) {
			t.printStackTrace();
		}
    }

    /** Pops key editor window 
     * @param key the key that the user has selected 
     */
    private void editRegKey(String key) {
    	// Check if this is a demo
    	if(main.m_demo) {
			JOptionPane.showMessageDialog(this, "Demo Version","Demo Applet", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(key.equals("") || key == null) {
			return;
    	}

		// This is the same dynamic-key test as in btn_delete_keyActionPerformed; a name with no
		// '/' has its first character checked.
		char check_dynamic = key.charAt(key.lastIndexOf('/')+1);
    	if(check_dynamic == '$') {
    		JOptionPane.showMessageDialog(this, "Dynamic Keys are not editable.","Can not edit this key.",JOptionPane.INFORMATION_MESSAGE);
    		return;
    	}
    	try {
			// The current value is read first and offered as the prompt's initial text.
			String keyval = registry.readRegistry(key);
			String newVal = JOptionPane.showInputDialog(
					this, 
					"Edit Registry Key: ",
					keyval);
			// A null from the prompt means Cancel, so nothing is written; an empty string is still
			// written.
			if(newVal != null) {
				registry.writeRegistry(key,newVal);
				updateRegTree();
			}
    	} catch(NotLoggedInException e) {
    		e.printStackTrace();
    	} catch(NotYetConnectedException e) {
    		e.printStackTrace();
    	} catch(CommandTimeoutException e) {
    		e.printStackTrace();
    	}
	}
    
    /** Updates (refreshes) registry tree
     */
    private void updateRegTree() {
 		// The overlay stays up until onRegistryListReceived closes it, or until the listing
 		// fails. The listing is deferred with invokeLater, so selPath is read after pending
 		// events. A trailing slash is dropped, so "AppData/" is listed as "AppData".
 		main.m_details.setStatusText("Updating Registry Editor");
		main.m_blur.setVisibleWithLock(true,this);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
        		String lcPath = treePathToString(selPath);
       		 	if(lcPath.length() > 0) {
        			if (lcPath.lastIndexOf("/") == (lcPath.length() - 1))
	       				lcPath = lcPath.substring(0,lcPath.length()-1);
        		}
	        	try {
					registry.listRegistry(lcPath, true);
				} catch (NotYetConnectedException e) {
					e.printStackTrace();
					// On failure the overlay is closed here, since the reply handler that normally
					// closes it is never reached.
					closeWorking();
					JOptionPane.showMessageDialog(RegistryEditor.this, "The registry could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} catch (CommandTimeoutException e) {
					e.printStackTrace();
					closeWorking();
					JOptionPane.showMessageDialog(RegistryEditor.this, "The registry could not be read: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}
			} 
        } );
    }
    
    private void closeWorking() {
		// Hides the overlay raised with this panel as owner, the counterpart of each
		// setVisibleWithLock(true, this).
		main.m_blur.setVisibleWithLock(false,this);
    }
    
    /** Fired when a registry key is received from the jnior
     * 
     * @param e EventObject
     * @param key RegistryKey
     */
    public void onRegistryKeyReceived(EventObject e, RegistryKey key) {
    	
    }
	/** Fired when registry tree list is received from the jnior
	 * @param e EventObject
	 * @param path the registry path that was listed
	 * @param m_keys the entries under that path
	 */    
	@SuppressWarnings("unchecked")
    public void onRegistryListReceived(EventObject e, String path, String m_keys[]) {
		// Set before the path check, so even a discarded reply counts as a completed first load.
		loaded = true;
		String lcPath = treePathToString(selPath);
		String path_in = path;
		// Trailing slashes are stripped only when the text contains a '/'. "AppData/Sub/" becomes
		// "AppData/Sub", matching a reply path of "AppData/Sub".
		if(lcPath.indexOf("/") >= 0) {
			while(lcPath.charAt(lcPath.length()-1) == '/')		// Strip trailing slashes
				lcPath = lcPath.substring(0, lcPath.length()-1);
		}
		if(path_in.indexOf("/") >= 0) {
			while(path_in.charAt(path_in.length()-1) == '/')		// Strip trailing slashes
				path_in = path_in.substring(0, path_in.length()-1);
		}
		// A reply for a path other than the current selection is stale; it is dropped, but the
		// overlay is still closed.
		if(lcPath.trim().equals(path_in.trim()) == false) { 
			closeWorking();
			return;
		}
	
		DefaultMutableTreeNode lnode;
		try {
			lnode = new DefaultMutableTreeNode();
									
			DefaultListModel dlm = new DefaultListModel();
			// Sorting puts both the tree children and the list lines in natural String order.
			java.util.Arrays.sort(m_keys);
			// Read the contents of the jnior Registry
			DefaultMutableTreeNode node = null;
			// The first reply builds a root node "/" and installs its model; later replies fill
			// the picked node instead.
			if(jt == null) {
				lnode = new DefaultMutableTreeNode("/");
				jt = new JTree(lnode);
				DefaultTreeCellRenderer renderer = (javax.swing.tree.DefaultTreeCellRenderer) jt.getCellRenderer();
				renderer.setTextSelectionColor(Color.red);
				tree_registry.setModel(jt.getModel());
			} else if(selectedNode != null) {
				// A leaf cannot hold children, so its parent folder is refilled.
				if(selectedNode.getChildCount() == 0)
					selectedNode = (DefaultMutableTreeNode)selectedNode.getParent();
				lnode = selectedNode;
				
			} else {
				tree_registry.setSelectionRow(0);
				lnode = (DefaultMutableTreeNode)tree_registry.getModel().getRoot();
			}
			// cycle makes the old children be removed once, at the first key; an empty reply
			// leaves the existing children in place.
			int cycle = 0;
			RegistryRequest regsrq = new RegistryRequest();
		
			for(int mc=0;mc<m_keys.length;mc++) {
				node = new DefaultMutableTreeNode(m_keys[mc]);
				if(cycle == 0) {
					if(lnode != null)
						lnode.removeAllChildren();	
				}
				cycle = 1;
				
				// A name ending in '/' is a folder. Its "loading..." child gives it an expand
				// handle, and expanding it lists the folder and replaces the placeholder.
				if(m_keys[mc].charAt(m_keys[mc].length()-1) == '/') {
					node.add(new DefaultMutableTreeNode("loading..."));
				} else {									
					// The full name joins the raw reply path and the entry, so "AppData" and
					// "Mode" give "AppData/Mode", while at the root "Mode" stays "Mode".
					String kpath = path;
					if(kpath.length() > 0) 
						kpath += "/";
					kpath += m_keys[mc];
					regsrq.addKey(registry.getRegKey(kpath));
				}
				lnode.add(node);
			}
			// All leaf values are fetched in one batch request before the list is built.
			registry.readRegistry(regsrq, false,true);
			RegistryKey mk[] = regsrq.getAllKeys();
			for(int mc=0; mc<mk.length;mc++) {						
				// In demo mode, keys whose name contains "Slave" are left out of the list;
				// otherwise every key is shown.
				if(mk[mc].getKey().indexOf("Slave") < 0 || !main.m_demo)
					dlm.addElement(mk[mc].getKey()+" = "+mk[mc].getValue());
			}
			((DefaultTreeModel)tree_registry.getModel()).reload(lnode);
			// The list gets a fresh model, which drops any previous selection.
			lst_registry.setModel(dlm);
		}
		catch (NotYetConnectedException e1) {
			// Errors are only printed; tree changes already made remain, and the overlay is still
			// closed below.
			e1.printStackTrace();
		} catch (CommandTimeoutException e1) {
			e1.printStackTrace();
		}
		// Expanding the selected path shows the children just added.
		tree_registry.expandPath(selPath);
		closeWorking();
	}
    
    
    // the following are primary components
    private JTree tree_registry;	// tree view of registry
    private JList lst_registry;		// list view of registry 
    /**
     * Holds the tree on the left and the key list on the right.
     */
    private JSplitPane jSplitPane1;
    private JScrollPane scroll_panel_reg_tree;
    /**
     * Enabled only once a tree node is selected.
     */
    private JButton btn_add_key;	// button to add key
    /**
     * Enabled by a list selection; also reachable by double-clicking.
     */
    private JButton btn_edit_key;	// button to edit key
    private JButton btn_create_folder;	// button to add folder
    private JButton btn_delete_folder;	// button to delete folder
    /**
     * Enabled by a list selection.
     */
    private JButton btn_delete_key;	// button to delete key
    private JButton btn_registry_refresh;	// button to refresh the view
    private JScrollPane jScrollPane1;
    private JPanel jPanel3;
    /**
     * Right-aligned strip holding the buttons.
     */
    private JPanel jPanel7;
    // end of primary components
}
