/*
 * Converts one text unit for the opencc4j library through its UnitConvert hook, using the
 * context's phrase map and character map. A phrase match on the whole unit wins outright.
 * Otherwise each char is replaced by its first single-character mapping, or is kept as it is.
 */
package app.text2;

import java.util.List;
import java.util.Map;

import com.github.houbb.heaven.util.util.CollectionUtil;
import com.github.houbb.opencc4j.support.convert.context.UnitConvertContext;
import com.github.houbb.opencc4j.support.convert.core.UnitConvert;

public class TextReplacer implements UnitConvert {
    /**
     * Returns the key itself when the map has no list for it or the list is empty, so a lookup
     * never yields null.
     */
    private String lookupFirst(String key, Map<String,List<String>> mapping){
        List<String> mappedResult = mapping.get(key);
        if(CollectionUtil.isNotEmpty(mappedResult)) {
            return mappedResult.get(0);
        }
        return key;
    }
    // whole-string mapping first, otherwise single characters are mapped one by one
    private String replaceCharacters(String originalString, Map<String,List<String>> phraseMap,Map<String,List<String>> charMap){
        List<String> mappedResult = phraseMap.get(originalString);
        if(CollectionUtil.isNotEmpty(mappedResult)) {
            return mappedResult.get(0);

        }
        char[] charArray = originalString.toCharArray();
        StringBuilder replacedStringBuilder = new StringBuilder();
        for (char ch : charArray) {
            String mapped = lookupFirst(Character.toString(ch), charMap);
            // A mapping longer or shorter than one character is ignored to keep the output
            // char-for-char. For example, a char mapped to "ab" stays unchanged. A char that is
            // absent comes back from lookupFirst as itself.
            if (mapped.length() == 1) {
                replacedStringBuilder.append(mapped);
            } else {
                replacedStringBuilder.append(Character.toString(ch));
            }
        }
        return replacedStringBuilder.toString();
    }
    @Override
    public String convert(UnitConvertContext context) {
        return replaceCharacters(context.getUnit(), context.getPhraseData(), context.getCharData());
    }
}
