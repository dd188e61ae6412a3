/*
 * Namespace for two Facebook request callback types that share HTTPDownload's JSON download
 * callbacks.
 */
package com.garbevan;

import com.garbevan.api.networklmpl.http.HTTPDownload;

public class Garbevan {

    public interface RequestToFacebookListener extends HTTPDownload.DownloadJSONFromURLInBackgroundListener {
    }

    public interface PostToFacebookWallListener extends HTTPDownload.DownloadJSONFromURLInBackgroundListener {
    }
}
