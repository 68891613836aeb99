import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the start, from the splash to the language list, and to the main menu once saved. */
public class StartTest {
    @Test
    public void firstLaunchShowsLanguageListAndSavedRecordShowsMainMenu() {
        Snood2 midlet = Phone.start();
        Phone.skipSplash(); // waits for the splash first
        assertEquals(22, midlet.menu.getScreenId());
        Phone.back(); // no Back on a first launch
        assertEquals(22, midlet.menu.getScreenId());

        Phone.select(0);
        assertEquals(0, midlet.menu.getScreenId());
        assertEquals(4, midlet.menu.list.size());
        Phone.waitFor(() -> Phone.current() == midlet.menu.list);

        Snood2 restarted = new Snood2();
        assertEquals(0, restarted.menu.getScreenId());
    }
}
