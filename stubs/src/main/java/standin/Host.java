// Stand-in of the game server: the host side for one plugin; loads it through manifest.json and plays players, commands, page events, keys, blocks and clicks into it.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.InteractionChainData;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.ContainerWindow;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.container.SimpleItemContainer;
import com.hypixel.hytale.server.core.io.adapter.PacketAdapters;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Model;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Every action that touches the world runs on the player's world thread and returns when it is
 * done there; work the plugin queues from it runs after ({@link #sync()} waits for that).
 */
public class Host {

    /** Where a player appears when joining. */
    public static final Vector3d SPAWN = new Vector3d(0.5, 64, 0.5);

    private final PluginBase plugin;

    /** Finds manifest.json on the class path, constructs its Main class, and runs setup and start. */
    public Host() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        PluginManifest manifest = findManifest(loader);
        try {
            plugin = (PluginBase) Class.forName(manifest.getMain(), true, loader)
                    .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + manifest.getMain(), e);
        }
        plugin.runSetup();
        plugin.runStart();
    }

    private static PluginManifest findManifest(ClassLoader loader) {
        try {
            Enumeration<URL> urls = loader.getResources("manifest.json");
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    JsonObject o = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    if (o.has("Main")) return PluginManifest.fromJson(o);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        throw new IllegalStateException("No manifest.json with a Main class on the class path");
    }

    public PluginBase plugin() {
        return plugin;
    }

    public World world() {
        return Universe.get().getDefaultWorld();
    }

    /** An online player by name, or null. */
    public PlayerRef player(String name) {
        return Universe.get().getPlayerByUsername(name);
    }

    private static World worldOf(PlayerRef p) {
        return Universe.get().getWorld(p.getWorldUuid());
    }

    private static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A player connects and stands at the spawn of world "default" (PlayerConnectEvent). */
    public PlayerRef join(String name) {
        if (player(name) != null) throw new IllegalStateException(name + " is already online");
        World world = world();
        PlayerRef p = new PlayerRef(uuidOf(name), name);
        world.runAndWait(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Holder<EntityStore> h = EntityStore.REGISTRY.newHolder();
            h.addComponent(PlayerRef.getComponentType(), p);
            h.addComponent(Player.getComponentType(), new Player(p));
            h.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(p.getUuid()));
            h.addComponent(NetworkId.getComponentType(), new NetworkId(world.getEntityStore().takeNextNetworkId()));
            h.addComponent(TransformComponent.getComponentType(), new TransformComponent(SPAWN, new Rotation3f()));
            h.addComponent(HeadRotation.getComponentType(), new HeadRotation());
            h.addComponent(ModelComponent.getComponentType(), new ModelComponent(new Model("Player", 1.6f)));
            h.ensureComponent(InventoryComponent.Hotbar.getComponentType());
            h.ensureComponent(InventoryComponent.Storage.getComponentType());
            h.ensureComponent(InventoryComponent.Backpack.getComponentType());
            Ref<EntityStore> ref = store.addEntity(h, AddReason.LOAD);
            p.setReference(world.getUuid(), ref);
        });
        Universe.get().addPlayer(p);
        plugin.getEventRegistry().dispatch(new PlayerConnectEvent(p));
        return p;
    }

    /** A player disconnects (PlayerDisconnectEvent) and the entity leaves the world. */
    public void leave(String name) {
        PlayerRef p = player(name);
        if (p == null) return;
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(p));
        Universe.get().removePlayer(p.getUuid());
        worldOf(p).runAndWait(() -> p.getReference().getStore().removeEntity(p.getReference(), RemoveReason.UNLOAD));
    }

    /** The player types a chat command ("/pb"); false if no command has that name. */
    public boolean command(PlayerRef p, String line) {
        String text = line.strip();
        if (text.startsWith("/")) text = text.substring(1);
        String name = text.split("\\s+", 2)[0];
        AbstractPlayerCommand cmd = plugin.getCommandRegistry().find(name);
        if (cmd == null) {
            p.sendMessage(Message.raw("Unknown command: /" + name).color("#ff5555"));
            return false;
        }
        cmd.run(p, text);
        return true;
    }

    public PageManager pages(PlayerRef p) {
        Ref<EntityStore> ref = p.getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager();
    }

    /** An event from the open page, as the JSON object the client sends. */
    public void uiEvent(PlayerRef p, String json) {
        PageManager pages = pages(p);
        worldOf(p).runAndWait(() -> pages.receive(json));
    }

    /**
     * The player uses the element a binding of the open page is on: sends that binding's data, the
     * "@Key" entries filled from {@code values} (by key or by the bound selector) or else from the
     * value the page last set on the bound selector.
     */
    public void uiClick(PlayerRef p, String selector, Map<String, String> values) {
        // Looked up and sent in one world-thread task, so a redraw in between cannot make it stale.
        worldOf(p).runAndWait(() -> pages(p).receive(clickEvent(pages(p), selector, values)));
    }

    private static String clickEvent(PageManager pages, String selector, Map<String, String> values) {
        CustomUIEventBinding binding = null;
        for (CustomUIEventBinding b : pages.getBindings()) {
            if (b.selector.equals(selector)) {
                binding = b;
                break;
            }
        }
        if (binding == null) throw new IllegalArgumentException("No event bound to " + selector);
        Map<String, JsonElement> current = pages.getValues();
        JsonObject event = new JsonObject();
        binding.data.forEach((key, value) -> {
            if (!key.startsWith("@")) {
                event.addProperty(key, value);
                return;
            }
            String given = values.containsKey(key) ? values.get(key) : values.get(value);
            if (given != null) {
                event.addProperty(key, given);
            } else if (current.get(value) != null) {
                event.add(key, current.get(value));
            }
        });
        return event.toString();
    }

    /** An input action (hotkey) starts; false if the plugin has no handler for it. */
    public boolean key(PlayerRef p, String action) {
        return worldOf(p).callAndWait(() ->
                plugin.fireInputAction(new PlayerInputActionEvent.Started(p.getReference(), p, action)));
    }

    /** Turns the player's head to look at the centre of a block, as a client does before using it. */
    private static void aim(PlayerRef p, int x, int y, int z) {
        Ref<EntityStore> ref = p.getReference();
        Store<EntityStore> store = ref.getStore();
        Vector3d eye = TargetUtil.getLook(ref, store).getPosition();
        double dx = x + 0.5 - eye.x, dy = y + 0.5 - eye.y, dz = z + 0.5 - eye.z;
        store.getComponent(ref, HeadRotation.getComponentType()).getRotation().set(
                (float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)), (float) Math.atan2(dx, dz), 0);
    }

    public boolean place(PlayerRef p, int x, int y, int z, String block) {
        return place(p, x, y, z, block, 0);
    }

    /**
     * The player looks at the position and places a block with the given rotation index from the
     * hotbar (the slot holding its item becomes active; in creative mode it needs none). The block event systems may cancel or
     * redirect it; the world applies what is left, and one item is used outside creative mode.
     * False when the player has no such item or the placement was cancelled.
     */
    public boolean place(PlayerRef p, int x, int y, int z, String block, int rotation) {
        BlockType type = BlockType.getAssetMap().getAsset(block);
        if (type == null || type.getIndex() == 0) throw new IllegalArgumentException("Unknown block " + block);
        World world = worldOf(p);
        return world.callAndWait(() -> {
            Ref<EntityStore> ref = p.getReference();
            Store<EntityStore> store = ref.getStore();
            boolean creative = store.getComponent(ref, Player.getComponentType()).getGameMode() == GameMode.Creative;
            InventoryComponent.Hotbar bar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            Item item = type.getItem();
            String itemId = item == null ? block : item.getId();
            short slot = -1;
            for (short s = 0; s < bar.getInventory().getCapacity() && slot < 0; s++) {
                ItemStack st = bar.getInventory().getItemStack(s);
                if (st != null && itemId.equals(st.getItemId())) slot = s;
            }
            ItemStack hand;
            if (slot >= 0) {
                if (bar.getActiveSlot() != slot) bar.setActiveSlot((byte) slot, ref, store);
                hand = bar.getInventory().getItemStack(slot);
            } else if (creative) {
                hand = new ItemStack(itemId, 1);
            } else {
                return false;
            }
            aim(p, x, y, z);
            PlaceBlockEvent event = new PlaceBlockEvent(hand, new Vector3i(x, y, z), RotationTuple.get(rotation));
            store.invoke(ref, event);
            Vector3i at = event.getTargetBlock();
            if (event.isCancelled() || at == null) return false;
            world.setBlock(at.x, at.y, at.z, type.getIndex(), event.getRotation() == null ? 0 : event.getRotation().index());
            if (!creative) {
                ItemStack st = bar.getInventory().getItemStack(slot);
                bar.getInventory().setItemStackForSlot(slot, st.withQuantity(st.getQuantity() - 1));
            }
            return true;
        });
    }

    /**
     * The player looks at a block and breaks it. The block event systems may cancel it; otherwise the world clears the
     * position and, outside creative mode, the block's item goes into the inventory (or is dropped).
     */
    public boolean breakBlock(PlayerRef p, int x, int y, int z) {
        World world = worldOf(p);
        return world.callAndWait(() -> {
            int id = world.getBlock(x, y, z);
            if (id == 0) return false;
            BlockType type = BlockType.getAssetMap().getAsset(id);
            Ref<EntityStore> ref = p.getReference();
            Store<EntityStore> store = ref.getStore();
            InventoryComponent.Hotbar bar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            aim(p, x, y, z);
            BreakBlockEvent event = new BreakBlockEvent(bar.getItemInHand(), new Vector3i(x, y, z), type);
            store.invoke(ref, event);
            if (event.isCancelled()) return false;
            world.setBlock(x, y, z, 0, 0);
            boolean creative = store.getComponent(ref, Player.getComponentType()).getGameMode() == GameMode.Creative;
            Item item = type == null ? null : type.getItem();
            if (!creative && item != null) {
                SimpleItemContainer.addOrDropItemStack(store, ref,
                        InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST),
                        new ItemStack(item.getId(), 1));
            }
            return true;
        });
    }

    /**
     * The client starts an interaction chain (Secondary: right click, Pick: middle click) with what
     * is in hand, looking at a block or (target null) into the air as it looks now; inbound packet
     * watchers see it.
     */
    public void click(PlayerRef p, InteractionType type, BlockPosition target) {
        String hand = worldOf(p).callAndWait(() -> {
            if (target != null) aim(p, target.x, target.y, target.z);
            Ref<EntityStore> ref = p.getReference();
            ItemStack st = ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getItemInHand();
            return st == null || st.isEmpty() ? null : st.getItemId();
        });
        PacketAdapters.receive(p, new SyncInteractionChains(new SyncInteractionChain(true, type, hand,
                target == null ? null : new InteractionChainData(target))));
    }

    /** Puts items into the player's inventory, hotbar first; what does not fit is dropped. */
    public void give(PlayerRef p, String item, int count) {
        if (Item.getAssetMap().getAsset(item) == null) throw new IllegalArgumentException("Unknown item " + item);
        worldOf(p).runAndWait(() -> {
            Ref<EntityStore> ref = p.getReference();
            Store<EntityStore> store = ref.getStore();
            SimpleItemContainer.addOrDropItemStack(store, ref,
                    InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST), new ItemStack(item, count));
        });
    }

    /**
     * The player moves up to {@code count} of an item from the inventory into the first open container
     * window; returns how many moved.
     */
    public int put(PlayerRef p, String item, int count) {
        Ref<EntityStore> ref = p.getReference();
        WindowManager windows = ref.getStore().getComponent(ref, Player.getComponentType()).getWindowManager();
        return worldOf(p).callAndWait(() -> {
            ContainerWindow window = null;
            for (Window w : windows.getWindows()) {
                if (w instanceof ContainerWindow cw) {
                    window = cw;
                    break;
                }
            }
            return window == null ? 0 : move(ref, window.getItemContainer(), item, count);
        });
    }

    /** The player moves up to {@code count} of an item from the inventory into the container block at x y z. */
    public int put(PlayerRef p, String item, int count, int x, int y, int z) {
        return worldOf(p).callAndWait(() -> {
            ItemContainer chest = worldOf(p).getChunkStore().getContainerAt(x, y, z);
            return chest == null ? 0 : move(p.getReference(), chest, item, count);
        });
    }

    private static int move(Ref<EntityStore> ref, ItemContainer target, String item, int count) {
        {
            CombinedItemContainer inv = InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.HOTBAR_FIRST);
            int moving = Math.min(count, inv.count(item));
            if (moving <= 0) return 0;
            inv.removeItemStack(new ItemStack(item, moving), true, true);
            ItemStack rest = target.addItemStack(new ItemStack(item, moving)).getRemainder();
            if (rest != null && !rest.isEmpty()) inv.addItemStack(rest);
            return moving - (rest == null ? 0 : rest.getQuantity());
        }
    }

    /** Moves the player; yaw 0 looks along +Z, 90 along +X; positive pitch looks up (degrees). */
    public void tp(PlayerRef p, double x, double y, double z, float yawDegrees, float pitchDegrees) {
        worldOf(p).runAndWait(() -> {
            Ref<EntityStore> ref = p.getReference();
            Store<EntityStore> store = ref.getStore();
            store.getComponent(ref, TransformComponent.getComponentType()).getPosition().set(x, y, z);
            store.getComponent(ref, TransformComponent.getComponentType()).getRotation()
                    .set(0, (float) Math.toRadians(yawDegrees), 0);
            store.getComponent(ref, HeadRotation.getComponentType()).getRotation()
                    .set((float) Math.toRadians(pitchDegrees), (float) Math.toRadians(yawDegrees), 0);
        });
    }

    public void gameMode(PlayerRef p, GameMode mode) {
        Ref<EntityStore> ref = p.getReference();
        ref.getStore().getComponent(ref, Player.getComponentType()).setGameMode(mode);
    }

    /** The player closes what is open (windows, or a page that may be dismissed); false if nothing closed. */
    public boolean close(PlayerRef p) {
        PageManager pages = pages(p);
        return worldOf(p).callAndWait(pages::dismiss);
    }

    /** The server operator puts a player (online or not) into a permission group. */
    public void group(String name, String group) {
        PermissionsModule.get().addUserToGroup(uuidOf(name), group);
    }

    /** The permission groups a player (online or not) is in. */
    public Set<String> groups(String name) {
        return PermissionsModule.get().getGroupsForUser(uuidOf(name));
    }

    /** The server operator gives a player (online or not) a permission node of its own; "-node" denies it. */
    public void perm(String name, String node) {
        PermissionsModule.get().addUserPermission(uuidOf(name), Set.of(node));
    }

    /** The block at a position of world "default" as "Id" or "Id@rotation", "Empty" for air. */
    public String block(int x, int y, int z) {
        World w = world();
        return blockName(w.getBlock(x, y, z), w.getRotation(x, y, z));
    }

    /** A block type index and rotation as "Id" or "Id@rotation". */
    public static String blockName(int blockId, int rotation) {
        BlockType type = BlockType.getAssetMap().getAsset(blockId);
        String id = type == null ? "#" + blockId : type.getId();
        return rotation == 0 ? id : id + "@" + rotation;
    }

    /** Waits until the world threads have run what is queued on them now (and what that queues in turn). */
    public void sync() {
        for (int i = 0; i < 3; i++) {
            for (World w : Universe.get().getWorlds()) w.runAndWait(() -> { });
        }
    }

    /** Players disconnect, the plugin shuts down, and the worlds stop; permissions are read afresh next time. */
    public void quit() {
        for (PlayerRef p : Universe.get().getPlayers()) leave(p.getUsername());
        try {
            plugin.runShutdown();
        } finally {
            Universe.shutdown();
            PermissionsModule.forget();
        }
    }
}
