package app.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    @Test
    public void refusesWhatItCannotVerify() {
        // No native security library and no licence server: both checks fail, the signature first.
        assertFalse(LicenseCheck.verifyLicense());
        assertTrue(LicenseCheck.isLicenseFailed());
        assertEquals("签名验证失败", LicenseCheck.getErrorMessage());
    }
}
