/*
 * Converts text with opencc4j's default segmenter and data maps. convert passes the text, the
 * segmenter and the tsPhrase and tsChar maps of the default data map to convertTokens.
 * convertTokens splits the text into tokens and converts each one with a UnitConvert looked up
 * from Services. Instances come only from create, since the constructor is private.
 */
package text.convert;

import java.util.List;
import java.util.Map;

import app.locator.Services;

import com.github.houbb.heaven.util.lang.StringUtil;
import com.github.houbb.heaven.util.util.CollectionUtil;
import com.github.houbb.opencc4j.support.convert.context.impl.DefaultUnitConvertContext;
import com.github.houbb.opencc4j.support.convert.core.UnitConvert;
import com.github.houbb.opencc4j.support.datamap.IDataMap;
import com.github.houbb.opencc4j.support.datamap.impl.DataMaps;
import com.github.houbb.opencc4j.support.segment.Segment;
import com.github.houbb.opencc4j.support.segment.impl.Segments;

public class TextConverter {
    private Segment segment = Segments.defaults();
    private IDataMap dataMap = DataMaps.defaults();

    private TextConverter() {
    }

    /**
     * Empty text, or text with no tokens, is returned as is. Tokens are transformed in order,
     * sharing one context, and joined without separators: tokens "ab","c" give transform("ab") +
     * transform("c").
     */
    protected String convertTokens(String text, Segment segment,
                                   Map<String, List<String>> phraseMap, Map<String, List<String>> charMap) {
        if (StringUtil.isEmpty(text)) {
            return text;
        }
        List<String> tokens = segment.seg(text);
        if (CollectionUtil.isEmpty(tokens)) {
            return text;
        }
        // The converter is looked up on every call, so whatever Services holds for TextReplacer at
        // that moment is used.
        UnitConvert replacer = Services.get(app.text2.TextReplacer.class);
        DefaultUnitConvertContext context = new DefaultUnitConvertContext();
        context.setPhraseData(phraseMap);
        context.setCharData(charMap);
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            // One context serves all tokens: only the unit changes per token, while the phrase and
            // char data stay set.
            context.setUnit(token);
            sb.append(replacer.convert(context));
        }
        return sb.toString();
    }

    public static TextConverter create() {
        return new TextConverter();
    }

    public String convert(String text) {
        // The phrase and char maps are fetched from dataMap on every call rather than cached in
        // fields.
        return convertTokens(text, this.segment, this.dataMap.tsPhrase(), this.dataMap.tsChar());
    }
}
