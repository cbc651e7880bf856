package RalveTor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTabbedPane;

class CancelKeyListener implements KeyListener
{
	public JTabbedPane tabs = null;

	public void keyTyped( KeyEvent e ){}
	
	public void keyPressed( KeyEvent e )
	{
		// tabs must be assigned before any key event arrives, or Escape throws
		// NullPointerException. Escape cancels the selected tab's connection.
		Jr310Main main = (Jr310Main)tabs.getSelectedComponent();
		if ( ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) && main != null )
		{
			main.m_clientCancel = true;
			main.close();
		}
   }

    public void keyReleased( KeyEvent e ){}
}
