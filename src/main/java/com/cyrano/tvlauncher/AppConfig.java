package com.cyrano.tvlauncher;

import legacy.AliasTarget;

/** The app id (the api.php app= value), as the login reads it. */
public class AppConfig {
    public static String sourceTwo = AliasTarget.getSourceTwo();
}
