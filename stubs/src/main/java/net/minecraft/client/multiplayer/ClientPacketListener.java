// Stand-in for Minecraft's ClientPacketListener: decodes custom payloads with the codec registered
// for their type and hands them to the client's receivers.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPacketListener {
    private final Minecraft minecraft;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void handleCustomPayload(Identifier type, FriendlyByteBuf buffer) {
        CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().codec(type).decode(buffer);
        if (buffer.readableBytes() > 0) throw new IllegalStateException("Payload " + type + " left bytes unread");
        ClientPlayNetworking.receive(payload, new ClientPlayNetworking.Context(minecraft));
    }
}
