/*
 * Routes the precipitation lookups in the two named class_761 methods through SnowWeather, passing
 * it the stored class_638, the position and the biome's own result.
 */
package com.elsavik.biomeblender.client.snow.mixin;

import com.elsavik.biomeblender.client.snow.SnowWeather;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(class_761.class)
abstract class LevelRendererSnowMixin {
	/**
	 * Shadowed from the target class and read on every redirected call, so its current value
	 * decides which branch is taken.
	 */
	@Shadow private class_638 field_4085;

	// Lets SnowWeather decide the precipitation used when rendering weather, falling back to the biome's own value without a level.
	@Redirect(
		method = { "method_22714", "method_22713" },
		at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1959;method_48162(Lnet/minecraft/class_2338;)Lnet/minecraft/class_1959$class_1963;")
	)
	private class_1959.class_1963 biomeblender$snowPrecipitation(class_1959 biome, class_2338 pos) {
		// Always evaluated first, so SnowWeather gets the biome's value as the default it may keep
		// or replace.
		class_1959.class_1963 original = biome.method_48162(pos);
		return this.field_4085 == null ? original : SnowWeather.precipitation(this.field_4085, pos, original);
	}
}
