package talbevel.siteminder.javaagent;

/** 
 * This class defines a session. A session includes information about the
 * the user, the timeouts, and the server start and lastest times.
 */
public class SessionDef 
{
		/** The status code returned by the policy server.  */
		public int reason = 0;
		/** The idle timeout. */
		public int idleTimeout = -1;
		/** The session timeout. */
		public int maxTimeout = -1;
		/** The current server time. */
		public int currentServerTime = -1;
		/** The session start time. */
		public int sessionStartTime = -1;
		/** The session last active time.  */
		public int sessionLastTime = -1;
		/** The session id. */
		public String id = "";   //$NON-NLS-1$
		/** The session spec. */
		public String spec = "";     //$NON-NLS-1$
		
		public SessionDef()
		{}
}
