package app.torvelix.fawz;

import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

/**
 * Capacitor's client, except that a page request whose path the offline store holds is answered
 * from the stored file, so downloaded packs load without the network.
 */
class FawzWebViewClient extends BridgeWebViewClient {
    private final Bridge bridge;

    FawzWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The store keys files by path alone, so the host the page asked does not matter.
        String path = FawzOfflineStore.normalize(request.getUrl().getEncodedPath());
        File file = path == null ? null : FawzOfflineStore.stored(bridge.getContext(), path);
        if (file != null) {
            try {
                String name = file.getName();
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
                // The page's origin differs from the content host, so its fetches need the CORS
                // header the host would have sent.
                return new WebResourceResponse(mime != null ? mime : "application/octet-stream",
                    null, 200, "OK", Collections.singletonMap("Access-Control-Allow-Origin", "*"),
                    new FileInputStream(file));
            } catch (IOException gone) {
                // Deleted since the check: the request goes on as if it was never stored.
            }
        }
        return super.shouldInterceptRequest(view, request);
    }
}
