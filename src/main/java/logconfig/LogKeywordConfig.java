package logconfig;

import com.cyrano.tvlauncher.utils.Logger;

/** The keywords that let a log line through: the same list as Logger's. */
public class LogKeywordConfig {
    public static final String[] FILTER_KEYWORDS = Logger.FILTER_KEYWORDS;
}
