// Stand-in of the game server API: an entity effect; found as Server/Entity/Effects/<id>.json in an asset pack on the class path.
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class EntityEffect {

    private static final AssetMap<EntityEffect> MAP = new AssetMap<>(EntityEffect::find);

    private final String id;
    private final String json;

    public EntityEffect(String id, String json) {
        this.id = id;
        this.json = json;
    }

    public static AssetMap<EntityEffect> getAssetMap() {
        return MAP;
    }

    public String getId() { return id; }

    private static EntityEffect find(String id) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = EntityEffect.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream("Server/Entity/Effects/" + id + ".json")) {
            return in == null ? null : new EntityEffect(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() { return id; }
}
