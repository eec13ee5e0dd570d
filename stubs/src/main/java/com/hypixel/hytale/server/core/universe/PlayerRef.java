// Stand-in of the game server API: a connected player: name, UUID, world, entity, chat and packet connection.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Vector3d;

public class PlayerRef implements Component<EntityStore> {

    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.register(PlayerRef.class, null, null, null);

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler = new PacketHandler();
    private final List<Message> chat = new ArrayList<>();
    private volatile UUID worldUuid;
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public UUID getWorldUuid() { return worldUuid; }

    public Ref<EntityStore> getReference() { return reference; }

    /** The host puts the player into a world as the given entity. */
    public void setReference(UUID worldUuid, Ref<EntityStore> reference) {
        this.worldUuid = worldUuid;
        this.reference = reference;
    }

    public boolean isValid() {
        Ref<EntityStore> r = reference;
        return r != null && r.isValid();
    }

    /** Where the player's feet are and where the head looks. */
    public Transform getTransform() {
        Ref<EntityStore> r = reference;
        TransformComponent t = r == null ? null : r.getStore().getComponent(r, TransformComponent.getComponentType());
        HeadRotation head = r == null ? null : r.getStore().getComponent(r, HeadRotation.getComponentType());
        return new Transform(t == null ? new Vector3d() : new Vector3d(t.getPosition()),
                head == null ? new Vector3d(0, 0, 1) : head.getRotation().direction());
    }

    public PacketHandler getPacketHandler() { return packetHandler; }

    public void sendMessage(Message message) {
        synchronized (chat) {
            chat.add(message);
        }
    }

    /** Every chat message sent to this player, oldest first. */
    public List<Message> getChat() {
        synchronized (chat) {
            return List.copyOf(chat);
        }
    }

    @Override
    public PlayerRef clone() { return this; }

    @Override
    public String toString() { return "player " + username; }
}
