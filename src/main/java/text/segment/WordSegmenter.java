package text.segment;

import java.util.List;

/**
 * 切词器.
 */
public interface WordSegmenter {

    /**
     * 切词.
     *
     * @param text 文字
     * @return 分出来的词
     */
    List<String> segment(String text);
}
