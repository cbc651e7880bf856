package RalveTor;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class CancelKeyListener implements KeyListener
{
	public Jr310Main main = null;

	public void keyTyped( KeyEvent e ){}
	
	public void keyPressed( KeyEvent e )
	{
		// main must be assigned before any key event arrives, or Escape throws
		// NullPointerException.
		if ( ( e.getKeyCode() == KeyEvent.VK_ESCAPE ) )
		{
			main.m_clientCancel = true;
			main.close();
		}
   }

    public void keyReleased( KeyEvent e ){}
}
