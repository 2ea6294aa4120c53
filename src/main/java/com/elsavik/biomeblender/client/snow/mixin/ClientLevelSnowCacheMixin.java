/*
 * Attaches one SnowWeather to each client level and keeps its caches current as chunks change. A
 * chunk load or unload clears them only when that chunk fed a cached plan or climate, unless
 * tracking has overflowed. A reset of the level's tint caches clears them outright, so snow
 * decisions are rebuilt whenever tints are.
 */
package com.elsavik.biomeblender.client.snow.mixin;

import com.elsavik.biomeblender.client.snow.SnowWeather;
import com.elsavik.biomeblender.client.snow.SnowWeatherAccess;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class ClientLevelSnowCacheMixin implements SnowWeatherAccess {
    /**
     * Created with the level and discarded with it, so cached plans never carry over between
     * worlds.
     */
    @Unique
    private final SnowWeather biomeblender$snowWeather = new SnowWeather();

    @Override
    public SnowWeather biomeblender$snowWeather() {
        return biomeblender$snowWeather;
    }

    /**
     * At TAIL, so the chunk is already in the chunk source when plans are lazily rebuilt.
     */
    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void biomeblender$snowChunkLoaded(ChunkPos position, CallbackInfo callback) {
        biomeblender$snowWeather.invalidateChunk(position);
    }

    @Inject(method = "unload", at = @At("TAIL"))
    private void biomeblender$snowChunkUnloaded(LevelChunk chunk, CallbackInfo callback) {
        biomeblender$snowWeather.invalidateChunk(chunk.getPos());
    }

    @Inject(method = "clearTintCaches", at = @At("HEAD"))
    private void biomeblender$snowCacheCleared(CallbackInfo callback) {
        biomeblender$snowWeather.clear();
    }
}
