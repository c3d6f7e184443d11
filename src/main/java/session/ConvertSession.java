package session;

import java.util.List;
import java.util.Map;

import conversion.ConversionTask;

/**
 * The maps of one conversion, shared by its tokens; the text is set for each token in turn.
 */
public class ConvertSession implements ConversionTask {
    private String text;
    private Map<String, List<String>> phraseMap;
    private Map<String, List<String>> charMap;

    public void setText(String text) {
        this.text = text;
    }

    public void setPhraseMap(Map<String, List<String>> phraseMap) {
        this.phraseMap = phraseMap;
    }

    public void setCharMap(Map<String, List<String>> charMap) {
        this.charMap = charMap;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Map<String, List<String>> getPhraseMap() {
        return phraseMap;
    }

    @Override
    public Map<String, List<String>> getCharMap() {
        return charMap;
    }
}
