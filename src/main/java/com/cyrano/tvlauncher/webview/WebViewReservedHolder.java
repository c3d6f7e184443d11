/*
 * Declares a final class that has no fields or methods.
 */
package com.cyrano.tvlauncher.webview;

public final class WebViewReservedHolder {
}
