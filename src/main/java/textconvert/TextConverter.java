package textconvert;

import conversion.ConversionTask;

/**
 * Converts the text of one task, using the task's phrase and character maps.
 */
public interface TextConverter {
    String convert(ConversionTask task);
}
