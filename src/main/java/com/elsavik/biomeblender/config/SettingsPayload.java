/*
 * Carries the active settings as one JSON string in a custom packet. The codec writes the string
 * with writeUtf and reads it back with readUtf, and type() hands out the shared TYPE.
 */
package com.elsavik.biomeblender.config;

import com.elsavik.biomeblender.BiomeBlender;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The active settings, as JSON, sent to a joining player. */
public record SettingsPayload(String json) implements CustomPacketPayload {
  /**
   * The ID is the mod ID plus "settings"; the registration test looks up this same ID as
   * biomeblender:settings.
   */
  public static final CustomPacketPayload.Type<SettingsPayload> TYPE =
      new CustomPacketPayload.Type<>(Identifier.parse(BiomeBlender.MOD_ID + ":settings"));
  public static final StreamCodec<FriendlyByteBuf, SettingsPayload> CODEC = StreamCodec.of(
      (buffer, payload) -> buffer.writeUtf(payload.json()), buffer -> new SettingsPayload(buffer.readUtf()));

  @Override
  public CustomPacketPayload.Type<SettingsPayload> type() {
    return TYPE;
  }
}
