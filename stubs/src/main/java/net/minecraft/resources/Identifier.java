// Stand-in for Minecraft's namespaced Identifier.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    /**
     * Accepts any characters; Minecraft's parse throws on invalid ones.
     */
    public static Identifier parse(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? withDefaultNamespace(text) : new Identifier(text.substring(0, colon), text.substring(colon + 1));
    }

    public static Identifier withDefaultNamespace(String path) {
        return new Identifier("minecraft", path);
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
