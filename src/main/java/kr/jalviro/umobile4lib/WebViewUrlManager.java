/*
 * Holds the external and internal URL lists as static state shared across the app; both start
 * empty, setters replace the list reference, and UMobileWebViewClient reads them to route URLs.
 */
package kr.jalviro.umobile4lib;

import java.util.ArrayList;
import java.util.List;

public class WebViewUrlManager {
    private static List<String> externalUrls = new ArrayList<>();
    private static List<String> internalUrls = new ArrayList<>();

    public static void setExternalUrls(List<String> urls) {
        externalUrls = urls;
    }
    public static List<String> getExternalUrls() {
        return externalUrls;
    }
    public static void setInternalUrls(List<String> urls) {
        internalUrls = urls;
    }
    public static List<String> getInternalUrls() {
        return internalUrls;
    }
}
