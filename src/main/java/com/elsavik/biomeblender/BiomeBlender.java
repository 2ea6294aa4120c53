/*
 * Registers six config-free blend feature types under the mod namespace, then installs the biome
 * feature rules from the bundled catalog. It ties the blend config to the server lifecycle: it
 * starts with the server and stops after shutdown. The settings payload type is registered for
 * clientbound play at init, before any join handler can send it. On join, each player whose client
 * can receive that payload gets the currently active config as JSON.
 */
package com.elsavik.biomeblender;

import com.elsavik.biomeblender.config.BlenderConfig;
import com.elsavik.biomeblender.config.SettingsPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Fabric entrypoint.
 *
 * <p>Registers the blend features and biome modifications, ties the config to
 * the server lifecycle, and sends the active settings to joining players that
 * can receive them.
 */
public final class BiomeBlender implements ModInitializer {
  /**
   * Namespace for every registered feature id and for the catalog modification ids built in
   * FabricBiomes.
   */
  public static final String MOD_ID = "biomeblender";

  @Override
  public void onInitialize() {
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_surface"), BlendSurfaceFeature.CODEC);
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_plants"), BlendPlantsFeature.CODEC);
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_trees"), BlendTreesFeature.CODEC);
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_fungi"), BlendFungiFeature.CODEC);
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_chorus"), BlendChorusFeature.CODEC);
    Registry.register(BuiltInRegistries.FEATURE_TYPE,
        Identifier.parse(MOD_ID + ":blend_snow"), BlendSnowFeature.CODEC);
    // Reads the bundled catalog right away; a missing or unreadable catalog throws
    // IllegalStateException and aborts initialization.
    FabricBiomes.register();

    PayloadTypeRegistry.clientboundPlay().register(SettingsPayload.TYPE,
        SettingsPayload.CODEC);
    // BlenderConfig.start receives the starting server, and stop runs only once the server has
    // fully stopped.
    ServerLifecycleEvents.SERVER_STARTING.register(BlenderConfig::start);
    ServerLifecycleEvents.SERVER_STOPPED.register(server -> BlenderConfig.stop());
    ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
      // Players whose client has not declared a receiver for this payload type are skipped, so
      // they never get a packet they cannot decode.
      if (ServerPlayNetworking.canSend(handler.getPlayer(),
          SettingsPayload.TYPE)) {
        sender.sendPacket(new SettingsPayload(BlenderConfig.activeJson()));
      }
    });
  }
}
