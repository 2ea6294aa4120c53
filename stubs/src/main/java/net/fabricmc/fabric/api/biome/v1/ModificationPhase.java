// Stand-in for Fabric API's biome ModificationPhase, in the order phases apply.
package net.fabricmc.fabric.api.biome.v1;

public enum ModificationPhase { ADDITIONS, REMOVALS }
