/*
 * Drives the midlet's online lobby and score-submission screens. It connects a LicenseChecker
 * session, picks a lobby, logs in or registers, lists other players, and handles challenges,
 * in-game message relay and score uploads. Commands from the forms arrive in commandAction, which
 * reads the integer state field to decide what each command means. changeState shows a waiting
 * screen at once and then runs the blocking network step for the new state on a fresh thread.
 * Server events come back through the SyncListener set in connectLobby, which shares the inGame,
 * paused, cancelled, replyHandled and opponent flags with the command handlers.
 */
import gps.LicenseChecker;
import gps.SyncException;
import gps.SyncListener;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class LobbyScreen implements CommandListener
{
	Command backCommand = null;
	Command submitCommand = null;
	Command declineCommand = null;
	Command acceptCommand = null;
	Command refreshCommand = null;
	Command logoffCommand = null;
	Command withdrawCommand = null;
	Command challengeCommand = null;
	Command exitCommand = null;
	Form loginForm = null;
	Form sendForm = null;
	static Snood2 midlet = null;
	/**
	 * Set by a back press on the connect or login screens. changeState consumes it by skipping one
	 * transition and clearing it, and login checks it between its blocking calls.
	 */
	public boolean exiting;
	StringItem scoreItem = null;
	StringItem statusItem = null;
	TextField usernameField = null;
	TextField passwordField = null;
	TextField nameField = null;
	/**
	 * True before a list is loaded and when the list shows only the no-players line; the challenge
	 * command is ignored while it is set.
	 */
	boolean lobbyEmpty = true;
	/**
	 * While set, incoming game messages are dropped. It is set by suspend, decline and withdraw,
	 * and cleared when a challenge is accepted.
	 */
	boolean paused = false;
	/**
	 * Set by withdraw so that later incoming challenges are ignored until the next player list
	 * load resets it.
	 */
	boolean cancelled = false;
	/**
	 * True from accepting or being accepted until submitResult. It guards against a double accept
	 * and routes incoming messages to the game.
	 */
	boolean inGame = false;
	int nextState = 0;
	/**
	 * Lets the listener act on only the first challenge received after each player list load.
	 */
	boolean replyHandled = false;
	/**
	 * Set once this user has sent a challenge; after that, only a challenge from that same player
	 * is acted on, and it is accepted automatically.
	 */
	boolean playerSelected = false;
	public String username = "";
	public String password = "";
	Form currentForm;
	LicenseChecker session = null;
	String lobbyUrl = null;
	String browserUrl = null;
	String enteredUsername = null;
	String enteredPassword = null;
	String opponent = null;
	/**
	 * Handle returned by sendChallenge, passed back to cancelChallenge on withdraw.
	 */
	long requestId;
	Vector highScores = null;
	List playerList;
	String selectedPlayer;
	Hashtable lobbyInfo = null;
	/**
	 * Serialises the message-sending threads started by sendMessage.
	 */
	Object lock = null;
	/**
	 * Clock time in milliseconds when a match began, used by submitResult for the game length.
	 */
	long gameStartTime;
	int pendingMessage;
	StringItem messageItem = new StringItem("", " ");
	int state = 0;

    /**
     * Builds every command and both forms once; each shared label is cleared on the midlet class
     * after it is copied into its command. The login form holds username, password and prompt in
     * that order, and the send form holds the high-scores label, name, score and status.
     * refreshForms relies on this order when it replaces items by index.
     */
    public LobbyScreen(Snood2 midlet)
    {
    	this.midlet = midlet;
        scoreItem = new StringItem("", " ");
        statusItem = new StringItem("", " ");
        backCommand = new Command(Snood2.backLabel, Command.BACK, 1);
        submitCommand = new Command("Submit", Command.OK, 1);
        declineCommand = new Command(Snood2.declineLabel, Command.BACK, 1);
        Snood2.declineLabel = null;
        acceptCommand = new Command(Snood2.acceptLabel, Command.OK, 1);
        Snood2.acceptLabel = null;
        refreshCommand = new Command(Snood2.refreshLabel, Command.OK, 2);
        Snood2.refreshLabel = null;
        logoffCommand = new Command(Snood2.logoffLabel, Command.BACK, 2);
        Snood2.logoffLabel = null;
        challengeCommand = new Command("Challenge", Command.BACK, 2);
        withdrawCommand = new Command(Snood2.withdrawLabel, Command.BACK, 2);
        Snood2.withdrawLabel = null;
        exitCommand = new Command(Snood2.quitLabel, Command.BACK, 2);
        messageItem.setText(Snood2.loginPromptText);
        usernameField = new TextField("Username", username, 10, TextField.ANY);
        passwordField = new TextField(Snood2.passwordLabel, password, 10, TextField.PASSWORD);
        Snood2.passwordLabel = null;
        nameField = new TextField("Username", username, 10, TextField.ANY);
        loginForm = new Form("");
        loginForm.append(usernameField);
        loginForm.append(passwordField);
        loginForm.append(messageItem);
        loginForm.addCommand(submitCommand);
        loginForm.addCommand(backCommand);
        loginForm.setCommandListener(this);
        sendForm = new Form("");
        sendForm.append(Snood2.highScoresLabel);
        sendForm.append(nameField);
        sendForm.append(scoreItem);
        sendForm.append(statusItem);
        sendForm.addCommand(submitCommand);
        sendForm.addCommand(backCommand);
        sendForm.setCommandListener(this);
        lock = new Object();
    }
    
   

    /**
     * Rebuilds the text fields so they show the current username and password, and recreates the
     * commands from the label strings. The old command objects are removed from both forms before
     * the fields are reassigned, because removeCommand matches by reference and would miss them
     * afterwards. Each field is swapped by deleting and inserting at the same index, which keeps
     * the item order the constructor set up.
     */
    public final void refreshForms()
    {
        statusItem.setText(" " + Snood2.gameOverText);
        usernameField = new TextField("Username", username, 10, TextField.ANY);
        passwordField = new TextField(Snood2.passwordLabel, password, 10, TextField.PASSWORD);
        nameField = new TextField("Username", username, 10, TextField.ANY);
        loginForm.removeCommand(submitCommand);
        loginForm.removeCommand(backCommand);
        loginForm.delete(0);
        loginForm.insert(0, usernameField);
        loginForm.delete(1);
        loginForm.insert(1, passwordField);
        sendForm.removeCommand(submitCommand);
        sendForm.removeCommand(backCommand);
        sendForm.delete(1);
        sendForm.insert(1, nameField);
        backCommand = new Command(Snood2.backLabel, Command.BACK, 1);
        submitCommand = new Command("Submit", Command.OK, 1);
        declineCommand = new Command(Snood2.declineLabel, Command.BACK, 1);
        acceptCommand = new Command(Snood2.acceptLabel, Command.OK, 1);
        refreshCommand = new Command(Snood2.refreshLabel, Command.OK, 1);
        logoffCommand = new Command(Snood2.logoffLabel, Command.BACK, 2);
        withdrawCommand = new Command(Snood2.withdrawLabel, Command.BACK, 2);
        challengeCommand = new Command("Challenge", Command.BACK, 2);
        exitCommand = new Command(Snood2.quitLabel, Command.BACK, 2);
        loginForm.addCommand(submitCommand);
        loginForm.addCommand(backCommand);
        sendForm.addCommand(submitCommand);
        sendForm.addCommand(backCommand);
    }

    public final void suspend()
    {
        paused = true;
    }

    /**
     * Logs out when a session exists and then returns to the main menu; a logout failure is only
     * printed, so the menu is still shown. With no session nothing happens, not even the menu
     * switch.
     */
    public final void closeSession()
    {
        if(session != null)
        {
            try
            {
                session.logout();
            }
            catch(SyncException e)
            {
                System.out.println(e);
            }
            midlet.showMainMenu();
        }
    }

    /**
     * Logs out before asking the platform to destroy the midlet.
     */
    public final void quit()
    {
        closeSession();
        midlet.notifyDestroyed();
    }

    public final void showMessage(String s)
    {
        currentForm = new Form("");
        currentForm.append(s);
        midlet.setScreen(currentForm);
    }

    /**
     * Must follow showMessage or another method that sets currentForm, since it adds back to
     * whichever form was built last.
     */
    public final void addBackCommand()
    {
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
    }

    /**
     * Clears exiting first so that changeState does not swallow the transition, then resets the
     * score and reconnects from scratch through state 16.
     */
    public final void resumeLogin()
    {
        exiting = false;
        midlet.game.resetScore();
        changeState(16);
    }

    /**
     * A state of -1 switches screens without changing the state field.
     */
    private final void showState(int state, Displayable nextForm)
    {
        if(state != -1)
            this.state = state;
        midlet.setScreen(nextForm);
    }

    /**
     * Runs on a background thread from changeState(16). It creates the session and its listener,
     * fetches the high-score list, asks the lobby browser for lobbies, stores the chosen lobby's
     * address in lobbyUrl and shows the login form with state 6. Any SyncException, including the
     * NOLOBBY ones thrown here, ends with state 0 and a notice with a back command.
     */
    public final void connectLobby()
    {
        int mostUsers = 0;
        // Lobbies at or above this user count are skipped.
        int maxUsers = 40;
        try
        {
            session = new LicenseChecker(midlet, false);
            session.setListener(new SyncListener() {

                public final void challengeReceived(String from, String message)
                {
                    // replyHandled is checked and set before any other test, so even a challenge
                    // that is then ignored uses up the one reply allowed per list load.
                    if(!replyHandled)
                    {
                        replyHandled = true;
                        if(!((cancelled) ||inGame))
                        {
                            if(playerSelected)
                            {
                                if(selectedPlayer.equals(from))
                                {
                                    opponent = selectedPlayer;
                                    acceptChallenge();
                                }
                            } else
                            {
                                showChallenge(from, message);
                            }
                        }
                    }
                }

                public final void challengeWithdrawn(String from)
                {
                    // Acts only if this side already handled a challenge from that same player and
                    // no game has started; the withdrawn notice sets state 13.
                    if(!inGame && from.equals(opponent) && replyHandled)
                        showDisconnected();
                }

                public final void challengeAnswered(long time, String from, boolean accepted, String message)
                {
                    // Our outgoing challenge was accepted: leave the lobby, record the opponent
                    // and start the remote game on a new thread via state 8. A failure to leave
                    // the lobby is ignored, so the game still starts.
                    if(accepted)
                    {
                        paused = false;
                        try
                        {
                            session.leaveLobby();
                        }
                        catch( SyncException ex) { }
                        opponent = from;
                        changeState(8);
                    	System.out.println("this");
                        gameStartTime = System.currentTimeMillis();
                        inGame = true;
                    } else
                    {
                        // A decline shows the no-match notice with state 15.
                        showTimeout();
                    }
                }

                public final void connectionFailed(long retryDelay, int code)
                {
                    // Connection failures during a match are ignored; otherwise the server-error
                    // notice is shown with state 14.
                    if(!inGame)
                        showError();
                }

                public final void messageReceived(String type, Hashtable fields)
                {
                    // Only game messages that arrive during a match reach the midlet. The msg
                    // field carries the decimal code written by sendMessage on the other side.
                    // Heartbeats are skipped, and a missing or non-numeric field throws inside the
                    // try and is dropped.
                    if(!paused)
                        if(inGame)
                            try
                            {
                                if(!((String)fields.get("msg")).equals("heartbeat"))
                                {
                                    int message = Integer.parseInt((String)fields.get("msg"));
                                    midlet.sendEvent(message);
                                }
                            }
                            catch(Exception ex) { }
                }
             }
        );
            // Keeps at most the top five entries. When no list is returned, a single no-connection
            // line is stored so the score display has something to show.
            highScores = (Vector)session.fetchHighScores(username, "snood_40", "2.0").get("hs");
            if(highScores != null && highScores.size() > 5)
                highScores.setSize(5);
            if(highScores == null)
            {
                highScores = new Vector();
                highScores.addElement(Snood2.noConnectionText);
            }
            // Default lobby browser address; the application property below can switch it.
            browserUrl = "http://lobby-a.example:8080/mtm/lobbybrowser?group=snoodgroup&gameid=snood_40&carrierid=1";
            String flag;
            // The property is trimmed and upper-cased, so any value without an F, in either case,
            // selects the second address; a missing property keeps the default.
            if((flag = midlet.getAppProperty("GPS-T-FLAG")) != null)
            {
                flag = flag.toUpperCase();
                flag = flag.trim();
                if(flag.indexOf("F") == -1)
                    browserUrl = "http://lobby-b.example:8080/mtm/lobbybrowser?group=snoodgroup&gameid=snood_60&carrierid=1";
            }
            lobbyInfo = session.browseLobbies(browserUrl);
            // count comes back as a string, and each lobby i has numusers and url entries suffixed
            // with i in the same table.
            int lobbyCount = Integer.parseInt((String)lobbyInfo.get("count"));
            if(lobbyCount == 0)
            {
                lobbyEmpty = true;
                throw new SyncException("NOLOBBY ");
            }
            int index;
            int best;
            if(lobbyCount != 0)
            {
                // Pick the busiest lobby that still has room; falls back to the first one.
                best = 0;
                // Example with maxUsers 40 and counts 12, 40, 25: lobby 0 gives best 0 and
                // mostUsers 12, lobby 1 is full, and lobby 2 beats 12, so lobby 2 is chosen. A
                // lobby with zero users never beats the starting mostUsers of 0.
                for(index = 0; index < lobbyCount; index++)
                {
                    int users;
                    if((users = Integer.parseInt((String)lobbyInfo.get("numusers" + index))) < maxUsers && users > mostUsers)
                    {
                        mostUsers = users;
                        best = index;
                    }
                }

                if(best > -1)
                    lobbyUrl = (String)lobbyInfo.get("url" + best);
                else
                    throw new SyncException("NOLOBBY ");
            }
            // state is set after the form is shown; a back press on the login form then leaves the
            // lobby flow through state 6.
            showLoginForm();
            state = 6;
        }
        catch(SyncException exception)
        {
            String msg;
            // The error category is the word before the first space of the message, and the
            // NOLOBBY messages above end in a space so this split finds it. NETWORK, INVALID and
            // NOLOBBY all show the no-connection text; anything else shows the server-error text.
            String token = (msg = exception.getMessage()).substring(0, msg.indexOf(' '));
            token = token.trim();
            token = token.toUpperCase();
            if(token.equals("NETWORK") || token.equals("INVALID"))
            {
                state = 0;
                showMessage(Snood2.noConnectionText);
                addBackCommand();
                return;
            }
            if(token.equals("NOLOBBY"))
            {
                state = 0;
                showMessage(Snood2.noConnectionText);
                addBackCommand();
            } else
            {
                state = 0;
                showMessage(Snood2.serverErrorText);
                addBackCommand();
            }
        }
    }

    public final void showLoginForm()
    {
        messageItem.setText("Enter existing username or desired new username");
        passwordField.setString(password);
        usernameField.setString(username);
        loginForm.addCommand(backCommand);
        loginForm.addCommand(submitCommand);
        midlet.setScreen(loginForm);
    }

    /**
     * Runs on a background thread from changeState(6), started by the login form's submit. Empty
     * fields leave the form up with a prompt. Otherwise it logs in, saves the credentials, joins
     * the lobby and loads players through state 3. A not-registered reply registers the same name
     * and password and then logs in; other failures end on an error screen.
     */
    public final void login()
    {
        String token;
        String message;
        String name = usernameField.getString();
        String pass = passwordField.getString();
        enteredUsername = name;
        enteredPassword = pass;
        // Both fields are required; the form stays on screen with its submit command kept.
        if(name.equals("") || pass.equals(""))
        {
            messageItem.setText(Snood2.fieldsRequiredText);
            loginForm.addCommand(backCommand);
            return;
        }
        messageItem.setText("Logging into game server. Please wait.");
        showMessage("Logging into game server. Please wait.");
        // Submit is taken off the login form while the request runs; showLoginForm adds it back.
        loginForm.removeCommand(submitCommand);
        try
        {
            session.login(lobbyUrl, name, pass);
            username = name;
            password = pass;
            // Credentials are stored only after the server accepts them.
            saveCredentials();
            // A back press during the blocking login sets exiting, and returning here keeps the
            // session out of the lobby.
            if(exiting)
                return;
            session.joinLobby();
            changeState(3);
            return;
        }
        catch(SyncException ex)
        {
            // The message is upper-cased so the substring tests below match regardless of case.
            message = ex.getMessage().toUpperCase();
        }

        // Position of the first space, used only by the final branch to cut out the error
        // category.
        int i = message.indexOf(' ');
        if(message.indexOf("INVALID PASSWORD", 0) != -1)
        {
            // State 7 makes the back command return to the login form with state 6.
            state = 7;
            showMessage("Invalid Password, Try Again");
            addBackCommand();
            return;
        }
        else if(message.indexOf("NOT REGISTERED", 0) != -1)
        {
            // Not registered yet: register the entered credentials as a new user.
            try
            {
                if(!exiting)
                {
                    session.register(lobbyUrl, name, pass, "motorola_720");
                    username = name;
                    password = pass;
                    saveCredentials();
                    if(!exiting)
                    {
                        session.login(lobbyUrl, name, pass);
                        session.joinLobby();
                        changeState(3);
                    }
                }
            }
            catch(SyncException ex)
            {
                message = ex.getMessage();
                token = message.substring(0, message.indexOf(' '));
                token = token.trim();
                token = token.toUpperCase();
                if(token.equals("NETWORK") || token.equals("INVALID"))
                {
                    state = 0;
                    showMessage(Snood2.noConnectionText);
                    addBackCommand();
                }
                else
                {
                    state = 0;
                    showMessage(Snood2.serverErrorText);
                    addBackCommand();
                }
            }
        }
        else
        {
            // Same category rule as in connectLobby: NETWORK or INVALID means no connection, and
            // anything else is a server error.
            token = message.substring(0, i).trim();
            if(token.equals("NETWORK") || token.equals("INVALID"))
            {
                state = 0;
                showMessage(Snood2.noConnectionText);
                addBackCommand();
            }
            else
            {
                state = 0;
                showMessage(Snood2.serverErrorText);
                addBackCommand();
            }
        }
    }

    /**
     * Runs on a background thread for states 3 and 19. It resets the per-list challenge flags,
     * builds a fresh implicit list with challenge, refresh and log-off commands, and fills it with
     * every lobby user except the one logged in. The list is shown with state 3; if nothing was
     * appended, the no-connection notice is shown with state 0 instead.
     */
    public final void loadPlayerList()
    {
        lobbyEmpty = false;
        cancelled = false;
        replyHandled = false;
        playerSelected = false;
        selectedPlayer = "";
        playerList = new List(Snood2.playersTitle, List.IMPLICIT);
        playerList.addCommand(challengeCommand);
        playerList.addCommand(refreshCommand);
        playerList.addCommand(logoffCommand);
        // Removing the default select command stops an implicit-list selection from reaching
        // commandAction, so challenges go only through the explicit command.
        playerList.removeCommand(List.SELECT_COMMAND);
        playerList.setCommandListener(this);
        try
        {
            // The count includes this user, so 1 means nobody else is present. The list then holds
            // only the no-players line, and lobbyEmpty blocks the challenge command.
            int i = session.getUserCount(0, null);
            if(i == 1)
            {
                playerList.append(Snood2.noPlayersText, null);
                lobbyEmpty = true;
            } else
            if(i > 1)
            {
                Vector users = session.getUsers(2, i, "");
                if(users.size() > 0)
                {
                    int named = 0;
                    // Sized one slot smaller than the users returned, leaving out this user's own
                    // entry.
                    String names[] = new String[users.size() - 1];
                    Enumeration entries = users.elements();
                    try
                    {
                        while(entries.hasMoreElements()) 
                        {
                            String entry = (String)entries.nextElement();
                            // Each entry is a name followed by a colon and further data, and only
                            // the name is shown. The own-name test ignores case and compares
                            // against the name typed at login.
                            String name = entry.substring(0, entry.indexOf(':'));
                            if(!name.toLowerCase().equals(enteredUsername.toLowerCase()))
                            {
                                names[named] = name;
                                named++;
                                playerList.append(name, null);
                            }
                        }
                    }
                    catch(Exception ex) 
                    {
                        	state = 0;
                                showMessage( Snood2.noConnectionText );
                                addBackCommand();
                    }
                }
            }
        }
        catch(SyncException ex)
        {
            state = 0;
            showMessage(Snood2.noConnectionText);
            addBackCommand();
        }
        catch(Exception ex) { 
            	state = 0;
                showMessage( Snood2.noConnectionText);
                addBackCommand();
        }
        
        if(playerList.size() == 0)
        {
            state = 0;
            showMessage(Snood2.noConnectionText);
            addBackCommand();
            return;
        } else
        {
            showState(3, playerList);
            return;
        }
    }

    /**
     * Waiting screen after sending a challenge. Its only command is withdraw, which commandAction
     * handles whatever the state.
     */
    public final void showInvite()
    {
        currentForm = new Form(Snood2.inviteTitle);
        currentForm.append(Snood2.waitingForReplyText);
        currentForm.addCommand(withdrawCommand);
        currentForm.setCommandListener(this);
        midlet.setScreen(currentForm);
    }

    /**
     * Incoming challenge form. The state stays 3, which is what commandAction requires before it
     * acts on accept or decline.
     */
    public final void showChallenge(String from, String message)
    {
        currentForm = new Form(Snood2.challengeTitle);
        currentForm.append(Snood2.challengeFromText + " " + from);
        opponent = from;
        currentForm.addCommand(declineCommand);
        currentForm.addCommand(acceptCommand);
        currentForm.setCommandListener(this);
        midlet.setScreen(currentForm);
    }

    public final void showDisconnected()
    {
        currentForm = new Form("");
        currentForm.append(Snood2.withdrawnText);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        state = 13;
        midlet.setScreen(currentForm);
    }

    public final void showError()
    {
        currentForm = new Form("");
        currentForm.append(Snood2.serverErrorText);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        state = 14;
        midlet.setScreen(currentForm);
    }

    public final void showTimeout()
    {
        currentForm = new Form("");
        currentForm.append(Snood2.noMatchText);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        state = 15;
        midlet.setScreen(currentForm);
    }

    /**
     * Shows the name-and-score form with state 12. In remote mode it offers back, which returns to
     * the lobby through resumeLogin; otherwise back is removed, leaving submit as the way out. The
     * score is written into scoreItem as text, and sendRequest parses it back from there.
     */
    public final void showSendForm()
    {
        midlet.setScreen(sendForm);
        if(midlet.game.isRemoteMode())
        {
            sendForm.addCommand(backCommand);
            if(midlet.game.isRemoteMode())
                scoreItem.setText("" + midlet.game.getScore());
            else
                scoreItem.setText("0");
        } else
        {
            sendForm.removeCommand(backCommand);
            scoreItem.setText("" + midlet.game.getScore());
        }
        state = 12;
    }

    public final String getScoreName()
    {
        return nameField.getString();
    }

    /**
     * Called on the UI thread for submit in state 12. In remote mode the score goes to the server,
     * and the returned table, capped at five, replaces highScores, with the outcome written into
     * the status line. In the two local modes the name and score go into the matching local
     * record, the records are saved and the menu's cancel handling takes over.
     */
    public final void sendRequest()
    {
        statusItem.setText("");
        if(midlet.game.isRemoteMode())
            try
            {
                highScores = session.submitHighScore("snood_40", Integer.parseInt(scoreItem.getText()), nameField.getString());
                if(highScores.size() > 5)
                    highScores.setSize(5);
                statusItem.setText(Snood2.scoreSentText);
                
            }
            catch(SyncException exception)
            {
                statusItem.setText(Snood2.sendFailedText + exception.toString());
            }
        else 
        if(midlet.game.isModeZero())
        {
            midlet.setModeZeroRecord(nameField.getString(), Integer.parseInt(scoreItem.getText()));
            midlet.saveRecord();
            midlet.menu.handleCancel();
        } else
        if(midlet.game.isModeOne())
        {
            midlet.setModeOneRecord(nameField.getString(), Integer.parseInt(scoreItem.getText()));
            midlet.saveRecord();
            midlet.menu.handleCancel();
        }
    }

    /**
     * inGame is set before the network calls, so a second accept, from the button or the
     * auto-accept path, does nothing. A failure clears it again and shows the server-error notice;
     * on success the game starts through state 8.
     */
    private final void acceptChallenge()
    {
        try
        {
            if(!inGame)
            {
                inGame = true;
                session.leaveLobby();
                session.respondToChallenge(opponent, true);
                gameStartTime = System.currentTimeMillis();
                changeState(8);
            }
        }
        catch(SyncException ex)
        {
            inGame = false;
            showError();
        }
    }

    /**
     * Reply failures are ignored, and the list is always reloaded through state 3.
     */
    private final void declineChallenge()
    {
        try
        {
            session.respondToChallenge(opponent, false);
        }
        catch( SyncException ex) { }
        changeState(3);
    }

    /**
     * Uses the handle saved by selectPlayer. It is skipped once a game has started, and failures
     * are ignored.
     */
    private final void cancelChallenge()
    {
        try
        {
            if(!inGame)
                session.cancelChallenge(requestId);
        }
        catch(SyncException ex) { }
    }

    /**
     * Sends one game code to the opponent on its own thread so the caller does not wait on the
     * network. The lock lets only one send run at a time. The code travels as a decimal string
     * under msg, which messageReceived on the receiving side parses back. Send failures are
     * dropped.
     */
    public final void sendMessage(int code)
    {
        pendingMessage = code;

        try
        {
            new Thread() {

                public final void run() {
                    try {
                    	synchronized(lock) {
                    		if (System.currentTimeMillis() - gameStartTime < 0L) {
	                            return;
                    		}
                    		String msgType = "gamemsg";
	                        Hashtable msg = new Hashtable();
	                        msg.put("to", opponent);
	                        msg.put("msg", Integer.toString(code));
	                        session.sendMessage(msgType, msg);
                    	}
                    } catch (SyncException ex) {
                    }
                }
            }
            .start();
        }
        catch(Exception ex) { }
    }

    /**
     * Works in two steps: the first switch puts up a waiting message on the calling thread, and
     * the second, on a new thread, runs the blocking work for the same state. For example,
     * changeState(3) shows the loading text, then loadPlayerList fetches users and replaces the
     * screen. State 8 shows nothing first and starts the remote game, and state 19 submits the
     * result and then reloads the list. If exiting is set, the call only clears it.
     */
    public final void changeState(int nextState)
    {
        if(exiting)
        {
            exiting = false;
            return;
        }
        this.nextState = nextState;
        switch(nextState)
        {
        case 3:
            showMessage(Snood2.loadingPlayersText);
			break;
        case 17:
            showInvite();
			break;
		case 16:
            showMessage(Snood2.connectingText);
			break;
		case 18:
            showMessage(Snood2.gameOverText);
			break;

		case 20:
            showMessage("Logging off...");
			break;

		case 19:
            showMessage(Snood2.loadingPlayersText);
			break;
		default:
			break;
        }
        // nextState here is the parameter captured by the thread, not the field, so a later call
        // cannot change what this thread runs.
        new Thread() {
            public final void run() {
                switch(nextState)
                {
                case 8:
                    midlet.startRemoteGame();
                    break;
                case 16:
                    connectLobby();
                    break;
    			case 17:
                    selectPlayer();
    				break;
    			case 6:
                    login();
    				break;
    			case 3:
                    loadPlayerList();
    				break;
    			case 20:
                    closeSession();
        			break;
    			case 18:
                    submitResult();
    				break;
    			case 19:
                    submitResult();
                    loadPlayerList();
    				break;
                }
            }
        }
        .start();
    }

    /**
     * Reports the finished match to the server and rejoins the lobby, then clears inGame whether
     * or not those calls succeeded.
     */
    public final void submitResult()
    {
        // The cast applies to the millisecond difference before dividing, giving whole seconds:
        // 95,400 ms gives 95.
        int seconds = (int)(System.currentTimeMillis() - gameStartTime) / 1000;
        // Keeps only the low 32 bits of the current clock value.
        int stamp = (int)System.currentTimeMillis();
        try
        {
            session.submitScore("snood_40", enteredUsername, 1, seconds, 10000, stamp);
            session.joinLobby();
        }
        catch(SyncException ex) { }
        inGame = false;
    }

    /**
     * Runs on a background thread from changeState(17), after the invite screen is shown. It marks
     * that a challenge is out, so the listener will only auto-accept a counter-challenge from this
     * player. It then sends the challenge with 30000 as its timeout argument and keeps the handle
     * for withdraw. Any failure shows the server-error notice.
     */
    public final void selectPlayer()
    {
        if(playerList.size() >= 1)
        {
            playerSelected = true;
            selectedPlayer = playerList.getString(playerList.getSelectedIndex());
            try
            {
                if(!selectedPlayer.equals(""))
                {
                    Hashtable hashtable = new Hashtable();
                    hashtable.put("", "");
                    requestId = session.sendChallenge(selectedPlayer, 30000, hashtable);
                }
            }
            catch(Exception ex) { showError(); }
        }
    }

    /**
     * Dispatches first by command identity and then by state. Back leaves to the main menu from
     * states 0 and 6, setting exiting, and returns to the list from the three notices. From state
     * 7 it goes back to the login form. From 2, 11 or 12 it either hands control to the menu or,
     * in remote mode, reconnects. Accept, decline and refresh act only in state 3, and challenge
     * also needs a non-empty lobby.
     */
    public final void commandAction(Command c, Displayable formIn)
    {
        if(c == backCommand)
        {
            switch(state)
            {
            case 0:
            case 6:
                exiting = true;
                state = 0;
                midlet.showMainMenu();
                break;

            case 1:
                changeState(2);
                break;

            case 2:
            case 11:
            case 12:
                if(!midlet.game.isRemoteMode())
                {
                    midlet.menu.handleCancel();
                    break;
                }
                resumeLogin();
                break;
                
            case 5:
            case 3:
                changeState(1);
                break;

            case 13:
            case 14:
            case 15:
                changeState(3);
            	break;
            case 7:
                showLoginForm();
                state = 6;
                break;

            default:
                break;
            }
        } else
        if(c == exitCommand)
            midlet.showMainMenu();
        else
        if(c == logoffCommand)
            changeState(20);
        else
        if(c == submitCommand)
        {
            // Two independent tests: submit starts login in state 6 and sends the score in state
            // 12.
            if(state == 6)
                changeState(6);
            if(state == 12)
                sendRequest();
        } else
        if(c == acceptCommand)
        {
            if(state == 3)
            {
                paused = false;
                acceptChallenge();
            }
        } else
        if(c == declineCommand)
        {
            if(state == 3)
            {
                // Declining pauses message delivery; accepting clears the pause.
                paused = true;
                declineChallenge();
            }
        } else
        if(c == withdrawCommand)
        {
            if(!inGame)
            {
                // cancelled keeps later incoming challenges from being handled until the list is
                // reloaded, and the withdrawn notice then offers back to the list.
                cancelled = true;
                paused = true;
                cancelChallenge();
                showDisconnected();
            }
        } else
        if(c == refreshCommand)
        {
            if(state == 3)
                changeState(3);
        } else
        if(c == challengeCommand && state == 3 && !lobbyEmpty)
            changeState(17);
    }

    /**
     * Writes the username and then the password as two UTF strings into one record of a store that
     * must already exist, since it is opened without creating it. When the store holds exactly two
     * records, record id 2 is overwritten; otherwise the data is added as a new record. Any
     * failure is only printed.
     */
    private final void saveCredentials() {
    	try {
	    	RecordStore db = RecordStore.openRecordStore("Snood2Record", false);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        DataOutputStream dos = new DataOutputStream(bos);
	        dos.writeUTF(username);
	        dos.writeUTF(password);
	        // Flushing before toByteArray ensures every written byte is in the buffer.
	        dos.flush();
	        byte data[] = bos.toByteArray();
	        dos.close();
	    	bos.close();
	        if (db.getNumRecords() == 2) {
	        	db.setRecord(2, data, 0, data.length);
	        } else {
	        	db.addRecord(data, 0, data.length);
	        }
	        db.closeRecordStore();	    	    	
    	} catch (Exception e) {
    		e.printStackTrace();
    	}    	
    }
}
