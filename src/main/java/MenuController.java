/*
 * Builds each menu and result screen of the game as an LCDUI List or Form keyed by an integer
 * screen id, and turns commands on those screens into moves between screens or calls into the
 * midlet, its game and its lobby. showScreenById records the id, rebuilds the items and the
 * current list or form, and usually makes it current; commandAction then reads screenId to decide
 * what Back, OK or a row selection means there. The list and form fields hold the screen built
 * last, so a selection is always read from the latest list. Labels come from Snood2's static texts
 * at build time, and the full-version flag, fixed at construction, adds the online row to the main
 * menu.
 */
import gps.LicenseChecker;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class MenuController implements CommandListener {
    Form form = null;
    List list = null;
    Command backCommand = null;
    Command okCommand = null;
    /**
     * Row chosen in the current list; reset to 0 whenever a screen is built and set from
     * list.getSelectedIndex() on each selection.
     */
    int selectedIndex;
    /**
     * Id of the screen last built by showScreenById; every branch of commandAction and
     * handleCancel keys on it, so it must match the screen actually shown.
     */
    int screenId;
    boolean returnToPause;
    /**
     * Set once from the license check; when true the main menu has five rows with online at index
     * 1, otherwise four, which shifts the later row indexes handled in commandAction.
     */
    boolean fullVersion;
    String[] items;
    /**
     * Static, so the owner passed to the latest constructed controller is shared by every
     * instance.
     */
    static Snood2 midlet;
    /**
     * While true the language list gets no Back command and Back there does nothing, so the
     * first-run language choice cannot be skipped.
     */
    boolean firstRun = false;

    public final void setFirstRun(boolean value) {
        firstRun = value;
    }

    public final int getScreenId() {
        return screenId;
    }

    /**
     * Labels come from Snood2 statics, so loadTexts must have run. Back and OK are treated alike
     * in commandAction.
     */
    public MenuController(Snood2 owner) {
        // commandAction matches commands by object identity, so a screen only reacts to the exact
        // Command objects held in these two fields.
        backCommand = new Command(Snood2.backLabel, Command.BACK, 1);
        okCommand = new Command(Snood2.okLabel, Command.BACK, 1);
        midlet = owner;
        // The license check runs once here and is not re-read, so the main menu layout stays fixed
        // for this controller's life.
        if (new LicenseChecker(owner, false).isValid()) {
            fullVersion = true;
        } else {
            fullVersion = false;
        }
        screenId = 0;
    }

    /**
     * New Command objects carry the current labels, as after a language change. Because
     * commandAction compares by identity, commands already added to a built screen stop matching,
     * so that screen must be rebuilt through showScreenById afterwards, as the language selection
     * does.
     */
    public final void resetCommands() {
        backCommand = new Command(Snood2.backLabel, Command.BACK, 1);
        okCommand = new Command(Snood2.okLabel, Command.BACK, 1);
    }

    /**
     * It only picks list (0) or form (1) as current and leaves screenId unchanged.
     */
    public final void showPanel(int panel) {
        switch (panel) {
            default:
                return;
            case 0:
                midlet.setScreen(list);
                return;
            case 1:
                midlet.setScreen(form);
                return;
        }
    }

    /**
     * Ids 0 and 22 only build their list without making it current, so callers follow with
     * midlet.setScreen(list) or showPanel(0). Ids with no case, such as 3, 4 or 23, still set
     * screenId and reset selectedIndex but leave list, form and the display as they were.
     */
    public final void showScreenById(int id) {
        screenId = id;
        selectedIndex = 0;
        switch (id) {
            case 0: // Main menu
                // With the full version, help, options and exit sit one index later than in the
                // four-row menu; the two switches in commandAction mirror this.
                if (fullVersion) {
                    items = new String[]{Snood2.playLabel, Snood2.onlineLabel, Snood2.helpLabel, Snood2.optionsLabel, Snood2.exitLabel};
                } else {
                    items = new String[]{Snood2.playLabel, Snood2.helpLabel, Snood2.optionsLabel, Snood2.exitLabel};
                }
                list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                list.setCommandListener(this);
                break;
            // Ids 1 and 2 build the same level-or-stage list; only screenId tells the classic path
            // (1, reached from row 0 of screen 5) from the rotating path (2, from row 1).
            case 1:
            case 2:
                items = new String[]{Snood2.levelLabel, Snood2.stageLabel};
                list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                list.addCommand(backCommand);
                list.setCommandListener(this);
                midlet.setScreen(list);
                break;
            case 5:
                items = new String[]{Snood2.classicLabel, Snood2.rotatingLabel, Snood2.highScoresLabel};
                list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                list.addCommand(backCommand);
                list.setCommandListener(this);
                midlet.setScreen(list);
                break;
            // Ids 6 and 7 share the nine-row level list; the picked row 0..8 goes straight to
            // game.setLevel.
            case 6:
            case 7:
                {
                    items = new String[]{Snood2.level1Label, Snood2.level2Label, Snood2.level3Label, Snood2.level4Label, Snood2.level5Label, Snood2.level6Label, Snood2.level7Label, Snood2.level8Label, Snood2.level9Label};
                    list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                    list.addCommand(backCommand);
                    list.setCommandListener(this);
                    midlet.setScreen(list);
                    break;
                }
            case 8:
                {
                    // Pause menu with no Back command; rows 0..3 map to resume, help, options and
                    // quit in commandAction.
                    items = new String[]{Snood2.resumeLabel, Snood2.helpLabel, Snood2.optionsLabel, Snood2.quitLabel};
                    list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                    list.setCommandListener(this);
                    midlet.setScreen(list);
                    break;
                }
            case 9:    // Round over
            case 15:
            case 18:
                {
                    int bonus;
                    // The shot bonus is 2000 minus the shot points, replaced by 10 when negative:
                    // 1500 shot points give 500, 2300 give -300 and so 10. The bonus is only
                    // displayed here, and the 1000 clear bonus is fixed text.
                    if ((bonus = 2000 - midlet.game.getShotPoints()) < 0) {
                        bonus = 10;
                    }
                    items = new String[1];
                    items[0] = Snood2.winLabel + "\n\n" + Snood2.clearBonusLabel + "\n+ 1000\n\n" + Snood2.shotsLabel + "\n " + midlet.game.getShotCount() + "\n\n" + Snood2.shotBonusLabel + "\n+ " + bonus + "\n\n" + Snood2.scoreLabel + "\n " + midlet.game.getScore();
                    form = new Form("");
                    form.append(items[0]);
                    form.addCommand(okCommand);
                    form.setCommandListener(this);
                    midlet.setScreen(form);
                    break;
                }
            // Loss screens: 10 after level play, 16 after mode 0 stage play and 19 after mode 1
            // stage play, matching the restarts chosen in commandAction.
            case 10:
            case 16:
            case 19: 
                {
                    items = new String[1];
                    items[0] = Snood2.loseLabel + "\n" + Snood2.scoreLabel + "\n " + midlet.game.getScore();
                    form = new Form("");
                    form.append(items[0]);
                    form.addCommand(okCommand);
                    form.setCommandListener(this);
                    midlet.setScreen(form);
                    // Cells are released after the form is current; the OK handler then restarts
                    // play or hands over to the lobby.
                    midlet.game.releaseCells();
                    break;
                }
            case 11:
                items = new String[1];
                // The waiting form has no command and no listener, so the user cannot leave it;
                // another call must replace it.
                items[0] = Snood2.waitingText;
                form = new Form("");
                form.append(items[0]);
                midlet.setScreen(form);
                break;
            case 12:
                items = new String[2];
                items[0] = Snood2.languageLabel;
                items[1] = Snood2.creditsLabel;
                list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                list.addCommand(backCommand);
                list.setCommandListener(this);
                midlet.setScreen(list);
                break;
            case 13:
                items = new String[1];
                // The help text is read from the per-language resource each time this screen is
                // built; a missing resource gives an empty form.
                items[0] = midlet.readResourceText(midlet.getHelpFile());
                form = new Form("");
                form.append(items[0]);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                midlet.setScreen(form);
                break;
            case 14:
                items = new String[1];
                items[0] = midlet.readResourceText(midlet.getCreditsFile());
                form = new Form("");
                form.append(items[0]);
                form.addCommand(backCommand);
                form.setCommandListener(this);
                midlet.setScreen(form);
                break;
            case 17:
                items = new String[1];
                items[0] = Snood2.allStagesClearedText;
                form = new Form("");
                form.append(items[0]);
                form.addCommand(okCommand);
                form.setCommandListener(this);
                midlet.setScreen(form);
                midlet.game.releaseCells();
                break;
            case 20:
                items = new String[1];
                items[0] = Snood2.noticeText;
                // Single-row list with no Back command; selecting its row restarts the game.
                list = new List("", List.IMPLICIT, items, null);
                list.setCommandListener(this);
                midlet.setScreen(list);
                break;
            case 21:
                {
                    items = new String[1];
                    items[0] = Snood2.classicScoresLabel + "\n" + midlet.getModeZeroName() + ":\n" + midlet.getModeZeroScore() + "\n\n" + Snood2.rotatingScoresLabel + "\n" + midlet.getModeOneName() + ":\n" + midlet.getModeOneScore();
                    form = new Form("");
                    form.append(items[0]);
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    midlet.setScreen(form);
                    break;
                }
            case 22:
                // Row order matches Snood2.languageFiles, since the picked index is passed
                // straight to setLanguage as languageIndex.
                items = new String[]{"English","Français","Italiano","Deutsch","Español"};
                list = new List("Star Wars: PB", List.IMPLICIT, items, null);
                if (!firstRun) {
                    list.addCommand(backCommand);
                }
                list.setCommandListener(this);
                // No setScreen here: at start the splash shows this list next, and the options
                // path calls setScreen after building it.
                break;
        }
    }

    /**
     * Back and OK map each screen id to a parent screen or, on result screens, to a restart, the
     * lobby or the score-sending form. Any other command counts only if it is List.SELECT_COMMAND,
     * and then the row is read from the list field.
     */
    public final void commandAction(Command command, Displayable screen) {
        if (command == backCommand || command == okCommand) {
            // Level lists return to their level-or-stage list: 6 to 1 and 7 to 2.
            if (screenId == 6) {
                showScreenById(1);
                return;
            }
            if (screenId == 7) {
                showScreenById(2);
                return;
            }
            if (screenId == 1 || screenId == 2) {
                showScreenById(5);
                return;
            }
            // returnToPause is set when 13 or 12 was opened from screen 8, so back returns there
            // once and clears the flag.
            if (screenId == 5 || screenId == 4 || screenId == 13 || screenId == 12) {
                if (returnToPause) {
                    showScreenById(8);
                    returnToPause = false;
                    return;
                }
                showScreenById(0);
                // Screen 0 only builds its list, so it is made current here.
                midlet.setScreen(list);
                return;
            }
            if (screenId == 14) {
                showScreenById(12);
                items = null;
                return;
            }
            if (screenId == 22) {
                 if (!firstRun) {
                    showScreenById(12);
                }
            } else if (screenId == 9) {
                if (midlet.game.isRemoteMode()) {
                    midlet.lobby.changeState(3);
                    return;
                }
                // Mode 0 is compared with modeZeroScore and mode 1 with modeOneScore.
                if (midlet.game.isModeZero()) {
                    if (midlet.game.getScore() > midlet.getModeZeroScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(0, 1);
                    return;
                }
                if (midlet.game.isModeOne()) {
                    if (midlet.game.getScore() > midlet.getModeOneScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(1, 1);
                    return;
                }
            } else if (screenId == 10) {
                if (midlet.game.isRemoteMode()) {
                    midlet.lobby.changeState(3);
                    return;
                }
                if (midlet.game.isModeZero()) {
                    if (midlet.game.getScore() > midlet.getModeZeroScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(0, 1);
                    return;
                }
                if (midlet.game.isModeOne()) {
                    if (midlet.game.getScore() > midlet.getModeOneScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(1, 1);
                    return;
                }
            } else {
                // Stage-path results: 15 and 16 belong to mode 0, 18 and 19 to mode 1. On the loss
                // screens 16 and 19 the score is reset before the record check, then play restarts
                // with startGame(mode, 2).
                if (screenId == 15 || screenId == 16) {
                    if (screenId == 16) {
                        midlet.game.resetScore();
                    }
                    if (midlet.game.getScore() > midlet.getModeZeroScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(0, 2);
                    return;
                }
                if (screenId == 18 || screenId == 19) {
                    if (screenId == 19) {
                        midlet.game.resetScore();
                    }
                    if (midlet.game.getScore() > midlet.getModeOneScore()) {
                        midlet.lobby.showSendForm();
                        return;
                    }
                    midlet.game.startGame(1, 2);
                    return;
                }
                // The all-stages-cleared and high-score screens both return to the game-mode menu.
                if (screenId == 17) {
                    showScreenById(5);
                    return;
                }
                if (screenId == 21) {
                    showScreenById(5);
                    return;
                }
            }
            return;
        }
        // The selection branches run only after a row pick; selectedIndex is taken from the list
        // built last.
        if (command == List.SELECT_COMMAND) {
            selectedIndex = list.getSelectedIndex();
            if (screenId == 0) {
                if (fullVersion) {
                    switch (selectedIndex) {
                        case 0:
                            showScreenById(5);
                            break;
                        case 1:
                            midlet.startOnline();
                            break;
                        case 2:
                            showScreenById(13);
                            break;
                        case 3:
                            showScreenById(12);
                            break;
                        case 4:
                            midlet.destroyApp(true);
                            break;
                    }
                    return;
                }
                switch (selectedIndex) {
                    case 0:
                        showScreenById(5);
                        break;
                    case 1:
                        showScreenById(13);
                        break;
                    case 2:
                        showScreenById(12);
                        break;
                    case 3:
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        break;
                }
                return;
            } else if (screenId == 12) {
                // The language list is built without being made current, so it is set here; there
                // is no return, but index 0 cannot also match the next test.
                if (selectedIndex == 0) {
                    showScreenById(22);
                    midlet.setScreen(list);
                }
                if (selectedIndex == 1) {
                    showScreenById(14);
                    return;
                }
            } else if (screenId == 22) {
                // Texts change before saveRecord writes languageIndex. Clearing firstRun first
                // keeps later visits to this screen with a back command.
                midlet.setLanguage(selectedIndex);
                // First run ends on the main menu, which is made current here since screen 0 does
                // not do it; later visits return to the options list.
                if (firstRun) {
                    firstRun = false;
                    midlet.saveRecord();
                    showScreenById(0);
                    midlet.setScreen(list);
                }
                else {
                    firstRun = false;
                    midlet.saveRecord();
                    showScreenById(12);
                }
            } else if (screenId == 5) {
                // Row 0 is classic, row 1 rotating and row 2 the high scores.
                if (selectedIndex == 0) {
                    showScreenById(1);
                    return;
                }
                if (selectedIndex == 1) {
                    showScreenById(2);
                    return;
                }
                if (selectedIndex == 2) {
                    showScreenById(21);
                    return;
                }
            } else if (screenId == 1) {
                // Row 0 (level) opens the level list, row 1 (stage) starts mode 0 at once with
                // startGame(0, 2); screen 2 does the same for mode 1.
                if (selectedIndex == 0) {
                    showScreenById(6);
                    return;
                }
                if (selectedIndex == 1) {
                    midlet.game.startGame(0, 2);
                    return;
                }
            } else if (screenId == 2) {
                if (selectedIndex == 0) {
                    showScreenById(7);
                    return;
                }
                if (selectedIndex == 1) {
                    midlet.game.startGame(1, 2);
                    return;
                }
            } else {
                if (screenId == 6) {
                    // The row index is the level, so the first row sets level 0.
                    midlet.game.setLevel(selectedIndex);
                    midlet.game.startGame(0, 1);
                    return;
                }
                if (screenId == 7) {
                    midlet.game.setLevel(selectedIndex);
                    midlet.game.startGame(1, 1);
                    return;
                }
                if (screenId == 8) {
                    if (selectedIndex == 0) {
                        midlet.showGameScreen();
                        return;
                    }
                    if (selectedIndex == 1) {
                        returnToPause = true;
                        showScreenById(13);
                        return;
                    }
                    if (selectedIndex == 2) {
                        returnToPause = true;
                        showScreenById(12);
                        return;
                    }
                    if (selectedIndex == 3) {
                        midlet.game.quitGame();
                        return;
                    }
                } else if (screenId == 20) {
                    // The notice list has only row 0.
                    switch (selectedIndex) {
                        case 0:
                            midlet.game.restartGame();
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Another way out of the result screens that always restarts play and never opens the send
     * form. Loss screens 10, 16 and 19 reset the score first; 15/16 and 18/19 restart stage play
     * of mode 0 or 1, and 9/10 restart level play of whichever mode is active. Any other screen id
     * does nothing.
     */
    public final void handleCancel() {
        if (screenId == 16 || screenId == 19 || screenId == 10) {
            midlet.game.resetScore();
        }
        if (screenId == 15 || screenId == 16) {
            midlet.game.startGame(0, 2);
        } else if (screenId == 18 || screenId == 19) {
            midlet.game.startGame(1, 2);
        } else if (screenId == 9 || screenId == 10) {
            if (midlet.game.isModeZero()) {
                midlet.game.startGame(0, 1);
            } else if (midlet.game.isModeOne()) {
                midlet.game.startGame(1, 1);
            }
        }
    }
}
