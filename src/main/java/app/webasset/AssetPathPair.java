/*
 * Wraps one AssetLoaderConfig under the fixed "/assets/" prefix; equality and hashing depend only
 * on that handler, so two pairs whose handlers are equal compare equal.
 */
package app.webasset;

import app.startup.AssetLoaderConfig;

public final class AssetPathPair {
    public final AssetLoaderConfig handler;

    public AssetPathPair(AssetLoaderConfig handler) {
        this.handler = handler;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof AssetPathPair) {
            AssetPathPair other = (AssetPathPair) o;
            return "/assets/".equals("/assets/") && other.handler.equals(handler);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return handler.hashCode() ^ 0xe85539fd;
    }

    @Override
    public final String toString() {
        return "Pair{/assets/ " + handler + "}";
    }
}
