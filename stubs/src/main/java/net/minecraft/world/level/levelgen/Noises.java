// Stand-in for Minecraft's noise keys.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class Noises {
    /**
     * Minecraft's are resource keys, not parameters.
     */
    public static final NormalNoise.NoiseParameters SURFACE = new NormalNoise.NoiseParameters("surface");
    public static final NormalNoise.NoiseParameters SMALL_PATCH = new NormalNoise.NoiseParameters("surface_swamp");

    private Noises() {}
}
