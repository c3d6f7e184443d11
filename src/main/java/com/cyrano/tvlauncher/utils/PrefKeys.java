package com.cyrano.tvlauncher.utils;

/**
 * Names of the settings kept in the "cyrano" preferences, and the secrets that protect them.
 * Several names stand for one setting or one secret; they hold equal values, so that every writer
 * and reader meets. MyApplication writes the server settings under these names at start-up.
 */
public class PrefKeys {

    /**
     * The secret that RC4-encrypts the stored server settings (and the stored quality text), and
     * the name under which the RC4 request key is stored.
     */
    public static final String RC4_KEY = "cyrano_rc4_key";
    public static final String rc4Key = RC4_KEY;
    public static final String RC4KEY = RC4_KEY;
    public static final String PREF_SECRET = RC4_KEY;
    public static final String SECRET_KEY = RC4_KEY;
    public static final String STORE_KEY = RC4_KEY;
    public static final String cipherKey = RC4_KEY;
    public static final String DECRYPT_KEY = RC4_KEY;
    public static final String PREFS_CIPHER_KEY = RC4_KEY;
    public static final String RC4_PASSWORD = RC4_KEY;
    public static final String SHARED_KEY = RC4_KEY;

    /**
     * The name under which the request sign key is stored; its 16 characters are also the seed
     * (AES IV) of the home requests' data field.
     */
    public static final String APP_KEY = "cyrano_sign_seed";
    public static final String appKey = APP_KEY;
    public static final String APPKEY = APP_KEY;
    public static final String SIGN_KEY = APP_KEY;
    public static final String SEED = APP_KEY;
    public static final String PAYLOAD_KEY = APP_KEY;
    public static final String TOKEN_APP = APP_KEY;

    /** The server address; the home requests read it under its literal name "Api_url". */
    public static final String SERVER_URL = "Api_url";
    public static final String BASE_URL = SERVER_URL;
    public static final String serverUrl = SERVER_URL;
    public static final String USER_URL = SERVER_URL;

    public static final String RSA_KEY = "rsa_key";
    public static final String rsaKey = RSA_KEY;
    public static final String RSAKEY = RSA_KEY;

    public static final String AES_KEY = "aes_key";
    public static final String aesKey = AES_KEY;
    public static final String AESKEY = AES_KEY;

    public static final String AES_IV = "aes_iv";
    public static final String aesIv = AES_IV;
    public static final String AESIV = AES_IV;

    /** Cipher mode of the api.php requests (int): 1 RC4, 2 RSA, 3 AES. */
    public static final String ENCRYPT_TYPE = "encrypt_type";
    public static final String encryptType = ENCRYPT_TYPE;
    public static final String MI_TYPE = ENCRYPT_TYPE;
    public static final String ENCRYPT_MODE = ENCRYPT_TYPE;

    /** The VOD player kernel that the play settings write and the player factory reads. */
    public static final String PLAY_CORE = "play_core";
    public static final String KERNEL_KEY = PLAY_CORE;

    public static final String LIVE_CORE = "live_core";

    public static final String TRIAL_TIME = "trial_time";
}
