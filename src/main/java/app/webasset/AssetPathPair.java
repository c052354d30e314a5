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
            return other.handler.equals(handler);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return "/assets/".hashCode() ^ handler.hashCode();
    }

    @Override
    public final String toString() {
        return "Pair{/assets/ " + handler + "}";
    }
}
