// Stand-in of the game server API: an asset (file) that can be sent to clients.
package com.hypixel.hytale.server.core.asset.common;

import com.hypixel.hytale.protocol.packets.setup.Asset;

import java.lang.foreign.MemorySegment;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;

public abstract class CommonAsset {

    private final String name;
    private final String hash;

    protected CommonAsset(String name, byte[] data) {
        this.name = name;
        this.hash = sha256(data);
    }

    public String getName() { return name; }

    public CompletableFuture<byte[]> getBlob() {
        return getBlob0();
    }

    public Asset toPacket() {
        return new Asset(name, hash);
    }

    protected abstract CompletableFuture<byte[]> getBlob0();

    protected abstract MemorySegment readBlobPrefix(int length);

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
