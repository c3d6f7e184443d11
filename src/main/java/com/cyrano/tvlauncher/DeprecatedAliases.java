/*
 * Exposes three deprecated static strings, each filled once at class initialization by a reader
 * method that passes through to the matching getter on AliasTarget.
 */
package com.cyrano.tvlauncher;

import legacy.AliasTarget;

@Deprecated
public class DeprecatedAliases {

    /**
     * Static initializers run in declaration order, so the readers run once each, the first time
     * the class is initialized.
     */
    @Deprecated
    public static String sourceOne = readSourceOne();

    @Deprecated
    public static String sourceTwo = readSourceTwo();

    @Deprecated
    public static String sourceThree = readSourceThree();

    @Deprecated
    public static String readSourceOne() {
        return AliasTarget.getSourceOne();
    }

    @Deprecated
    public static String readSourceTwo() {
        return AliasTarget.getSourceTwo();
    }

    @Deprecated
    public static String readSourceThree() {
        return AliasTarget.getSourceThree();
    }
}
