/*
 * Routes the level's own precipitation result at each position through SnowWeather, which may swap
 * rain and snow near biome borders and otherwise returns it unchanged.
 */
package com.elsavik.biomeblender.client.snow.mixin;

import com.elsavik.biomeblender.client.snow.SnowWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientLevel.class)
abstract class ClientLevelSnowWeatherMixin {
    /**
     * At RETURN, so the vanilla value is computed first and passed in as the source, and every
     * return path is replaced.
     */
    @Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true)
    private void biomeblender$snowPrecipitation(
            BlockPos position, CallbackInfoReturnable<Biome.Precipitation> callback
    ) {
        callback.setReturnValue(SnowWeather.precipitation(
                (ClientLevel) (Object) this, position, callback.getReturnValue()
        ));
    }
}
