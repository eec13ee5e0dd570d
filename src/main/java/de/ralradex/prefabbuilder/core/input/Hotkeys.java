/*
 * Binds five named input actions to handlers that act on the build site a player last selected in
 * the panel, and reports each outcome in chat. register routes every handler through on, so each
 * one fires on the Started event and a RuntimeException is logged instead of escaping. The layer,
 * hologram and auto-build handlers share one order: allowed checks permissions, selected resolves
 * the site from the player's preferences, the site manager or auto-builder is called, and ok or
 * fail sends a prefixed, colored message in the player's language.
 */
package de.ralradex.prefabbuilder.core.input;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.event.events.player.PlayerInputActionEvent;
import com.hypixel.hytale.server.core.plugin.PluginBase;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.core.CoreServices;
import de.ralradex.prefabbuilder.core.build.AutoBuilder;
import de.ralradex.prefabbuilder.core.command.OpenCommand;
import de.ralradex.prefabbuilder.core.i18n.Lang;
import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.prefs.PlayerPrefs;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.SiteManager;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Hotkeys des PrefabBuilders, registriert über
 * {@code PluginBase.registerInputAction(...)}; ausgelöst wird jeweils beim
 * {@code Started}-Event:
 * <ul>
 *   <li>Panel öffnen</li>
 *   <li>Ebene + / Ebene −</li>
 *   <li>Hologramm ein/aus</li>
 *   <li>Auto-Build starten/stoppen</li>
 * </ul>
 * Alle Aktionen wirken auf die im Panel ausgewählte Baustelle.
 */
public final class Hotkeys {

    /**
     * Used only by on, to log a failing handler together with its action name.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Action-Namen der Eingabebelegung. */
    public static final String OPEN = "PrefabBuilder_OpenPanel";
    public static final String LAYER_NEXT = "PrefabBuilder_LayerNext";
    public static final String LAYER_PREV = "PrefabBuilder_LayerPrev";
    public static final String HOLOGRAM = "PrefabBuilder_ToggleHologram";
    public static final String AUTOBUILD = "PrefabBuilder_ToggleAutoBuild";

    /**
     * Hex colors passed to Message.color: OK_COLOR for confirmations from ok, FAIL_COLOR for every
     * message from fail.
     */
    private static final String OK_COLOR = "#6fcf8a";
    private static final String FAIL_COLOR = "#e07a6a";

    /**
     * Supplies the site manager, the auto-builder and the per-player preferences that every action
     * reads.
     */
    private final CoreServices core;
    /**
     * Used only by the OPEN action, to show the panel.
     */
    private final OpenCommand open;

    public Hotkeys(CoreServices core, OpenCommand open) {
        this.core = core;
        this.open = open;
    }

    /**
     * Each action name gets exactly one handler; both layer actions share layer and differ only in
     * a step of +1 or -1.
     */
    public void register(PluginBase plugin) {
        // Öffnet den PrefabBuilder.
        on(plugin, OPEN, e -> {
            // The entity reference also supplies its own store, which open needs alongside the
            // player component.
            Ref<EntityStore> ref = e.getPlayerRef();
            open.open(e.getPlayerRefComponent(), ref, ref.getStore());
        });
        on(plugin, LAYER_NEXT, e -> layer(e.getPlayerRefComponent(), +1));
        on(plugin, LAYER_PREV, e -> layer(e.getPlayerRefComponent(), -1));
        on(plugin, HOLOGRAM, e -> hologram(e.getPlayerRefComponent()));
        on(plugin, AUTOBUILD, e -> autoBuild(e.getPlayerRefComponent()));
    }

    private static void on(PluginBase plugin, String action,
                           Consumer<PlayerInputActionEvent.Started> handler) {
        // Only the Started event class is registered for each action, so nothing here reacts to
        // any other event of the same action.
        plugin.registerInputAction(PlayerInputActionEvent.Started.class, action, e -> {
            try {
                handler.accept(e);
            } catch (RuntimeException ex) {
                // Fehler einer Taste nur loggen, nicht weiterwerfen.
                LOGGER.atWarning().withCause(ex).log("Taste %s fehlgeschlagen", action);
            }
        });
    }

    // ── Aktionen ────────────────────────────────────────────────

    private void layer(PlayerRef player, int delta) {
        // allowed and selected each send their own failure message, so this method only has to
        // return when either of them refuses.
        UUID me = player.getUuid();
        if (!allowed(player, Perms.Node.SITE_EDIT)) return;
        Optional<BuildSite> site = selected(player);
        if (site.isEmpty()) return;
        // stepLayer gets the site id, the acting player and the delta; any result other than OK
        // becomes a German text through describe.
        SiteManager.Result r = core.sites().stepLayer(site.get().id, me, delta);
        if (r != SiteManager.Result.OK) {
            fail(player, describe(r));
            return;
        }
        // Reads the site again after the step so the shown layer reflects it; if the site is gone
        // by now, the earlier snapshot is shown instead.
        BuildSite s = core.sites().get(site.get().id).orElse(site.get());
        // Without a blueprint the total is shown as 0. Layers are zero-based in the site and
        // one-based in the message: layer 2 of a 5-layer blueprint appears as 3/5.
        int count = s.blueprint() == null ? 0 : s.blueprint().layerCount();
        ok(player, "Schicht " + (s.layer + 1) + "/" + count,
                "Layer " + (s.layer + 1) + "/" + count);
    }

    private void hologram(PlayerRef player) {
        if (!allowed(player, Perms.Node.SITE_EDIT)) return;
        Optional<BuildSite> site = selected(player);
        if (site.isEmpty()) return;
        // Toggles from the current flag: a shown hologram (hidden false) gives hide true and the
        // message "hidden", and the reverse.
        boolean hide = !site.get().hidden;
        SiteManager.Result r = core.sites().setHidden(site.get().id, player.getUuid(), hide);
        if (r != SiteManager.Result.OK) {
            fail(player, describe(r));
            return;
        }
        ok(player, hide ? "Hologramm ausgeblendet." : "Hologramm eingeblendet.",
                hide ? "Hologram hidden." : "Hologram shown.");
    }

    private void autoBuild(PlayerRef player) {
        UUID me = player.getUuid();
        if (!allowed(player, Perms.Node.AUTOBUILD)) return;
        Optional<BuildSite> site = selected(player);
        if (site.isEmpty()) return;
        BuildSite s = site.get();

        // gleiche Taste = stoppen.
        if (core.autoBuilder().isRunning(s.id)) {
            // Stopping checks only the AUTOBUILD node and the site access from selected, not
            // ownership; starting, below, also requires the owner.
            core.autoBuilder().end(s.id);
            ok(player, "Auto-Build gestoppt.", "Auto-build stopped.");
            return;
        }
        // Start ist Sache des Baustellen-Besitzers.
        if (!s.owner.equals(me)) {
            // A selected site owned by someone else gets the general permission text.
            fail(player, "Dafür hast du keine Berechtigung.");
            return;
        }
        // Materialquellen aus den Spieler-Einstellungen, begrenzt durch die
        // AutoBuild-Rechte.
        PlayerPrefs prefs = core.prefs().get(me);
        // Each source is a preference limited by a permission. Example: autoFree set without
        // AUTOBUILD_FREE gives free false, so the start message omits "(no materials)". Chests
        // likewise need AUTOBUILD_CHESTS, while deposit and inventory come from the preferences
        // alone.
        boolean free = prefs.autoFree && Perms.has(me, Perms.Node.AUTOBUILD_FREE);
        AutoBuilder.Sources src = new AutoBuilder.Sources(free,
                prefs.autoSrcDeposit, prefs.autoSrcInv,
                prefs.autoSrcChests && Perms.has(me, Perms.Node.AUTOBUILD_CHESTS));
        // Each known refusal from begin gets its own text; any other result falls into the empty
        // default and the player sees no message.
        switch (core.autoBuilder().begin(s, me, src)) {
            case OK -> ok(player,
                    free ? "Auto-Build gestartet (ohne Material)." : "Auto-Build gestartet.",
                    free ? "Auto-build started (no materials)." : "Auto-build started.");
            case DISABLED -> fail(player, "Auto-Build ist auf diesem Server abgeschaltet.");
            case NO_SOURCE -> fail(player, "Wähle mindestens eine Materialquelle.");
            case NOT_ACTIVE -> fail(player, "Die Baustelle ist nicht geladen – geh in ihre Welt.");
            case COMPLETE -> fail(player, "Die Baustelle ist schon fertig.");
            case ALREADY_RUNNING -> fail(player, "Auto-Build läuft bereits.");
            default -> { }
        }
    }

    // ── Hilfen ──────────────────────────────────────────────────

    private Optional<BuildSite> selected(PlayerRef player) {
        // The selection is stored in the player's preferences; a null or empty id means no
        // selection and is not looked up.
        String id = core.prefs().get(player.getUuid()).selectedSiteId;
        Optional<BuildSite> site = id == null || id.isEmpty()
                ? Optional.empty() : core.sites().get(id);
        // A missing site and one the player cannot access produce the same message, and the caller
        // gets an empty Optional in both cases.
        if (site.isEmpty() || !site.get().canAccess(player.getUuid())) {
            fail(player, "Wähle zuerst im PrefabBuilder eine Baustelle aus.");
            return Optional.empty();
        }
        return site;
    }

    private boolean allowed(PlayerRef player, Perms.Node node) {
        UUID me = player.getUuid();
        // Both the base USE node and the action's own node are required; lacking either sends the
        // permission text and returns false.
        if (Perms.has(me, Perms.Node.USE) && Perms.has(me, node)) return true;
        fail(player, "Dafür hast du keine Berechtigung.");
        return false;
    }

    private boolean english(PlayerRef player) {
        // Any language other than exactly "de", including null, counts as English.
        return !"de".equals(core.prefs().get(player.getUuid()).language);
    }

    private void ok(PlayerRef player, String german, String english) {
        // ok chooses between two texts supplied by the caller, while fail passes only German text
        // to Lang.tr together with the player's English flag.
        player.sendMessage(Message.raw("[PrefabBuilder] "
                + (english(player) ? english : german)).color(OK_COLOR));
    }

    private void fail(PlayerRef player, String german) {
        player.sendMessage(Message.raw("[PrefabBuilder] "
                + Lang.tr(german, english(player))).color(FAIL_COLOR));
    }

    private static String describe(SiteManager.Result r) {
        // Every result not named here falls back to the permission text.
        return switch (r) {
            case NOT_FOUND -> "Baustelle nicht gefunden.";
            case LOCKED -> "Die Baustelle ist gesperrt.";
            case NOT_ACTIVE -> "Die Baustelle ist nicht geladen.";
            default -> "Dafür hast du keine Berechtigung.";
        };
    }
}
