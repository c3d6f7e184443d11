package dict;

import java.util.List;
import java.util.Map;

/**
 * The phrase and character maps of one conversion direction.
 */
public class Dictionary {
    private final Map<String, List<String>> phrases;
    private final Map<String, List<String>> chars;

    public Dictionary(Map<String, List<String>> phrases, Map<String, List<String>> chars) {
        this.phrases = phrases;
        this.chars = chars;
    }

    public Map<String, List<String>> getPhrases() {
        return phrases;
    }

    public Map<String, List<String>> getChars() {
        return chars;
    }
}
