/*
 * Places understory features in an Overworld chunk. Each feature runs from a fixed, validated
 * order through UnderstoryPlatform.replay, with a gate that accepts biome-filter positions in
 * proportion to a blended per-position feature weight and rejects final positions near beaches.
 * Randomness comes from the world seed, the feature id and the chunk coordinates, so the same
 * chunk yields the same draws. A per-call Context caches biome ids, blend plans and beach checks
 * in bounded maps. CATALOG must be initialised before FEATURE_ORDER, because loadOrder validates
 * against it.
 */
package com.elsavik.biomeblender.understory;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BeachGuard;
import com.elsavik.biomeblender.core.BundledResources;
import com.elsavik.biomeblender.core.UnderstoryField;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** Replays understory features per chunk, gated by blended biome weights. */
public final class UnderstoryRuntime{
	/**
	 * Salts xored into seeds so the feature random stream and the acceptance draws stay apart.
	 */
	private static final long FEATURE_STREAM=0x652CA4389E71BF03L;
	private static final long ACCEPTANCE_STREAM=0xA17B56C90E3D248FL;
	private static final UnderstoryField.Catalog CATALOG=loadCatalog();
	private static final List<String>FEATURE_ORDER=loadOrder();
	/**
	 * Horizontal half-width, in blocks, of the box that beachClear tests; the file must hold a
	 * single integer.
	 */
	private static final int BEACH_CLEARANCE=readJson("understory_beach_clearance.json").getAsInt();

	private UnderstoryRuntime(){
	}

		/**
		 * Stands in for BiomeFilter during replay: allow receives each position reaching a
		 * BiomeFilter, and allowFinal receives each position about to be placed.
		 */
		@FunctionalInterface
		public interface Gate{
			boolean allow(BlockPos pos);

			default boolean allowFinal(BlockPos pos){
				return true;
			}
		}

		public static boolean place(WorldGenLevel level,ChunkGenerator generator,BlockPos chunkOrigin){
			if(level.getLevel().dimension()!=Level.OVERWORLD)
				return false;
			Context context=new Context(level,generator);
			int chunkX=Math.floorDiv(chunkOrigin.getX(),16);
			int chunkZ=Math.floorDiv(chunkOrigin.getZ(),16);
			boolean placed=false;
			for(String featureId:FEATURE_ORDER){
				// Ids absent from the registry are skipped without drawing any randomness.
				PlacedFeature feature=UnderstoryPlatform.feature(level,featureId);
				if(feature==null)
					continue;
				// Multiplication binds tighter than xor, so each chunk coordinate is scaled before
				// being folded in; mix then spreads the bits.
				long populationSeed=mix(level.getSeed()^FEATURE_STREAM^stringSalt(featureId)^chunkX*0x9E3779B97F4A7C15L^chunkZ*-3335678366873096957L);
				RandomSource rawRandom=RandomSource.create(populationSeed);
				// A one-element array lets the anonymous gate bump the counter. It advances on
				// every allow call, including certain accepts and rejects, so repeated positions
				// get different draws.
				long[]ordinal={0L};
				Gate gate=new Gate(){
						@Override
						public boolean allow(BlockPos pos){
							long ordinalValue=ordinal[0]++;
							// A weight of 0 or below always rejects, and 1 or above always accepts
							// without a draw.
							double weight=context.plan(pos).featureWeight(featureId);
							if(weight<=0.0D)
								return false;
							if(weight>=1.0D)
								return true;
							long mixed=mix(populationSeed^ACCEPTANCE_STREAM^pos.asLong()^ordinalValue*0x94D049BB133111EBL);
							// The top 53 bits of mixed divided by 2^53 give a value in [0,1); with
							// weight 0.25 about a quarter of positions pass.
							double sample=(mixed>>>11)*(1.0D/9_007_199_254_740_992.0D);
							return sample<weight;
						}

						@Override
						public boolean allowFinal(BlockPos pos){
							return context.beachClear(pos);
						}
					};
				placed|=UnderstoryPlatform.replay(feature,level,generator,rawRandom,chunkOrigin,gate);
			}
			return placed;
		}

	private static final class Context{
		private final BiomeManager biomes;
		private final BeachGuard beaches;
		private final Map<BlockPos,String>samples=bounded(32_768);
		private final Map<BlockPos,UnderstoryField.Plan>plans=bounded(8192);
		private final Map<BlockPos,Boolean>beachClearance=bounded(8192);
		private final AdaptiveBlend.Context adaptive=new AdaptiveBlend.Context(this::sample);

		private Context(WorldGenLevel level,ChunkGenerator generator){
			BiomeManager.NoiseBiomeSource source=UnderstoryPlatform.source(level,generator);
			this.biomes=level.getBiomeManager().withDifferentSource(source);
			this.beaches=new BeachGuard((x,y,z)->UnderstoryPlatform.biomeId(source.getNoiseBiome(x,y,z)));
		}

		private UnderstoryField.Plan plan(BlockPos pos){
			// Keys are taken through immutable() so a mutable position cannot alter a stored key.
			return plans.computeIfAbsent(pos.immutable(),key->UnderstoryField.plan(key.getX(),key.getY(),key.getZ(),this::sample,CATALOG,adaptive));
		}

		private String sample(int x,int y,int z){
			return samples.computeIfAbsent(new BlockPos(x,y,z),pos->UnderstoryPlatform.biomeId(biomes.getBiome(pos)));
		}

		private boolean beachClear(BlockPos pos){
			return beachClearance.computeIfAbsent(pos.immutable(),key->{
				// With BEACH_CLEARANCE 2 at (10,64,10) the box spans x and z 8..12 and y 61..68; a
				// clearance of 0 checks only y..y+1 of the block's own column.
				int vertical=BEACH_CLEARANCE==0?0:3;
				return beaches.clearBox(
						key.getX()-BEACH_CLEARANCE,key.getY()-vertical,key.getZ()-BEACH_CLEARANCE,
						key.getX()+BEACH_CLEARANCE,key.getY()+vertical+1,key.getZ()+BEACH_CLEARANCE);
			});
		}
	}

	private static UnderstoryField.Catalog loadCatalog(){
		// Each JSON key maps to an array of feature ids, deduplicated in file order.
		Map<String,Set<String>>memberships=new LinkedHashMap<>();
		for(Map.Entry<String,JsonElement>entry:readJson("understory_profiles.json").getAsJsonObject().entrySet()){
			Set<String>features=new LinkedHashSet<>();
			for(JsonElement feature:entry.getValue().getAsJsonArray())
				features.add(feature.getAsString());
			memberships.put(entry.getKey(),features);
		}
		return UnderstoryField.Catalog.from(memberships);
	}

	private static List<String>loadOrder(){
		List<String>order=new ArrayList<>();
		for(JsonElement feature:readJson("understory_order.json").getAsJsonArray())
			order.add(feature.getAsString());
		Set<String>ids=new LinkedHashSet<>(order);
		// Rejects duplicates and any mismatch with the catalog's feature ids; the file's order is
		// kept, but the set comparison ignores order.
		if(ids.size()!=order.size()||!ids.equals(new LinkedHashSet<>(CATALOG.featureIds())))
			throw new IllegalStateException("BiomeBlender understory order does not match its native feature catalog");
		return List.copyOf(order);
	}

	private static JsonElement readJson(String name){
		String path="/biomeblender/"+name;
		try(InputStream stream=BundledResources.open(path)){
			if(stream==null)
				throw new IllegalStateException("Missing BiomeBlender resource: "+path);
			// Missing resources and IO failures become IllegalStateException; the parsed tree is
			// returned unchecked.
			return JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8));
		}catch(IOException exception){
			throw new IllegalStateException("Cannot read BiomeBlender resource: "+path,exception);
		}
	}

	private static long stringSalt(String input){
		// Xors in each UTF-16 char and then multiplies, giving a 64-bit salt per feature id.
		long value=0xCBF29CE484222325L;
		for(int i=0;i<input.length();i++)
			value=(value^input.charAt(i))*1099511628211L;
		return value;
	}

	private static long mix(long value){
		// Xor-shift and multiply rounds, so nearby inputs give unrelated outputs.
		value=(value^(value>>>30))*0xBF58476D1CE4E5B9L;
		value=(value^(value>>>27))*0x94D049BB133111EBL;
		return value^(value>>>31);
	}

		private static <K,V> Map<K,V> bounded(int maximum){
			// Access-ordered, so computeIfAbsent hits refresh an entry, and the least recently
			// used entry is evicted once the size exceeds maximum.
			return new LinkedHashMap<>(256,0.75f,true){
				@Override
				protected boolean removeEldestEntry(Map.Entry<K,V> eldest){
					return size()>maximum;
				}
			};
		}
}
