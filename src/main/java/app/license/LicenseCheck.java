/*
 * Combines a native signature check and a license check into one verdict, computed on the first
 * verifyLicense call and cached; getErrorMessage and isLicenseFailed both read through it.
 */
package app.license;

import com.cyrano.tvlauncher.utils.NativeUtils;

import license.LicenseValidator;

public class LicenseCheck {
    // Result of the signature and license checks, computed once.
    private static Boolean verified;
    private static String errorMessage;

    public static String getErrorMessage() {
        if (verifyLicense()) {
            return null;
        }
        return errorMessage != null ? errorMessage : "应用验证失败";
    }

    public static boolean verifyLicense() {
        // Later calls reuse the stored verdict and never re-run either check.
        if (verified == null) {
            boolean sig = NativeUtils.verify();
            boolean lic = LicenseValidator.isValid();
            verified = sig && lic;
            // If both checks fail, only the signature message is recorded.
            if (!sig) {
                errorMessage = "签名验证失败";
            } else if (!lic) {
                errorMessage = "许可证无效";
            }
        }
        return verified;
    }

    public static boolean isLicenseFailed() {
        return !verifyLicense();
    }
}
