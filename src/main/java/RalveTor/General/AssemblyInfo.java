package RalveTor.General;

/**
 * This class holds the version number of the application.
 * The version number is in the format MAJOR.MINOR.BUILD.REVISION
 **/
public class AssemblyInfo 
{
	//the version number in string format
	private static final String VERSION = "4."+"/*++*/10."+"/****/811."+"/*//*/1305";

	public static final int MAJOR = 4;
	public static final int MINOR = 10;
	public static final int BUILD = 811;
	public static final int REVISION = 1305;
	
	public static String getVersion()
	{
		// Built from the four int constants rather than VERSION, so it returns "4.10.811.1305".
		return MAJOR+"."+MINOR+"."+BUILD+"."+REVISION;
	}
}
