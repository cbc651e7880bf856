/*
 * Hosts a Jr310Main panel inside an applet and ties its connection to the applet lifecycle. init
 * lays the panel out. start reads the page host and the port, codeBase and demo parameters, then
 * configures and starts the connection on the event thread. stop closes the connection.
 */
package RalveTor;

import JniorProtocol.Helpers.Debug.Debug;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.EventQueue;

import javax.swing.JApplet;
import javax.swing.JFrame;

public class Applet extends JApplet
{
	private Jr310Main m_main = new Jr310Main();

	public Applet()
	{
	}

	public void init()
	{
		Debug.log( "APPLET INITED" );

		initComponents();

		Container  pane = new JFrame().getContentPane();
		add( pane, BorderLayout.CENTER );
		pane.setLayout( new BorderLayout() );
		pane.add( m_main, BorderLayout.CENTER );
	}
	
	public void start()
	{
		Debug.log( "APPLET STARTED" );

		try
		{
			EventQueue.invokeLater(new Runnable()
				{
					public void run()
					{
						// The host comes from the page's document base. The port stays 0 when no
						// "port" parameter is given, and a non-numeric value makes parseInt throw
						// here on the event thread, outside the try around invokeLater.
						String host = getDocumentBase().getHost();
						int    port = 0;
			
						if ( getParameter( "port" ) != null )
						{
							port = Integer.parseInt( getParameter( "port" ) );
						}
						
						Debug.log( "Port: " + port );
						
						String codebase = getParameter( "codeBase" );
						
						if ( codebase == null )
						{
							codebase = getCodeBase().toString();
						}
						
						Debug.log( "CodeBase: " + codebase );

						// Any value of the demo parameter, even an empty one, turns demo mode on.
						if ( getParameter( "demo" ) != null )
						{
							m_main.m_demo = true;
						}
						
						// Host, port and codebase are all set before startConnection so the
						// connection starts with this page's values.
						m_main.setConnection( host, port );
						m_main.setCodebase( codebase );
						m_main.startConnection();
					}
				} );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		} 
	}
	
	public void stop()
	{
		Debug.log( "APPLET STOPED" );
		m_main.close();
	}
		
	public void destroy()
	{
		Debug.log( "APPLET DESTROYED" );
	}

	public void setSize( int width, int height )
	{
		Debug.log( "New size [" + width + "," + height + "]" );
		super.setSize( width, height );
		repaint();
		validate();
	}
	
	private void initComponents(){}
}
