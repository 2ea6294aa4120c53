// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND_PLAY = new PayloadTypeRegistry();

    private final Map<Identifier, StreamCodec<FriendlyByteBuf, ? extends CustomPacketPayload>> codecs =
            new ConcurrentHashMap<>();

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /**
     * Returns nothing, where Fabric API's register returns the type paired with its codec.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<FriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) throw new IllegalArgumentException("Duplicate payload " + type.id());
    }

    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> StreamCodec<FriendlyByteBuf, T> codec(Identifier id) {
        return (StreamCodec<FriendlyByteBuf, T>) codecs.get(id);
    }
}
