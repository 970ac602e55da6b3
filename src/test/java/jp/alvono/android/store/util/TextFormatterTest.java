package jp.alvono.android.store.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The text rules of messages, search queries, library keys and the alarm date. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TextFormatterTest {

    @Test
    public void truncateCutsOnlyLongerTextAndNeverSplitsASurrogatePair() {
        assertEquals("abc", TextFormatter.truncate("abc", 3));
        assertEquals("ab…", TextFormatter.truncate("abcd", 2));
        assertEquals("a\uD83C\uDFB5…", TextFormatter.truncate("a\uD83C\uDFB5b", 2));
        assertEquals("", TextFormatter.truncate(null, 5));
    }

    @Test
    public void queriesAreTrimmedAndBlankOrControlQueriesAreInvalid() {
        assertEquals("a b", TextFormatter.normalizeQuery("\u3000 a \u3000\tb  "));
        assertEquals("", TextFormatter.normalize(null));
        assertTrue(TextFormatter.isBlank(" \u3000"));
        assertTrue(TextFormatter.isInvalidQuery("a\u0007"));
        assertTrue(TextFormatter.isInvalidQuery("\u3000"));
        assertFalse(TextFormatter.isInvalidQuery("あ b"));
        assertEquals("Title", TextFormatter.formatDisplayText(" Title\r\n"));
        assertNull(TextFormatter.formatDisplayText(null));
    }

    @Test
    public void keysMatchAcrossWidthAndKanaScript() {
        String key = TextFormatter.cleanKeyText(TextFormatter.convertKeyText(TextFormatter.normalizeText("ＡＢ\u3000アイ・ー1")));
        assertEquals("ABあいー1", key);
        assertEquals("カナabc", TextFormatter.toKatakana("かなabc"));
        assertEquals("かなabc", TextFormatter.toHiragana("カナabc"));
        assertNull(TextFormatter.toHiragana(null));
    }

    @Test
    public void alarmDateShowsMonthDayAndWeekday() {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.DECEMBER, 16);
        assertEquals("12月16日(水)", TextFormatter.formatDate(c, RuntimeEnvironment.getApplication()));
    }
}
