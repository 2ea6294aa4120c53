// Stand-in for Minecraft's SharedConstants: debug switches, off as in a release build.
package net.minecraft;

public final class SharedConstants {
    public static final boolean DEBUG_FEATURE_COUNT = false;

    private SharedConstants() {}
}
