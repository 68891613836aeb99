/*
 * Answers the client's HTTP requests from tables kept in memory: accounts, who is online and
 * where, a message queue per user, a high-score list kept in descending order, and match results.
 * Each request body is decoded with LicenseChecker's own decode, and the reply is encoded with its
 * encode; answer runs under a lock on the handler. The licence path always answers no.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gps.LicenseChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the game's online server, which is not part of this project: a plain program that
 * keeps accounts, one lobby, a message queue per user, the high-score table and the match results
 * in memory, and answers the client's requests in the client's own key=value format. The emulator
 * reaches it as its HTTP proxy, so the URLs that the game names stay as they are. Its licence
 * endpoint always answers no.
 *
 * Start: java -cp target/classes GameServer PORT
 */
public final class GameServer implements HttpHandler {
    private final Hashtable accounts = new Hashtable();
    /** Logged-in users, each "lobby" or "match". */
    private final Hashtable online = new Hashtable();
    /** Per user, a Vector of String[] {from, type, msg} waiting to be polled. */
    private final Hashtable queues = new Hashtable();
    private final Vector highScores = new Vector();
    final Vector results = new Vector();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("game server stand-in on port " + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            body.write(b);
        }
        Hashtable request = LicenseChecker.decode(new String(body.toByteArray(), "UTF-8"));
        String host = exchange.getRequestURI().getAuthority();
        if (host == null) {
            host = exchange.getRequestHeaders().getFirst("Host");
        }
        Hashtable reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath(), host, request);
        }
        byte[] out = LicenseChecker.encode(reply).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private Hashtable answer(String path, String host, Hashtable request) {
        Hashtable reply = new Hashtable();
        String cmd = (String) request.get("cmd");
        String user = (String) request.get("un");
        if (request.get("msgid") != null) {
            reply.put("msgid", request.get("msgid"));
        }
        if (path.endsWith("/license")) {
            reply.put("valid", "no");
        } else if (path.endsWith("/lobbybrowser")) {
            reply.put("count", "1");
            reply.put("url0", "http://" + host + "/mtm/lobby");
            reply.put("numusers0", Integer.toString(online.size()));
        } else if ("hs".equals(cmd) || "addhs".equals(cmd)) {
            if ("addhs".equals(cmd)) {
                int score = Integer.parseInt((String) request.get("score"));
                int i = 0;
                while (i < highScores.size() && ((Integer) ((Object[]) highScores.elementAt(i))[1]).intValue() >= score) {
                    i++;
                }
                highScores.insertElementAt(new Object[] {user, new Integer(score)}, i);
            }
            reply.put("count", Integer.toString(highScores.size()));
            for (int i = 0; i < highScores.size(); i++) {
                Object[] entry = (Object[]) highScores.elementAt(i);
                reply.put("hs" + i, entry[0] + " " + entry[1]);
            }
        } else if ("register".equals(cmd)) {
            if (accounts.get(user) != null) {
                reply.put("err", "NAME TAKEN " + user);
            } else {
                accounts.put(user, request.get("pw"));
            }
        } else if ("login".equals(cmd)) {
            if (accounts.get(user) == null) {
                reply.put("err", "NOT REGISTERED " + user);
            } else if (!accounts.get(user).equals(request.get("pw"))) {
                reply.put("err", "INVALID PASSWORD for " + user);
            } else {
                online.put(user, "lobby");
                queues.put(user, new Vector());
            }
        } else if (online.get(user) == null) {
            reply.put("err", "NOT LOGGED IN " + user);
        } else if ("join".equals(cmd)) {
            online.put(user, "lobby");
        } else if ("leave".equals(cmd)) {
            online.put(user, "match");
        } else if ("logout".equals(cmd)) {
            online.remove(user);
            queues.remove(user);
        } else if ("users".equals(cmd)) {
            reply.put("count", Integer.toString(online.size()));
            int i = 0;
            for (java.util.Enumeration e = online.keys(); e.hasMoreElements(); i++) {
                Object name = e.nextElement();
                reply.put("user" + i, name + ":" + online.get(name));
            }
        } else if ("result".equals(cmd)) {
            results.addElement(user + " " + request.get("result"));
        } else if ("mtm".equals(cmd)) {
            relay(user, (String) request.get("msg"));
            Vector queue = (Vector) queues.get(user);
            reply.put("cmd", "none");
            if (!queue.isEmpty()) {
                String[] message = (String[]) queue.elementAt(0);
                queue.removeElementAt(0);
                reply.put("cmd", "gamemsg");
                reply.put("from", message[0]);
                reply.put("type", message[1]);
                reply.put("msg", message[2]);
            }
        }
        return reply;
    }

    /**
     * Queues each "to type text" line of a CDATA section for its recipient.
     */
    private void relay(String from, String msg) {
        if (msg == null || !msg.startsWith("<![CDATA[")) {
            return;
        }
        String lines = msg.substring(9, msg.length() - 3);
        int pos = 0;
        for (int end = lines.indexOf('\n'); end != -1; end = lines.indexOf('\n', pos)) {
            String[] parts = lines.substring(pos, end).split("\t", -1);
            Vector queue = (Vector) queues.get(parts[0]);
            if (queue != null) {
                queue.addElement(new String[] {from, parts[1], parts[2]});
            }
            pos = end + 1;
        }
    }
}
