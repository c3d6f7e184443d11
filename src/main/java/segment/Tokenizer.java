package segment;

import java.util.List;

/**
 * Splits text into the words and characters that are converted one by one.
 */
public interface Tokenizer {
    List<String> tokenize(String text);
}
