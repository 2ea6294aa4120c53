// Stand-in for Minecraft's NormalNoise: smooth 2D value noise over x and z in [-1, 1], one lattice
// point every 16 blocks (the mod samples it at y 0).
package net.minecraft.world.level.levelgen.synth;

public final class NormalNoise {
    private static final double SPACING = 16.0;

    public record NoiseParameters(String name) {}

    private final long seed;

    public NormalNoise(long seed) {
        this.seed = seed;
    }

    public double get(double x, double y, double z) {
        double gx = x / SPACING, gz = z / SPACING;
        int x0 = (int) Math.floor(gx), z0 = (int) Math.floor(gz);
        double tx = smooth(gx - x0), tz = smooth(gz - z0);
        double top = lerp(tx, lattice(x0, z0), lattice(x0 + 1, z0));
        double bottom = lerp(tx, lattice(x0, z0 + 1), lattice(x0 + 1, z0 + 1));
        return lerp(tz, top, bottom);
    }

    private double lattice(int x, int z) {
        long hash = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        hash = (hash ^ hash >>> 31) * 0xBF58476D1CE4E5B9L;
        return ((hash ^ hash >>> 29) >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3 - 2 * t);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
