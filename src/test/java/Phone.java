import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

/**
 * Test helper: starts Snood2 in MicroEmulator's headless host (one MIDlet per JVM) and works its
 * screens the way the user's keys reach them.
 */
public final class Phone {
    static Snood2 midlet;

    public static Snood2 start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Snood2"});
        midlet = MenuController.midlet;
        return midlet;
    }

    /** Starts the MIDlet, skips the three splash frames and picks English on the language list. */
    static Snood2 startInEnglish() {
        start();
        skipSplash();
        select(0);
        return midlet;
    }

    static void skipSplash() {
        waitFor(() -> current() instanceof SplashCanvas);
        for (int i = 0; i < 3; i++) {
            ((SplashCanvas) midlet.display.getCurrent()).keyPressed(53);
            sleep(250);
        }
        waitFor(() -> midlet.display.getCurrent() == midlet.menu.list);
    }

    /** Starts the MIDlet again on the same record store, as the next launch does. */
    static Snood2 restart() {
        midlet = new Snood2();
        return midlet;
    }

    /** Picks an entry of the menu's current list. */
    static void select(int index) {
        onEventThread(() -> {
            midlet.menu.list.setSelectedIndex(index, true);
            midlet.menu.commandAction(List.SELECT_COMMAND, midlet.menu.list);
        });
    }

    /** Leaves two bubbles in the top row with a gap that a straight shot fills, and fires. */
    static void winWithOneShot() {
        GameCanvas game = midlet.game;
        Phone.waitFor(() -> Phone.current() == game && game.state == 1);
        for (int i = 0; i < 108; i++) {
            Phone.set(game.cells[i], "color", -1);
        }
        Phone.set(game.cells[5], "color", 2);
        Phone.set(game.cells[7], "color", 2);
        game.currentBubble = 2;
        Phone.set(game.shooter, "turnStep", 0); // no nudge left over from earlier aiming
        Phone.set(game.shooter, "turnDir", 0);
        Phone.set(game.shooter, "angle", 900);
        press(53);
    }

    /** A key on the game canvas. */
    static void press(int keyCode) {
        key(keyCode, true);
    }

    static void release(int keyCode) {
        key(keyCode, false);
    }

    private static void key(int keyCode, boolean down) {
        onEventThread(() -> {
            if (down) {
                midlet.game.keyPressed(keyCode);
            } else {
                midlet.game.keyReleased(keyCode);
            }
        });
    }

    static void back() {
        onEventThread(() -> midlet.menu.commandAction(midlet.menu.backCommand, current()));
    }

    static void ok() {
        onEventThread(() -> midlet.menu.commandAction(midlet.menu.okCommand, current()));
    }

    static void lobbyCommand(Command command) {
        onEventThread(() -> midlet.lobby.commandAction(command, current()));
    }

    /**
     * Runs a key or command where the emulator delivers them, on its event thread between two
     * frames, and waits for it: a screen it shows is not made current before it returns.
     */
    static void onEventThread(Runnable action) {
        boolean[] done = new boolean[1];
        midlet.display.callSerially(() -> {
            action.run();
            done[0] = true;
        });
        waitFor(() -> done[0]);
    }

    static Displayable current() {
        return midlet.display.getCurrent();
    }

    /** The text of a form screen's first item. */
    static String text(Displayable form) {
        return ((StringItem) ((javax.microedition.lcdui.Form) form).get(0)).getText();
    }

    /** Waits until the menu's form screen with this id is on the display, as the user sees it. */
    static void waitForForm(int id) {
        waitFor(() -> midlet.menu.getScreenId() == id && current() == midlet.menu.form);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; showing " + current());
            }
            sleep(20);
        }
    }

    /** Starts the game server's stand-in and points the emulator's HTTP at it as its proxy. */
    public static void startServer() throws java.io.IOException {
        int port = GameServer.start(0).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }

    /** Reads a field of one of GameCanvas's private inner classes. */
    static int get(Object target, String name) {
        try {
            return field(target, name).getInt(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, int value) {
        try {
            field(target, name).setInt(target, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static java.lang.reflect.Field field(Object target, String name) throws NoSuchFieldException {
        java.lang.reflect.Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method of one of GameCanvas's private inner classes. */
    static Object call(Object target, String name, Object... args) {
        for (java.lang.reflect.Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
