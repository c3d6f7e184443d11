/*
 * Feeds a trie provider the merged key set of two registries and returns one static concurrent map
 * as the existing trie, shared by all instances.
 */
package app.prefs;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import com.github.houbb.heaven.util.guava.Guavas;

import registry.KeyRegistry;
import text.trie.TrieMapProvider;

public class KeyCollector extends TrieMapProvider {

    private static volatile Map sharedMap = Guavas.newConcurrentHashMap();

    @Override
    protected Collection<String> getWords() {
        // A set, so a key found in both registries is added only once.
        Set<String> words = Guavas.newHashSet();
        words.addAll(KeyRegistry.primary().getSection().getEntries().keySet());
        words.addAll(KeyRegistry.secondary().getSection().getEntries().keySet());
        return words;
    }

    @Override
    protected Map getExistingTrie() {
        return sharedMap;
    }
}
