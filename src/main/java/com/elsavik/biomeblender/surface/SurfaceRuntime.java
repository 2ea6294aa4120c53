/*
 * Reworks the top block of each column in one chunk of an Overworld noise-based level, swapping
 * grass, dirt, sand and similar ground for a block chosen from a blended biome profile. place
 * snaps the origin to its chunk and gathers protected boxes. For each of the 256 columns it finds
 * the topmost block, asks SurfaceField.plan for a donor profile, and maps that profile to a block
 * state through material. Biome lookups go through a per-call Context whose bounded cache is
 * shared with the adaptive blend context. The profile catalog is read once from a bundled JSON
 * resource during class initialisation.
 */
package com.elsavik.biomeblender.surface;

import com.elsavik.biomeblender.core.AdaptiveBlend;
import com.elsavik.biomeblender.core.BlendSettings;
import com.elsavik.biomeblender.core.BundledResources;
import com.elsavik.biomeblender.core.SurfaceField;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/** In-place ground assignment. */
public final class SurfaceRuntime {
private SurfaceRuntime() {}
/**
 * Built during class initialisation; a missing or unreadable resource, or an unknown profile name
 * rejected by Profile.valueOf, throws and stops the class from loading.
 */
private static final SurfaceField.Catalog CATALOG = loadCatalog();

public static boolean place(WorldGenLevel level, ChunkGenerator generator, BlockPos chunkOrigin) {
	BlendSettings settings=BlendSettings.current();
	// Returns false without touching the chunk when blending or ground changes are switched off,
	// outside the Overworld, or for a generator that is not noise based.
	if(!settings.enabled||!settings.ground||level.getLevel().dimension()!=Level.OVERWORLD||!(generator instanceof NoiseBasedChunkGenerator)) return false;
	// floorDiv followed by a shift snaps to the chunk's minimum block even for negative
	// coordinates: an origin x of -5 gives floorDiv -1 and originX -16, where plain division would
	// give 0.
	int originX=Math.floorDiv(chunkOrigin.getX(),16)<<4, originZ=Math.floorDiv(chunkOrigin.getZ(),16)<<4;
	List<BoundingBox> protectedAreas=SurfacePlatform.protectedAreas(level,Math.floorDiv(originX,16),Math.floorDiv(originZ,16));
	Context context=new Context(level,generator);
	boolean changed=false;
	for(int z=0;z<16;z++) for(int x=0;x<16;x++){
		// WORLD_SURFACE reports the first free height, so subtracting one lands on the topmost
		// non-air block of the column.
		int worldX=originX+x,worldZ=originZ+z,y=level.getHeight(Heightmap.Types.WORLD_SURFACE,worldX,worldZ)-1;
		BlockPos pos=new BlockPos(worldX,y,worldZ); BlockState current=level.getBlockState(pos);
		// Only the listed ground blocks are changed, and only when they have air directly above
		// and lie outside every protected box.
		if(!eligible(current)||!level.getBlockState(pos.above()).isAir()||protectedColumn(protectedAreas,worldX,y,worldZ)) continue;
		var plan=SurfaceField.plan(level.getSeed(),worldX,y,worldZ,context::sample,CATALOG,context.adaptive);
		// No donor means the plan keeps the native ground.
		if(plan.donor()==null) continue;
		BlockState material=material(level,plan.donor(),worldX,y,worldZ);
		// A null material leaves the block as it is, and a material matching the current block
		// skips a redundant write.
		if(material==null||material.is(current.getBlock())) continue;
		// Falling replacements need a solid, non-falling base within 16 blocks; otherwise the
		// column is left alone.
		if(material.getBlock() instanceof FallingBlock&&!stableSupport(level,pos)) continue;
		// changed becomes true if any setBlock reports a change; UPDATE_CLIENTS is the only flag
		// passed.
		changed|=level.setBlock(pos,material,Block.UPDATE_CLIENTS);
	}
	return changed;
}

private static boolean eligible(BlockState state){return state.getFluidState().isEmpty()&&(state.is(Blocks.GRASS_BLOCK)||state.is(Blocks.DIRT)||state.is(Blocks.COARSE_DIRT)||state.is(Blocks.PODZOL)||state.is(Blocks.MYCELIUM)||state.is(Blocks.MUD)||state.is(Blocks.SAND)||state.is(Blocks.RED_SAND));}
/**
 * A box protects the column when it contains x and z and its vertical span overlaps y-1..y+1.
 */
private static boolean protectedColumn(List<BoundingBox> areas,int x,int y,int z){for(BoundingBox area:areas)if(x>=area.minX()&&x<=area.maxX()&&z>=area.minZ()&&z<=area.maxZ()&&y+1>=area.minY()&&y-1<=area.maxY())return true;return false;}
private static boolean stableSupport(WorldGenLevel level,BlockPos pos){
	// Walks down at most 16 blocks. Fluid, a replaceable block or a non-sturdy top face fails at
	// once, and the first sturdy non-falling block succeeds. Sixteen sturdy falling blocks in a
	// row also fail.
	for(int depth=1;depth<=16;depth++){
		BlockPos below=pos.below(depth);
		BlockState support=level.getBlockState(below);
		if(!support.getFluidState().isEmpty()||support.canBeReplaced()||!support.isFaceSturdy(level,below,Direction.UP))return false;
		if(!(support.getBlock() instanceof FallingBlock))return true;
	}
	return false;
}

/**
 * Maps a profile to a block, using the level's surface noise or depth for mixed profiles; null
 * means the existing block stays.
 */
private static BlockState material(WorldGenLevel level,SurfaceField.Profile profile,int x,int y,int z){
	return switch(profile){
		case GRASS -> Blocks.GRASS_BLOCK.defaultBlockState();
		case DIRT -> Blocks.DIRT.defaultBlockState();
		case OLD_GROWTH -> { double n=SurfacePlatform.surfaceNoise(level,x,z); yield (n>=0.7D/3.3D?Blocks.COARSE_DIRT:n>=-0.38D/3.3D?Blocks.PODZOL:Blocks.GRASS_BLOCK).defaultBlockState();}
		case WINDSWEPT_SAVANNA -> { double n=SurfacePlatform.surfaceNoise(level,x,z); if(n>=0.7D/3.3D) yield null; yield (n>=-0.2D/3.3D?Blocks.COARSE_DIRT:Blocks.GRASS_BLOCK).defaultBlockState();}
		case WINDSWEPT_HILLS -> { double value=SurfacePlatform.surfaceNoise(level,x,z); yield value>=0.4D/3.3D?null:Blocks.GRASS_BLOCK.defaultBlockState();}
		case DAPPLED_FOREST -> (SurfacePlatform.smallPatchNoise(level,x,z)>=1.2F?Blocks.COARSE_DIRT:Blocks.GRASS_BLOCK).defaultBlockState();
		case SAND -> Blocks.SAND.defaultBlockState();
		// Red sand is placed only below a depth-dependent line: with depth 3, y 75 passes (76 <
		// 77) and y 76 does not.
		case RED_SAND -> y+1<74+SurfacePlatform.surfaceDepth(level,x,z)?Blocks.RED_SAND.defaultBlockState():null;
		case MYCELIUM -> Blocks.MYCELIUM.defaultBlockState();
		case MUD -> Blocks.MUD.defaultBlockState();
		// Above 97 plus twice the depth, noise bands choose coarse dirt or grass; lower down the
		// red sand rule applies. With depth 2, y 101 takes the band branch and y 100 falls
		// through.
		case WOODED_BADLANDS -> { int depth=SurfacePlatform.surfaceDepth(level,x,z); if(y>=97+2*depth){ double n=SurfacePlatform.surfaceNoise(level,x,z); boolean coarse=between(n,-0.909D,-0.5454D)||between(n,-0.1818D,0.1818D)||between(n,0.5454D,0.909D); yield (coarse?Blocks.COARSE_DIRT:Blocks.GRASS_BLOCK).defaultBlockState();} yield y+1<74+depth?Blocks.RED_SAND.defaultBlockState():null;}
	};
}
private static boolean between(double value,double min,double max){return value>=min&&value<=max;}

private static final class Context {
	private final BiomeManager biomes;
	private final Map<BlockPos,String> samples=bounded(32_768);
	private final AdaptiveBlend.Context adaptive=new AdaptiveBlend.Context(this::sample);
	private Context(WorldGenLevel level,ChunkGenerator generator){
		BiomeManager.NoiseBiomeSource source=SurfacePlatform.source(level,generator);
		this.biomes=level.getBiomeManager().withDifferentSource(source);
	}
	/**
	 * Caches biome ids by block position; the same method feeds the adaptive blend context, so
	 * both share one cache.
	 */
	private String sample(int x,int y,int z){return samples.computeIfAbsent(new BlockPos(x,y,z),pos->SurfacePlatform.biomeId(biomes.getBiome(pos)));}
}
private static SurfaceField.Catalog loadCatalog(){
	String path="/biomeblender/surface_profiles.json";
	// Expects a JSON object whose values name SurfaceField.Profile constants; LinkedHashMap keeps
	// the file's key order for Catalog.from.
	try(InputStream stream=BundledResources.open(path)){if(stream==null)throw new IllegalStateException("Missing BiomeBlender resource: "+path);Map<String,SurfaceField.Profile>map=new LinkedHashMap<>();for(Map.Entry<String,JsonElement>e:JsonParser.parseReader(new InputStreamReader(stream,StandardCharsets.UTF_8)).getAsJsonObject().entrySet())map.put(e.getKey(),SurfaceField.Profile.valueOf(e.getValue().getAsString()));return SurfaceField.Catalog.from(map);}
	catch(IOException e){throw new IllegalStateException("Cannot read BiomeBlender resource: "+path,e);} }

/**
 * Access-ordered LinkedHashMap that drops the least recently used entry once its size exceeds
 * maximum.
 */
private static <K,V> Map<K,V> bounded(int maximum){return new LinkedHashMap<>(256,.75f,true){protected boolean removeEldestEntry(Map.Entry<K,V>eldest){return size()>maximum;}};}

}
