package text.source;

import java.util.Map;

/**
 * Gives a character trie: each node maps a Character to its child node.
 */
public interface TrieSource {
    Map getTrie();
}
