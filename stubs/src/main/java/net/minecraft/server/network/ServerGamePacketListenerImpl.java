// Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player's connection, which
// encodes payloads with their registered codec and delivers them to the client.
package net.minecraft.server.network;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl implements PacketSender {
    private final ServerPlayer player;
    private final ClientPacketListener client;

    public ServerGamePacketListenerImpl(ServerPlayer player, ClientPacketListener client) {
        this.player = player;
        this.client = client;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    @Override
    public void sendPacket(CustomPacketPayload payload) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec = PayloadTypeRegistry.clientboundPlay().codec(payload.type().id());
        if (codec == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered");
        var buffer = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        // Hands the bytes straight to the client handler on this thread, unlike Minecraft, which
        // sends the packet over a network connection.
        client.handleCustomPayload(payload.type().id(), buffer);
    }
}
