/*
 * Adjusts the precipitation type used by the weather renderer: after the original lookup returns,
 * client levels pass that result to SnowWeather, which may replace it.
 */
package com.elsavik.biomeblender.client.snow.mixin;

import com.elsavik.biomeblender.client.snow.SnowWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WeatherEffectRenderer.class)
abstract class WeatherEffectRendererSnowMixin {
	/**
	 * Injecting at RETURN with cancellable set lets setReturnValue overwrite the original result.
	 */
	@Inject(method = "getPrecipitationAt", at = @At("RETURN"), cancellable = true)
	private void biomeblender$snowPrecipitation(Level level, BlockPos pos,
			CallbackInfoReturnable<Biome.Precipitation> callback) {
		// Any other Level keeps the original precipitation unchanged.
		if (level instanceof ClientLevel clientLevel) {
			callback.setReturnValue(SnowWeather.precipitation(clientLevel, pos, callback.getReturnValue()));
		}
	}
}
