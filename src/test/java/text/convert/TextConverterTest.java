/*
 * Checks that TextConverter turns Traditional into Simplified characters and leaves Latin and
 * empty text unchanged, and that KeyCollector builds a character trie from the keys of both
 * KeyRegistry sections.
 */
package text.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.prefs.KeyCollector;

import java.util.Map;

import org.junit.Test;

import registry.KeyRegistry;

public class TextConverterTest {

    @Test
    public void convertsTraditionalToSimplified() {
        TextConverter converter = TextConverter.create();
        assertEquals("电视直播节目", converter.convert("電視直播節目"));
        assertEquals("abc", converter.convert("abc"));
        assertEquals("", converter.convert(""));
    }

    @Test
    public void trieHoldsEachRegisteredWordOnce() {
        // The asserts expect only this key's first word, "app", in the trie, with no space branch
        // after it.
        KeyRegistry.primary().getSection().getEntries().put("app 3 n", 1);
        KeyRegistry.secondary().getSection().getEntries().put("apple", 2);
        KeyRegistry.secondary().getSection().getEntries().put("ap", 3);
        Map trie = new KeyCollector().getTrie();
        assertEquals(Boolean.TRUE, walk(trie, "app").get("ED"));
        assertEquals(Boolean.TRUE, walk(trie, "apple").get("ED"));
        assertEquals(Boolean.TRUE, walk(trie, "ap").get("ED"));
        // ED marks a word's end: "appl" lies on the way to "apple", so it exists as a node, but it
        // holds FALSE.
        assertEquals(Boolean.FALSE, walk(trie, "appl").get("ED"));
        assertNull(walk(trie, "app").get(' '));
        assertNull(trie.get('b'));
    }

    private static Map walk(Map trie, String word) {
        for (char c : word.toCharArray()) {
            trie = (Map) trie.get(c);
        }
        return trie;
    }
}
