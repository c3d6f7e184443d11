package factory;

import com.github.houbb.opencc4j.support.segment.Segment;
import com.github.houbb.opencc4j.support.segment.impl.Segments;

import segment.Tokenizer;

public final class TokenizerFactory {
    private TokenizerFactory() {
    }

    /**
     * Splits by the longest phrases of the conversion dictionaries (opencc4j's default segmenter).
     */
    public static Tokenizer create() {
        Segment segment = Segments.defaults();
        return segment::seg;
    }
}
