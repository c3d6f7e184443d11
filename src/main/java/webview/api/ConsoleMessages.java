package webview.api;

/**
 * Only a container for the level enum; declares no methods.
 */
public interface ConsoleMessages {

    /**
     * Level of a console message.
     */
    enum ConsoleMessageLevel {
        /**
         * Indicates a tip-level message
         */
        TIP,
        /**
         * Indicates a normal log message
         */
        LOG,

        /**
         * Indicates a warning message
         */
        WARNING,

        /**
         * Indicates an error.
         */
        ERROR,

        /**
         * Indicates debug output.
         */
        DEBUG
    }
}
