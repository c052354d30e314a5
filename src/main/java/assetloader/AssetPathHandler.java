/*
 * Describes one asset route: a fixed host and path prefix, plus the AssetLoaderConfig that
 * AppWebViewClient uses to open matching files.
 */
package assetloader;

import app.startup.AssetLoaderConfig;

public final class AssetPathHandler {
    public final String host;
    public final String pathPrefix;
    public final AssetLoaderConfig loader;

    public AssetPathHandler(AssetLoaderConfig loader) {
        this.host = "appassets.androidplatform.net";
        // Stripped from request paths, so /assets/index.html opens index.html.
        this.pathPrefix = "/assets/";
        this.loader = loader;
    }
}
