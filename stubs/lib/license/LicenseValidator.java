/*
 * Stand-in for the licence server, which this project does not have. It always refuses.
 */
package license;

public final class LicenseValidator {
    private LicenseValidator() {
    }

    /**
     * Whether the licence server accepts this installation: this stand-in never does.
     */
    public static boolean isValid() {
        return false;
    }
}
