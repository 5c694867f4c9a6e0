/*
 * Tests each AgentAPI call against the policy in stubs/smagentapi/policy.conf and the host
 * settings in examples/smhost.conf. Before each test, connect fills an InitDef from the file and
 * initializes the shared api, and after each test disconnect ends the connection. Most tests first
 * log in through the login helper, which fills the shared realm, session and attrs fields, and
 * then pass those same objects to the call under test. Each test checks the return codes and
 * filled-in fields for the accepted, refused and error cases.
 */
package talbevel.siteminder.javaagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests each AgentAPI call through smjavaagentapi and the stand-in, on stubs/smagentapi/policy.conf
 * and examples/smhost.conf.
 */
public class AgentAPITest
{
	/**
	 * JUnit builds a new instance for each test method, so these fixtures start empty every time,
	 * and state left by one test never reaches another.
	 */
	private AgentAPI api = new AgentAPI();
	private ResourceContextDef get = new ResourceContextDef("agent1", "localhost", "/protected/index.html", "GET");
	private RealmDef realm = new RealmDef();
	private SessionDef session = new SessionDef();
	private AttributeList attrs = new AttributeList();

	/** Connects with the sample host configuration. */
	@Before
	public void connect()
	{
		InitDef init = new InitDef();
		assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent1", "examples/smhost.conf"));
		assertEquals(AgentAPI.SUCCESS, api.init(init));
	}

	/** Ends the connection. */
	@After
	public void disconnect()
	{
		api.unInit();
	}

	/** Logs the user in on the realm that protects the resource of get. */
	private int login(String name, String password)
	{
		// Login needs the realm that isProtected fills in, so the helper fails the test at once if
		// the resource is not protected.
		assertEquals(AgentAPI.YES, api.isProtected(get.resource, get, realm));
		return api.login("", get, realm, new UserCredentials(name, password), session, attrs);
	}

	/** Returns the value of the attribute at index i as a string. */
	private static String value(AttributeList list, int i)
	{
		// The attribute value is a byte array, decoded here with the platform default charset.
		return new String(list.getAttributeAt(i).value);
	}

	@Test
	public void getConfigFillsInitAndInitChecksTheSecret()
	{
		InitDef init = new InitDef();
		assertEquals(AgentAPI.SUCCESS, api.getConfig(init, "agent1", "examples/smhost.conf"));
		assertEquals("javaagent1", init.getHostName());
		assertEquals(44442, init.getServerAt(0).authenticationPort);
		// A separate, unconnected AgentAPI gets the right host name and the same server entry but
		// a different secret, so a refusal can only come from the secret.
		assertEquals(AgentAPI.FAILURE, new AgentAPI().init(new InitDef("javaagent1", "wrong", false, init.getServerAt(0))));
		assertEquals(AgentAPI.FAILURE, api.getConfig(new InitDef(), "agent1", "examples/missing.conf"));
	}

	@Test
	public void isProtectedTakesTheLongestPrefix()
	{
		// The deeper admin path resolves to realm-2, and the plain page resolves to realm-1
		// through the same RealmDef, so the most specific matching prefix wins and each call
		// overwrites the realm fields.
		assertEquals(AgentAPI.YES, api.isProtected("/protected/admin/users", get, realm));
		assertEquals("realm-2", realm.oid);
		assertEquals("Admin", realm.name);
		assertEquals("/login.fcc", realm.formLocation);
		// The credential field is a bit mask, here form-required ORed with basic.
		assertEquals(AgentAPI.CRED_FORMREQUIRED | AgentAPI.CRED_BASIC, realm.credentials);
		assertEquals(AgentAPI.YES, api.isProtected("/protected/index.html", get, realm));
		assertEquals("realm-1", realm.oid);
		assertEquals(AgentAPI.NO, api.isProtected("/public/index.html", get, new RealmDef()));
	}

	@Test
	public void loginOpensSessionRefusesOrChallenges()
	{
		assertEquals(AgentAPI.YES, login("alice", "alicepw"));
		assertFalse(session.id.isEmpty() || session.spec.isEmpty());
		assertEquals(3600, session.idleTimeout);
		assertEquals(AgentAPI.ATTR_USERDN, attrs.getAttributeAt(0).id);
		assertEquals("uid=alice,ou=people,o=example", value(attrs, 0));
		assertEquals(AgentAPI.NO, login("alice", "bobpw"));
		// Empty credentials carry no name, password or certificate, so login asks for credentials
		// rather than refusing them.
		assertEquals(AgentAPI.CHALLENGE, api.login("", get, realm, new UserCredentials(), new SessionDef(), attrs));
		UserCredentials certificate = new UserCredentials();
		// Only the certificate DN is set, and no password is given, yet login opens a second
		// session whose spec differs from alice's.
		certificate.certUserDN = "uid=bob,ou=people,o=example";
		SessionDef other = new SessionDef();
		assertEquals(AgentAPI.YES, api.login("", get, realm, certificate, other, attrs));
		assertFalse(other.spec.equals(session.spec));
	}

	@Test
	public void authorizeFollowsAllowLinesUntilLogout()
	{
		assertEquals(AgentAPI.YES, login("bob", "bobpw"));
		assertEquals(AgentAPI.YES, api.authorize("", session.spec, get, realm, session, attrs));
		ResourceContextDef post = new ResourceContextDef("agent1", "localhost", get.resource, "POST");
		// The same session is allowed GET but refused POST on the same resource.
		assertEquals(AgentAPI.NO, api.authorize("", session.spec, post, realm, session, attrs));
		assertEquals(AgentAPI.SUCCESS, api.logout("", session));
		// After logout the old spec no longer authorizes, and a second logout fails because the
		// session is already closed.
		assertEquals(AgentAPI.NO, api.authorize("", session.spec, get, realm, session, attrs));
		assertEquals(AgentAPI.FAILURE, api.logout("", session));
	}

	@Test
	public void auditAppendsItsLine() throws Exception
	{
		login("alice", "alicepw");
		assertEquals(AgentAPI.SUCCESS, api.audit("uid=alice", "GET", get, realm, session));
		List<String> lines = Files.readAllLines(Paths.get("target/audit.log"));
		// Fields are tab separated; only the end of the line is compared: user, action, agent,
		// resource, realm oid and session id.
		assertTrue(lines.get(lines.size() - 1).endsWith("\tuid=alice\tGET\tagent1\t/protected/index.html\trealm-1\t" + session.id));
	}

	@Test
	public void updateAttributesReplacesById()
	{
		login("alice", "alicepw");
		AttributeList in = new AttributeList(), out = new AttributeList();
		in.addAttribute(500, 0, 0, "color", "red".getBytes());
		in.addAttribute(501, 0, 0, "size", "small".getBytes());
		// This third entry reuses id 500, so it replaces the red color and leaves two attributes,
		// with blue first.
		in.addAttribute(500, 0, 0, "color", "blue".getBytes());
		assertEquals(AgentAPI.SUCCESS, api.updateAttributes("", session.spec, get, realm, session, in, out));
		assertEquals(2, out.getAttributeCount());
		assertEquals("blue", value(out, 0));
		assertEquals("color", out.getAttributeAt(0).oid);
		// An empty spec and a fresh SessionDef name no open session, so the update fails.
		assertEquals(AgentAPI.FAILURE, api.updateAttributes("", "", get, realm, new SessionDef(), in, out));
	}

	@Test
	public void doManagementHandsCommandsOutOnce()
	{
		ManagementContextDef commands = new ManagementContextDef(ManagementContextDef.MANAGEMENT_GET_AGENT_COMMANDS, "");
		assertEquals(AgentAPI.SUCCESS, api.doManagement(commands, attrs));
		assertEquals(1, attrs.getAttributeAt(0).id);
		assertEquals("flush-cache", value(attrs, 0));
		AttributeList again = new AttributeList();
		// The commands are handed out only once: the second request still succeeds but returns an
		// empty list.
		assertEquals(AgentAPI.SUCCESS, api.doManagement(commands, again));
		assertEquals(0, again.getAttributeCount());
		// Management type 2 is not handled, so the call fails.
		assertEquals(AgentAPI.FAILURE, api.doManagement(new ManagementContextDef(2, ""), attrs));
	}

	@Test
	public void transactFlushesSessions()
	{
		login("alice", "alicepw");
		// Flushing bob leaves alice's session usable, while flushing all users ends it, and an
		// unknown code such as 199 fails.
		assertEquals(AgentAPI.SUCCESS, api.transact(AgentAPI.CACHE_FLUSH_THIS_USER, new BinaryBuffer("uid=bob,ou=people,o=example".getBytes())));
		assertEquals(AgentAPI.YES, api.authorize("", session.spec, get, realm, session, attrs));
		assertEquals(AgentAPI.SUCCESS, api.transact(AgentAPI.CACHE_FLUSH_ALL_USERS, new BinaryBuffer(new byte[0])));
		assertEquals(AgentAPI.NO, api.authorize("", session.spec, get, realm, session, attrs));
		assertEquals(AgentAPI.FAILURE, api.transact(199, new BinaryBuffer(new byte[0])));
	}

	@Test
	public void transactRefusesBuffersOverTheLimit()
	{
		int max = api.getMaxTransactBufSize();
		// A buffer of exactly the maximum size is accepted, and one byte more is refused.
		assertEquals(AgentAPI.SUCCESS, api.transact(AgentAPI.AGENT_KEY_UPDATE_NEXT, new BinaryBuffer(new byte[max])));
		assertEquals(AgentAPI.FAILURE, api.transact(AgentAPI.AGENT_KEY_UPDATE_NEXT, new BinaryBuffer(new byte[max + 1])));
	}

	@Test
	public void tunnelCallsTheServiceLibrary()
	{
		// The request names a shared library, a function in it, a parameter and input data. The
		// reply is a status message that mentions the parameter, followed by the data in upper
		// case.
		TunnelServiceRequest request = new TunnelServiceRequest("target/libsmsampleservice.so", "upperCase", "p1", "abc".getBytes());
		assertEquals(AgentAPI.SUCCESS, api.tunnel((short) 0, "agent1", "localhost", get, request, attrs));
		assertEquals(AgentAPI.ATTR_STATUS_MESSAGE, attrs.getAttributeAt(0).id);
		assertTrue(value(attrs, 0).contains("p1"));
		assertEquals(AgentAPI.ATTR_SERVICE_DATA, attrs.getAttributeAt(1).id);
		assertEquals("ABC", value(attrs, 1));
		AttributeList error = new AttributeList();
		// The same request with a function name the library lacks must fail, and the error message
		// names that function.
		request.function = "missing";
		assertEquals(AgentAPI.FAILURE, api.tunnel((short) 0, "agent1", "localhost", get, request, error));
		assertTrue(value(error, 0).contains("missing"));
		// Data one byte over the tunnel limit must also make tunnel fail.
		request.data = new byte[api.getMaxTunnelBufSize() + 1];
		assertEquals(AgentAPI.FAILURE, api.tunnel((short) 0, "agent1", "localhost", get, request, error));
	}

	@Test
	public void makeCertificateHashIsSha1() throws Exception
	{
		byte[] cert = "certificate".getBytes();
		BinaryBuffer hash = new BinaryBuffer();
		assertEquals(AgentAPI.SUCCESS, api.makeCertificateHash(new BinaryBuffer(cert), hash));
		// The hash must match the JDK's SHA-1 digest of the same bytes, and an empty certificate
		// must be refused.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(cert), hash.buff);
		assertEquals(AgentAPI.FAILURE, api.makeCertificateHash(new BinaryBuffer(new byte[0]), hash));
	}

	@Test
	public void unInitEndsTheHandle()
	{
		int ended = api.handle;
		assertEquals(AgentAPI.SUCCESS, api.unInit());
		assertEquals(AgentAPI.NOCONNECTION, api.login("", get, realm, new UserCredentials("alice", "alicepw"), session, attrs));
		assertEquals(AgentAPI.NOCONNECTION, api.unInit());
		// The old handle number is put back after unInit, and calls must still report no
		// connection, so reusing a closed handle number does not revive the session.
		api.handle = ended;
		assertEquals(AgentAPI.NOCONNECTION, api.isProtected(get.resource, get, realm));
	}
}
