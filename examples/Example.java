/*
 * Runs one agent session against examples/smhost.conf and prints each return code: it fills an
 * InitDef from the file, connects with it, finds the realm that protects the resource, logs in,
 * authorizes a GET, logs out and disconnects. Later calls read the realm, session and attribute
 * objects that earlier calls fill in, so the calls must stay in this order.
 */
import talbevel.siteminder.javaagent.AgentAPI;
import talbevel.siteminder.javaagent.AttributeList;
import talbevel.siteminder.javaagent.InitDef;
import talbevel.siteminder.javaagent.RealmDef;
import talbevel.siteminder.javaagent.ResourceContextDef;
import talbevel.siteminder.javaagent.SessionDef;
import talbevel.siteminder.javaagent.UserCredentials;

/**
 * Connects with examples/smhost.conf, then logs the user in and authorizes a GET of the resource:
 * Example [userName password resource], by default alice alicepw /protected/index.html.
 */
public class Example
{
	/** Prints the result of each call. */
	public static void main(String[] args)
	{
		// Any argument count other than exactly three uses all three defaults, so partial
		// arguments are ignored.
		String[] given = args.length == 3 ? args : new String[] { "alice", "alicepw", "/protected/index.html" };
		AgentAPI api = new AgentAPI();
		InitDef init = new InitDef();
		ResourceContextDef resource = new ResourceContextDef("agent1", "localhost", given[2], "GET");
		RealmDef realm = new RealmDef();
		SessionDef session = new SessionDef();
		AttributeList attributes = new AttributeList();
		System.out.println("getConfig: " + api.getConfig(init, "agent1", "examples/smhost.conf"));
		System.out.println("init: " + api.init(init));
		System.out.println("isProtected: " + api.isProtected(given[2], resource, realm) + ", realm " + realm.name);
		System.out.println("login: " + api.login("", resource, realm, new UserCredentials(given[0], given[1]), session, attributes)
			+ ", session " + session.id);
		// The session spec that login filled in is passed back here as the session token.
		System.out.println("authorize: " + api.authorize("", session.spec, resource, realm, session, attributes));
		System.out.println("logout: " + api.logout("", session));
		System.out.println("unInit: " + api.unInit());
	}
}
