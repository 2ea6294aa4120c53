/*
 * Bridges biome sampling, registry lookup and feature placement for the understory code. source
 * builds a noise biome source from the generator's own biome source and random state, routed
 * through WorldgenBiomeSamples. feature resolves a placed feature by id. replay walks a placed
 * feature's modifier chain itself, so the runtime's gate can stand in for BiomeFilter and veto
 * final positions.
 */
package com.elsavik.biomeblender.understory;

import com.elsavik.biomeblender.core.ScopedQuartCache;
import com.elsavik.biomeblender.core.WorldgenBiomeSamples;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeatureCountTracker;
import net.minecraft.world.level.levelgen.placement.BiomeFilter;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;

/** Registry, biome and placement helpers for understory replay. */
public final class UnderstoryPlatform{
	private UnderstoryPlatform() {
	}

	public static String biomeId(Holder<Biome> biome) {
		// Returns null for a holder that has no registry key.
		return biome.unwrapKey().map(key -> key.identifier().toString()).orElse(null);
	}

	public static BiomeManager.NoiseBiomeSource source(WorldGenLevel level, ChunkGenerator generator) {
		BiomeSource source = generator.getBiomeSource();
		RandomState random = level.getLevel().getChunkSource().randomState();
		// The uncached resolver evaluates the climate sampler directly; it is handed to
		// WorldgenBiomeSamples.cached together with the level, source and random state.
		BiomeResolver resolver = source.createUncachedResolver(random);
		ScopedQuartCache.Sampler<Holder<Biome>> cache = WorldgenBiomeSamples.cached(level.getLevel(), source, random,
				(x, y, z) -> resolver.getNoiseBiome(x, y, z, random.sampler()));
		return cache::sample;
	}

	public static PlacedFeature feature(WorldGenLevel level, String id) {
		ResourceKey<PlacedFeature> key = ResourceKey.create(Registries.PLACED_FEATURE, Identifier.parse(id));
		// getValue yields null for an id absent from the registry, which callers must check.
		return level.registryAccess().lookupOrThrow(Registries.PLACED_FEATURE).getValue(key);
	}

	/**
	 * Replays the feature's placement chain, routing BiomeFilter checks and the
	 * final positions through the gate.
	 */
	public static boolean replay(PlacedFeature original, WorldGenLevel level, ChunkGenerator generator,
			RandomSource random, BlockPos origin, UnderstoryRuntime.Gate gate) {
		PlacementContext context = new PlacementContext(level, generator, Optional.of(original));
		Feature<?> feature = original.feature().value();
		List<PlacementModifier> modifiers = original.placement();
		// Without modifiers the feature goes straight to the origin, still subject to allowFinal.
		if (modifiers.isEmpty()) {
			if (!gate.allowFinal(origin)) {
				return false;
			}
			if (SharedConstants.DEBUG_FEATURE_COUNT) {
				FeatureCountTracker.featurePlaced(level.getLevel(), feature, context.topFeature());
			}
			return feature.place(level, generator, random, origin);
		}
		// positions and indices are parallel stacks of (position, modifier to apply) and must grow
		// and shrink together; scratch collects the outputs of one modifier step.
		List<BlockPos> positions = new ArrayList<>();
		var indices = new IntArrayList();
		List<BlockPos> scratch = new ArrayList<>();
		positions.add(origin);
		indices.add(0);
		boolean placed = false;
		while (!positions.isEmpty()) {
			// Depth-first: each position is carried through the whole remaining chain before its
			// siblings, so random draws follow that order.
			BlockPos pos = positions.removeLast();
			int modifier = indices.removeInt(indices.size() - 1);
			PlacementModifier placementModifier = modifiers.get(modifier);
			// BiomeFilter itself is never run; the gate's allow decides instead, with one call per
			// position reaching it.
			if (placementModifier instanceof BiomeFilter) {
				if (gate.allow(pos)) {
					scratch.add(pos);
				}
			} else {
				placementModifier.modify(context, random, pos, scratch::add);
			}
			int next = modifier + 1;
			if (next < modifiers.size()) {
				// Pushed in reverse so the first position a modifier produced is popped first.
				for (int i = scratch.size() - 1; i >= 0; i--) {
					positions.add(scratch.get(i));
					indices.add(next);
				}
			} else {
				// After the last modifier, each surviving position is placed once; placed becomes
				// true if any placement succeeds.
				for (BlockPos finalPos : scratch) {
					if (!gate.allowFinal(finalPos)) {
						continue;
					}
					placed |= feature.place(level, generator, random, finalPos);
					if (SharedConstants.DEBUG_FEATURE_COUNT) {
						FeatureCountTracker.featurePlaced(level.getLevel(), feature, context.topFeature());
					}
				}
			}
			// Cleared so the next step's outputs do not mix with these.
			scratch.clear();
		}
		return placed;
	}
}
