/*
 * Holds the app's shared state and wiring: it loads the saved record and the language texts,
 * creates the game, menu and lobby, and routes calls among them. Persistent data lives in one RMS
 * record store: record 1 holds both high-score names and scores, the language and a launched flag,
 * and an optional record 2 holds two UTF strings handed to the lobby as username and password.
 * Every UI text is a static String filled by loadTexts from a per-language resource, read line by
 * line in a fixed order, so other classes read labels only after it has run. startApp first runs a
 * three-frame splash that ends on the menu list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Snood2 extends MIDlet {
    Display display;
    int modeOneScore = 0;
    int modeZeroScore = 0;
    String modeOneName = "";
    String modeZeroName = "";
    /**
     * Filled only from record 2, then copied into the lobby by the constructor.
     */
    private String profileName = "";
    private String profileKey = "";
    GameCanvas game = null;
    MenuController menu = null;
    LobbyScreen lobby = null;
    /**
     * Loop flag of the wait-timer thread, set by that thread when it ends.
     */
    boolean stopTimer;
    /**
     * Stays true unless loadRecord finds record 1 with a nonzero last byte.
     */
    boolean firstLaunch;
    /**
     * Time in ms of the latest startWaitTimer call; the timer thread measures its limit from it.
     */
    long lastActivity;
    /**
     * Index into languageFiles, 0 to 4, in the same order as the language list in the menu.
     */
    int languageIndex = 0;
    /**
     * Help and credits files are a prefix joined to the language file name, so index 1 gives
     * helpFren.txt and creditFren.txt.
     */
    static final String[] infoFilePrefixes = {"credit", "help"};
    static final String[] languageFiles = {"Eng.txt", "Fren.txt", "Ita.txt", "Gern.txt", "Span.txt"};
    static String connectingText;
    static String loadingPlayersText;
    static String playersTitle;
    static String noPlayersText;
    static String soundLabel;
    static String waitingForReplyText;
    static String gameLabel;
    static String challengeFromText;
    static String withdrawnText;
    static String serverErrorText;
    static String noMatchText;
    static String scoreSentText;
    static String sendFailedText;
    static String noConnectionText;
    static String gameOverText;
    static String waitingText;
    static String noticeText;
    static String backLabel;
    static String declineLabel;
    static String acceptLabel;
    static String refreshLabel;
    static String logoffLabel;
    static String withdrawLabel;
    static String loginPromptText;
    static String passwordLabel;
    static String playLabel;
    static String onlineLabel;
    static String helpLabel;
    static String optionsLabel;
    static String exitLabel;
    static String levelLabel;
    static String stageLabel;
    static String level1Label;
    static String level2Label;
    static String level3Label;
    static String level4Label;
    static String level5Label;
    static String level6Label;
    static String level7Label;
    static String level8Label;
    static String level9Label;
    static String classicLabel;
    static String rotatingLabel;
    static String highScoresLabel;
    static String resumeLabel;
    static String creditsLabel;
    static String quitLabel;
    static String winLabel;
    static String clearBonusLabel;
    static String shotsLabel;
    static String shotBonusLabel;
    static String scoreLabel;
    static String loseLabel;
    static String allStagesClearedText;
    static String classicScoresLabel;
    static String rotatingScoresLabel;
    static String okLabel;
    static String menuLabel;
    static String languageLabel;
    static String fieldsRequiredText;
    static String inviteTitle;
    static String challengeTitle;
    /**
     * Reader state for readNextLine: text holds the whole language file while loadTexts runs,
     * textPos is the start of the next line and lineEnd the newline found last.
     */
    int textPos = 0;
    int lineEnd = 0;
    String text;

    /**
     * Order matters: loadRecord sets languageIndex and firstLaunch before loadTexts picks the
     * file. The texts must exist before MenuController builds its commands from backLabel and
     * okLabel.
     */
    public Snood2() {
        display = Display.getDisplay(this);
        firstLaunch = true;
        loadRecord();
        loadTexts();
        game = new GameCanvas(this);
        menu = new MenuController(this);
        lobby = new LobbyScreen(this);
        lobby.username = profileName;
        lobby.password = profileKey;
        // With no record 1, or one whose flag byte is 0, the language list opens in first-run
        // mode; otherwise the main menu is built.
        if (firstLaunch) {
            menu.setFirstRun(true);
            menu.showScreenById(22);
        } else {
            firstLaunch = true;
            menu.setFirstRun(false);
            menu.showScreenById(0);
        }
    }

    /**
     * Reloads every static text, then has the lobby and menu rebuild their forms and commands from
     * it; screens built earlier keep the old texts until rebuilt.
     */
    public final void setLanguage(int index) {
        languageIndex = index;
        loadTexts();
        lobby.refreshForms();
        menu.resetCommands();
    }

    public final String getCreditsFile() {
        return infoFilePrefixes[0] + languageFiles[languageIndex];
    }

    public final String getHelpFile() {
        return infoFilePrefixes[1] + languageFiles[languageIndex];
    }

    /** Making the current screen current again changes nothing, as on a phone. */
    public final void setScreen(Displayable displayable) {
        if (display.getCurrent() != displayable) {
            display.setCurrent(displayable);
        }
    }

    public final void startApp() {
        // The splash hands over to menu.list as it is now, the list built by the constructor: the
        // language list on first run, else the main menu. Three frames at indexes 0 to 2, 3000 ms
        // each.
        SplashCanvas s = new SplashCanvas(this, 3, menu.list);
        s.addFrame("/logo.png", 0, 3000);
        display.setCurrent(s);
        s.addFrame("/ment.png", 1, 3000);
        s.addFrame("/intro.png", 2, 3000);
        s.startSplash();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        lobby.quit();
    }

    /**
     * Suspends the lobby before rebuilding the menu screen.
     */
    public final void showMenuScreen(int screenId) {
        lobby.suspend();
        menu.showScreenById(screenId);
    }

    /**
     * Each call moves lastActivity forward, so another call while the thread runs extends its
     * limit. The thread starts only if the menu is on screen 23, polls every 100 ms and ends as
     * soon as the screen id changes; after 120000 ms it suspends the lobby and sends event 1003 to
     * the game.
     */
    public final void startWaitTimer() {
        lastActivity = System.currentTimeMillis();
        if (menu.getScreenId() == 23) {
            lobby.showMessage(waitingText);
            // Gives up after two minutes if the menu is still on screen 23
            new Thread() {
                public final void run() {
                    stopTimer = false;
                    while (!stopTimer) {
                        if (menu.getScreenId() != 23) {
                            stopTimer = true;
                        } else if (System.currentTimeMillis() - lastActivity >= 120000L && menu.getScreenId() == 23) {
                            lobby.suspend();
                            sendEvent(1003);
                            stopTimer = true;
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {}
                    }
                }
            }.start();
        }
    }

    public final void startOnline() {
        lobby.resumeLogin();
    }

    public final void startRemoteGame() {
        game.startGame(2, 2);
    }

    public final void sendCode(int code) {
        lobby.sendMessage(code);
    }

    public final void sendEvent(int command) {
        game.handleCommand(command);
    }

    public final void showMainMenu() {
        menu.showScreenById(0);
        // Screen 0 only builds its list, so showPanel(0) makes it current.
        menu.showPanel(0);
    }

    public final void showPauseMenu() {
        menu.showScreenById(8);
        // showScreenById(8) already makes its list current, so showPanel(0) here leaves the
        // display unchanged, as setScreen skips the current screen.
        menu.showPanel(0);
    }

    public final void showNoticeMenu() {
        menu.showScreenById(20);
        menu.showPanel(0);
    }

    /**
     * A hidden game is made current again by resumeSession. The game is made current once only:
     * a second setCurrent of the same canvas hides and shows it again, which pauses it.
     */
    public final void showGameScreen() {
        if (game.isHidden()) {
            game.resumeSession();
        } else {
            display.setCurrent(game);
        }
    }

    public final void switchLobbyState() {
        lobby.changeState(18);
    }

    public final void setModeZeroRecord(String name, int score) {
        modeZeroName = name;
        modeZeroScore = score;
    }

    public final void setModeOneRecord(String name, int score) {
        this.modeOneName = name;
        this.modeOneScore = score;
    }

    public final int getModeOneScore() {
        return modeOneScore;
    }

    public final int getModeZeroScore() {
        return modeZeroScore;
    }

    public final String getModeOneName() {
        return modeOneName;
    }

    public final String getModeZeroName() {
        return modeZeroName;
    }

    /**
     * Record 1 layout: the mode 1 and mode 0 name lengths in bytes, both names, the two scores as
     * high and low bytes, languageIndex, then 1. With "Ann"/"Bo", scores 300 and 5, that is
     * 3,2,A,n,n,B,o,1,44,0,5,lang,1 (13 bytes). Only the low 16 bits of each score are kept.
     */
    public final void saveRecord() {
        lobby.getScoreName();
        int i = 0;
        byte[] modeOneBytes = modeOneName.getBytes();
        byte[] modeZeroBytes = modeZeroName.getBytes();
        byte[] data = new byte[2 + modeOneBytes.length + modeZeroBytes.length + 5 + 1];
        i++;
        data[0] = (byte) modeOneBytes.length;
        i++;
        data[1] = (byte) modeZeroBytes.length;
        for (int k = 0; k < modeOneBytes.length; k++) {
            data[i++] = modeOneBytes[k];
        }
        for (int k = 0; k < modeZeroBytes.length; k++) {
            data[i++] = modeZeroBytes[k];
        }
        data[i++] = (byte) (modeOneScore >> 8);
        data[i++] = (byte) (modeOneScore & 0xFF);
        data[i++] = (byte) (modeZeroScore >> 8);
        data[i++] = (byte) (modeZeroScore & 0xFF);
        data[i++] = (byte) languageIndex;
        // The final byte 1 marks a finished first run, so the next launch skips the language
        // screen.
        data[i] = 1;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("Snood2Record", true);
        } catch (Exception e) {}

        try {
            // setRecord fails while record 1 does not exist; addRecord then creates it, and as the
            // first record in a new store it gets id 1.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
            try {
                store.addRecord(data, 0, data.length);
            } catch (Exception e2) {}
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    /**
     * Reads record 1 back in the saveRecord layout. Any exception keeps the fields read so far;
     * the rest keep their earlier values.
     */
    public final void loadRecord() {
        try {
            RecordStore store;
            byte[] record;
            if ((store = RecordStore.openRecordStore("Snood2Record", true)).getNumRecords() > 0
                    && (record = store.getRecord(1)) != null) {
                int i = 0;
                i++;
                byte modeOneNameLen = record[0];
                i++;
                byte modeZeroNameLen = record[1];
                modeZeroName = "";
                modeOneName = "";
                modeOneName = new String(record, i, modeOneNameLen);
                i += modeOneNameLen;
                modeZeroName = new String(record, i, modeZeroNameLen);
                i += modeZeroNameLen;
                // The high byte is signed, so scores read back in the range -32768 to 32767; bytes
                // 1 and 44 give 256 + 44 = 300.
                modeOneScore = record[i++] << 8;
                modeOneScore += record[i++] & 0xFF;
                modeZeroScore = record[i++] << 8;
                modeZeroScore += record[i++] & 0xFF;
                languageIndex = record[i++];
                if (record[i] == 0) {
                    firstLaunch = true;
                } else {
                    firstLaunch = false;
                }
            }
            // Credentials are read only when the store holds exactly two records, as two readUTF
            // strings, name then key.
            if (store.getNumRecords() == 2) {
                byte[] credentials = store.getRecord(2);
                ByteArrayInputStream bais = new ByteArrayInputStream(credentials);
                DataInputStream dis = new DataInputStream(bais);
                profileName = dis.readUTF();
                profileKey = dis.readUTF();
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Each readNextLine consumes one line, so the assignments must follow the language file's line
     * order exactly; bare calls skip lines kept nowhere, and adding or removing a line in the file
     * shifts every later label. The file text is dropped at the end and the collector run.
     */
    public final void loadTexts() {
        textPos = 0;
        lineEnd = 0;
        text = readResourceText(languageFiles[languageIndex]);
        System.gc();
        connectingText = readNextLine();
        readNextLine();
        loadingPlayersText = readNextLine();
        playersTitle = readNextLine();
        noPlayersText = readNextLine();
        soundLabel = readNextLine();
        waitingForReplyText = readNextLine();
        gameLabel = readNextLine();
        inviteTitle = readNextLine();
        challengeTitle = readNextLine();
        challengeFromText = readNextLine();
        withdrawnText = readNextLine();
        serverErrorText = readNextLine();
        noMatchText = readNextLine();
        scoreSentText = readNextLine();
        sendFailedText = readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        noConnectionText = readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        gameOverText = readNextLine();
        readNextLine();
        waitingText = readNextLine();
        noticeText = readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        backLabel = readNextLine();
        readNextLine();
        declineLabel = readNextLine();
        acceptLabel = readNextLine();
        refreshLabel = readNextLine();
        logoffLabel = readNextLine();
        withdrawLabel = readNextLine();
        loginPromptText = readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        passwordLabel = readNextLine();
        readNextLine();
        readNextLine();
        readNextLine();
        playLabel = readNextLine();
        onlineLabel = readNextLine();
        helpLabel = readNextLine();
        optionsLabel = readNextLine();
        exitLabel = readNextLine();
        levelLabel = readNextLine();
        stageLabel = readNextLine();
        level1Label = readNextLine();
        level2Label = readNextLine();
        level3Label = readNextLine();
        level4Label = readNextLine();
        level5Label = readNextLine();
        level6Label = readNextLine();
        level7Label = readNextLine();
        level8Label = readNextLine();
        level9Label = readNextLine();
        classicLabel = readNextLine();
        rotatingLabel = readNextLine();
        highScoresLabel = readNextLine();
        resumeLabel = readNextLine();
        creditsLabel = readNextLine();
        readNextLine();
        readNextLine();
        quitLabel = readNextLine();
        winLabel = readNextLine();
        clearBonusLabel = readNextLine();
        shotsLabel = readNextLine();
        shotBonusLabel = readNextLine();
        scoreLabel = readNextLine();
        loseLabel = readNextLine();
        allStagesClearedText = readNextLine();
        classicScoresLabel = readNextLine();
        rotatingScoresLabel = readNextLine();
        okLabel = readNextLine();
        menuLabel = readNextLine();
        languageLabel = readNextLine();
        fieldsRequiredText = readNextLine();
        text = null;
        System.gc();
    }

    /**
     * Returns the line starting at textPos and moves past its newline. The last line, with no
     * newline, is returned whole and textPos stays put, so later calls return it again.
     */
    public final String readNextLine() {
        lineEnd = text.indexOf('\n', textPos);
        if (lineEnd != -1) {
            int i = textPos;
            textPos = lineEnd + 1;
            // Lines end in "\r\n"; the character before '\n' is dropped too
            return text.substring(i, lineEnd - 1);
        }
        return text.substring(textPos);
    }

    /**
     * Each byte becomes one char, so files are read as single-byte text; a missing resource gives
     * an empty string, and a read error the text read so far.
     */
    public final String readResourceText(String filename) {
        InputStream resourceStream = null;
        StringBuffer strBuffer = new StringBuffer();
        int b = 0;
        try {
            resourceStream = getClass().getResourceAsStream("/text/" + filename);
            if (resourceStream != null) {
                while (b != -1) {
                    b = resourceStream.read();
                    if (b != -1) {
                        strBuffer.append((char) b);
                    }
                }
                resourceStream.close();
            }
        } catch (Exception e) {
        }
        return strBuffer.toString();
    }
}
