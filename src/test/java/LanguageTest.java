/*
 * Checks that the language chosen at first start is stored and used after a restart, that help and
 * credit texts come from per-language resource files, and that every language fills every label.
 * The tests share one MIDlet, so those that change the language set German, index 3, back at the
 * end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 and 9: the language chosen, saved and kept; help and credits in that language. */
public class LanguageTest {
    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.skipSplash();
        // Entry 3 of the first-start language list is German. The restart proves the choice was
        // stored rather than only applied.
        Phone.select(3); // Deutsch
        Phone.restart();
    }

    @Test
    public void languageChosenChangesLabelsAndIsKeptAtNextStart() {
        Snood2 midlet = Phone.midlet;
        midlet.menu.showScreenById(0);
        assertEquals(3, midlet.languageIndex);
        assertEquals("Spielen", midlet.menu.list.getString(0));

        Phone.select(2); // Optionen
        assertEquals(12, midlet.menu.getScreenId());
        Phone.select(0); // Sprache
        assertEquals(22, midlet.menu.getScreenId());
        Phone.select(2); // Italiano
        assertEquals(12, midlet.menu.getScreenId());
        assertEquals("Lingua", midlet.menu.list.getString(0));
        // A restart after choosing Italian must show the Italian Play label, so the change was
        // saved.
        assertEquals("Gioca", Phone.restart().menu.list.getString(0));
        Phone.midlet.setLanguage(3);
    }

    @Test
    public void helpAndCreditsOpenInTheChosenLanguage() {
        Snood2 midlet = Phone.midlet;
        midlet.menu.showScreenById(0);
        Phone.select(1); // Hilfe
        assertEquals(13, midlet.menu.getScreenId());
        // The help text is read from help plus the language's file suffix, and the form must show
        // it unchanged.
        assertEquals(midlet.readResourceText("helpGern.txt"), Phone.text(midlet.menu.form));
        Phone.back();
        assertEquals(0, midlet.menu.getScreenId());
        Phone.select(2);
        Phone.select(1); // Mitwirkende
        assertEquals(14, midlet.menu.getScreenId());
        assertEquals(midlet.readResourceText("creditGern.txt"), Phone.text(midlet.menu.form));
    }

    @Test
    public void everyLanguageFileFillsEveryLabel() throws Exception {
        Snood2 midlet = Phone.midlet;
        for (int lang = 0; lang < Snood2.languageFiles.length; lang++) {
            midlet.setLanguage(lang);
            assertFalse(midlet.readResourceText("help" + Snood2.languageFiles[lang]).isEmpty());
            assertFalse(midlet.readResourceText("credit" + Snood2.languageFiles[lang]).isEmpty());
            // Every static String field of the MIDlet class is taken as a label. For each
            // language, each label must be non-null, not blank and not a lone dash.
            for (Field field : Snood2.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                    String label = (String) field.get(null);
                    assertNotNull(field.getName(), label);
                    assertFalse(field.getName() + " in " + lang, label.trim().isEmpty() || label.equals("-"));
                }
            }
        }
        midlet.setLanguage(3);
    }
}
