/*
 * Talks to the game server and to a lobby over HTTP POST, where every request and reply is a set
 * of key=value lines that encode and decode turn into Hashtables and back. Calls made in the
 * foreground go through call and sendCommand. These number each request with msgid and turn a
 * transport failure or an err entry into a SyncException. Sending queued messages, polling and the
 * challenge timeout are scheduled instead as LicenseTask jobs on one shared Timer, and those jobs
 * reach the private state through the static accessors at the end. Register or login must come
 * first, since they set the lobby url and login sets the user name that the lobby calls use.
 * Logout cancels the timer, and a cancelled Timer can't be used again.
 */
package gps;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * The game server's client: the licence check, the high-score table, the lobby and the messages
 * between two players. Requests and replies are lines of key=value; a value may be a CDATA section
 * spanning lines. Messages for this user are polled on the timer from login until logout.
 */
public final class LicenseChecker
{
	/** The game server; the lobby browser that LobbyScreen names stands on the same host. */
	static final String SERVER = "http://lobby-a.example:8080/mtm/";

	private final MIDlet midlet;
	/**
	 * Receives challenges, answers, messages and connection failures. While it is null,
	 * showGameMessage keeps only the text of the latest message, in savedMessage.
	 */
	private SyncListener listener = null;
	/**
	 * One timer thread runs the background jobs. Once logout cancels it, any further schedule call
	 * throws IllegalStateException.
	 */
	private final Timer timer = new Timer();
	/**
	 * Non-null while polling is on. Login checks it so it doesn't start a second poll, and logout
	 * clears it so that a later connection error doesn't restart polling.
	 */
	private TimerTask endpointTask = null;
	private LicenseTask pollTask = null;
	/**
	 * The timeout job of the pending challenge, cancelled by endChallenge. It is set under
	 * taskLock together with challengeId and challenged.
	 */
	private LicenseTask task = null;
	private final Object taskLock = new Object();
	private String url = null;
	private boolean urlSent = false;
	private String userName = null;
	private boolean checking = false;
	/**
	 * Incremented before each request in sendCommand, so the first request carries msgid=1.
	 */
	private long messageId = 0;
	private String savedMessage = null;
	private Vector outgoing = null;
	/**
	 * Id of the pending challenge, which is its send time in ms, or 0 when no challenge is
	 * pending. runJob acts only when the id it gets matches this one.
	 */
	private long challengeId = 0;
	private String challenged = null;
	Hashtable lastResponse = null;
	/**
	 * Delay in ms passed to the listener after a connection error.
	 */
	long endpointDelay = 5000;

	public LicenseChecker(MIDlet midlet, boolean flag)
	{
		this.midlet = midlet;
	}

	public final void setListener(SyncListener listener)
	{
		this.listener = listener;
	}

	/**
	 * True only when the licence endpoint answers yes; any error or other answer is false.
	 */
	public final boolean isValid()
	{
		// The MIDlet's name goes out as un. A failed request, a status other than 200 or a reply
		// without valid=yes all give false, since every exception is caught here.
		try
		{
			Hashtable reply = (Hashtable) requestValue(SERVER + "license", midlet.getAppProperty("MIDlet-Name"));
			return "yes".equals(reply.get("valid"));
		}
		catch(Exception exc)
		{
			return false;
		}
	}

	public final Hashtable fetchHighScores(String user, String gameId, String version) throws SyncException
	{
		Hashtable params = new Hashtable();
		params.put("gameid", gameId);
		params.put("version", version);
		Hashtable reply = call("hs", params, user, true);
		// Adds the scores as one Vector under hs, built from hs0 up to hs(count-1). The flat
		// entries stay in the table, so count=2 adds a two-element Vector beside hs0 and hs1.
		reply.put("hs", listOf(reply, "hs"));
		return reply;
	}

	public final Vector submitHighScore(String gameId, int score, String name) throws SyncException
	{
		Hashtable params = new Hashtable();
		params.put("gameid", gameId);
		params.put("score", Integer.toString(score));
		// Goes to the game server with the name as un, and returns the reply's hs0 to hs(count-1)
		// entries as a Vector.
		return listOf(call("addhs", params, name, true), "hs");
	}

	public final Hashtable browseLobbies(String browserUrl) throws SyncException
	{
		try
		{
			// The lobby browser gets an empty request, and its reply is returned as decoded,
			// without the err check that call makes.
			return post(browserUrl, new Hashtable());
		}
		catch(IOException exc)
		{
			throw new SyncException("NETWORK " + exc.getMessage());
		}
	}

	public final void register(String lobbyUrl, String user, String password, String device) throws SyncException
	{
		// The url is kept even when registration fails, so later lobby calls still go to it.
		this.url = lobbyUrl;
		Hashtable params = new Hashtable();
		params.put("device", device);
		call("register", params, user, password, false);
	}

	/**
	 * On success the poll for messages starts and runs until logout.
	 */
	public final void login(String lobbyUrl, String user, String password) throws SyncException
	{
		this.url = lobbyUrl;
		// call throws on a network error or an err reply, so userName is set and polling starts
		// only after a login succeeds.
		call("login", new Hashtable(), user, password, false);
		userName = user;
		if(endpointTask == null)
		{
			startPolling();
		}
	}

	public final void joinLobby() throws SyncException
	{
		call("join", new Hashtable(), userName, false);
	}

	public final void leaveLobby() throws SyncException
	{
		call("leave", new Hashtable(), userName, false);
	}

	public final void logout() throws SyncException
	{
		// endpointTask is cleared first so that handleConnectionError won't schedule a new poll.
		// Cancelling the timer drops the scheduled jobs, such as the poll and a challenge timeout,
		// so a later queue call fails with NETWORK logged off. The logout request itself is sent
		// directly, not on the timer.
		endpointTask = null;
		timer.cancel();
		call("logout", new Hashtable(), userName, false);
	}

	public final int getUserCount(int type, String filter) throws SyncException
	{
		// Reads the count entry of a users reply. A missing or non-numeric count throws
		// NumberFormatException.
		return Integer.parseInt((String) call("users", new Hashtable(), userName, false).get("count"));
	}

	public final Vector getUsers(int type, int max, String filter) throws SyncException
	{
		// Returns user0 up to user(count-1) from the same users request.
		return listOf(call("users", new Hashtable(), userName, false), "user");
	}

	/**
	 * Returns the request id. Unanswered after timeout ms, the challenge is withdrawn and the
	 * listener gets challengeAnswered(time, name, false, null).
	 */
	public final long sendChallenge(String name, int timeout, Hashtable extra) throws SyncException
	{
		long id = System.currentTimeMillis();
		// The id, the name and the timeout job are set together under taskLock, so an answer or a
		// cancel handled on another thread sees all three as one change.
		synchronized(taskLock)
		{
			challengeId = id;
			challenged = name;
			task = new LicenseTask(this, 2, null, null, null, id, name, null);
			timer.schedule(task, timeout);
		}
		// The challenge message is queued after the lock is released, and it goes out on the timer
		// thread.
		queue(name, "challenge", "");
		return id;
	}

	public final void cancelChallenge(long id) throws SyncException
	{
		// An id that is no longer pending does nothing.
		runJob(id);
	}

	public final void respondToChallenge(String name, boolean accept) throws SyncException
	{
		queue(name, accept ? "accept" : "decline", "");
	}

	public final void sendMessage(String type, Hashtable message) throws SyncException
	{
		// The recipient and the text come from the to and msg entries, and the type, such as
		// gamemsg, is passed on its own.
		queue((String) message.get("to"), type, (String) message.get("msg"));
	}

	/**
	 * Records a finished match; the request goes out in the background.
	 */
	public final void submitScore(String gameId, String user, int rounds, int seconds, int points, int stamp) throws SyncException
	{
		Hashtable params = new Hashtable();
		params.put("cmd", "result");
		params.put("gameid", gameId);
		params.put("un", user);
		// For example, 3 rounds, 120 s, 4500 points and stamp 7 give result=3 120 4500 7.
		params.put("result", rounds + " " + seconds + " " + points + " " + stamp);
		// Runs at once on the timer thread. The caller returns before the request is made and is
		// not told of a failure.
		timer.schedule(new LicenseTask(this, 3, null, null, null, 0, null, params), 0);
	}

	// ---- the work of the timer tasks ----

	final Object requestValue(String endpoint, String value) throws IOException
	{
		Hashtable params = new Hashtable();
		// A null value is sent as an empty un.
		params.put("un", value == null ? "" : value);
		return post(endpoint, params);
	}

	final void sendParams(Hashtable params) throws IOException
	{
		post(url, params);
	}

	/**
	 * One request to the lobby (or, with toServer, to the game server itself), numbered by msgid.
	 */
	final Hashtable sendCommand(String cmd, Hashtable params, String user, String password, boolean toServer) throws IOException
	{
		// The caller's table is changed in place: cmd, un, pw and msgid are added to it.
		params.put("cmd", cmd);
		if(user != null)
		{
			params.put("un", user);
		}
		// The empty password that the shorter call form passes leaves pw out of the request.
		if(password.length() > 0)
		{
			params.put("pw", password);
		}
		params.put("msgid", Long.toString(++messageId));
		// With toServer set, the request goes to the highscores endpoint under SERVER. Otherwise
		// it goes to the lobby url, which is still null before register or login.
		return post(toServer ? SERVER + "highscores" : url, params);
	}

	/**
	 * Withdraws the pending challenge with this id, if it is still pending.
	 */
	final void runJob(long id) throws SyncException
	{
		synchronized(taskLock)
		{
			// The id is compared under the lock, so a challenge whose id endChallenge has already
			// reset to 0 is not withdrawn a second time.
			if(id != challengeId)
			{
				return;
			}
			endChallenge(this);
		}
		// Only the withdraw message is sent outside the lock. challenged still names the withdrawn
		// player, because endChallenge leaves that field set.
		queue(challenged, "withdraw", "");
	}

	final void jobFinished(long id, int status)
	{
		// The id and the status are not read. The listener is told that the challenged player did
		// not accept, with the current time.
		if(listener != null)
		{
			listener.challengeAnswered(System.currentTimeMillis(), challenged, false, null);
		}
	}

	/**
	 * Stops the poll, tells the listener, and polls again after endpointDelay.
	 */
	final void handleConnectionError()
	{
		// Cancelling the repeating poll stops further requests that would fail the same way.
		if(pollTask != null)
		{
			pollTask.cancel();
		}
		if(listener != null)
		{
			listener.connectionFailed(endpointDelay, 0);
		}
		// Only while polling is on, that is, not after logout, does a restarting task become
		// endpointTask and a LicenseTask of kind 6 get scheduled at once.
		if(endpointTask != null)
		{
			endpointTask = new TimerTask()
			{
				public final void run()
				{
					startPolling();
				}
			};
			timer.schedule(new LicenseTask(this, 6, null, null, null, 0, null, null), 0);
		}
	}

	private final void startPolling()
	{
		// The poll takes the user name and the lobby url as they are at this moment. It runs at
		// once and then every 500 ms.
		pollTask = new LicenseTask(this, 4, userName, url, null, 0, null, null);
		endpointTask = pollTask;
		timer.schedule(pollTask, 0, 500);
	}

	private final void queue(String to, String type, String text) throws SyncException
	{
		Hashtable message = new Hashtable();
		message.put("to", to);
		message.put("type", type);
		message.put("msg", text == null ? "" : text);
		// The outgoing Vector is created and filled under the instance lock, and the accessors let
		// a timer job read or replace it.
		synchronized(this)
		{
			if(outgoing == null)
			{
				outgoing = new Vector();
			}
			outgoing.addElement(message);
		}
		try
		{
			// Each queued message schedules its own LicenseTask of kind 5, which runs on the timer
			// thread.
			timer.schedule(new LicenseTask(this, 5, null, null, null, 0, null, null), 0);
		}
		catch(IllegalStateException exc)
		{
			// Once logout has cancelled the timer, schedule throws IllegalStateException. It is
			// turned into a SyncException so that queueing after logout fails like a network
			// error.
			throw new SyncException("NETWORK logged off");
		}
	}

	private final Hashtable call(String cmd, Hashtable params, String user, boolean toServer) throws SyncException
	{
		return call(cmd, params, user, "", toServer);
	}

	private final Hashtable call(String cmd, Hashtable params, String user, String password, boolean toServer) throws SyncException
	{
		Hashtable reply;
		try
		{
			reply = sendCommand(cmd, params, user, password, toServer);
		}
		catch(IOException exc)
		{
			// Every network failure gets the NETWORK prefix, for example NETWORK HTTP 500 for a
			// reply from post whose status isn't 200.
			throw new SyncException("NETWORK " + exc.getMessage());
		}
		// An err entry in an otherwise good reply becomes a SyncException that carries the
		// server's text.
		if(reply.get("err") != null)
		{
			throw new SyncException((String) reply.get("err"));
		}
		return reply;
	}

	private static final Vector listOf(Hashtable reply, String key)
	{
		Vector list = new Vector();
		// Entries are named key plus index: count=3 with key user gives user0, user1 and user2. An
		// absent entry adds null, and count 0 gives an empty Vector.
		int count = Integer.parseInt((String) reply.get("count"));
		for(int i = 0; i < count; i++)
		{
			list.addElement(reply.get(key + i));
		}
		return list;
	}

	private static final Hashtable post(String address, Hashtable params) throws IOException
	{
		HttpConnection connection = null;
		try
		{
			connection = (HttpConnection) Connector.open(address);
			connection.setRequestMethod(HttpConnection.POST);
			// The body is the encoded table in UTF-8, and it is written before the response code
			// is read.
			byte[] body = encode(params).getBytes("UTF-8");
			OutputStream out = connection.openOutputStream();
			out.write(body);
			out.close();
			if(connection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The reply is read one byte at a time until the end of the stream, then decoded from
			// UTF-8 as a whole, so multi-byte characters are not split.
			for(int b = in.read(); b != -1; b = in.read())
			{
				bytes.write(b);
			}
			in.close();
			return decode(new String(bytes.toByteArray(), "UTF-8"));
		}
		catch(IOException exc)
		{
			// IOExceptions pass through unchanged and any other exception is wrapped in one, so
			// callers only handle IOException.
			throw exc;
		}
		catch(Exception exc)
		{
			throw new IOException(exc.toString());
		}
		finally
		{
			// Closing in finally releases the connection whether the request succeeded or failed.
			if(connection != null)
			{
				connection.close();
			}
		}
	}

	/**
	 * One key=value line per entry; the game server's stand-in speaks the same format.
	 */
	public static final String encode(Hashtable params)
	{
		StringBuffer text = new StringBuffer();
		// The lines come in the Hashtable's enumeration order, which is unspecified. A value that
		// holds a newline spans lines, and decode reads it back whole only if it is a CDATA
		// section.
		for(Enumeration keys = params.keys(); keys.hasMoreElements(); )
		{
			Object key = keys.nextElement();
			text.append(key).append('=').append(params.get(key)).append('\n');
		}
		return text.toString();
	}

	public static final Hashtable decode(String text)
	{
		Hashtable params = new Hashtable();
		// Each pass reads a key up to the next =, then its value up to the end of the line, or
		// through ]]> when the value opens a CDATA section. The CDATA markers stay in the value.
		int pos = 0;
		while(pos < text.length())
		{
			int eq = text.indexOf('=', pos);
			if(eq == -1)
			{
				break;
			}
			// For example, a=1 followed by a newline gives the value 1, while b=<![CDATA[x, a
			// newline, then y]]> gives b the whole section, markers and newline included.
			int end = text.startsWith("<![CDATA[", eq + 1) ? text.indexOf("]]>", eq) + 3 : text.indexOf('\n', eq);
			// Either search may return -1, which makes end -1 or 2. Both are below eq, so the
			// value then runs to the end of the text.
			if(end < eq)
			{
				end = text.length();
			}
			params.put(text.substring(pos, eq), text.substring(eq + 1, end));
			// The next key starts after the newline that ends this value. With no newline left,
			// indexOf gives -1, pos becomes 0 and the loop stops.
			pos = text.indexOf('\n', end) + 1;
			if(pos == 0)
			{
				break;
			}
		}
		return params;
	}

	/**
	 * Writes the queued messages, one "to type text" line each, tab-separated.
	 */
	static final void writeMessages(DataOutputStream out, Vector messages) throws IOException
	{
		for(int i = 0; i < messages.size(); i++)
		{
			Hashtable message = (Hashtable) messages.elementAt(i);
			// A message to zoe of type gamemsg with text 3 is written as zoe, tab, gamemsg, tab, 3
			// and a newline.
			out.write((message.get("to") + "\t" + message.get("type") + "\t" + message.get("msg") + "\n").getBytes("UTF-8"));
		}
	}

	/**
	 * Hands a message relayed by the server to the listener by its type.
	 */
	static final void showGameMessage(LicenseChecker c, Hashtable result)
	{
		String from = (String) result.get("from");
		String type = (String) result.get("type");
		// With no listener set, only the text is kept, replacing any earlier one, and the sender
		// and type are lost.
		if(c.listener == null)
		{
			c.savedMessage = (String) result.get("msg");
			return;
		}
		if(type.equals("challenge"))
		{
			// An incoming challenge reaches the listener with an empty second argument.
			c.listener.challengeReceived(from, "");
		}
		else if(type.equals("withdraw"))
		{
			c.listener.challengeWithdrawn(from);
		}
		else if(type.equals("accept") || type.equals("decline"))
		{
			// An answer from the player this side challenged ends the pending challenge and
			// cancels its timeout. An answer from anyone else leaves the challenge pending, but
			// the listener is still told.
			synchronized(c.taskLock)
			{
				if(from.equals(c.challenged))
				{
					endChallenge(c);
				}
			}
			c.listener.challengeAnswered(System.currentTimeMillis(), from, type.equals("accept"), null);
		}
		else
		{
			// Any other type, such as gamemsg, is passed on with only its text, under msg.
			Hashtable settings = new Hashtable();
			settings.put("msg", result.get("msg"));
			c.listener.messageReceived(type, settings);
		}
	}

	/**
	 * A game message that came before any listener is passed on once one is set.
	 */
	static final void appendSavedMessage(LicenseChecker c, SyncListener listener)
	{
		// The saved text is handed on under the type gamemsg, whatever type it arrived with.
		if(listener != null)
		{
			Hashtable settings = new Hashtable();
			settings.put("msg", c.savedMessage);
			listener.messageReceived("gamemsg", settings);
		}
	}

	/**
	 * Called under the task lock: no challenge is pending any more, and its timeout is cancelled.
	 */
	private static final void endChallenge(LicenseChecker c)
	{
		// Zero marks that no challenge is pending, so a later runJob with the old id does nothing.
		c.challengeId = 0;
		if(c.task != null)
		{
			c.task.cancel();
			c.task = null;
		}
	}

	static final void deliverResult(LicenseChecker c, Object result)
	{
		// The latest reply replaces the one before. A result that is not a Hashtable throws
		// ClassCastException.
		c.lastResponse = (Hashtable) result;
	}

	static final void deliverError(LicenseChecker c, Throwable exc)
	{
		// The error itself is not kept, so every failure is handled the same way.
		c.handleConnectionError();
	}

	/**
	 * Static accessors that give the timer jobs in this package the checker's private state. They
	 * take no lock themselves.
	 */
	static final LicenseChecker getJobHandler(LicenseChecker c) { return c; }
	static final Object getTaskLock(LicenseChecker c) { return c.taskLock; }
	static final void setTask(LicenseChecker c, LicenseTask task) { c.task = task; }
	static final void setChecking(LicenseChecker c, boolean checking) { c.checking = checking; }
	static final String getUserName(LicenseChecker c) { return c.userName; }
	static final long getMessageId(LicenseChecker c) { return c.messageId; }
	static final String getSavedMessage(LicenseChecker c) { return c.savedMessage; }
	static final void setSavedMessage(LicenseChecker c, String message) { c.savedMessage = message; }
	static final SyncListener getListener(LicenseChecker c) { return c.listener; }
	static final Vector getOutgoingMessages(LicenseChecker c) { return c.outgoing; }
	static final void setOutgoingMessages(LicenseChecker c, Vector messages) { c.outgoing = messages; }
	static final boolean isUrlSent(LicenseChecker c) { return c.urlSent; }
	static final void setUrlSent(LicenseChecker c, boolean sent) { c.urlSent = sent; }
	static final String getUrl(LicenseChecker c) { return c.url; }
	static final TimerTask getEndpointTask(LicenseChecker c) { return c.endpointTask; }
	static final Timer getTimer(LicenseChecker c) { return c.timer; }
}
