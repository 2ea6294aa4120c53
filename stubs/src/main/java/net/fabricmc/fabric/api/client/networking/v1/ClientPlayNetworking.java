// Stand-in for Fabric API's ClientPlayNetworking: receivers by payload type.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /** Hands a received payload to the receiver registered for its type; false when there is none. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload, Context context) {
        var handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        // Calls the handler at once on the caller's thread, where Fabric API runs it on the client
        // thread.
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public record Context(Minecraft client) {}
}
