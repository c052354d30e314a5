/*
 * Holds one value for the asset loader: the list of path handlers given to AppWebViewClient, or,
 * for the activity, a nested config whose value is the MainActivity whose assets are opened.
 */
package app.startup;

import com.elrivik.game.MainActivity;

public final class AssetLoaderConfig {
    public final Object value;

    public AssetLoaderConfig(Object value) {
        this.value = value;
    }

    public AssetLoaderConfig(MainActivity activity) {
        this(new AssetLoaderConfig((Object) activity));
    }

    /**
     * The MIME type served for an asset path, chosen by its extension; .svgz is served un-gzipped
     * as SVG, and unknown extensions fall back to text/plain.
     */
    public static String mimeTypeFor(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": case "mjs": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "wasm": return "application/wasm";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "svg": case "svgz": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "woff": return "font/woff";
            case "woff2": return "font/woff2";
            case "ttf": return "font/ttf";
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            default: return "text/plain";
        }
    }
}
