/*
 * Builds a character trie of nested maps lazily, on the first getTrie call, filling in place the
 * map that getExistingTrie returns. Each node maps a Character to its child map, and also holds an
 * "ED" key whose Boolean marks whether a word ends there. Each source entry contributes only its
 * text before the first space, and a set drops duplicates. Building runs under a class-wide lock,
 * with a volatile flag for the lock-free fast path.
 */
package text.trie;

import com.github.houbb.heaven.util.guava.Guavas;
import com.github.houbb.heaven.util.lang.ObjectUtil;
import com.github.houbb.heaven.util.lang.StringUtil;
import com.github.houbb.heaven.util.util.CollectionUtil;
import com.github.houbb.heaven.util.util.MapUtil;

import text.source.TrieSource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class TrieMapProvider implements TrieSource {

  // Set once the trie has been filled under the lock, so readers outside the lock see it whole.
  private volatile boolean built;

  private void addWord(String word, Map trie) {
    if (StringUtil.isEmpty(word)) {
      return;
    }
    char[] chars = word.toCharArray();
    for (int i = 0, l = chars.length; i < l; i++) {
      char c = chars[i];
      // The char is autoboxed to a Character key, the same type used by put below.
      Map obj = (Map) trie.get(c);
      if (ObjectUtil.isNotNull(obj)) {
        trie = obj;
      } else {
        Map map = new HashMap(8);
        // New nodes start with "ED" false, and only the final character sets it true. For example,
        // adding "ab" and then "abc" leaves both the b node and the c node true.
        map.put("ED", Boolean.FALSE);
        trie.put(c, map);

        trie = map;
      }
      if (i == l - 1) {
        trie.put("ED", Boolean.TRUE);
      }
    }
  }

  private void addWords(Collection<String> entities, Map trie) {
    if (CollectionUtil.isEmpty(entities)) {
      return;
    }
    for (String entity : entities) {
      addWord(entity, trie);
    }
  }

  @Override
  public Map getTrie() {
    Map trie = getExistingTrie();
    // The lock is skipped only after a build and while the trie is non-empty, so an empty word
    // list enters the lock on every call.
    if (built && MapUtil.isNotEmpty(trie)) {
      return trie;
    }

    // The lock is on the class object, so it is shared by every subclass instance.
    synchronized (TrieMapProvider.class) {
      trie = getExistingTrie();
      // If another thread has already filled the trie, this is skipped.
      if (MapUtil.isEmpty(trie)) {
        Collection<String> entities = getWords();
        Set<String> words = Guavas.newHashSet();

        for (String entity : entities) {
          if (StringUtil.isEmpty(entity)) {
            continue;
          }
          // For example, "apple 3 n" contributes "apple". An entry starting with a space gives an
          // empty first element, which addWord ignores.
          String[] et = entity.split(" ");
          words.add(et[0]);
        }
        // Words are written into the map from getExistingTrie, so that method must return the same
        // mutable map on each call.
        addWords(words, trie);
      }
      built = true;
    }
    return trie;
  }

  protected abstract Collection<String> getWords();

  protected abstract Map getExistingTrie();
}
