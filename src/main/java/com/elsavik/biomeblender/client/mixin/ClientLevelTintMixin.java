/*
 * Replaces the client level's block tint computation with a wider biome blend from WideBiomeTint
 * for the resolvers it supports, and keeps the level's own tint caches and rendered sections in
 * step with it. A chunk load or unload first drops WideBiomeTint's data for that chunk. It then
 * clears the vanilla grass and foliage caches across the affected radius and queues the sections
 * WideBiomeTint returned for re-rendering on the client thread. A full tint cache reset empties
 * WideBiomeTint and queues every section it reports.
 */
package com.elsavik.biomeblender.client.mixin;

import com.elsavik.biomeblender.client.WideBiomeTint;

import it.unimi.dsi.fastutil.objects.Object2ObjectArrayMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
abstract class ClientLevelTintMixin {
    /**
     * The level's tint caches, one per resolver; get returns null for a resolver with no cache,
     * which invalidateTintArea checks before each use.
     */
    @Shadow
    @Final
    private Object2ObjectArrayMap<ColorResolver, BlockTintCache> tintCaches;

    /**
     * One blend cache per level instance, so data from one world never feeds another.
     */
    @Unique
    private final WideBiomeTint biomeblender$tints = new WideBiomeTint();

    /**
     * Runs before vanilla's own blend; returning without a value lets vanilla compute the tint for
     * unsupported resolvers and excluded positions.
     */
    @Inject(method = "calculateBlockTint", at = @At("HEAD"), cancellable = true)
    private void biomeblender$blend(
            BlockPos position, ColorResolver resolver, CallbackInfoReturnable<Integer> callback
    ) {
        if (!WideBiomeTint.supports(resolver) || WideBiomeTint.excluded((ClientLevel) (Object) this, position)) {
            return;
        }

        // OR-ing with 0xff000000 sets the alpha byte, so the tint is always fully opaque whatever
        // the top byte of the blended colour.
        callback.setReturnValue(0xff000000
                | biomeblender$tints.color((ClientLevel) (Object) this, position, resolver));
    }

    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void biomeblender$chunkLoaded(ChunkPos position, CallbackInfo callback) {
        // WideBiomeTint is invalidated before the vanilla caches, so a tint recomputed after a
        // vanilla miss reads fresh blend data rather than stale entries.
        List<WideBiomeTint.SectionKey> sections = biomeblender$tints.invalidateChunk(position.x(), position.z());
        biomeblender$invalidateTintArea(position.x(), position.z());
        biomeblender$refresh(sections);
    }

    @Inject(method = "unload", at = @At("TAIL"))
    private void biomeblender$chunkUnloaded(LevelChunk chunk, CallbackInfo callback) {
        ChunkPos position = chunk.getPos();
        List<WideBiomeTint.SectionKey> sections = biomeblender$tints.invalidateChunk(position.x(), position.z());
        biomeblender$invalidateTintArea(position.x(), position.z());
        biomeblender$refresh(sections);
    }

    /**
     * At HEAD, so WideBiomeTint is emptied before vanilla clears its own caches, and the sections
     * it held are queued for re-render.
     */
    @Inject(method = "clearTintCaches", at = @At("HEAD"))
    private void biomeblender$clear(CallbackInfo callback) {
        biomeblender$refresh(biomeblender$tints.clear());
    }

    @Unique
    private void biomeblender$invalidateTintArea(int chunkX, int chunkZ) {
        BlockTintCache grass = tintCaches.get(BiomeColors.GRASS_COLOR_RESOLVER);
        BlockTintCache foliage = tintCaches.get(BiomeColors.FOLIAGE_COLOR_RESOLVER);
        // With radius 2 the offsets on each axis are -2 and 1, giving four invalidations per
        // cache; the bound radius + 1 lets the last step still land near the far edge.
        int radius = WideBiomeTint.affectedChunkRadius();

        // Each invalidation also clears the neighbouring chunks, so step by three.
        for (int z = -radius; z <= radius + 1; z += 3) {
            for (int x = -radius; x <= radius + 1; x += 3) {
                if (grass != null) {
                    grass.invalidateForChunk(chunkX + x, chunkZ + z);
                }
                if (foliage != null) {
                    foliage.invalidateForChunk(chunkX + x, chunkZ + z);
                }
            }
        }
    }

    @Unique
    private void biomeblender$refresh(List<WideBiomeTint.SectionKey> sections) {
        // An empty list avoids scheduling a task on the client thread at all.
        if (sections.isEmpty()) {
            return;
        }

        ClientLevel level = (ClientLevel) (Object) this;
        Minecraft minecraft = Minecraft.getInstance();
        // Deferred to the client thread; if the current level has since changed, the captured one
        // is stale and nothing is marked.
        minecraft.execute(() -> {
            if (minecraft.level != level) {
                return;
            }

            for (WideBiomeTint.SectionKey section : sections) {
                // Only sections in chunks already fully present are marked dirty; passing false
                // keeps this lookup from loading or creating a chunk.
                if (level.getChunkSource().getChunk(section.x(), section.z(), ChunkStatus.FULL, false) != null) {
                    level.setSectionRangeDirty(section.x(), section.y(), section.z(),
                            section.x(), section.y(), section.z());
                }
            }
        });
    }
}
