/*
 * Pins down the Strings and LocalFiles helpers: extracting tag text from XML, null-safe
 * comparisons, HTML turned into spanned text with links, URL encoding, encryption round trips, and
 * file writing, reading, cache naming and size-based cache clearing. The tests are independent.
 * Those using files call LocalFiles.Initialize before building paths from CacheDirectory.
 */
package com.galneno.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.URLSpan;

import com.galneno.controls.statics.Application;
import com.galneno.controls.statics.LocalFiles;
import com.galneno.controls.statics.Strings;
import com.galneno.controls.views.nvkTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Strings and LocalFiles rules the other jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringsFilesTest {

    @Test
    public void getTagDataReadsTextAndCdata() {
        // Inner text is trimmed and CDATA content comes back as written, brackets included. A tag
        // without its closing tag, or null input, gives an empty string rather than null or an
        // exception.
        assertEquals("42", Strings.GetTagData("<r><id> 42 </id></r>", "id"));
        assertEquals("a<b>", Strings.GetTagData("<r><m><![CDATA[a<b>]]></m></r>", "m"));
        assertEquals("", Strings.GetTagData("<r><id>42</r>", "id"));
        assertEquals("", Strings.GetTagData(null, "id"));
    }

    @Test
    public void comparisonsAreNullSafe() {
        assertTrue(Strings.isEmptyOrNull(null));
        assertTrue(Strings.isEmptyOrNull(""));
        // A single space counts as not empty, so no trimming is done here.
        assertFalse(Strings.isEmptyOrNull(" "));
        assertTrue(Strings.IsEqual(null, null));
        assertFalse(Strings.IsEqual(null, "a"));
        // The comparison is case-sensitive unless the third argument is true.
        assertFalse(Strings.IsEqual("A", "a"));
        assertTrue(Strings.IsEqual("A", "a", true));
    }

    @Test
    public void htmlKeepsItsOwnLinksBesideTheAutoLinks() {
        String html = "<a href=\"https://shop.example/deals\">Deals</a> at www.example.com";
        nvkTextView view = new nvkTextView(Application.context);
        view.setText(Strings.Html(html));
        view.setAutoHtmlLinks(true);
        for (CharSequence text : Arrays.asList(Strings.Html(html, true), view.getText())) {
            List<String> urls = new ArrayList<>();
            for (URLSpan span : ((Spanned) text).getSpans(0, text.length(), URLSpan.class)) urls.add(span.getURL());
            assertTrue(urls.toString(), urls.containsAll(Arrays.asList("https://shop.example/deals", "http://www.example.com")));
        }
    }

    @Test
    public void encodeFullUrlKeepsTheEscapesItHas() {
        // The space becomes %20 and α becomes its UTF-8 bytes %CE%B1, while the %26 already
        // present stays %26 instead of being escaped again as %2526.
        assertEquals("https://h.example/a%20b/%CE%B1.png?q=a%26b&x=1", Strings.encodeFullUrl("https://h.example/a b/α.png?q=a%26b&x=1"));
    }

    @Test
    public void storedStringsDecryptBack() {
        // The non-ASCII ä checks that characters beyond one byte survive the round trip.
        String encrypted = Strings.EncryptString("pässword 1");
        assertNotEquals("pässword 1", encrypted);
        assertEquals("pässword 1", Strings.DecryptString(encrypted));
    }

    @Test
    public void filesAreWrittenAndReadAndEachUrlHasOneCacheFile() {
        LocalFiles.Initialize();
        File file = new File(LocalFiles.CacheDirectory + "text.txt");
        // WriteStringToFile replaces the contents and AppendToFile adds at the end. Reading gives
        // the same text back, and a missing file reads as an empty string.
        LocalFiles.WriteStringToFile(file, "αβγ");
        LocalFiles.AppendToFile(file, "!");

        assertEquals("αβγ!", LocalFiles.ReadFileContents(file));
        assertEquals("", LocalFiles.ReadFileContents(new File(LocalFiles.CacheDirectory + "missing.txt")));
        // The same URL always maps to an equal cache File, and different URLs map to different
        // ones.
        assertEquals(LocalFiles.GetTempFileByUrl("http://h/a.png"), LocalFiles.GetTempFileByUrl("http://h/a.png"));
        assertNotEquals(LocalFiles.GetTempFileByUrl("http://h/a.png"), LocalFiles.GetTempFileByUrl("http://h/b.png"));
    }

    @Test
    public void clearCacheBySizeDeletesTheOldestFilesFirst() {
        LocalFiles.Initialize();
        File old = new File(LocalFiles.CacheDirectory + "old.bin");
        File recent = new File(LocalFiles.CacheDirectory + "recent.bin");
        // Each file holds 600 * 1024 = 614,400 characters, so the two together pass a megabyte and
        // either one alone stays under it.
        String half_mb = new String(new char[600 * 1024]).replace('\0', 'x');
        LocalFiles.WriteStringToFile(old, half_mb);
        LocalFiles.WriteStringToFile(recent, half_mb);
        // Backdating old by 60 s makes the age order certain, since two files written in a row can
        // share a timestamp.
        old.setLastModified(recent.lastModified() - 60000);

        LocalFiles.ClearCacheBySize(1);
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // A limit of 0 leaves no room, so the remaining file is deleted as well.
        LocalFiles.ClearCacheBySize(0);
        assertFalse(recent.exists());
    }
}
