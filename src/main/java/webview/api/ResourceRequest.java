/*
 * Describes a requested resource by its Uri and whether it targets the main frame.
 */
package webview.api;

import android.net.Uri;

public interface ResourceRequest {

    Uri getUrl();

    boolean isForMainFrame();
}
