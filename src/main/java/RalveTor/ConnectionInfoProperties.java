package RalveTor;

/**
 * Container of connection info properties for connection to remote resource.
 *
 */
public class ConnectionInfoProperties 
{
	/** Holds value of property host. */
    private String _host = null;
	
	/** Holds value of property port. */
    private int _port = 9200;
		
	/**
	 * The constructor always sets the port, so the 9200 field default is always replaced by the
	 * caller's value.
	 */
	public ConnectionInfoProperties( String host, int port )
	{
		setHost( host );
		setPort( port );
	}
	
	/**
	 * Setter for property host.
	 * @param host New value of property host.
	 */
	public void setHost(String host) 
	{
		// Stores null as an empty string, so getHost() never returns null.
		if ( host == null ) host = "";
		
		_host =  host;
	}
	
	/**
	 * Getter for property host.
	 * @return Value of property host.
	 */
	public String getHost() 
	{
		return _host;
	}
	
	/**
	 * Setter for property port.
	 * @param port New value of property port.
	 */
	public void setPort( int port ) 
	{
		// No range check; 0, negative or oversized values are kept as given.
		_port = port;
	}
	
	/**
	 * Getter for property port.
	 * @return Value of property port.
	 */
	public int getPort()
	{
		return _port;
	}
}
