package conversion;

import java.util.List;
import java.util.Map;

/**
 * One piece of text to convert, with the maps that convert it.
 */
public interface ConversionTask {
    String getText();

    Map<String, List<String>> getPhraseMap();

    Map<String, List<String>> getCharMap();
}
