/*
 * Holds one player's preview and notification preferences as an ECS component that the engine can
 * persist through CODEC, with a static map keyed by username as a second source. get reads the
 * component from the entity store once a component type has been registered via setComponentType,
 * copies what it finds into that map, and otherwise returns the map's entry, creating a default
 * one if needed. getByUsername only reads the map. Getters and setters change fields in place, so
 * changes go to whichever instance get returned, which is also the one placed in the map.
 */
package de.ralradex.prefabbuilder.prefab.settings;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ECS Component for storing player-specific settings persistently.
 * 
 * Settings like ghost block tint color and notification preferences are stored per-player.
 */
public class PlayerSettings implements Component<EntityStore> {
    
    /**
     * Each field is encoded under its key. On decode, FreeCamSpeed goes through setFreeCamSpeed,
     * so a stored value outside 0.5 to 3.0 is clamped while loading; the other keys are assigned
     * as read. A key added here also needs a line in clone and toString to keep copies and log
     * output complete.
     */
    public static final BuilderCodec<PlayerSettings> CODEC = BuilderCodec.builder(PlayerSettings.class, PlayerSettings::new)
        .append(new KeyedCodec<>("DefaultPreviewMode", Codec.STRING),
            (s, v) -> s.defaultPreviewMode = v,
            s -> s.defaultPreviewMode)
        .add()
        .append(new KeyedCodec<>("ShowWrongBlockNotifications", Codec.BOOLEAN),
            (s, v) -> s.showWrongBlockNotifications = v,
            s -> s.showWrongBlockNotifications)
        .add()
        .append(new KeyedCodec<>("ShowBuildTitles", Codec.BOOLEAN),
            (s, v) -> s.showBuildTitles = v,
            s -> s.showBuildTitles)
        .add()
        .append(new KeyedCodec<>("ShowBuildMessages", Codec.BOOLEAN),
            (s, v) -> s.showBuildMessages = v,
            s -> s.showBuildMessages)
        .add()
        .append(new KeyedCodec<>("ShowSoundNotifications", Codec.BOOLEAN),
            (s, v) -> s.showSoundNotifications = v,
            s -> s.showSoundNotifications)
        .add()
        .append(new KeyedCodec<>("ShowProgressHud", Codec.BOOLEAN),
            (s, v) -> s.showProgressHud = v,
            s -> s.showProgressHud)
        .add()
        .append(new KeyedCodec<>("FreeCamSpeed", Codec.FLOAT),
            (s, v) -> s.setFreeCamSpeed(v),
            s -> s.freeCamSpeed)
        .add()
        .append(new KeyedCodec<>("GhostBlockTint", Codec.STRING),
            (s, v) -> s.ghostBlockTint = v,
            s -> s.ghostBlockTint)
        .add()
        .build();
    
    // Simple fallback cache
    private static final ConcurrentHashMap<String, PlayerSettings> PLAYER_CACHE = new ConcurrentHashMap<>();
    
    /**
     * Stays null until setComponentType is called; while it is null, get skips the store entirely
     * and serves only the username map.
     */
    @SuppressWarnings("null")
    @Nullable
    private static ComponentType<EntityStore, PlayerSettings> COMPONENT_TYPE = null;
    
    /**
     * Copies every field one by one into a fresh instance. The two String fields are shared, which
     * is harmless because Strings are immutable. freeCamSpeed is copied directly, not through the
     * clamping setter.
     */
    @Override
    public PlayerSettings clone() {
        PlayerSettings copy = new PlayerSettings();
        copy.defaultPreviewMode = this.defaultPreviewMode;
        copy.showWrongBlockNotifications = this.showWrongBlockNotifications;
        copy.showBuildTitles = this.showBuildTitles;
        copy.showBuildMessages = this.showBuildMessages;
        copy.showSoundNotifications = this.showSoundNotifications;
        copy.showProgressHud = this.showProgressHud;
        copy.freeCamSpeed = this.freeCamSpeed;
        copy.ghostBlockTint = this.ghostBlockTint;
        return copy;
    }
    
    // ==================== Instance Fields ====================
    
    private String defaultPreviewMode = "";
    
    private boolean showWrongBlockNotifications = true;
    private boolean showBuildTitles = true;
    private boolean showBuildMessages = true;
    private boolean showSoundNotifications = true;
    private boolean showProgressHud = true;
    private float freeCamSpeed = 1.0f;
    
    /**
     * Default tint; getGhostBlockTintARGB returns this same colour, as 0xFF334466, when the stored
     * string cannot be parsed.
     */
    private String ghostBlockTint = "#334466";
    
    // ==================== Constructor ====================
    
    public PlayerSettings() {
        // Default constructor for Codec
    }

    // ==================== Static Access Methods ====================
    
    @Nonnull
    @SuppressWarnings("null")
    public static PlayerSettings get(
            @Nonnull PlayerRef playerRef,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        
        String username = playerRef.getUsername();
        
        // The store path runs only after a component type is registered. A component found there
        // replaces any map entry for the username, so later getByUsername calls return that same
        // instance.
        if (COMPONENT_TYPE != null && ref != null && store != null) {
            try {
                // Any exception thrown by this lookup is swallowed and the method falls through to
                // the map, exactly as when the entity has no such component.
                PlayerSettings ecsSettings = store.getComponent(ref, COMPONENT_TYPE);
                if (ecsSettings != null) {
                    PLAYER_CACHE.put(username, ecsSettings);
                    return ecsSettings;
                }
            } catch (Exception e) {
                // Ignore
            }
        }
        
        // computeIfAbsent stores the new default instance, so settings changed on it persist in
        // memory for this username even without an ECS component.
        return PLAYER_CACHE.computeIfAbsent(username, u -> new PlayerSettings());
    }
    
    /**
     * Unlike get, a miss here returns a new default instance that is not put into the map, so
     * setters called on it are not kept; the default object is also built on every call, even on a
     * hit.
     */
    @Nonnull
    public static PlayerSettings getByUsername(String username) {
        return PLAYER_CACHE.getOrDefault(username, new PlayerSettings());
    }
    
    @Nullable
    public static ComponentType<EntityStore, PlayerSettings> getComponentType() {
        return COMPONENT_TYPE;
    }
    
    /**
     * Must be called with the registered type before get can read from the entity store; passing
     * null switches get back to map-only lookups.
     */
    public static void setComponentType(@Nullable ComponentType<EntityStore, PlayerSettings> componentType) {
        COMPONENT_TYPE = componentType;
    }

    // ==================== Getters ====================
    
    public String getDefaultPreviewMode() {
        return defaultPreviewMode;
    }

    public boolean isShowWrongBlockNotifications() {
        return showWrongBlockNotifications;
    }

    public boolean isShowBuildTitles() {
        return showBuildTitles;
    }

    public boolean isShowBuildMessages() {
        return showBuildMessages;
    }

    public boolean isShowSoundNotifications() {
        return showSoundNotifications;
    }

    public boolean isShowProgressHud() {
        return showProgressHud;
    }

    public float getFreeCamSpeed() {
        return freeCamSpeed;
    }

    public String getGhostBlockTint() {
        return ghostBlockTint;
    }

    // ==================== Setters ====================
    
    public void setDefaultPreviewMode(String defaultPreviewMode) {
        this.defaultPreviewMode = defaultPreviewMode;
    }

    public void setShowWrongBlockNotifications(boolean showWrongBlockNotifications) {
        this.showWrongBlockNotifications = showWrongBlockNotifications;
    }

    public void setShowBuildTitles(boolean showBuildTitles) {
        this.showBuildTitles = showBuildTitles;
    }

    public void setShowBuildMessages(boolean showBuildMessages) {
        this.showBuildMessages = showBuildMessages;
    }

    public void setShowSoundNotifications(boolean showSoundNotifications) {
        this.showSoundNotifications = showSoundNotifications;
    }

    public void setShowProgressHud(boolean showProgressHud) {
        this.showProgressHud = showProgressHud;
    }

    public void setFreeCamSpeed(float freeCamSpeed) {
        // Clamps into 0.5 to 3.0: for example 5.0 becomes 3.0, 0.2 becomes 0.5, and 1.5 is kept as
        // is.
        this.freeCamSpeed = Math.max(0.5f, Math.min(3.0f, freeCamSpeed));
    }

    public void setGhostBlockTint(String ghostBlockTint) {
        this.ghostBlockTint = ghostBlockTint;
    }
    
    /**
     * Get tint color as ARGB int
     */
    public int getGhostBlockTintARGB() {
        // Parses the tint as hex RGB with an optional leading '#': "#334466" becomes "334466",
        // which parses to 0x334466 and is returned as 0xFF334466.
        try {
            String hex = ghostBlockTint;
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            }
            // A value too big for an int, such as the eight hex digits "FF334466", or any non-hex
            // character makes parseInt throw NumberFormatException, which leads to the default
            // colour below.
            int rgb = Integer.parseInt(hex, 16);
            // OR-ing forces the alpha byte to 0xFF; a six-digit value never touches that byte, so
            // the result is fully opaque.
            return 0xFF000000 | rgb;
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            // Same colour as the field default, so an unparseable tint renders the same as an
            // untouched setting.
            return 0xFF334466;
        }
    }
    
    @Override
    public String toString() {
        return "PlayerSettings{" +
                "defaultPreviewMode='" + defaultPreviewMode + '\'' +
                ", showWrongBlockNotifications=" + showWrongBlockNotifications +
                ", showBuildTitles=" + showBuildTitles +
                ", showBuildMessages=" + showBuildMessages +
                ", showSoundNotifications=" + showSoundNotifications +
                ", showProgressHud=" + showProgressHud +
                ", freeCamSpeed=" + freeCamSpeed +
                ", ghostBlockTint='" + ghostBlockTint + '\'' +
                '}';
    }
}
