/*
 * Shows one player a tabbed plugin screen and turns that player's clicks into changes in plugin
 * state. Each build pass raises a revision counter and redraws the active view from the page
 * fields and the core services. Every control it binds sends an action string plus that revision.
 * handleDataEvent ignores events from older passes, dispatches on the part of the action before
 * the first colon, and redraws unless the handler marked the change quiet. Slow work such as
 * previews, imports, CurseForge searches, thumbnails, news images and suggestions runs on
 * core.executor() and writes volatile fields. That work then calls refreshLater, which rebuilds on
 * the player's world thread, but only while this page is still open. Handlers leave a one-shot
 * feedback message that the next build shows and then clears, and 3D previews go out as separate
 * packets after each refresh.
 */
package de.ralradex.prefabbuilder.core.ui;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.protocol.packets.interface_.EditorBlocksChange;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.standard.BlockSelection;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import de.ralradex.prefabbuilder.PrefabBuilderPlugin;
import de.ralradex.prefabbuilder.core.CoreServices;
import de.ralradex.prefabbuilder.core.CoreSettings;
import de.ralradex.prefabbuilder.core.blueprint.Blueprint;
import de.ralradex.prefabbuilder.core.blueprint.BlueprintFactory;
import de.ralradex.prefabbuilder.core.build.AutoBuilder;
import de.ralradex.prefabbuilder.core.feedback.SuggestionForm;
import de.ralradex.prefabbuilder.core.i18n.Lang;
import de.ralradex.prefabbuilder.core.importer.ImportService;
import de.ralradex.prefabbuilder.core.news.NewsFeed;
import de.ralradex.prefabbuilder.core.perm.Perms;
import de.ralradex.prefabbuilder.core.prefs.PlayerPrefs;
import de.ralradex.prefabbuilder.core.site.BuildSite;
import de.ralradex.prefabbuilder.core.site.MaterialStock;
import de.ralradex.prefabbuilder.core.site.SiteManager;
import de.ralradex.prefabbuilder.core.site.SiteMaterials;
import de.ralradex.prefabbuilder.core.site.SitePhase;
import de.ralradex.prefabbuilder.core.site.SiteProgress;
import de.ralradex.prefabbuilder.core.world.WorldThread;
import de.ralradex.prefabbuilder.prefab.config.PrefabConfig;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeMod;
import de.ralradex.prefabbuilder.prefab.curseforge.CurseForgeSearchResult;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;
import de.ralradex.prefabbuilder.prefab.registry.PrefabRegistry;
import de.ralradex.prefabbuilder.prefab.util.BlockIdResolver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Die zentrale Oberfläche des Plugins: alle Bereiche als Reiter auf einer Seite.
 */
public final class MainPage extends InteractiveCustomUIPage<MainPage.Event> {

    /**
     * Used only in handleDataEvent, to log unknown actions at fine level and failed actions with
     * their cause at warning level.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    private static final String DOC = "PrefabBuilder/Main.ui";

    /** Pläne pro Seite der Bibliothek. */
    private static final int LIB_PAGE_SIZE = 30;

    /** Obergrenze für die 3D-Vorschau; größere Pläne zeigen nur ihren Umriss. */
    private static final int PREVIEW_MAX_BLOCKS = 60_000;

    /**
     * Each constant selects one panel, and name(View) maps it to the UI id prefix, for example
     * "#SitesView" and "#TabSites". IMPORT, BROWSER, PERMISSIONS and FEEDBACK are subpages without
     * a tab button of their own. The constant names themselves travel in "view:" actions and come
     * back through View.valueOf.
     */
    public enum View {
        LIBRARY, SITES, MATERIALS, IMPORT, BROWSER, SETTINGS, ADMIN, PERMISSIONS, NEWS, FEEDBACK
    }

    /**
     * Holds the decoded payload of one client event. Action and Revision are fixed strings written
     * into each binding. The remaining fields are filled only when the binding appended the
     * matching @-key, so any of them can be null, and every handler checks for that before use.
     */
    public static final class Event {

        String action;
        String revision;
        String search;
        String url;
        String name;
        String key;
        Boolean checked;
        Double number;
        String choice;
        String text;

        /**
         * The bindings in this class pair each @-prefixed key with a UI selector such as
         * "#Search.Value", so these keys carry the element's current value. Action and Revision
         * carry the literal strings given at bind time. Keys absent from an event leave the field
         * null.
         */
        public static final BuilderCodec<Event> CODEC = BuilderCodec.builder(Event.class, Event::new)
                .append(new KeyedCodec<>("Action", Codec.STRING), (e, v) -> e.action = v, e -> e.action)
                .add()
                .append(new KeyedCodec<>("Revision", Codec.STRING), (e, v) -> e.revision = v, e -> e.revision)
                .add()
                .append(new KeyedCodec<>("@Search", Codec.STRING), (e, v) -> e.search = v, e -> e.search)
                .add()
                .append(new KeyedCodec<>("@Url", Codec.STRING), (e, v) -> e.url = v, e -> e.url)
                .add()
                .append(new KeyedCodec<>("@Name", Codec.STRING), (e, v) -> e.name = v, e -> e.name)
                .add()
                .append(new KeyedCodec<>("@Key", Codec.STRING), (e, v) -> e.key = v, e -> e.key)
                .add()
                .append(new KeyedCodec<>("@Checked", Codec.BOOLEAN), (e, v) -> e.checked = v, e -> e.checked)
                .add()
                .append(new KeyedCodec<>("@Number", Codec.DOUBLE), (e, v) -> e.number = v, e -> e.number)
                .add()
                .append(new KeyedCodec<>("@Choice", Codec.STRING), (e, v) -> e.choice = v, e -> e.choice)
                .add()
                .append(new KeyedCodec<>("@Text", Codec.STRING), (e, v) -> e.text = v, e -> e.text)
                .add()
                .build();
    }

    /** Blaupause, Materialliste und fertige Vorschau zum gewählten Plan – gemeinsam berechnet. */
    private record LibInfo(String prefab, Blueprint blueprint,
                           List<SiteMaterials.Line> materials, BuilderToolPrefabPreview preview) {}

    /**
     * Looked up in build for each view that gets a tab button. The build loop skips IMPORT,
     * BROWSER, PERMISSIONS and FEEDBACK before reaching this lookup, so only the tabbed views need
     * an entry here.
     */
    private static final Map<View, String> TAB_ICONS = Map.of(
            View.LIBRARY,   "Icons/CraftingCategories/Workbench/Housing.png",
            View.SITES,     "Icons/ItemCategories/Build-Roofs.png",
            View.MATERIALS, "Icons/ItemCategories/Container.png",
            View.SETTINGS,  "Icons/CraftingCategories/Workbench/Tools.png",
            View.ADMIN,     "Icons/ItemCategories/Bench.png",
            View.IMPORT,    "Icons/CraftingCategories/Workbench/Housing.png",
            View.BROWSER,   "Icons/CraftingCategories/Workbench/Housing.png",
            View.PERMISSIONS, "Icons/ItemCategories/Bench.png",
            View.NEWS, "Icons/CraftingCategories/Workbench/Housing.png");

    /** Sortierwerte für die CurseForge-Suche, in derselben Reihenfolge wie {@link #CF_SORT_NAMES}. */
    private static final int[] CF_SORTS = {2, 6, 3, 1};
    /**
     * The CfSort dropdown sends the index into this array, 0 to 3, not the sort value itself.
     * searchCurseForge maps the stored index through CF_SORTS, so picking "Neueste" stores cfSort
     * 2 and searches with CF_SORTS[2], which is 3.
     */
    private static final String[] CF_SORT_NAMES = {"Beliebt", "Downloads", "Neueste", "Empfohlen"};

    /** Diese Aktionen verlangen das Recht SITE_EDIT. */
    private static final Set<String> EDIT_ACTIONS = Set.of("nudge", "here", "rot", "mirror",
            "mode", "layer", "below", "hide", "confirmpos", "changepos");
    /**
     * Failure text for site actions that could not run, for example the deposit opening or the
     * material list being asked for when the chosen site is not active.
     */
    private static final String NOT_HERE = "Das geht nur in der Welt der Baustelle.";

    /**
     * Core services, the prefab registry and the import service are injected once and shared by
     * all build and handler methods. Background tasks also reach them from executor threads.
     */
    private final CoreServices core;
    private final PrefabRegistry registry;
    private final ImportService importer;

    /**
     * The panel to draw. build replaces it with LIBRARY whenever the player lacks the right for it
     * or the panel has no content, so a stale value never shows a forbidden view.
     */
    private View view;
    /**
     * Raised by one in every build. Each binding carries the number as its Revision string, and
     * handleDataEvent drops events whose revision differs. For example, a click bound in pass 5
     * that arrives after pass 6 has been sent is ignored.
     */
    private long revision;
    /** Rückmeldung, die genau einmal beim nächsten Bau angezeigt wird. */
    private String feedback = "";
    /**
     * Chooses green text with a check icon when true, or red text with a cross icon when false.
     * fail() sets it to false, and build resets it to true after showing the message.
     */
    private boolean feedbackOk = true;

    // Bibliothek
    private String search = "";
    /**
     * Zero-based page index. The "libpage" handler only adds plus or minus 1, and buildLibrary
     * clamps the result to the valid range on the next pass.
     */
    private int libPage;
    /**
     * The registry name of the chosen plan, not its display name. libInfo, place() and the
     * delete-plan arming all compare against this value.
     */
    private String selectedPrefab;
    /**
     * Quarter turns from 0 to 3, cycled by "placerot" through modulo 4. It is shown multiplied by
     * 90 degrees and passed as-is to the site creation.
     */
    private int placeRotation;
    /** Im Hintergrund berechnete Vorschau und Materialien des gewählten Plans. */
    private volatile LibInfo libInfo;

    // Meine Baustellen
    private String selectedSite;
    /**
     * Nudge distance in blocks. The Step dropdown limits it to 1, 5 or 10, and an unparsable
     * choice keeps the current value.
     */
    private int step = 1;
    /** Zweifachklick-Sicherung beim Löschen einer Baustelle. */
    private String deleteArmed;

    /**
     * Holds the plan name armed by a first click on delete-plan. handleDataEvent clears it on any
     * other action, so only two consecutive clicks on the same plan delete it.
     */
    private String deletePlanArmed;

    // Rechte
    private String permGroup = Perms.GROUP_PLAYER;
    /**
     * Player whose groups the permissions panel edits. It defaults to the first online player
     * sorted by name, and pgroup events do nothing while it is null.
     */
    private UUID permPlayer;
    /**
     * Auto-build source choices, loaded from the player prefs in the constructor and written back
     * by rememberSelection only when one of them has changed.
     */
    private boolean autoFree;
    private boolean autoSrcDeposit = true;
    private boolean autoSrcInv = true;
    private boolean autoSrcChests = true;

    // Materialien
    private String matSite;
    /**
     * When true, the material list counts only the current layer of the site instead of the whole
     * plan. It is passed straight to SiteMaterials.remaining.
     */
    private boolean matCurrentLayer;
    /** Nur die Sorten zeigen, die noch fehlen. */
    private boolean matOnlyMissing;

    // Import
    private volatile List<ImportService.ImportFile> importFiles;
    /**
     * Outcome of the last file, URL or CurseForge import. It is written by background tasks and
     * shown on the import panel.
     */
    private volatile ImportService.Outcome lastImport;
    /**
     * Set before an import task starts and cleared by that task. While it is true, runImport
     * refuses new jobs and the import buttons are disabled.
     */
    private volatile boolean importBusy;
    /**
     * The text typed into the URL and name fields, kept so a redraw does not wipe the inputs. The
     * impurl handler stores it even when the permission check then fails.
     */
    private String importUrl = "";
    private String importName = "";

    // CurseForge
    private String cfQuery = "";
    /**
     * cfSort is an index into CF_SORTS and CF_SORT_NAMES, not a sort value. cfPage is zero-based
     * and never drops below 0.
     */
    private int cfSort;
    private int cfPage;
    /** Letzte Ergebnisse; Felder von Lambda gelesen, daher {@code volatile}. */
    private volatile CurseForgeSearchResult cfResult;
    /**
     * Stays true while a search task runs. It stops searchCurseForge from starting a second
     * request, and buildBrowser shows the busy indicator while it is set.
     */
    private volatile boolean cfBusy;
    /** Name des gerade installierten Plans – sperrt den Installieren-Knopf gegen Doppelklicks. */
    private volatile String cfInstalling;

    /** Vorschaubilder: {@code cfThumbsFailed} = fehlgeschlagene URLs, {@code cfThumbsBusy} = Laden läuft,
     *  {@code images.isShown} = schon angezeigt. */
    private final Set<String> cfThumbsFailed = ConcurrentHashMap.newKeySet();
    /**
     * compareAndSet on this flag lets only one thumbnail task run at a time. Extra requests from
     * later builds are skipped until the running task resets the flag in its finally block.
     */
    private final AtomicBoolean cfThumbsBusy = new AtomicBoolean();
    /**
     * Sends remote images into the player's fixed picture slots and reports which slots are
     * already on screen. It serves both the CurseForge thumbnails and the news picture.
     */
    private final RemoteImages images;

    /** ID des gewählten Eintrags im Neuigkeiten-Tab; {@code null} = neuester. */
    private volatile String newsSelectedId;
    /** Schlüssel des zuletzt gezeigten und des gerade gewünschten Neuigkeiten-Bildes. */
    private volatile String newsShownImageKey;
    /**
     * The key that the most recent build wanted to show. The image task compares it with its own
     * key to decide whether a redraw is needed after a failure.
     */
    private volatile String newsWantedImageKey;
    /**
     * Set while a news image task is running, so repeated builds do not start parallel uploads of
     * the same or another picture.
     */
    private volatile boolean newsImageBusy;

    // Vorschlag an das Team; Text und Ergebnis überleben einen Bereichswechsel.
    private volatile String sugCategory = SuggestionForm.CATEGORIES.get(0);
    /**
     * sugText, the result text and its colour survive view changes because they are page fields.
     * They are volatile because the send task writes them from an executor thread.
     */
    private volatile String sugText = "";
    private volatile boolean sugSending;
    private volatile String sugResult = "";
    private volatile boolean sugResultOk;

    /** Geladene Daten zum gewählten CurseForge-Plan. */
    private static final class CfDetail {
        /**
         * The card this detail belongs to. pickCurseForge compares its mod id to skip reloading
         * when the same card is clicked again.
         */
        final CurseForgeMod mod;
        /**
         * The other fields are filled by the background load in a fixed order: json first, then
         * blueprint and preview, or else error. buildCfDetail reads them to choose between the
         * error, loading and ready states.
         */
        volatile String json;                // ungeparst – installiert es ohne erneuten Abruf
        volatile Blueprint blueprint;        // {@code null} solange noch berechnet wird
        volatile BuilderToolPrefabPreview preview;
        volatile String error;
        /**
         * Starts with only the mod set. Every other field stays null until the background task for
         * this instance writes it.
         */
        CfDetail(CurseForgeMod mod) {
            this.mod = mod;
        }
    }

    /**
     * Replaced by a fresh instance on every new pick. Each load task writes into the instance it
     * captured, so a late result for an earlier card lands on an object the page no longer reads.
     */
    private volatile CfDetail cfDetail;
    /** ModId der hervorgehobenen Karte, -1 = keine. */
    private volatile int cfSelected = -1;

    /**
     * Restores the remembered site and auto-build sources from the player's prefs, which are read
     * once here. A requested ADMIN start view falls back to the library for players without admin
     * rights.
     */
    public MainPage(@Nonnull PlayerRef player, CoreServices core, PrefabRegistry registry,
                    ImportService importer, RemoteImages images, View start) {
        // CanDismiss lets the client close the page, which leads to onDismiss. Event.CODEC decodes
        // every incoming event into an Event instance.
        super(player, CustomPageLifetime.CanDismiss, Event.CODEC);
        this.core = core;
        this.registry = registry;
        this.importer = importer;
        this.images = images;
        // Ohne Adminrechte öffnet die Administration stattdessen die Bibliothek.
        this.view = (start == View.ADMIN && !isAdmin()) ? View.LIBRARY : start;

        // Gemerkte Baustelle und Auto-Build-Quellen übernehmen.
        var prefs = core.prefs().get(player.getUuid());
        // An empty stored id means no selection, because rememberSelection saves a null
        // selectedSite as "". Only a non-empty id is taken over.
        if (prefs.selectedSiteId != null && !prefs.selectedSiteId.isEmpty()) {
            this.selectedSite = prefs.selectedSiteId;
        }
        // These copy the persisted flags so the auto-build checkboxes start as the player last
        // left them.
        this.autoSrcDeposit = prefs.autoSrcDeposit;
        this.autoSrcInv = prefs.autoSrcInv;
        this.autoSrcChests = prefs.autoSrcChests;
        this.autoFree = prefs.autoFree;
    }

    /** Speichert gewählte Baustelle und Auto-Build-Quellen, sofern sich etwas geändert hat. */
    private void rememberSelection() {
        // Called at the end of every build and after each autosrc change. It compares the current
        // state with the stored prefs before doing anything.
        var prefs = core.prefs().get(me());
        // Stores no selection as "" so that it matches the constructor's empty check when the page
        // is opened again.
        String site = selectedSite == null ? "" : selectedSite;
        // All five values must equal the stored ones to skip saving. A change to any single source
        // flag or to the selection writes the prefs.
        if (site.equals(prefs.selectedSiteId) && prefs.autoSrcDeposit == autoSrcDeposit
                && prefs.autoSrcInv == autoSrcInv && prefs.autoSrcChests == autoSrcChests
                && prefs.autoFree == autoFree) {
            return; // unverändert – nicht bei jedem Bau speichern
        }
        prefs.selectedSiteId = site;
        prefs.autoSrcDeposit = autoSrcDeposit;
        prefs.autoSrcInv = autoSrcInv;
        prefs.autoSrcChests = autoSrcChests;
        prefs.autoFree = autoFree;
        // Persists the prefs right away, since the method has already returned early for unchanged
        // state.
        core.prefs().save();
    }

    /**
     * Permission lookup for the page's own player, used for every button state and handler check
     * in this class.
     */
    private boolean can(Perms.Node node) {
        return Perms.has(playerRef.getUuid(), node);
    }

    /**
     * Also sets failure feedback naming the missing node. The redraw that shows it comes from the
     * caller's refresh at the end of handleDataEvent, or from the explicit refresh on the
     * EDIT_ACTIONS path.
     */
    private boolean require(Perms.Node node) {
        if (can(node)) {
            return true;
        }
        fail("Dafür fehlt dir das Recht " + node.node + ".");
        return false;
    }

    /** Bearbeiten = Zugriff auf die Baustelle UND Recht SITE_EDIT. */
    private boolean canEdit(BuildSite s) {
        // Both parts are needed: canAccess(me()) for this particular site and the global SITE_EDIT
        // node. buildSites uses the result to grey out the nudge, rotation, layer and hologram
        // buttons.
        return s.canAccess(me()) && can(Perms.Node.SITE_EDIT);
    }

    /**
     * True when the player holds any admin node. It decides whether the Admin tab is shown and
     * whether the ADMIN view may open at all.
     */
    private boolean isAdmin() {
        return Perms.anyAdmin(playerRef.getUuid());
    }

    /**
     * Redraws the whole page from scratch into cmd and ev. It is called by the framework and by
     * refresh(), and it must run on the world thread because it reads components from store.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder cmd,
                      @Nonnull UIEventBuilder ev, @Nonnull Store<EntityStore> store) {
        // en is recomputed before the first ui() call, because ui() picks the file variant from it
        // and a "setlang" change has to take effect in this very pass.
        en = english();
        // Appends the root layout first. All later selectors address elements inside it or rows
        // appended into its lists.
        cmd.append(ui("Main"));
        // Pre-increment gives this pass a new number, and every binding below carries rev. Events
        // bound by the previous pass then fail the revision check in handleDataEvent.
        String rev = Long.toString(++revision);

        boolean admin = isAdmin();

        // Uses only the cached news list, so build never waits for the network. The "newsrefresh"
        // action fetches in the background instead.
        List<NewsFeed.Item> news = core.news().cached();

        // Bereiche ohne Recht oder ohne Inhalt fallen auf die Bibliothek zurück.
        if (view == View.PERMISSIONS && !can(Perms.Node.ADMIN_PERMISSIONS)
                || view == View.ADMIN && !admin
                || view == View.IMPORT && !canImport()
                || view == View.BROWSER && !canBrowse()
                || view == View.NEWS && news.isEmpty()
                || view == View.FEEDBACK && !can(Perms.Node.FEEDBACK)) {
            // The fallback is written back into the view field, so later builds and the tab
            // highlight stay on the library.
            view = View.LIBRARY;
        }

        // Unterseiten ohne eigenen Reiter markieren den Reiter, von dem aus man sie erreicht.
        View tabOf = view == View.IMPORT || view == View.BROWSER ? View.LIBRARY
                : view == View.PERMISSIONS ? View.ADMIN
                : view == View.FEEDBACK ? feedbackHome(news)
                : view;
        // Every panel gets a Visible value, so only the current one shows. Subpages then skip the
        // tab setup because they have no button.
        for (var v : View.values()) {
            cmd.set("#" + name(v) + "View.Visible", v == view);
            if (v == View.IMPORT || v == View.BROWSER || v == View.PERMISSIONS || v == View.FEEDBACK) {
                continue; // kein eigener Reiter
            }
            String tab = "#Tab" + name(v);
            // Only the tab chosen through tabOf gets the active style and white text. For example,
            // the IMPORT view highlights the Library tab.
            if (v == tabOf) {
                cmd.set(tab + ".Style", Value.ref("PrefabBuilder/Theme.ui", "TabActiveButton"));
                cmd.set(tab + "Text.Style.TextColor", "#ffffff");
            }
            cmd.set(tab + "Icon.AssetPath", TAB_ICONS.get(v));
            // The action uses the enum constant name, such as "view:SITES", which the handler
            // turns back into a View through View.valueOf.
            bind(ev, tab, "view:" + v.name(), rev);
        }
        // The Admin and News tabs are hidden, not disabled, when they do not apply. This matches
        // the view fallback above.
        cmd.set("#TabAdmin.Visible", admin);
        cmd.set("#TabNews.Visible", !news.isEmpty());
        bind(ev, "#CloseButton", "close", rev);

        // Die Rückmeldung wird genau einmal angezeigt und danach zurückgesetzt.
        cmd.set("#FeedbackBar.Visible", !feedback.isEmpty());
        // The message was set by a handler or background task before this redraw. The colour and
        // icon follow feedbackOk.
        cmd.set("#Feedback.Text", feedback);
        cmd.set("#Feedback.Style.TextColor", feedbackOk ? "#6fcf8a" : "#e07a6a");
        cmd.set("#FeedbackIcon.Background", feedbackOk
                ? "PrefabBuilder/Tex/IconCheckGreen.png" : "PrefabBuilder/Tex/IconCrossRed.png");
        // Clearing the message here makes it one-shot. The next build shows nothing unless a new
        // action sets feedback again.
        feedback = "";
        feedbackOk = true;

        // Each branch fills only its own panel. Sites and materials also need store and ref, to
        // find the site nearest the player.
        switch (view) {
            case LIBRARY -> buildLibrary(cmd, ev, rev);
            case SITES -> buildSites(cmd, ev, rev, store, ref);
            case MATERIALS -> buildMaterials(cmd, ev, rev, store, ref);
            case IMPORT -> buildImport(cmd, ev, rev);
            case BROWSER -> buildBrowser(cmd, ev, rev);
            case SETTINGS -> buildSettings(cmd, ev, rev);
            case ADMIN -> buildAdmin(cmd, ev, rev);
            case PERMISSIONS -> buildPermissions(cmd, ev, rev);
            case NEWS -> buildNews(cmd, ev, rev, news);
            case FEEDBACK -> buildFeedback(cmd, ev, rev, news);
        }

        // Punkt am Neuigkeiten-Reiter, solange es Ungelesenes gibt.
        if (!news.isEmpty()) {
            // The dot shows whether the news list holds an item newer than the id and publish time
            // the player last saw. buildNews updates those two values.
            cmd.set("#TabNewsDot.Visible", NewsFeed.unread(news,
                    core.prefs().get(me()).lastSeenNewsId,
                    core.prefs().get(me()).lastSeenNewsAt));
        }

        // Runs after the view builders because buildSites may have replaced selectedSite with the
        // nearest or first site.
        rememberSelection();

        // Runs last, after every text of this pass has been set on cmd, and uses the same language
        // flag as ui().
        Lang.translate(cmd, en);
    }

    // --- Sprache --------------------------------------------------------------

    /** Englisch, sofern der Spieler nicht Deutsch gewählt hat. */
    private boolean en;

    /** {@code true}, wenn der Spieler nicht Deutsch eingestellt hat. */
    private boolean english() {
        // The prefs lookup is wrapped so that a failure while reading the language never breaks
        // the build.
        try {
            // Any value other than "de", including null, counts as English.
            return !"de".equals(core.prefs().get(me()).language);
        } catch (RuntimeException e) {
            return true; // ohne Einstellung Englisch
        }
    }

    /** Pfad der UI-Datei in der Sprache des Spielers. */
    private String ui(String base) {
        // For example, ui("SiteEntry") gives "PrefabBuilder/SiteEntry.en.ui" when en is true and
        // "PrefabBuilder/SiteEntry.ui" when it is false.
        return "PrefabBuilder/" + base + (en ? ".en.ui" : ".ui");
    }

    /**
     * These names are prefixes of UI element ids. build combines them into "#" + name + "View" for
     * panels and "#Tab" + name for buttons.
     */
    private static String name(View v) {
        return switch (v) {
            case LIBRARY -> "Library";
            case SITES -> "Sites";
            case MATERIALS -> "Materials";
            case IMPORT -> "Import";
            case BROWSER -> "Browser";
            case SETTINGS -> "Settings";
            case ADMIN -> "Admin";
            case PERMISSIONS -> "Permissions";
            case NEWS -> "News";
            case FEEDBACK -> "Feedback";
        };
    }

    /**
     * Ein Auswahlfeld mit lesbaren Einträgen. {@code value} ist das, was der Server
     * bekommt, {@code label-value}-Paare das, was der Spieler sieht.
     */
    private static void dropdown(UICommandBuilder cmd, UIEventBuilder ev, String id, String action,
                                 String rev, String value, String... labelValuePairs) {
        // Reads the varargs as alternating label and value. The loop condition i + 1 < length
        // drops a trailing unpaired element, so five arguments give two entries.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (int i = 0; i + 1 < labelValuePairs.length; i += 2) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromString(labelValuePairs[i]), labelValuePairs[i + 1]));
        }
        cmd.set("#" + id + ".Entries", entries);
        cmd.set("#" + id + ".Value", value);
        // ValueChanged sends the dropdown's current Value as @Choice, and the handler compares it
        // with the stored state to decide whether to redraw.
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#" + id,
                EventData.of("Action", action).append("Revision", rev).append("@Choice", "#" + id + ".Value"), false);
    }

    private static void checkbox(UICommandBuilder cmd, UIEventBuilder ev, String id, String action,
                                 String rev, boolean value) {
        // Sets the shown state and sends the new state as @Checked on every toggle.
        cmd.set("#" + id + ".Value", value);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#" + id,
                EventData.of("Action", action).append("Revision", rev).append("@Checked", "#" + id + ".Value"), false);
    }

    private static void number(UICommandBuilder cmd, UIEventBuilder ev, String id, String action,
                               String rev, double value) {
        cmd.set("#" + id + ".Value", value);
        // Number fields bind Validating, like the search fields, rather than ValueChanged, and
        // send the value as @Number, which the handlers round to an int.
        ev.addEventBinding(CustomUIEventBindingType.Validating, "#" + id,
                EventData.of("Action", action).append("Revision", rev).append("@Number", "#" + id + ".Value"), false);
    }

    /**
     * Fortschrittsbalken aus zwei Teilen ({@code Fill} und {@code Rest}), deren
     * {@code FlexWeight} zusammen 1000 ergibt.
     */
    private static void progressBar(UICommandBuilder cmd, String selector, float value) {
        // Clamps to 0 to 1 and scales to parts per thousand. For example, 0.374 gives Fill 374 and
        // Rest 626, and 1.2 gives 1000 and 0.
        int fill = Math.round(Math.clamp(value, 0f, 1f) * 1000);
        cmd.set(selector + "Fill.FlexWeight", fill);
        cmd.set(selector + "Rest.FlexWeight", 1000 - fill);
    }

    /** Bindet einen Klick auf {@code selector} an eine Aktion. */
    private static void bind(UIEventBuilder ev, String selector, String action, String rev) {
        // Activating is the click binding used for buttons. Only Action and Revision are sent, so
        // any argument must be carried inside the action string.
        ev.addEventBinding(CustomUIEventBindingType.Activating, selector,
                EventData.of("Action", action).append("Revision", rev), false);
    }

    // --- Bibliothek -----------------------------------------------------------

    private void buildLibrary(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        // Writes the stored query back so the field keeps its text across redraws. The search
        // itself runs on Validating and resets the page.
        cmd.set("#Search.Value", search);
        cmd.set("#OpenImport.Visible", canImport());
        cmd.set("#OpenBrowser.Visible", canBrowse());
        bind(ev, "#OpenImport", "view:" + View.IMPORT.name(), rev);
        bind(ev, "#OpenBrowser", "view:" + View.BROWSER.name(), rev);
        ev.addEventBinding(CustomUIEventBindingType.Validating, "#Search",
                EventData.of("Action", "search").append("Revision", rev).append("@Search", "#Search.Value"), false);

        // An empty trimmed query matches everything. Otherwise a plan matches when the query
        // appears in its lowercased display name or its internal name, and results are sorted by
        // lowercased display name.
        String q = search.toLowerCase(Locale.ROOT).trim();
        List<PrefabDefinition> all = registry.getAllPrefabs().stream()
                .filter(p -> q.isEmpty() || p.getDisplayName().toLowerCase(Locale.ROOT).contains(q)
                        || p.getName().toLowerCase(Locale.ROOT).contains(q))
                .sorted(Comparator.comparing(p -> p.getDisplayName().toLowerCase(Locale.ROOT)))
                .toList();

        // Ceiling division with at least one page. For example, 61 plans give (61 + 29) / 30 = 3
        // pages, and 0 plans still give 1.
        int pages = Math.max(1, (all.size() + LIB_PAGE_SIZE - 1) / LIB_PAGE_SIZE);
        // Fixes libPage after a search shrinks the list or after "libpage" steps past either end.
        // With 3 pages, a value of 3 becomes 2 and a value of -1 becomes 0.
        libPage = Math.clamp(libPage, 0, pages - 1);

        boolean empty = all.isEmpty();
        cmd.set("#LibEmpty.Visible", empty);
        cmd.set("#LibEntries.Visible", !empty);
        // Leere Bibliothek: Knopf zum Browser oder Import, falls erlaubt.
        cmd.set("#LibEmptyGo.Visible", empty && registry.getPrefabCount() == 0 && (canImport() || canBrowse()));
        // Browsing is preferred. The button leads to IMPORT only when the player lacks the browser
        // right.
        bind(ev, "#LibEmptyGo", "view:" + (canBrowse() ? View.BROWSER : View.IMPORT).name(), rev);
        cmd.set("#LibPager.Visible", pages > 1);
        if (empty) {
            boolean none = registry.getPrefabCount() == 0;
            cmd.set("#LibEmptyTitle.Text", none ? "Bibliothek ist leer" : "Keine Treffer");
            cmd.set("#LibEmptyDetail.Text", none
                    ? "Lege .prefab.json-Dateien in den Prefabs-Ordner des Servers und lies die Bibliothek in der Administration neu ein."
                    : "Versuche einen anderen Suchbegriff.");
        }

        int row = 0;
        // Shows the slice of the current page. For example, page index 1 of 61 plans covers
        // indices 30 to 59. Row numbers restart at 0 because the list is rebuilt on every pass.
        for (int i = libPage * LIB_PAGE_SIZE; i < Math.min(all.size(), (libPage + 1) * LIB_PAGE_SIZE); i++) {
            var p = all.get(i);
            String sel = "#LibEntries[" + row++ + "]";
            cmd.append("#LibEntries", ui("LibraryEntry"));
            cmd.set(sel + " #Name.Text", p.getDisplayName());
            cmd.set(sel + " #Detail.Text",
                    p.getWidth() + " × " + p.getHeight() + " × " + p.getDepth()
                            + " · " + p.getTotalBlocks() + " Blöcke · " + p.getDifficultyText());
            cmd.set(sel + " #Mark.Visible", p.getName().equals(selectedPrefab));
            // The plan name follows the first colon. The handler keeps everything after that colon
            // as arg, so a name containing further colons survives intact.
            bind(ev, sel + " #Pick", "lib:" + p.getName(), rev);
        }

        cmd.set("#LibPage.Text", "Seite " + (libPage + 1) + " / " + pages + " · " + all.size() + " Pläne");
        cmd.set("#LibPrev.Disabled", libPage == 0);
        cmd.set("#LibNext.Disabled", libPage >= pages - 1);
        bind(ev, "#LibPrev", "libpage:-1", rev);
        bind(ev, "#LibNext", "libpage:1", rev);

        var prefab = selectedPrefab == null ? null : registry.getPrefab(selectedPrefab);
        var info = libInfo;
        // The computed data counts only when it belongs to the plan selected right now. Otherwise
        // the panel shows the loading state until selectPrefab's task stores matching data.
        boolean ready = prefab != null && info != null && info.prefab.equals(prefab.getName());

        boolean mayPlace = can(Perms.Node.PLACE);
        // Without a selection, or without the PLACE right, the button is disabled. The tooltip
        // names the missing node only in the permission case.
        cmd.set("#Place.Disabled", prefab == null || !mayPlace);
        if (!mayPlace) {
            cmd.set("#Place.TooltipText", "Dir fehlt das Recht " + Perms.Node.PLACE.node);
        }
        // Shows the quarter-turn count in degrees. For example, placeRotation 3 reads as 270
        // degrees.
        cmd.set("#PlaceRot.Text", "Drehung: " + (placeRotation * 90) + "°");
        bind(ev, "#PlaceRot", "placerot", rev);
        bind(ev, "#Place", "place", rev);

        // Löschen nur für Spieler mit dem Recht zur Bibliotheksverwaltung.
        cmd.set("#DeletePlan.Visible", prefab != null && can(Perms.Node.ADMIN_LIBRARY));
        if (prefab != null) {
            // The label switches to the confirmation text while this plan is armed by a first
            // click.
            cmd.set("#DeletePlan.Text", prefab.getName().equals(deletePlanArmed)
                    ? "Wirklich löschen? Nochmal klicken" : "Plan aus der Bibliothek löschen");
        }
        bind(ev, "#DeletePlan", "deleteplan", rev);

        // With no plan selected, every info label is cleared so no values from a previously shown
        // plan remain.
        if (prefab == null) {
            cmd.set("#PreviewTitle.Text", "Kein Plan gewählt");
            cmd.set("#PreviewMessage.Text", "Klicke links auf einen Plan, um ihn hier in 3D zu sehen.");
            cmd.set("#PreviewMessage.Visible", true);
            cmd.set("#InfoSize.Text", "");
            cmd.set("#InfoBlocks.Text", "");
            cmd.set("#InfoLayers.Text", "");
            cmd.set("#InfoMaterialsTitle.Text", "");
            return;
        }
        cmd.set("#PreviewTitle.Text", prefab.getDisplayName());
        // The loading marker stays until libInfo matches the selection. Meanwhile the info labels
        // stay empty.
        cmd.set("#PreviewLoading.Visible", !ready);
        if (!ready) {
            // Vorschau wird noch berechnet.
            cmd.set("#PreviewMessage.Visible", false);
            cmd.set("#InfoSize.Text", "");
            cmd.set("#InfoBlocks.Text", "");
            cmd.set("#InfoLayers.Text", "");
            cmd.set("#InfoMaterialsTitle.Text", "");
            return;
        }

        var bp = info.blueprint;
        // The note appears when the preview has no block data, either because it is missing or
        // because previewPacket set blocksOmitted for plans over PREVIEW_MAX_BLOCKS.
        cmd.set("#PreviewMessage.Visible", info.preview == null || info.preview.blocksOmitted);
        cmd.set("#PreviewMessage.Text", "Zu groß für die 3D-Vorschau.");
        cmd.set("#InfoSize.Text", "Größe: " + bp.sizeX() + " × " + bp.sizeY() + " × " + bp.sizeZ());
        cmd.set("#InfoBlocks.Text", "Blöcke: " + bp.size());
        cmd.set("#InfoLayers.Text", "Schichten: " + bp.layerCount());

        cmd.set("#InfoMaterialsTitle.Text", "Materialien (" + info.materials.size() + " Sorten)");
        // At most 60 material rows are appended, while the title still counts every kind in the
        // list.
        int k = 0;
        for (var l : info.materials) {
            if (k >= 60) break;
            String sel = "#InfoMaterials[" + k++ + "]";
            cmd.append("#InfoMaterials", ui("SmallMaterialEntry"));
            cmd.set(sel + " #Icon.ItemId", l.itemId());
            cmd.set(sel + " #Item.Text", itemName(l.itemId()));
            cmd.set(sel + " #Count.Text", l.remaining() + "×");
        }
    }

    // --- Meine Baustellen -----------------------------------------------------

    private void buildSites(UICommandBuilder cmd, UIEventBuilder ev, String rev,
                            Store<EntityStore> store, Ref<EntityStore> ref) {
        // Only sites this player can access are listed. Selecting and the edit rights are checked
        // again below and in the handlers.
        List<BuildSite> sites = core.sites().accessibleBy(playerRef.getUuid());
        cmd.set("#SitesEmpty.Visible", sites.isEmpty());
        cmd.set("#SiteEntries.Visible", !sites.isEmpty());
        bind(ev, "#SitesEmptyGo", "view:" + View.LIBRARY.name(), rev);
        cmd.set("#SiteDetail.Visible", !sites.isEmpty());
        // With no sites, only the empty hint and its jump to the library remain. The detail part
        // is hidden.
        if (sites.isEmpty()) {
            return;
        }

        // Keeps a still-listed selection. Otherwise it picks the accessible site within 64 blocks
        // of the player, or the first listed one, and rememberSelection later saves that choice.
        if (selectedSite == null || sites.stream().noneMatch(s -> s.id.equals(selectedSite))) {
            selectedSite = nearestOrFirst(sites, store, ref).id;
        }

        int row = 0;
        for (BuildSite s : sites) {
            String sel = "#SiteEntries[" + row++ + "]";
            cmd.append("#SiteEntries", ui("SiteEntry"));
            // percent() returns -1 when progress is not available, which shows as a dash.
            // Math.max(0, pct) then draws an empty bar.
            int pct = percent(s);
            cmd.set(sel + " #Name.Text", displayName(s));
            cmd.set(sel + " #Percent.Text", pct < 0 ? "–" : pct + " %");
            cmd.set(sel + " #Detail.Text", s.world + " · " + s.originX + ", " + s.originY + ", " + s.originZ);
            progressBar(cmd, sel + " #Bar", Math.max(0, pct) / 100f);
            cmd.set(sel + " #Phase.Text", SitePhase.of(s).label());
            cmd.set(sel + " #Mark.Visible", s.id.equals(selectedSite));
            bind(ev, sel + " #Pick", "site:" + s.id, rev);
        }

        // selectedSite was just confirmed to be among the listed sites, so the lookup is expected
        // to find it.
        BuildSite s = core.sites().get(selectedSite).orElseThrow();
        // Blueprint und Fortschritt einmal lesen und für den ganzen Bau verwenden.
        var bp = s.blueprint();
        // The blueprint and progress are read once into locals so that every label in this pass
        // uses the same snapshot.
        SiteProgress p = s.progress();
        cmd.set("#SiteName.Text", displayName(s));
        cmd.set("#SiteWhere.Text", s.world + " · " + s.originX + ", " + s.originY + ", " + s.originZ
                + " · " + (s.rotation * 90) + "°" + (s.mirrored ? " · gespiegelt" : ""));
        String state;
        // The order of checks matters: missing data first, then a running scan, then completion.
        // Only after those does the phase choose between positioning and building.
        if (bp == null || p == null) {
            state = "Wird geladen oder in einer anderen Welt";
        } else if (s.isScanning()) {
            state = "Prüfe Blöcke …";
        } else if (p.isComplete()) {
            state = "Fertig!";
        } else {
            state = SitePhase.of(s) == SitePhase.POSITION ? "Position festlegen" : "Bereit zum Bauen";
        }
        cmd.set("#SiteState.Text", state);

        int pct = percent(s);
        progressBar(cmd, "#SiteBar", Math.max(0, pct) / 100f);
        // Without loaded data the text points to the site's world. Otherwise it lists the
        // percentage, correct blocks out of the blueprint size, and wrong blocks.
        cmd.set("#SiteProgress.Text", p == null || bp == null ? "Fortschritt in der Welt der Baustelle sichtbar"
                : pct + " % · " + p.correctCount() + " / " + bp.size() + " Blöcke · " + p.wrongCount() + " falsch");

        // The phase chooses which of the two control sections is visible, position or build, and
        // drives the step labels.
        SitePhase phase = SitePhase.of(s);
        buildSteps(cmd, phase);
        cmd.set("#PosSection.Visible", phase == SitePhase.POSITION);
        cmd.set("#BuildSection.Visible", phase != SitePhase.POSITION);

        cmd.set("#BuildMat.Text", materialSummary(s));

        // Schrittweite fürs Verschieben.
        dropdown(cmd, ev, "Step", "step", rev, Integer.toString(step),
                "1 Block", "1", "5 Blöcke", "5", "10 Blöcke", "10");

        // The suffix goes into the action, for example "nudge:Yp". nudge() reads the first letter
        // as the axis and the trailing p or m as the direction.
        for (String axis : List.of("Xm", "Xp", "Ym", "Yp", "Zm", "Zp")) {
            bind(ev, "#Nudge" + axis, "nudge:" + axis, rev);
        }
        bind(ev, "#SiteHere", "here", rev);
        bind(ev, "#SiteRotL", "rot:-1", rev);
        bind(ev, "#SiteRotR", "rot:1", rev);
        bind(ev, "#SiteMirror", "mirror", rev);

        // layers is 0 when the blueprint is not loaded, which makes the layer label show a dash.
        int layers = bp == null ? 0 : bp.layerCount();
        dropdown(cmd, ev, "SiteMode", "mode", rev, s.layerMode.name(),
                "Alle Schichten", BuildSite.LayerMode.ALL.name(),
                "Schicht für Schicht", BuildSite.LayerMode.LAYER.name());
        // Layers are stored from 0 and shown from 1. For example, layer 2 of 8 reads "Schicht 3 /
        // 8".
        cmd.set("#LayerValue.Text", s.layerMode == BuildSite.LayerMode.ALL || layers == 0
                ? "–" : "Schicht " + (s.layer + 1) + " / " + layers);
        cmd.set("#SiteBelow.Text", s.showBelow ? "Darunter: sichtbar" : "Darunter: ausgeblendet");
        cmd.set("#SiteHide.Text", s.hidden ? "Hologramm zeigen" : "Hologramm ausblenden");

        cmd.set("#PosHide.Text", s.hidden ? "Hologramm zeigen" : "Hologramm ausblenden");
        // Shows the confirmation text when this site is armed by an earlier click. Any other
        // action disarms it.
        cmd.set("#SiteDelete.Text", s.id.equals(deleteArmed) ? "Wirklich löschen?" : "Löschen");

        bind(ev, "#LayerDown", "layer:-1", rev);
        bind(ev, "#LayerUp", "layer:1", rev);
        bind(ev, "#SiteBelow", "below", rev);
        bind(ev, "#SiteHide", "hide", rev);
        bind(ev, "#PosHide", "hide", rev);
        bind(ev, "#ConfirmPos", "confirmpos", rev);
        bind(ev, "#ChangePos", "changepos", rev);
        bind(ev, "#BuildDeposit", "sitedeposit", rev);
        bind(ev, "#BuildMatList", "sitemats", rev);
        bind(ev, "#SiteDelete", "delete", rev);

        // Was nicht erlaubt ist, wird abgeblendet und unten begründet.
        boolean owner = s.owner.equals(playerRef.getUuid());
        // Edit rights need access to this site plus SITE_EDIT. Confirming or changing the position
        // further requires being the owner.
        boolean edit = canEdit(s);
        // Greys out every site-editing button at once when editing is not allowed. The handler
        // also checks SITE_EDIT for these actions.
        for (String id : List.of("NudgeXm", "NudgeXp", "NudgeYm", "NudgeYp",
                "NudgeZm", "NudgeZp", "SiteHere", "SiteRotL", "SiteRotR", "SiteMirror",
                "LayerDown", "LayerUp", "SiteBelow", "SiteHide", "PosHide")) {
            cmd.set("#" + id + ".Disabled", !edit);
        }
        boolean mayPhase = owner && can(Perms.Node.SITE_EDIT);
        cmd.set("#ConfirmPos.Disabled", !mayPhase);
        cmd.set("#ChangePos.Disabled", !mayPhase);
        // The deposit button is shown only to the owner. It and the material list button need an
        // active site, since they act on a loaded site.
        cmd.set("#BuildDeposit.Visible", owner);
        cmd.set("#BuildDeposit.Disabled", !s.isActive());
        cmd.set("#BuildMatList.Disabled", !s.isActive());
        // Eigentümer mit Löschrecht oder Admin für alle Baustellen.
        boolean mayDelete = (owner && can(Perms.Node.SITE_DELETE)) || can(Perms.Node.ADMIN_SITES);
        // Enabled for the owner with SITE_DELETE or for anyone with ADMIN_SITES. The "delete"
        // handler itself only checks SITE_DELETE.
        cmd.set("#SiteDelete.Disabled", !mayDelete);

        buildAutoBuild(cmd, ev, rev, s, owner);

        // The reason line stays empty whenever editing is allowed.
        cmd.set("#SiteReason.Text", edit ? "" :
                "Du darfst diese Baustelle nicht bearbeiten (Recht " + Perms.Node.SITE_EDIT.node + ").");
    }

    /**
     * Only steps 2 and 3 change here. Step 2 is current during POSITION and done afterwards, while
     * step 3 is current in BUILD, done in DONE, and pending otherwise.
     */
    private static void buildSteps(UICommandBuilder cmd, SitePhase phase) {
        String done = "#6fcf8a", now = "#E8A93B", next = "#96a9be";
        boolean pos = phase == SitePhase.POSITION;
        cmd.set("#Step2.Text", pos ? "● 2 Position" : "2 Position ✓");
        cmd.set("#Step2.Style.TextColor", pos ? now : done);
        cmd.set("#Step3.Text", phase == SitePhase.DONE ? "3 Fertig ✓"
                : phase == SitePhase.BUILD ? "● 3 Bauen" : "3 Bauen");
        cmd.set("#Step3.Style.TextColor", phase == SitePhase.DONE ? done
                : phase == SitePhase.BUILD ? now : next);
    }

    /**
     * Kurzfassung des noch benötigten Materials in einer Zeile; der Vorrat der
     * Baustelle wird mit eingerechnet.
     */
    private String materialSummary(BuildSite s) {
        // Without a loaded blueprint or progress nothing can be counted, so the line only points
        // to the site's world.
        if (s.blueprint() == null || s.progress() == null) {
            return "In der Welt der Baustelle sichtbar";
        }
        var dep = core.sites().deposit(s.id);
        // Items stored in the site deposit count as available when SiteMaterials works out how
        // much is still missing.
        Map<String, Integer> deposited = dep == null ? Map.of() : dep.view();
        // false means the whole plan, regardless of the material view's layer scope.
        var lines = SiteMaterials.remaining(s, false, deposited);
        int need = lines.stream().mapToInt(SiteMaterials.Line::remaining).sum();
        int missing = lines.stream().mapToInt(SiteMaterials.Line::missing).sum();
        if (need == 0) {
            return "Alles gesetzt!";
        }
        // have is what the deposit can cover. For example, need 120 and missing 30 gives "In stock
        // 90 / 120 · missing 30".
        int have = need - missing;
        return english()
                ? "In stock " + have + " / " + need + " · missing " + missing
                : "Im Vorrat " + have + " / " + need + " · fehlt " + missing;
    }

    // --- Auto-Build ------------------------------------------------------------

    /** Auto-Build-Abschnitt der gewählten Baustelle: Start/Stopp, Rückgängig und Materialquellen. */
    private void buildAutoBuild(UICommandBuilder cmd, UIEventBuilder ev, String rev, BuildSite s, boolean owner) {
        // Reads the live auto-builder status for the site and the server settings. It draws the
        // start and stop button, undo, and the four source checkboxes.
        var ab = core.autoBuilder();
        boolean enabled = core.settings().autoBuildEnabled;
        // Starten darf nur der Eigentümer der Baustelle.
        boolean mayRun = owner && enabled && can(Perms.Node.AUTOBUILD);
        // Free building and undo depend on separate nodes. Undo additionally requires being the
        // owner.
        boolean mayFree = can(Perms.Node.AUTOBUILD_FREE);
        boolean mayUndo = owner && can(Perms.Node.AUTOBUILD_UNDO);

        // The section is hidden when the server has auto-build off, or when the player has none of
        // the three related rights.
        cmd.set("#AutoSection.Visible", enabled && (can(Perms.Node.AUTOBUILD) || mayFree || mayUndo));

        var st = ab.status(s.id);
        // The label follows the status at build time. The binding below uses the same status to
        // send either "autostart" or "autostop".
        cmd.set("#AutoStart.Text", st.running() ? "Stoppen" : "Starten");
        // Stoppen kann der Eigentümer auch ohne Startrecht.
        cmd.set("#AutoStart.Disabled", !mayRun && (!st.running() || !owner));
        // Read as !mayUndo || (!undoAvailable && !running). Undo is allowed while a run is active
        // or when something can be undone.
        cmd.set("#AutoUndo.Disabled", !mayUndo || !st.undoAvailable() && !st.running());
        cmd.set("#AutoUndo.Visible", can(Perms.Node.AUTOBUILD_UNDO));

        var dep = core.sites().deposit(s.id);
        // The deposit source row appears only for the owner and only when the deposit holds items.
        boolean hasDeposit = owner && dep != null && !dep.isEmpty();
        // Chests need both the player's right and the server switch.
        boolean mayChests = can(Perms.Node.AUTOBUILD_CHESTS) && core.settings().autoBuildChests;

        cmd.set("#AutoSrcDepositRow.Visible", hasDeposit);
        cmd.set("#AutoSrcInvRow.Visible", can(Perms.Node.AUTOBUILD));
        cmd.set("#AutoSrcChestsRow.Visible", mayChests);
        cmd.set("#AutoSrcFreeRow.Visible", mayFree);

        // A checkbox shows as ticked only while its source is available. The stored choice itself
        // is kept, so it reappears once the source returns.
        checkbox(cmd, ev, "AutoSrcDeposit", "autosrc:deposit", rev, autoSrcDeposit && hasDeposit);
        checkbox(cmd, ev, "AutoSrcInv", "autosrc:inv", rev, autoSrcInv);
        checkbox(cmd, ev, "AutoSrcChests", "autosrc:chests", rev, autoSrcChests && mayChests);
        checkbox(cmd, ev, "AutoSrcFree", "autosrc:free", rev, autoFree && mayFree);

        bind(ev, "#AutoStart", st.running() ? "autostop" : "autostart", rev);
        bind(ev, "#AutoUndo", "autoundo", rev);

        String state;
        if (!enabled) {
            state = "Auto-Build ist auf diesem Server abgeschaltet.";
        } else if (!st.running()) {
            state = mayChests
                    ? "Nimmt Material aus Inventar und Kisten in der Nähe."
                    : "Nimmt Material aus deinem Inventar.";
        } else if (st.waiting()) {
            // Waiting on material lists at most three missing item names, joined with commas.
            state = "Wartet auf Material: "
                    + st.missingItems().stream().limit(3).map(MainPage::itemName)
                    .reduce((a, b) -> a + ", " + b).orElse("…");
        } else {
            state = "Läuft · " + st.placed() + " Blöcke gesetzt";
        }
        cmd.set("#AutoState.Text", state);
    }

    // --- Materialien ----------------------------------------------------------

    private void buildMaterials(UICommandBuilder cmd, UIEventBuilder ev, String rev,
                                Store<EntityStore> store, Ref<EntityStore> ref) {
        // Both dropdowns send simple values, "all"/"layer" and "open"/"missing", which the
        // handlers turn into the two booleans.
        dropdown(cmd, ev, "MatScope", "matscope", rev, matCurrentLayer ? "layer" : "all",
                "Ganzer Plan", "all", "Aktuelle Schicht", "layer");
        dropdown(cmd, ev, "MatFilter", "matfilter", rev, matOnlyMissing ? "missing" : "open",
                "Alles Offene", "open", "Nur Fehlendes", "missing");

        // Only the player's own sites that are currently active are offered, since the list is
        // worked out from a loaded site.
        List<BuildSite> mine = core.sites().ownedBy(me()).stream()
                .filter(BuildSite::isActive).toList();
        // The placeholder dropdown entry has an empty value, and the "matsite" handler treats an
        // empty choice as a quiet no-op.
        if (mine.isEmpty()) {
            dropdown(cmd, ev, "MatSitePick", "matsite", rev, "",
                    "Keine aktive Baustelle", "");
            bind(ev, "#MatRefresh", "matrefresh", rev);
            empty(cmd, "Keine aktive Baustelle", "Geh zu einer deiner Baustellen oder wähle eine unter „Meine Baustellen“.");
            cmd.set("#MatSummary.Text", "");
            cmd.set("#MatDepositRow.Visible", false);
            return;
        }
        // Keeps the stored choice when it is still an active owned site. Otherwise it takes the
        // current or nearby site when that is in the list, and finally the first entry.
        BuildSite s = mine.stream().filter(b -> b.id.equals(matSite)).findFirst()
                .or(() -> currentSite(store, ref).filter(mine::contains))
                .orElse(mine.get(0));
        // Writes the resolved id back so later actions such as takeitem and matwithdraw act on the
        // site being shown.
        matSite = s.id;

        // Builds the label and value pairs for dropdown(). For example, two sites give [name0,
        // id0, name1, id1].
        String[] sitePairs = new String[mine.size() * 2];
        for (int i = 0; i < mine.size(); i++) {
            sitePairs[2 * i] = displayName(mine.get(i));
            sitePairs[2 * i + 1] = mine.get(i).id;
        }
        dropdown(cmd, ev, "MatSitePick", "matsite", rev, s.id, sitePairs);
        bind(ev, "#MatRefresh", "matrefresh", rev);

        var matOwner = s.owner.equals(me());
        var matDep = core.sites().deposit(s.id);
        // A missing deposit counts as 0 blocks, which also disables the withdraw-all button.
        int matDepTotal = matDep == null ? 0 : matDep.total();
        cmd.set("#MatDepositRow.Visible", matOwner);
        // Uses singular for exactly one block.
        cmd.set("#MatDeposit.Text", "Vorrat der Baustelle: " + matDepTotal + (matDepTotal == 1 ? " Block" : " Blöcke"));
        cmd.set("#MatWithdrawBtn.Disabled", matDepTotal == 0);
        bind(ev, "#MatDepositBtn", "matdeposit", rev);
        bind(ev, "#MatWithdrawBtn", "matwithdraw", rev);

        Map<String, Integer> deposited = matDep == null ? Map.of() : matDep.view();
        List<SiteMaterials.Line> lines = SiteMaterials.remaining(s, matCurrentLayer, deposited);
        int remaining = lines.stream().mapToInt(SiteMaterials.Line::remaining).sum();
        int missing = lines.stream().mapToInt(SiteMaterials.Line::missing).sum();

        // The filter only narrows what is shown. remaining and missing above are always summed
        // over all lines.
        var shown = matOnlyMissing ? lines.stream().filter(l -> l.missing() > 0).toList() : lines;
        // An empty full list means nothing is left to place. An empty filtered list means every
        // open item is covered.
        if (lines.isEmpty()) {
            empty(cmd, "Alles gesetzt!", "Hier ist nichts mehr zu tun.");
        } else if (shown.isEmpty()) {
            empty(cmd, "Nichts fehlt", "Du hast alles dabei, was du brauchst.");
        } else {
            cmd.set("#MatEmpty.Visible", false);
            cmd.set("#MatEntries.Visible", true);
            int k = 0;
            for (var l : shown) {
                // At most 80 rows are appended, while the summary still covers every line.
                if (k >= 80) {
                    break;
                }
                int idx = k++;
                String sel = "#MatEntries[" + idx + "]";
                cmd.append("#MatEntries", ui("MaterialEntry"));
                cmd.set(sel + " #Icon.ItemId", l.itemId());
                cmd.set(sel + " #Item.Text", itemName(l.itemId()));
                cmd.set(sel + " #Needed.Text", Integer.toString(l.remaining()));
                cmd.set(sel + " #Carried.Text", Integer.toString(l.carried()));
                cmd.set(sel + " #Missing.Text", l.missing() == 0 ? "✓" : Integer.toString(l.missing()));
                cmd.set(sel + " #Missing.Style.TextColor", l.missing() == 0 ? "#49c575" : "#ffb0a0");
                // Entnehmen darf nur der Eigentümer der Baustelle.
                boolean canTake = matOwner && l.carried() > 0;
                cmd.set(sel + " #Take.Visible", canTake);
                // The action has the form "takeitem:<row>:<itemId>". The handler splits its arg
                // once on ":", so an item id containing colons stays whole.
                if (canTake) bind(ev, sel + " #Take", "takeitem:" + idx + ":" + l.itemId(), rev);
            }
        }

        cmd.set("#MatSummary.Text", "Noch zu setzen: " + remaining + " · fehlt im Vorrat: " + missing);
    }

    /**
     * Swaps the material list for the empty hint. Only the materials panel uses it.
     */
    private static void empty(UICommandBuilder cmd, String title, String detail) {
        cmd.set("#MatEmpty.Visible", true);
        cmd.set("#MatEntries.Visible", false);
        cmd.set("#MatEmptyTitle.Text", title);
        cmd.set("#MatEmptyDetail.Text", detail);
    }

    // --- Import ---------------------------------------------------------------

    private boolean canImport() {
        // Either import right is enough to open the import view. Each pane and action then checks
        // its own node.
        return can(Perms.Node.IMPORT_FILE) || can(Perms.Node.IMPORT_URL);
    }

    private boolean canBrowse() {
        return can(Perms.Node.BROWSER_VIEW);
    }

    private void buildImport(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        // Shows the server folder that listImportFolder reads.
        cmd.set("#ImpFolder.Text", "Ordner auf dem Server: " + importer.importDir());
        bind(ev, "#ImpRefresh", "imprefresh", rev);

        cmd.set("#ImpFolderPane.Visible", can(Perms.Node.IMPORT_FILE));
        cmd.set("#ImpUrlPane.Visible", can(Perms.Node.IMPORT_URL));
        bind(ev, "#ImpBack", "view:" + View.LIBRARY.name(), rev);

        // A null list means not yet loaded. The build starts a background listing, draws an empty
        // list for now, and the task's refreshLater shows the real files.
        var files = importFiles;
        if (files == null) {
            loadImportFiles();
            files = List.of();
        }
        cmd.set("#ImpEmpty.Visible", files.isEmpty());
        cmd.set("#ImpFiles.Visible", !files.isEmpty());
        int k = 0;
        for (var f : files) {
            // At most 100 files are listed.
            if (k >= 100) break;
            String sel = "#ImpFiles[" + k++ + "]";
            cmd.append("#ImpFiles", ui("FileEntry"));
            cmd.set(sel + " #Name.Text", f.name());
            cmd.set(sel + " #Detail.Text", (f.schematic() ? "Minecraft-Schematic · wird umgewandelt" : "Prefab-Plan")
                    + " · " + humanSize(f.size()));
            // Import buttons are disabled while any import runs, matching the guard in runImport.
            cmd.set(sel + " #Import.Disabled", importBusy);
            bind(ev, sel + " #Import", "impfile:" + f.name(), rev);
        }

        cmd.set("#ImpUrl.Value", importUrl);
        cmd.set("#ImpName.Value", importName);
        cmd.set("#ImpUrlGo.Disabled", importBusy);
        // One click sends both the URL and the name field values, so the handler gets them without
        // separate change events.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#ImpUrlGo",
                EventData.of("Action", "impurl").append("Revision", rev)
                        .append("@Url", "#ImpUrl.Value").append("@Name", "#ImpName.Value"), false);

        // The volatile field is read once so the message, colour and details in this pass all come
        // from the same outcome.
        var o = lastImport;
        // A running import takes precedence over the previous result.
        if (importBusy) {
            cmd.set("#ImpResult.Text", "Importiere …");
        } else if (o != null) {
            cmd.set("#ImpResult.Text", o.message());
            cmd.set("#ImpResult.Style.TextColor", o.ok() ? "#6fcf8a" : "#e07a6a");
            int d = 0;
            for (String detail : o.details()) {
                if (d >= 10) {
                    break;
                }
                // Each detail becomes an inline label appended to #ImpDetails and then addressed
                // by index. At most 10 details are shown.
                cmd.appendInline("#ImpDetails", "Label { Anchor: (Height: 20); Style: (FontSize: 13, TextColor: #96a9be); }");
                cmd.set("#ImpDetails[" + d++ + "].Text", detail);
            }
        } else {
            cmd.set("#ImpResult.Text", "Noch nichts importiert.");
        }
        // The link back to the library appears only after a successful import that has finished.
        cmd.set("#ImpOpen.Visible", o != null && o.ok() && !importBusy);
        bind(ev, "#ImpOpen", "view:" + View.LIBRARY.name(), rev);
    }

    private void loadImportFiles() {
        // Runs off the world thread and then asks for a redraw, which picks up the stored list.
        core.executor().execute(WorldThread.guarded("Import-Ordner lesen", () -> {
            importFiles = importer.listImportFolder();
            refreshLater();
        }));
    }

    private void runImport(Supplier<ImportService.Outcome> job) {
        // Ignores the request while a job is running. Handlers call this from the world thread,
        // and the task clears the flag when it ends.
        if (importBusy) {
            return;
        }
        importBusy = true;
        core.executor().execute(WorldThread.guarded("Import", () -> {
            ImportService.Outcome o;
            try {
                // The job runs on the executor thread. A RuntimeException turns into a failed
                // outcome carrying its message, so the busy flag is always cleared afterwards.
                o = job.get();
            } catch (RuntimeException e) {
                o = new ImportService.Outcome(false, "Import fehlgeschlagen: " + e.getMessage(), List.of());
            }
            // The outcome is stored before the busy flag is cleared. The file list is then reread,
            // because an import can change the folder, and the outcome doubles as the one-shot
            // feedback.
            lastImport = o;
            importBusy = false;
            importFiles = importer.listImportFolder();
            feedback = o.message();
            feedbackOk = o.ok();
            refreshLater();
        }));
    }

    private static String humanSize(long bytes) {
        // KB and MB use 1024-based integer steps. For example, 1536 bytes gives "1 KB" by integer
        // division, and 5242880 bytes gives "5.0 MB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    // --- CurseForge -----------------------------------------------------------

    private void buildBrowser(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        bind(ev, "#CfBack", "view:" + View.LIBRARY.name(), rev);

        // Without a configured API key only the setup box is drawn, and no search is started.
        boolean configured = importer.curseForgeConfigured();
        cmd.set("#CfSetup.Visible", !configured);
        cmd.set("#CfSearchRow.Visible", configured);
        // The pager starts hidden and is made visible further down only once results with more
        // than one page exist.
        cmd.set("#CfPager.Visible", false);
        cmd.set("#CfDetail.Visible", configured);
        if (!configured) {
            // Den API-Key eintragen dürfen nur Spieler mit dem Einstellungsrecht.
            boolean admin = can(Perms.Node.ADMIN_SETTINGS);
            // Only players with ADMIN_SETTINGS see the key field. The cfkey handler checks the
            // same node again.
            cmd.set("#CfKeyRow.Visible", admin);
            cmd.set("#CfSetupText.Text", admin
                    ? "Trage einen kostenlosen API-Key von console.curseforge.com ein, um Pläne direkt aus dem Spiel zu laden."
                    : "Ein Administrator muss zuerst einen CurseForge-API-Key hinterlegen.");
            ev.addEventBinding(CustomUIEventBindingType.Activating, "#CfKeySave",
                    EventData.of("Action", "cfkey").append("Revision", rev).append("@Key", "#CfKey.Value"), false);
            cmd.set("#CfStatus.Text", "");
            return;
        }

        cmd.set("#CfSearch.Value", cfQuery);
        // Pairs each name with its index as the value, matching what the cfsort handler parses.
        String[] sortEntries = new String[CF_SORTS.length * 2];
        for (int k = 0; k < CF_SORTS.length; k++) {
            sortEntries[k * 2] = CF_SORT_NAMES[k];
            sortEntries[k * 2 + 1] = Integer.toString(k);
        }
        dropdown(cmd, ev, "CfSort", "cfsort", rev, Integer.toString(cfSort), sortEntries);
        EventData search = EventData.of("Action", "cfsearch").append("Revision", rev)
                .append("@Search", "#CfSearch.Value");
        ev.addEventBinding(CustomUIEventBindingType.Validating, "#CfSearch", search, false);

        // The volatile result is read once so the whole pass uses one snapshot.
        var r = cfResult;
        // cfsearch, cfsort, cfpage and cfkey clear cfResult. The next build then starts a new
        // search here unless one is already running.
        if (r == null && !cfBusy) {
            searchCurseForge();
        }
        // The detail pane is drawn before the early returns, so a chosen card stays visible while
        // a new search is pending.
        buildCfDetail(cmd, ev, rev);

        cmd.set("#CfBusy.Visible", cfBusy || r == null);
        if (cfBusy || r == null) {
            cmd.set("#CfStatus.Text", "Suche auf CurseForge …");
            return;
        }
        // Error results show their message and draw no cards.
        if (r.isError()) {
            cmd.set("#CfStatus.Text", r.getErrorMessage());
            return;
        }
        cmd.set("#CfStatus.Text", r.getTotalCount() + " Pläne auf CurseForge");

        var mods = r.getMods();
        for (int i = 0; i < mods.size(); i++) {
            String card = "#CfGrid[" + i + "]";
            cmd.append("#CfGrid", ui("CurseCard"));
            var m = mods.get(i);
            cmd.set(card + " #Name.Text", shorten(m.getSafeDisplayName(), 24));
            cmd.set(card + " #Downloads.Text",
                    m.getFormattedDownloads() + " Downloads"
                            + (registry.hasPrefab(m.getSlug()) ? " · installiert" : ""));
            cmd.set(card + " #Mark.Visible", m.getModId() == cfSelected);
            if (m.getModId() == cfSelected) {
                cmd.set(card + " #Pick.Style", Value.ref("PrefabBuilder/Theme.ui", "CardSelected"));
            }
            // Vorschaubilder liegen in 12 festen Bildplätzen.
            String url = m.getThumbnailUrl();
            // Only the first 12 cards can show a thumbnail, because there are 12 picture slots.
            // For example, card 15 gets slot 11 as its background path, but Thumb stays hidden
            // because shown is false there.
            boolean shown = i < RemoteImages.SLOTS && images.isShown(me(), i, url);
            cmd.set(card + " #Thumb.Background", RemoteImages.slotPath(Math.min(i, RemoteImages.SLOTS - 1)));
            cmd.set(card + " #Thumb.Visible", shown);
            // Cards without a URL, or with a URL that failed before, show the no-picture
            // placeholder. All others show a loading marker until their slot is shown.
            boolean noImage = url == null || url.isBlank() || cfThumbsFailed.contains(url);
            cmd.set(card + " #NoThumb.Visible", !shown && noImage);
            cmd.set(card + " #ThumbLoading.Visible", !shown && !noImage);
            // The index refers to the card list of the current result. pickCurseForge checks it
            // against that list again.
            bind(ev, card + " #Pick", "cfpick:" + i, rev);
        }
        // Starts loading for the cards still missing a picture. The method returns at once when
        // nothing is needed or a load is running.
        loadThumbnails(mods);

        // At least one page, so an empty result reads "Seite 1 / 1".
        int pages = Math.max(1, r.getTotalPages());
        cmd.set("#CfPager.Visible", pages > 1);
        cmd.set("#CfPage.Text", "Seite " + (cfPage + 1) + " / " + pages);
        cmd.set("#CfPrev.Disabled", cfPage == 0);
        cmd.set("#CfNext.Disabled", cfPage >= pages - 1);
        bind(ev, "#CfPrev", "cfpage:-1", rev);
        bind(ev, "#CfNext", "cfpage:1", rev);
    }

    /** Detailfeld des gewählten CurseForge-Plans mit Vorschau-Status und Installieren-Knopf. */
    private void buildCfDetail(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        // The detail is read once because a pick can replace cfDetail from the world thread while
        // this pass runs.
        var d = cfDetail;
        // The button is always bound. Its Disabled state below decides whether it can be clicked.
        bind(ev, "#CfInstall", "cfinstall", rev);

        if (d == null) {
            cmd.set("#CfName.Text", "Kein Plan gewählt");
            cmd.set("#CfAuthor.Text", "");
            cmd.set("#CfPreviewMessage.Text", "Klicke links auf eine Karte, um den Plan hier in 3D anzusehen.");
            cmd.set("#CfSize.Text", "");
            cmd.set("#CfBlocks.Text", "");
            cmd.set("#CfDownloads.Text", "");
            cmd.set("#CfSummary.Text", "");
            cmd.set("#CfInstall.Disabled", true);
            return;
        }

        var m = d.mod;
        cmd.set("#CfName.Text", m.getSafeDisplayName());
        cmd.set("#CfAuthor.Text", "von " + m.getAuthorName());
        cmd.set("#CfDownloads.Text", m.getFormattedDownloads() + " Downloads");
        cmd.set("#CfSummary.Text", m.getSafeSummary(400));

        boolean installed = registry.hasPrefab(m.getSlug());

        // An error wins over the loading state, and loading wins over the ready state, matching
        // the fill order of the background task.
        if (d.error != null) {
            cmd.set("#CfPreviewMessage.Text", d.error);
            cmd.set("#CfPreviewMessage.Visible", true);
            cmd.set("#CfSize.Text", "");
            cmd.set("#CfBlocks.Text", "");
        } else if (d.blueprint == null) {
            cmd.set("#CfPreviewLoading.Visible", true);
            cmd.set("#CfPreviewMessage.Visible", false);
            cmd.set("#CfSize.Text", "");
            cmd.set("#CfBlocks.Text", "");
        } else {
            var bp = d.blueprint;
            cmd.set("#CfPreviewMessage.Visible", d.preview == null || d.preview.blocksOmitted);
            cmd.set("#CfPreviewMessage.Text", "Zu groß für die 3D-Vorschau.");
            cmd.set("#CfSize.Text", bp.sizeX() + " × " + bp.sizeY() + " × " + bp.sizeZ());
            cmd.set("#CfBlocks.Text", bp.size() + " Blöcke");
        }

        // While an install runs, the button shows the busy text and is disabled.
        String busy = cfInstalling;
        cmd.set("#CfInstall.Text", busy != null ? "Installiere …"
                : installed ? "Aktualisieren" : "Installieren");
        boolean mayInstall = can(Perms.Node.BROWSER_INSTALL);
        // Installing needs the raw JSON from the preview load, so the button stays disabled until
        // that load has stored it.
        cmd.set("#CfInstall.Disabled", busy != null || d.json == null || !mayInstall);
        if (!mayInstall) {
            cmd.set("#CfInstall.TooltipText", "Dir fehlt das Recht " + Perms.Node.BROWSER_INSTALL.node);
        }
    }

    private static String shorten(String s, int max) {
        // The result is at most max characters including the ellipsis. For example, a 30-character
        // name with max 24 keeps 23 characters plus "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    /**
     * Lädt die Vorschaubilder der ersten 12 Karten nach, die noch nicht angezeigt werden
     * und nicht schon einmal fehlgeschlagen sind.
     */
    private void loadThumbnails(List<CurseForgeMod> mods) {
        // The array is indexed by card slot. Slots that need nothing stay null, and images.show
        // receives all 12 positions.
        String[] urls = new String[RemoteImages.SLOTS];
        boolean need = false;
        for (int i = 0; i < Math.min(mods.size(), RemoteImages.SLOTS); i++) {
            String url = mods.get(i).getThumbnailUrl();
            if (url == null || url.isBlank() || cfThumbsFailed.contains(url)
                    || images.isShown(me(), i, url)) {
                continue;
            }
            urls[i] = url;
            need = true;
        }
        // Both conditions must pass. compareAndSet claims the single loader flag atomically, so
        // two builds cannot start two loads.
        if (!need || !cfThumbsBusy.compareAndSet(false, true)) {
            return; // nichts zu tun oder Laden läuft bereits
        }
        core.executor().execute(WorldThread.guarded("Vorschaubilder", () -> {
            try {
                // The returned flags are per slot. Failed URLs go into cfThumbsFailed so later
                // builds show the placeholder and never retry them.
                boolean[] ok = images.show(playerRef, urls);
                for (int j = 0; j < urls.length; j++) {
                    if (urls[j] != null && !ok[j]) {
                        cfThumbsFailed.add(urls[j]);
                    }
                }
            } finally {
                // The flag is reset in finally, so a throwing show() does not block future loads.
                // The redraw below runs only when the try block completed normally.
                cfThumbsBusy.set(false);
            }
            refreshLater();
        }));
    }

    private void searchCurseForge() {
        // Only one search at a time. Changes made while a search runs take effect once cfResult is
        // cleared again and the next build starts a new search.
        if (cfBusy) {
            return;
        }
        cfBusy = true;
        // Query, sort value and page are copied before the task starts, so the request is not
        // affected by fields that change while it runs.
        String q = cfQuery;
        int sort = CF_SORTS[cfSort];
        int page = cfPage;
        core.executor().execute(WorldThread.guarded("CurseForge-Suche", () -> {
            try {
                // Replaces cfResult whatever it was. cfBusy is cleared and a redraw is requested
                // in finally, even when the search throws.
                cfResult = importer.searchCurseForge(q, sort, page);
            } finally {
                cfBusy = false;
                refreshLater();
            }
        }));
    }

    /** Wählt eine Karte und lädt Plan und Vorschau im Hintergrund; ein erneuter Klick lädt nicht doppelt. */
    private void pickCurseForge(int index) {
        var r = cfResult;
        // Rejects picks when there is no usable result or when the index lies outside the current
        // card list.
        if (r == null || r.isError() || index < 0 || index >= r.getMods().size()) {
            return;
        }
        var mod = r.getMods().get(index);
        // Clicking the card that is already chosen neither reloads it nor clears its preview.
        if (cfDetail != null && cfDetail.mod.getModId() == mod.getModId()) {
            return; // schon gewählt
        }
        cfSelected = mod.getModId();
        var d = new CfDetail(mod);
        // The new detail is published before loading, so the next build already shows the name
        // with a loading state.
        cfDetail = d;
        // Vorherige 3D-Vorschau sofort leeren.
        playerRef.getPacketHandler().write(new BuilderToolPrefabPreview());
        core.executor().execute(WorldThread.guarded("CurseForge-Vorschau", () -> {
            try {
                String json = importer.fetchCurseForgeJson(mod);
                // The JSON is parsed under the mod slug without being installed. A null result is
                // reported as an invalid plan.
                PrefabDefinition prefab = registry.parseOnly(mod.getSlug(), json);
                if (prefab == null) {
                    throw new IOException("Die Datei ist kein gültiger Prefab-Plan.");
                }
                // json is set before the blueprint and preview, so the install button can become
                // usable while the preview is still being built.
                d.json = json;
                // The blueprint is built without rotation or mirroring and supplies the size and
                // block count shown.
                d.blueprint = BlueprintFactory.create(prefab, 0, false).blueprint();
                d.preview = previewPacket(prefab);
            } catch (IOException | RuntimeException e) {
                // Load, parse and build failures all end up as a text in the detail, using a
                // generic message when the exception has none.
                d.error = e.getMessage() == null ? "Plan konnte nicht geladen werden." : e.getMessage();
            }
            refreshLater();
        }));
    }

    /** Installiert den bereits geladenen Plan ohne erneuten Abruf. */
    private void installCurseForge() {
        var d = cfDetail;
        // Installs only a loaded detail, and only one install at a time.
        if (d == null || d.json == null || cfInstalling != null) {
            return;
        }
        // The busy marker is set before the task starts, so the next build already shows the
        // button disabled.
        cfInstalling = d.mod.getSafeDisplayName();
        core.executor().execute(WorldThread.guarded("CurseForge-Installation", () -> {
            ImportService.Outcome o;
            try {
                // Uses the JSON fetched for the preview, so nothing is downloaded again.
                o = importer.installCurseForgeJson(d.mod, d.json);
            } catch (RuntimeException e) {
                o = new ImportService.Outcome(false, "Installation fehlgeschlagen: " + e.getMessage(), List.of());
            }
            // The outcome also shows on the import panel, and its message becomes the one-shot
            // feedback.
            lastImport = o;
            cfInstalling = null;
            feedback = o.message();
            feedbackOk = o.ok();
            refreshLater();
        }));
    }

    // --- Rechte ---------------------------------------------------------------

    /** Gruppen, ihre Grenzen und Rechte sowie die Gruppen der Spieler online. */
    private void buildPermissions(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        bind(ev, "#PermBack", "view:" + View.ADMIN.name(), rev);

        // If the stored group is no longer editable, the first editable group is chosen instead.
        var groups = Perms.editableGroups();
        if (!groups.contains(permGroup)) {
            permGroup = groups.get(0);
        }
        for (int i = 0; i < groups.size(); i++) {
            String g = groups.get(i);
            String sel = "#PermGroups[" + i + "]";
            cmd.append("#PermGroups", ui("LibraryEntry"));
            cmd.set(sel + " #Name.Text", g);
            cmd.set(sel + " #Detail.Text", groupHint(g));
            cmd.set(sel + " #Mark.Visible", g.equals(permGroup));
            // Groups are addressed by their index in editableGroups(), and the handler looks the
            // index up in a fresh list.
            bind(ev, sel + " #Pick", "permgroup:" + i, rev);
        }

        // Grenzen der Gruppe; unbegrenzt wird als 0 angezeigt.
        cmd.set("#PermGroupTitle.Text", "Gruppe " + permGroup);
        int sites = Perms.groupLimit(permGroup, Perms.LIMIT_SITES);
        int blocks = Perms.groupLimit(permGroup, Perms.LIMIT_BLOCKS);
        // A limit of Integer.MAX_VALUE or a negative limit shows as 0, the value the permlimit
        // handler stores for no limit.
        number(cmd, ev, "PermSites", "permlimit:sites", rev,
                sites == Integer.MAX_VALUE || sites < 0 ? 0 : sites);
        number(cmd, ev, "PermBlocks", "permlimit:blocks", rev,
                blocks == Integer.MAX_VALUE || blocks < 0 ? 0 : blocks);

        int row = 0;
        Perms.Area area = null;
        // The row counter is shared by headers and node rows. For example, nodes A1, A2 and B1
        // give rows 0 (header A), 1, 2, 3 (header B) and 4.
        for (Perms.Node n : Perms.Node.values()) {
            if (n.area != area) { // Überschrift vor jedem Bereich
                area = n.area;
                cmd.append("#PermNodes", ui("PermHeader"));
                cmd.set("#PermNodes[" + row++ + "] #Title.Text", area.label);
            }
            String sel = "#PermNodes[" + row++ + "]";
            cmd.append("#PermNodes", ui("PermRow"));
            cmd.set(sel + " #Label.Text", n.label);
            cmd.set(sel + " #Node.Text", n.node);
            cmd.set(sel + " #Check.Value", Perms.groupHas(permGroup, n));
            // The enum constant name goes into the action, and the handler turns it back with
            // Perms.Node.valueOf.
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, sel + " #Check",
                    EventData.of("Action", "perm:" + n.name()).append("Revision", rev)
                            .append("@Checked", sel + " #Check.Value"), false);
        }

        // Online players are listed sorted by username, ignoring case.
        List<PlayerRef> online = new ArrayList<>(Universe.get().getPlayers());
        online.sort(Comparator.comparing(PlayerRef::getUsername, String.CASE_INSENSITIVE_ORDER));
        // Defaults to the first listed player. A chosen player who has since left leaves chosen
        // null, and the player title reads as none chosen.
        if (permPlayer == null && !online.isEmpty()) {
            permPlayer = online.get(0).getUuid();
        }
        PlayerRef chosen = null;
        for (int i = 0; i < online.size(); i++) {
            var p = online.get(i);
            if (p.getUuid().equals(permPlayer)) {
                chosen = p;
            }
            String sel = "#PermPlayers[" + i + "]";
            cmd.append("#PermPlayers", ui("LibraryEntry"));
            cmd.set(sel + " #Name.Text", p.getUsername());
            // Lists only the groups whose map value is true, through memberOf.
            cmd.set(sel + " #Detail.Text", String.join(", ", memberOf(p.getUuid())));
            cmd.set(sel + " #Mark.Visible", p.getUuid().equals(permPlayer));
            bind(ev, sel + " #Pick", "permplayer:" + p.getUuid(), rev);
        }

        if (chosen == null) {
            cmd.set("#PermPlayerTitle.Text", "Kein Spieler gewählt");
            return;
        }
        cmd.set("#PermPlayerTitle.Text", "Gruppen von " + chosen.getUsername());
        int k = 0;
        for (var g : Perms.playerGroups(chosen.getUuid()).entrySet()) {
            String sel = "#PermPlayerGroups[" + k + "]";
            cmd.append("#PermPlayerGroups", ui("GroupRow"));
            cmd.set(sel + " #Label.Text", g.getKey());
            cmd.set(sel + " #Check.Value", g.getValue().booleanValue());
            ev.addEventBinding(CustomUIEventBindingType.ValueChanged, sel + " #Check",
                    EventData.of("Action", "pgroup:" + groups.indexOf(g.getKey()))
                            .append("Revision", rev).append("@Checked", sel + " #Check.Value"), false);
            k++;
        }
    }

    private static String groupHint(String g) {
        // Hints for three fixed group names. Any other group is described as a custom group.
        return switch (g) {
            case Perms.GROUP_PLAYER -> "Normale Spieler (Standard für neue Spieler)";
            case Perms.GROUP_MOD -> "Moderatoren";
            case Perms.GROUP_ADMIN -> "Alles erlaubt";
            default -> "Eigene Gruppe";
        };
    }

    private static List<String> memberOf(UUID player) {
        // Keeps only the groups whose membership value is true.
        return Perms.playerGroups(player).entrySet().stream()
                .filter(Map.Entry::getValue).map(Map.Entry::getKey).toList();
    }

    // --- Einstellungen --------------------------------------------------------

    private void buildSettings(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        // The dropdown shows Deutsch only for a stored "de". Any other value shows as English, as
        // english() reads it.
        var lp = core.prefs().get(me());
        dropdown(cmd, ev, "SetLang", "setlang", rev, NewsFeed.lang(lp.language),
                "Deutsch", "de", "English", "en");

        var p = core.prefs().get(playerRef.getUuid());
        checkbox(cmd, ev, "SetMarkers", "pref:markers", rev, p.markers);
        checkbox(cmd, ev, "SetOutline", "pref:outline", rev, p.outline);
        checkbox(cmd, ev, "SetStartLayer", "pref:startlayer", rev, p.startInLayerMode);
        checkbox(cmd, ev, "SetSnap", "pref:snap", rev, p.snapPlace);
        checkbox(cmd, ev, "SetFlight", "pref:flight", rev, p.completionFlight);

        // The second feedback button is shown only to players with the FEEDBACK right.
        cmd.set("#OpenFeedback2.Visible", can(Perms.Node.FEEDBACK));
        bind(ev, "#OpenFeedback2", "view:" + View.FEEDBACK.name(), rev);
    }

    // --- Neuigkeiten ----------------------------------------------------------

    /** Gewählte Neuigkeit mit Bild und Knöpfen, rechts die Liste aller Einträge. */
    private void buildNews(UICommandBuilder cmd, UIEventBuilder ev, String rev, List<NewsFeed.Item> news) {
        bind(ev, "#NewsRefresh", "newsrefresh", rev);
        cmd.set("#OpenFeedback.Visible", can(Perms.Node.FEEDBACK));
        bind(ev, "#OpenFeedback", "view:" + View.FEEDBACK.name(), rev);

        // A null id selects the newest entry, per the field comment on newsSelectedId. A null
        // result means no entry could be found, which shows a status text only.
        var n = NewsFeed.find(news, newsSelectedId);
        if (n == null) {
            cmd.set("#NewsTitle.Text", "Neuigkeiten");
            cmd.set("#NewsMeta.Text", "");
            cmd.set("#NewsBodyRow.Visible", false);
            cmd.set("#NewsHistory.Visible", false);
            cmd.set("#NewsStatus.Visible", true);
            cmd.set("#NewsStatus.Text", "Derzeit sind keine Neuigkeiten erreichbar.");
            return;
        }

        var prefs = core.prefs().get(me());
        String lang = NewsFeed.lang(prefs.language);

        // Wer die neueste Meldung ansieht, hat sie gelesen.
        if (n == news.get(0) && (!n.id().equals(prefs.lastSeenNewsId) || prefs.lastSeenNewsAt != n.publishAt().toEpochMilli())) {
            // Viewing the newest entry marks it as seen by id and publish time, so a new publish
            // time for the same id counts as unread again. Prefs are saved only when that pair
            // changes.
            prefs.lastSeenNewsId = n.id();
            prefs.lastSeenNewsAt = n.publishAt().toEpochMilli();
            core.prefs().save();
        }

        cmd.set("#NewsStatus.Visible", false);
        cmd.set("#NewsBodyRow.Visible", true);
        String title = NewsFeed.text(n.title(), lang);
        cmd.set("#NewsTitle.Text", title.isBlank() ? "Neuigkeiten" : title);
        cmd.set("#NewsMeta.Text", NewsFeed.metaLine(n, lang));
        cmd.set("#NewsBody.Text", NewsFeed.text(n.body(), lang));

        // Das Bild erscheint erst, wenn es beim Spieler angekommen ist.
        boolean showImg = false;
        // The picture is shown only after it has reached the player. The first pass starts the
        // upload, and the redraw after success shows it.
        if (n.hasImage()) {
            String key = n.imageKey();
            // Records which picture this pass wants, so a finishing upload can tell whether the
            // player has since picked another entry.
            newsWantedImageKey = key;
            if (key.equals(newsShownImageKey)) {
                showImg = true;
            } else if (!newsImageBusy) {
                newsImageBusy = true;
                core.executor().execute(WorldThread.guarded("Neuigkeiten-Bild", () -> {
                    boolean ok = false;
                    try {
                        // The image bytes come from the news cache, and a null result counts as
                        // failure.
                        byte[] img = core.news().cachedImage(key);
                        ok = img != null && images.showNewsImage(playerRef, img);
                        if (ok) {
                            newsShownImageKey = key;
                        }
                    } finally {
                        newsImageBusy = false;
                    }
                    // Neu zeichnen bei Erfolg oder wenn inzwischen ein anderes Bild gewünscht ist.
                    if (ok || !key.equals(newsWantedImageKey)) {
                        // Redraws after success, or when the wanted key changed in the meantime,
                        // so the new entry's picture gets started. A plain failure for the
                        // still-wanted picture does not redraw, which avoids a retry loop.
                        refreshLater();
                    }
                }));
            }
        } else {
            // Entries without a picture clear the wanted key.
            newsWantedImageKey = null;
        }
        cmd.set("#NewsImagePane.Visible", showImg);
        if (showImg) {
            cmd.set("#NewsImage.Background", RemoteImages.NEWS_IMAGE_PATH);
        }

        // There are three fixed button slots. Unused slots are hidden, and buttons beyond the
        // third are not shown.
        for (int i = 0; i < 3; i++) {
            String sel = "#NewsButton" + i;
            if (i < n.buttons().size()) {
                var b = n.buttons().get(i);
                cmd.set(sel + ".Visible", true);
                cmd.set(sel + ".Text", NewsFeed.text(b.label(), lang));
                // The URL follows the first colon of the action. The handler keeps the rest of the
                // string whole as arg, including the colons inside the URL.
                bind(ev, sel, "newslink:" + b.url(), rev);
            } else {
                cmd.set(sel + ".Visible", false);
            }
        }
        // Klick aufs Bild folgt dem ersten Knopf.
        if (!n.buttons().isEmpty()) {
            bind(ev, "#NewsImageButton", "newslink:" + n.buttons().get(0).url(), rev);
        }

        cmd.set("#NewsHistory.Visible", true);
        int k = 0;
        for (var it : news) {
            String sel = "#NewsList[" + k++ + "]";
            cmd.append("#NewsList", ui("NewsEntry"));
            // The meta line is split at its first " · " into kind and date. Without a separator
            // the date stays empty.
            String[] meta = NewsFeed.metaLine(it, lang).split(" · ", 2);
            cmd.set(sel + " #Kind.Text", meta[0]);
            cmd.set(sel + " #Date.Text", meta.length > 1 ? meta[1] : "");
            cmd.set(sel + " #Title.Text", NewsFeed.text(it.title(), lang));
            cmd.set(sel + " #Mark.Visible", it == n);
            bind(ev, sel + " #Pick", "newssel:" + it.id(), rev);
        }
    }

    /** Bereich, zu dem der Vorschlag gehört: Neuigkeiten, falls vorhanden, sonst Einstellungen. */
    private static View feedbackHome(List<NewsFeed.Item> news) {
        // The feedback form hangs under News when there is news, otherwise under Settings. The
        // back button and the tab highlight both use this.
        return news.isEmpty() ? View.SETTINGS : View.NEWS;
    }

    // --- Vorschlag ------------------------------------------------------------

    /** Formular für einen Vorschlag an das Team. */
    private void buildFeedback(UICommandBuilder cmd, UIEventBuilder ev, String rev, List<NewsFeed.Item> news) {
        // Goes back to whichever view owns the form, as decided by feedbackHome.
        bind(ev, "#FbBack", "view:" + feedbackHome(news).name(), rev);

        // The category values are fixed strings, while the labels are translated. fbcat accepts
        // only values found in SuggestionForm.CATEGORIES.
        cmd.set("#FbCat.Entries", List.of(
                entry(Lang.tr("Idee", en), "idee"),
                entry(Lang.tr("Fehler", en), "fehler"),
                entry(Lang.tr("Sonstiges", en), "sonstiges")));
        cmd.set("#FbCat.Value", sugCategory);
        cmd.set("#FbText.Value", sugText);
        // Typing and category changes are stored without a redraw, so the text field is not reset
        // while the player types.
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#FbCat",
                EventData.of("Action", "fbcat").append("Revision", rev).append("@Choice", "#FbCat.Value"), false);
        ev.addEventBinding(CustomUIEventBindingType.ValueChanged, "#FbText",
                EventData.of("Action", "fbtext").append("Revision", rev).append("@Text", "#FbText.Value"), false);

        boolean sending = sugSending;
        cmd.set("#FbSend.Disabled", sending);
        cmd.set("#FbSend.Text", sending ? "Wird gesendet …" : "Senden");
        // Send carries both the current field values, so the latest text is used even if the last
        // fbtext event has not arrived.
        ev.addEventBinding(CustomUIEventBindingType.Activating, "#FbSend",
                EventData.of("Action", "fbsend").append("Revision", rev)
                        .append("@Choice", "#FbCat.Value").append("@Text", "#FbText.Value"), false);

        // sugResult is empty until a check or send fills it. Opening the view clears an old result
        // unless a send is still running.
        String result = sugResult;
        cmd.set("#FbResult.Visible", !result.isEmpty());
        cmd.set("#FbResult.Text", result);
        cmd.set("#FbResult.Style.TextColor", sugResultOk ? "#6fcf8a" : "#e07a6a");
    }

    /** Dropdown-Eintrag aus Anzeige und Wert. */
    private static DropdownEntryInfo entry(String label, String value) {
        // Builds a dropdown entry whose label is a plain string.
        return new DropdownEntryInfo(LocalizableString.fromString(label), value);
    }

    /** Prüft den Vorschlag und sendet ihn im Hintergrund, nicht auf dem Welt-Thread. */
    private void sendSuggestion() {
        // Only one send at a time. Later clicks are ignored while sending.
        if (sugSending) {
            return;
        }
        // A non-null problem stops the send and shows as a red result. The text stays in the
        // field.
        String problem = SuggestionForm.check(sugText);
        if (problem != null) {
            sugResult = problem;
            sugResultOk = false;
            return;
        }
        String lang = NewsFeed.lang(core.prefs().get(me()).language);

        // The JSON is built on the calling thread from a snapshot of category and text, so later
        // edits do not change what is sent.
        String json = SuggestionForm.toJson(
                PrefabConfig.getInstance().getPrefabHubServerId(),
                me(), playerRef.getUsername(), sugCategory, sugText,
                PrefabBuilderPlugin.version(), lang);

        sugSending = true;
        sugResult = "";
        core.executor().execute(WorldThread.guarded("Vorschlag senden", () -> {
            try {
                // The returned status decides both the message and whether the result is shown
                // green.
                int status = core.suggestions().send(json);
                sugResult = SuggestionForm.message(status);
                sugResultOk = SuggestionForm.success(status);
                if (sugResultOk) {
                    // Only a successful send clears the draft. After a failure the player can try
                    // again with the same text.
                    sugText = ""; // gesendet: Textfeld leeren
                }
            } finally {
                // The busy flag is cleared and a redraw requested in finally, so a throwing send
                // never leaves the button disabled.
                sugSending = false;
                refreshLater();
            }
        }));
    }

    // --- Administration -------------------------------------------------------

    private void buildAdmin(UICommandBuilder cmd, UIEventBuilder ev, String rev) {
        var c = core.settings();
        // Numeric settings are sent on Validating as "adm:<id>". admin() keeps only positive
        // values.
        number(cmd, ev, "AdmSites", "adm:AdmSites", rev, c.maxSitesPerPlayer);
        number(cmd, ev, "AdmBlocks", "adm:AdmBlocks", rev, c.maxBlocksPerSite);
        number(cmd, ev, "AdmGhost", "adm:AdmGhost", rev, c.ghostMaxBlocks);
        checkbox(cmd, ev, "AdmRotation", "adm:AdmRotation", rev, c.checkRotation);
        checkbox(cmd, ev, "AdmAdvance", "adm:AdmAdvance", rev, c.autoAdvanceLayer);
        checkbox(cmd, ev, "AdmMarkers", "adm:AdmMarkers", rev, c.markersEnabled);
        checkbox(cmd, ev, "AdmAutoBuild", "adm:AdmAutoBuild", rev, c.autoBuildEnabled);
        checkbox(cmd, ev, "AdmChests", "adm:AdmChests", rev, c.autoBuildChests);
        number(cmd, ev, "AdmAutoSpeed", "adm:AdmAutoSpeed", rev, c.autoBuildBlocksPerSecond);
        number(cmd, ev, "AdmChestRadius", "adm:AdmChestRadius", rev, c.chestRadius);
        bind(ev, "#AdmRescan", "adm:AdmRescan", rev);

        cmd.set("#OpenPermissions.Visible", can(Perms.Node.ADMIN_PERMISSIONS));
        bind(ev, "#OpenPermissions", "view:" + View.PERMISSIONS.name(), rev);

        cmd.set("#AdmLibraryCount.Text", registry.getPrefabCount() + " Pläne verfügbar");

        // Sites are sorted by owner name, with a missing name sorted as empty.
        var all = core.sites().all().stream()
                .sorted(Comparator.comparing(s -> s.ownerName == null ? "" : s.ownerName)).toList();
        long active = all.stream().filter(BuildSite::isActive).count();
        cmd.set("#AdmSitesTitle.Text", "Alle Baustellen (" + all.size() + ", " + active + " aktiv)");
        int k = 0;
        for (var s : all) {
            String sel = "#AdmSiteList[" + k++ + "]";
            cmd.append("#AdmSiteList", ui("AdminSiteEntry"));
            int pct = percent(s);
            cmd.set(sel + " #Name.Text", s.ownerName + " · " + displayName(s));
            cmd.set(sel + " #Detail.Text", s.world + " · " + s.originX + ", " + s.originY + ", " + s.originZ
                    + (pct >= 0 ? " · " + pct + " %" : ""));
            // Shares deleteArmed with the sites tab, so a site armed there shows the confirm text
            // here too.
            cmd.set(sel + " #Delete.Text", s.id.equals(deleteArmed) ? "Sicher?" : "Löschen");
            bind(ev, sel + " #Delete", "admdel:" + s.id, rev);
        }
    }

    // --- Ereignisse -----------------------------------------------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Event e) {
        // Drops events without an action and events bound by an older build, for example clicks
        // queued before the last redraw.
        if (e.action == null || !Long.toString(revision).equals(e.revision)) {
            return;
        }
        String action = e.action;
        // Splits at the first colon only. "view:LIBRARY" gives key "view" and arg "LIBRARY",
        // "takeitem:3:a:b" gives key "takeitem" and arg "3:a:b", and an action without a colon
        // gives an empty arg.
        String arg = action.contains(":") ? action.substring(action.indexOf(':') + 1) : "";
        String key = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;

        // Jede andere Aktion entschärft die Zweifachklick-Sicherung beim Löschen.
        boolean quiet = false;
        // Any action other than the two site deletes disarms a pending site delete, so its
        // confirmation needs two clicks in a row.
        if (!key.equals("delete") && !key.equals("admdel")) {
            deleteArmed = null;
        }
        if (!key.equals("deleteplan")) {
            deletePlanArmed = null;
        }

        // The edit actions listed in EDIT_ACTIONS all need SITE_EDIT. A failed check redraws at
        // once to show the reason and skips the switch.
        if (EDIT_ACTIONS.contains(key) && !require(Perms.Node.SITE_EDIT)) {
            refresh(ref, store);
            return;
        }

        // Runtime exceptions such as NumberFormatException from Integer.parseInt or
        // IllegalArgumentException from valueOf and UUID.fromString are logged, shown as a generic
        // error, and followed by the usual redraw.
        try {
            switch (key) {
                case "close" -> {
                    // Returns without a redraw because the page is closing.
                    close();
                    return;
                }
                case "view" -> {
                    var v = View.valueOf(arg);
                    if (v == View.FEEDBACK && !sugSending) {
                        sugResult = ""; // altes Ergebnis nicht erneut zeigen
                    }
                    // Switches the view and stores it as lastView in prefs. A failure there is
                    // ignored.
                    remember(v);
                }

                // Neuigkeiten
                case "newssel" -> newsSelectedId = arg;
                // Clearing the shown key makes the next build upload the picture again after the
                // forced reload.
                case "newsrefresh" -> {
                    newsShownImageKey = null;
                    core.executor().execute(WorldThread.guarded("Neuigkeiten aktualisieren", () -> {
                        core.news().refresh(true);
                        refreshLater();
                    }));
                }
                // Vorschlag
                case "fbsend" -> {
                    // Both fields are stored before the permission check, so a refused send keeps
                    // the typed text.
                    if (e.text != null) sugText = e.text;
                    if (e.choice != null) {
                        sugCategory = SuggestionForm.CATEGORIES.contains(e.choice)
                                ? e.choice : SuggestionForm.CATEGORIES.get(0);
                    }
                    if (require(Perms.Node.FEEDBACK)) {
                        sendSuggestion();
                    }
                }
                // Quiet because the field already shows the text and a redraw would reset the
                // player's input.
                case "fbtext" -> {
                    quiet = true;
                    if (e.text != null && !e.text.equals(sugText)) {
                        sugText = e.text;
                    }
                }
                case "fbcat" -> {
                    quiet = true;
                    if (e.choice != null && SuggestionForm.CATEGORIES.contains(e.choice)) {
                        sugCategory = e.choice;
                    }
                }
                // A news button only shows its link as feedback. No other action is taken.
                case "newslink" -> { feedback = "Link: " + arg; feedbackOk = true; }

                // Bibliothek
                case "search" -> {
                    // A new query always starts again at the first page.
                    search = e.search == null ? "" : e.search;
                    libPage = 0;
                }
                // Steps by the signed number in the arg, and buildLibrary clamps the result.
                case "libpage" -> libPage += Integer.parseInt(arg);
                case "lib" -> {
                    selectPrefab(arg);
                }
                // Cycles 0, 1, 2, 3 and back to 0.
                case "placerot" -> placeRotation = (placeRotation + 1) % 4;
                case "place" -> {
                    if (require(Perms.Node.PLACE)) {
                        place(ref, store);
                    }
                }

                // Baustellen
                case "site" -> selectedSite = arg;
                // An invalid or missing choice keeps the current step. Quiet, because the dropdown
                // already shows the value.
                case "step" -> { step = parseInt(e.choice, step); quiet = true; }
                case "nudge" -> nudge(arg);
                case "here" -> moveHere(ref, store);
                // The arg is -1 or 1 for a left or right quarter turn, and the result is turned
                // into feedback.
                case "rot" -> result(core.sites().rotate(selectedSite, me(), Integer.parseInt(arg)), "Gedreht.");
                case "mirror" -> result(core.sites().mirror(selectedSite, me()), "Gespiegelt.");
                // Choosing the mode the site already has is a quiet no-op, so the dropdown does
                // not redraw.
                case "mode" -> {
                    var want = "LAYER".equals(e.choice) ? BuildSite.LayerMode.LAYER : BuildSite.LayerMode.ALL;
                    var cur = site();
                    if (cur.isEmpty() || cur.get().layerMode == want) {
                        quiet = true;
                    } else {
                        result(core.sites().setLayerMode(cur.get().id, me(), want), null);
                    }
                }
                // The arg is -1 or 1. The site manager moves between layers.
                case "layer" -> result(core.sites().stepLayer(selectedSite, me(), Integer.parseInt(arg)), null);
                case "below" -> site().ifPresent(s -> result(core.sites().setShowBelow(s.id, me(), !s.showBelow), null));
                case "hide" -> site().ifPresent(s -> result(
                        core.sites().setHidden(s.id, me(), !s.hidden),
                        s.hidden ? "Hologramm ausgeblendet." : "Hologramm sichtbar."));
                case "confirmpos" -> site().ifPresent(s -> result(
                        core.sites().setLocked(s.id, me(), true), "Position bestätigt – jetzt bauen!"));
                case "changepos" -> site().ifPresent(s -> result(
                        core.sites().reposition(s.id, me()), "Position wieder änderbar."));
                // The material view opens only for an active selected site, and it then shows that
                // site.
                case "sitemats" -> {
                    if (site().filter(BuildSite::isActive).isEmpty()) {
                        fail(NOT_HERE);
                    } else {
                        matSite = selectedSite;
                        remember(View.MATERIALS);
                    }
                }
                // Handles the deposit button on the site panel.
                case "sitedeposit" -> {
                    // Vorrat öffnen: nur der Eigentümer, nur in der Welt der Baustelle.
                    if (selectedSite != null && openDepositFor(selectedSite, ref, store)) {
                        // Returns without a redraw when the deposit opened. Any other outcome
                        // falls through to the failure text.
                        return;
                    }
                    fail(NOT_HERE);
                }
                // The first click arms the selected site, and a second click on the same site
                // deletes it and clears the selection.
                case "delete" -> {
                    if (!require(Perms.Node.SITE_DELETE)) break;
                    if (selectedSite != null && selectedSite.equals(deleteArmed)) {
                        result(core.sites().delete(selectedSite, me(), false), "Baustelle gelöscht.");
                        selectedSite = null;
                        deleteArmed = null;
                    } else {
                        deleteArmed = selectedSite;
                    }
                }

                // Import
                case "imprefresh" -> importFiles = null;
                // The arg is the file name shown in the list, and the import runs in the
                // background.
                case "impfile" -> {
                    if (require(Perms.Node.IMPORT_FILE)) {
                        runImport(() -> importer.importFile(arg));
                    }
                }
                case "impurl" -> {
                    // Stores the fields before checking permission and input, so the boxes keep
                    // their text after the redraw.
                    importUrl = e.url == null ? "" : e.url;
                    importName = e.name == null ? "" : e.name;
                    if (!require(Perms.Node.IMPORT_URL)) break;
                    if (importUrl.isBlank()) {
                        fail("Bitte eine Adresse eingeben.");
                    } else {
                        // The values are copied into locals for the background job.
                        String u = importUrl, n = importName;
                        runImport(() -> importer.importUrl(u, n));
                    }
                }

                // CurseForge
                case "cfsearch" -> {
                    // A new query starts at page 0 and clears the result, so the next build
                    // searches again.
                    cfQuery = e.search == null ? "" : e.search;
                    cfPage = 0;
                    cfResult = null;
                }
                case "cfsort" -> {
                    // Unveränderte Auswahl: nicht neu zeichnen.
                    int want = Math.clamp(parseInt(e.choice, cfSort), 0, CF_SORTS.length - 1);
                    // Re-selecting the same sort is quiet. A new sort resets the page and searches
                    // again.
                    if (want == cfSort) {
                        quiet = true;
                    } else {
                        cfSort = want;
                        cfPage = 0;
                        cfResult = null;
                    }
                }
                case "cfpage" -> {
                    // Never goes below page 0. The upper end is limited only by the disabled Next
                    // button.
                    cfPage = Math.max(0, cfPage + Integer.parseInt(arg));
                    cfResult = null;
                }
                case "cfpick" -> pickCurseForge(Integer.parseInt(arg));
                case "cfinstall" -> {
                    if (require(Perms.Node.BROWSER_INSTALL)) {
                        installCurseForge();
                    }
                }
                case "cfkey" -> {
                    // Trims and saves a non-blank key, then clears the result so the next build
                    // searches with it.
                    if (require(Perms.Node.ADMIN_SETTINGS) && e.key != null && !e.key.isBlank()) {
                        PrefabConfig.getInstance().setCurseforgeApiKey(e.key.trim());
                        cfResult = null;
                        feedback = "API-Key gespeichert.";
                    }
                }
                // Rechte
                case "permgroup" -> {
                    // The index is looked up in a freshly fetched list. Out-of-range or unparsable
                    // values leave the group unchanged.
                    var groups = Perms.editableGroups();
                    int i = parseInt(arg, 0);
                    if (i >= 0 && i < groups.size()) {
                        permGroup = groups.get(i);
                    }
                }
                // The arg must be a full UUID string, otherwise the catch block reports a generic
                // error.
                case "permplayer" -> permPlayer = UUID.fromString(arg);
                case "perm" -> {
                    if (!require(Perms.Node.ADMIN_PERMISSIONS)) break;
                    var n = Perms.Node.valueOf(arg);
                    boolean on = Boolean.TRUE.equals(e.checked);
                    // Setting a node to its current value is a quiet no-op.
                    if (Perms.groupHas(permGroup, n) == on) {
                        quiet = true;
                    } else if (!on && n == Perms.Node.ADMIN_PERMISSIONS
                            && Perms.groupHas(permGroup, n)
                            && Boolean.TRUE.equals(Perms.playerGroups(me()).getOrDefault(permGroup, false))) {
                        // Niemand entzieht der eigenen Gruppe die Rechteverwaltung.
                        fail("Du kannst dir das Recht zur Rechteverwaltung nicht selbst entziehen.");
                    } else {
                        // Stores the change and reports it with the node label and the group.
                        Perms.setGroupNode(permGroup, n, on);
                        feedback = (on ? "Erlaubt: " : "Verboten: ") + n.label + " (" + permGroup + ")";
                    }
                }
                case "permlimit" -> {
                    // 0 = unbegrenzt.
                    if (!require(Perms.Node.ADMIN_PERMISSIONS) || e.number == null) break;
                    // Rounds and floors at 0, for example 12.6 becomes 13 and -3 becomes 0. A
                    // stored 0 means no limit.
                    int v = (int) Math.max(0, Math.round(e.number));
                    Perms.setGroupLimit(permGroup,
                            arg.equals("sites") ? Perms.LIMIT_SITES : Perms.LIMIT_BLOCKS, v);
                    feedback = "Grenze gespeichert: " + (v == 0 ? "unbegrenzt" : v);
                }
                case "pgroup" -> {
                    // Needs the right and a chosen player. The group index is checked against a
                    // fresh editable list.
                    if (!require(Perms.Node.ADMIN_PERMISSIONS) || permPlayer == null) break;
                    var groups = Perms.editableGroups();
                    int i = parseInt(arg, -1);
                    if (i < 0 || i >= groups.size()) break;
                    boolean on = Boolean.TRUE.equals(e.checked);
                    // A missing map entry counts as not a member. An unchanged state stays quiet.
                    boolean was = Perms.playerGroups(permPlayer)
                            .getOrDefault(groups.get(i), false);
                    if (was == on) {
                        quiet = true;
                    } else {
                        Perms.setPlayerGroup(permPlayer, groups.get(i), on);
                        feedback = on ? "Zur Gruppe hinzugefügt." : "Aus der Gruppe entfernt.";
                    }
                }
                case "deleteplan" -> {
                    // The first click only arms the selected plan. The second click on the same
                    // plan deletes it.
                    if (!require(Perms.Node.ADMIN_LIBRARY) || selectedPrefab == null) break;
                    if (!selectedPrefab.equals(deletePlanArmed)) {
                        deletePlanArmed = selectedPrefab; // erster Klick: nur scharf schalten
                    } else {
                        String name = selectedPrefab;
                        var p = registry.getPrefab(name);
                        // The display name is read before deleting, for the feedback text. If the
                        // plan is already gone, the internal name is used.
                        registry.deletePrefab(name);
                        feedback = "Plan gelöscht: " + (p == null ? name : p.getDisplayName());
                        // Counts the sites still built from this plan name and adds the count to
                        // the feedback.
                        long used = core.sites().all().stream().filter(x -> x.prefabName.equals(name)).count();
                        if (used > 0) {
                            feedback += " (" + used + " Baustelle(n) nutzen ihn noch – sie bleiben ohne Hologramm)";
                        }
                        // Clears the selection and its computed data so the library no longer
                        // shows the deleted plan.
                        selectedPrefab = null;
                        libInfo = null;
                        deletePlanArmed = null;
                        // 3D-Vorschau des gelöschten Plans leeren.
                        playerRef.getPacketHandler().write(new BuilderToolPrefabPreview());
                    }
                }

                // Auto-Build
                case "autostart" -> {
                    // Only the owner of the selected site can start. Non-owners are ignored
                    // without any feedback.
                    if (!require(Perms.Node.AUTOBUILD)) break;
                    var cur = site();
                    if (cur.isEmpty() || !cur.get().owner.equals(me())) break;
                    // Free building needs both the chosen box and the right. Inventory and chests
                    // are gated by their nodes in the same way.
                    boolean free = autoFree && can(Perms.Node.AUTOBUILD_FREE);
                    var src = new AutoBuilder.Sources(
                            free,
                            autoSrcDeposit,
                            autoSrcInv && can(Perms.Node.AUTOBUILD),
                            autoSrcChests && can(Perms.Node.AUTOBUILD_CHESTS));
                    // The result enum is turned into feedback, success or a specific failure.
                    var r = core.autoBuilder().begin(cur.get(), me(), src);
                    switch (r) {
                        case OK -> feedback = free ? "Auto-Build gestartet (ohne Material)." : "Auto-Build gestartet.";
                        case DISABLED -> fail("Auto-Build ist auf diesem Server abgeschaltet.");
                        case NO_SOURCE -> fail("Wähle mindestens eine Materialquelle.");
                        case NOT_ACTIVE -> fail("Die Baustelle ist nicht geladen – geh in ihre Welt.");
                        case COMPLETE -> fail("Die Baustelle ist schon fertig.");
                        case ALREADY_RUNNING -> fail("Auto-Build läuft bereits.");
                    }
                }
                case "autostop" -> {
                    // Ends the run for the selected site. Feedback appears only when something was
                    // actually stopped.
                    if (selectedSite != null && core.autoBuilder().end(selectedSite)) {
                        feedback = "Auto-Build gestoppt.";
                    }
                }
                case "autoundo" -> {
                    if (!require(Perms.Node.AUTOBUILD_UNDO) || selectedSite == null) break;
                    var cur = site();
                    if (cur.isEmpty() || !cur.get().owner.equals(me())) break;
                    // A null message means there was nothing to undo. Otherwise the message is
                    // shown as feedback.
                    String msg = core.autoBuilder().undo(selectedSite, playerRef);
                    if (msg == null) {
                        fail("Es gibt keinen Auto-Build zum Rückgängigmachen.");
                    } else {
                        feedback = msg;
                    }
                }
                case "autosrc" -> {
                    // Chests and free building are stored as on only when the player holds the
                    // matching right.
                    boolean on = Boolean.TRUE.equals(e.checked);
                    switch (arg) {
                        case "deposit" -> autoSrcDeposit = on;
                        case "inv" -> autoSrcInv = on;
                        case "chests" -> autoSrcChests = on && can(Perms.Node.AUTOBUILD_CHESTS);
                        case "free" -> autoFree = on && can(Perms.Node.AUTOBUILD_FREE);
                        default -> { }
                    }
                    // Saves right away and stays quiet, because the checkbox already shows the new
                    // state.
                    rememberSelection();
                    quiet = true;
                }

                // Materialien
                case "matscope" -> {
                    // Redraws only when the scope really changed.
                    boolean want = "layer".equals(e.choice);
                    quiet = want == matCurrentLayer;
                    matCurrentLayer = want;
                }
                // A changed language is saved and not quiet, so the whole page redraws and build
                // picks the new language through english().
                case "setlang" -> {
                    if (e.choice != null) {
                        var lp = core.prefs().get(me());
                        String want = "en".equals(e.choice) ? "en" : "de";
                        if (want.equals(lp.language)) { quiet = true; }
                        else { lp.language = want; core.prefs().save(); }
                    }
                }
                case "matrefresh" -> { /* nur neu zeichnen */ }
                case "takeitem" -> {
                    // takeitem:<idx>:<itemId> – einzelne Sorte aus dem Vorrat nehmen (nur Eigentümer).
                    String[] parts = arg.split(":", 2);
                    // Acts on the site shown in the material view, and only for its owner.
                    var cs = matSite == null ? null : core.sites().get(matSite).orElse(null);
                    if (parts.length >= 2 && cs != null && cs.owner.equals(me())) {
                        // The returned count is what was actually moved. Zero reports that the
                        // deposit holds none of that item.
                        int n = core.sites().withdrawItem(cs.id, me(), parts[1], store, ref);
                        feedback = n > 0 ? n + "× " + itemName(parts[1]) + " entnommen." : "Nichts davon im Vorrat.";
                    }
                }
                case "matdeposit" -> {
                    // Returns without a redraw when the deposit opened. Otherwise the page just
                    // redraws.
                    if (matSite != null && openDepositFor(matSite, ref, store)) {
                        return;
                    }
                }
                case "matwithdraw" -> {
                    // Returns everything to the owner's inventory. Zero means the deposit was
                    // empty or nothing fit.
                    var cs = matSite == null ? null : core.sites().get(matSite).orElse(null);
                    if (cs != null && cs.owner.equals(me())) {
                        int n = core.sites().withdrawAll(cs.id, me(), store, ref);
                        feedback = n > 0 ? n + " Blöcke zurück ins Inventar." : "Der Vorrat ist leer oder dein Inventar ist voll.";
                    }
                }
                case "matsite" -> {
                    // An empty or unchanged choice is quiet. A new site is drawn on the redraw.
                    if (e.choice == null || e.choice.isEmpty() || e.choice.equals(matSite)) {
                        quiet = true;
                    } else {
                        matSite = e.choice;
                    }
                }
                case "matfilter" -> {
                    // Redraws only when the filter really changed.
                    boolean want = "missing".equals(e.choice);
                    quiet = want == matOnlyMissing;
                    matOnlyMissing = want;
                }

                // Einstellungen
                case "pref" -> { setPref(arg, Boolean.TRUE.equals(e.checked)); quiet = true; }

                // Administration
                case "adm" -> {
                    // Settings are applied quietly because the inputs already show their values.
                    // Only the library rescan redraws, to show the new count.
                    admin(arg, e);
                    // Nur das Neueinlesen zeichnet die Seite neu.
                    quiet = !arg.equals("AdmRescan");
                }
                case "admdel" -> {
                    // Deletes by the site id in the arg after a second click on the same row. Any
                    // other action disarms it.
                    if (!require(Perms.Node.ADMIN_SITES)) break;
                    if (arg.equals(deleteArmed)) {
                        result(core.sites().delete(arg, me(), true), "Baustelle gelöscht.");
                        deleteArmed = null;
                    } else {
                        deleteArmed = arg;
                    }
                }
                // Unknown actions are only logged, and the page still redraws.
                default -> LOGGER.atFine().log("Unbekannte UI-Aktion %s", action);
            }
        } catch (RuntimeException ex) {
            LOGGER.atWarning().withCause(ex).log("UI-Aktion %s fehlgeschlagen", action);
            fail("Da ist etwas schiefgelaufen (siehe Server-Log).");
        }

        // Quiet handlers skip the redraw. All others, including failures, redraw to show feedback
        // and new state.
        if (!quiet) {
            refresh(ref, store);
        }
    }

    /**
     * Trims before parsing and returns the fallback for null or non-numeric input. For example, "
     * 5 " gives 5 and "x" gives the fallback.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return fallback;
        }
    }

    /**
     * Sets red one-shot feedback, which shows on the next build.
     */
    private void fail(String message) {
        this.feedback = message;
        this.feedbackOk = false;
    }

    /**
     * The view is switched even if saving lastView fails.
     */
    private void remember(View v) {
        view = v;
        try {
            core.prefs().get(me()).lastView = v.name();
            core.prefs().save();
        } catch (RuntimeException ignored) {
            // Das Merken der Ansicht ist nicht entscheidend.
        }
    }

    /**
     * Shorthand for the page owner's UUID, used in every site and prefs call.
     */
    private UUID me() {
        return playerRef.getUuid();
    }

    /**
     * Empty when nothing is selected or the site no longer exists.
     */
    private Optional<BuildSite> site() {
        return selectedSite == null ? Optional.empty() : core.sites().get(selectedSite);
    }

    /**
     * OK shows the given text, and a null text sets empty feedback so no bar appears. Any other
     * result shows the text from describe() in red.
     */
    private void result(SiteManager.Result r, String ok) {
        if (r == SiteManager.Result.OK) {
            feedback = ok == null ? "" : ok;
        } else {
            fail(describe(r));
        }
    }

    /**
     * The axis letter selects the component and the suffix p or m the sign. For example, "Xm" with
     * step 5 gives dx = -5 and dy = dz = 0.
     */
    private void nudge(String axis) {
        int d = axis.endsWith("p") ? step : -step;
        int dx = axis.startsWith("X") ? d : 0;
        int dy = axis.startsWith("Y") ? d : 0;
        int dz = axis.startsWith("Z") ? d : 0;
        result(core.sites().move(selectedSite, me(), dx, dy, dz), null);
    }

    /** Verschiebt die gewählte Baustelle vor den Spieler. */
    private void moveHere(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Does nothing without a selected site.
        var s = site();
        if (s.isEmpty()) {
            return;
        }
        // Aligns using the site's loaded blueprint. A null blueprint falls back to three blocks
        // ahead.
        int[] o = placementOrigin(ref, store, s.get().blueprint());
        result(core.sites().moveTo(s.get().id, me(), o[0], o[1], o[2]), "Verschoben.");
    }

    /**
     * Unknown keys return before saving, so only a real change writes prefs.
     */
    private void setPref(String which, boolean value) {
        var p = core.prefs().get(me());
        switch (which) {
            case "markers" -> p.markers = value;
            case "outline" -> p.outline = value;
            case "startlayer" -> p.startInLayerMode = value;
            case "snap" -> p.snapPlace = value;
            case "flight" -> p.completionFlight = value;
            default -> { return; }
        }
        core.prefs().save();
    }

    /**
     * Applies one admin setting by element id. The rescan needs the library right, and everything
     * else the settings right.
     */
    private void admin(String id, Event e) {
        // Neueinlesen braucht das Bibliotheksrecht, alles andere das Einstellungsrecht.
        if (!require(id.equals("AdmRescan") ? Perms.Node.ADMIN_LIBRARY : Perms.Node.ADMIN_SETTINGS)) {
            return;
        }
        var c = core.settings();
        boolean on = Boolean.TRUE.equals(e.checked);
        // A missing number becomes -1, which the positive-only numeric cases ignore.
        int n = e.number == null ? -1 : (int) Math.round(e.number);
        switch (id) {
            // Numeric limits accept only values above 0, so 0 or negative input leaves the setting
            // unchanged.
            case "AdmSites" -> { if (n > 0) c.maxSitesPerPlayer = n; }
            case "AdmBlocks" -> { if (n > 0) c.maxBlocksPerSite = n; }
            case "AdmGhost" -> { if (n > 0) c.ghostMaxBlocks = n; }
            case "AdmRotation" -> c.checkRotation = on;
            case "AdmAdvance" -> c.autoAdvanceLayer = on;
            case "AdmMarkers" -> c.markersEnabled = on;
            case "AdmAutoBuild" -> c.autoBuildEnabled = on;
            case "AdmChests" -> c.autoBuildChests = on;
            case "AdmAutoSpeed" -> { if (n > 0) c.autoBuildBlocksPerSecond = n; }
            case "AdmChestRadius" -> { if (n > 0) c.chestRadius = n; }
            // Reloads the registry and reports the new count. It returns before updateSettings,
            // since no setting changed.
            case "AdmRescan" -> {
                registry.reload();
                feedback = "Bibliothek neu eingelesen: " + registry.getPrefabCount() + " Pläne.";
                return;
            }
            default -> { return; }
        }
        // Hands the changed settings object to the core and confirms with "Gespeichert".
        core.updateSettings(c);
        feedback = "Gespeichert.";
    }

    /**
     * Ignores names not in the registry. Otherwise it selects the plan, clears the shown preview,
     * and starts computing blueprint, materials and preview unless they are already there.
     */
    private void selectPrefab(String name) {
        var prefab = registry.getPrefab(name);
        if (prefab == null) {
            return;
        }
        selectedPrefab = name;
        // Alte 3D-Vorschau leeren, bis die neue berechnet ist.
        playerRef.getPacketHandler().write(new BuilderToolPrefabPreview());

        // Re-selecting the plan whose data is already computed keeps it. refresh() then sends its
        // preview again.
        if (libInfo != null && libInfo.prefab.equals(name)) {
            return;
        }
        // Clearing first makes the panel show loading instead of the previous plan's values.
        libInfo = null; // keine Werte des vorherigen Plans anzeigen
        // The blueprint, material total and preview are computed together on the executor, from
        // the same prefab object.
        core.executor().execute(WorldThread.guarded("Vorschau berechnen", () -> {
            // Materialliste und Vorschau stammen aus demselben Plan.
            var bp = BlueprintFactory.create(prefab, 0, false).blueprint();
            var mats = SiteMaterials.total(bp);
            var pkt = previewPacket(prefab);
            // Results are stored only if this plan is still selected, so a slow computation for an
            // earlier click cannot overwrite a newer selection.
            if (name.equals(selectedPrefab)) { // nur, wenn der Plan noch gewählt ist
                libInfo = new LibInfo(name, bp, mats, pkt);
                refreshLater();
            }
        }));
    }

    /**
     * Baut das Paket für die drehende 3D-Vorschau. Bei zu vielen Blöcken wird nur der
     * Umriss gesendet und {@code blocksOmitted} gesetzt.
     */
    private static BuilderToolPrefabPreview previewPacket(
            PrefabDefinition prefab) {
        // Fixed tilt, spin speed and scale values for the preview. The packet carries either full
        // block data or only bounds.
        var pkt = new BuilderToolPrefabPreview();
        pkt.tilt = 23;
        pkt.spinSpeed = 27;
        pkt.previewScale = 100;

        var sel = BlueprintFactory.selection(prefab);
        // Above 60000 blocks only the selection bounds are sent and blocksOmitted is set. The
        // library and browser panels then show the too-large note.
        if (sel.getBlockCount() > PREVIEW_MAX_BLOCKS) {
            pkt.blocksOmitted = true;
            pkt.bounds = sel.toEditorSelectionBounds();
        } else {
            // Otherwise the block, fluid and entity changes are copied from the selection's
            // packet.
            var blocks = sel.toPacket();
            pkt.blocksChange = blocks.blocksChange;
            pkt.fluidsChange = blocks.fluidsChange;
            pkt.entityChanges = blocks.entityChanges;
        }
        return pkt;
    }

    /** Öffnet den Vorrat einer Baustelle, sofern der Spieler ihr Eigentümer ist. */
    private boolean openDepositFor(String siteId, Ref<EntityStore> ref, Store<EntityStore> store) {
        // Short-circuit order means openDeposit runs only for an existing site owned by this
        // player with a Player component present. It returns false in every other case.
        var cs = core.sites().get(siteId).orElse(null);
        Player pl = store.getComponent(ref, Player.getComponentType());
        return cs != null && cs.owner.equals(me()) && pl != null
                && core.sites().openDeposit(cs, pl, ref, store, me());
    }

    /**
     * Legt eine neue Baustelle vor dem Spieler an. Ist die Vorschau schon berechnet,
     * wird ihr Blueprint zum Ausrichten verwendet.
     */
    private void place(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Places the selected plan at a spot in front of the player in the current world, with the
        // chosen rotation.
        if (selectedPrefab == null) {
            return;
        }
        var info = libInfo;
        // Reuses the already computed blueprint only when it belongs to the selected plan.
        // Otherwise placement falls back to three blocks ahead.
        var bp = info == null || !info.prefab.equals(selectedPrefab) ? null : info.blueprint;
        int[] o = placementOrigin(ref, store, bp);
        World world = store.getExternalData().getWorld();
        // Bevorzugter Schichtmodus wird nach dem Anlegen gesetzt.
        boolean layerMode = core.prefs().get(me()).startInLayerMode;
        // The callback runs once the site exists. It selects the site, applies the player's
        // preferred layer mode, and requests a redraw.
        var r = core.sites().create(playerRef, world.getName(), selectedPrefab,
                o[0], o[1], o[2], placeRotation, false, s -> {
                    selectedSite = s.id;
                    if (layerMode) {
                        core.sites().setLayerMode(s.id, me(), BuildSite.LayerMode.LAYER);
                    }
                    refreshLater();
                });
        // On success the page switches to the sites view so the player can adjust and confirm the
        // position.
        if (r == SiteManager.Result.OK) {
            feedback = "Platziert! Schieb die Baustelle zurecht und bestätige die Position.";
            remember(View.SITES);
        } else {
            fail(describe(r));
        }
    }

    /**
     * Ursprung für eine Baustelle in Blickrichtung vor dem Spieler. Mit Blueprint liegt
     * dessen nahe Kante 2 Blöcke vor dem Spieler, quer zur Blickrichtung mittig;
     * ohne Blueprint 3 Blöcke vor dem Spieler.
     *
     * @param bp der Blueprint oder {@code null}
     */
    private static int[] placementOrigin(Ref<EntityStore> ref, Store<EntityStore> store, Blueprint bp) {
        // A missing transform puts the player at 0, 0, 0, and the block position is the floor of
        // each coordinate.
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        Vector3d pos = t == null ? new Vector3d() : t.getPosition();
        int px = (int) Math.floor(pos.x);
        int py = (int) Math.floor(pos.y);
        int pz = (int) Math.floor(pos.z);

        // Ohne bekannte Blickrichtung: +Z.
        int dx = 0;
        // Defaults to facing +Z when the head rotation or its horizontal direction is unavailable
        // or zero.
        int dz = 1;
        HeadRotation head = store.getComponent(ref, HeadRotation.getComponentType());
        if (head != null) {
            // Only the sign of each component is used, so the direction is a unit step along x or
            // z, or along both when both are non-zero.
            Vector3i dir = head.getHorizontalAxisDirection();
            if (dir != null && (dir.x != 0 || dir.z != 0)) {
                dx = Integer.signum(dir.x);
                dz = Integer.signum(dir.z);
            }
        }
        // With no blueprint, or an empty one, the origin is three blocks ahead at foot height.
        if (bp == null || bp.size() == 0) {
            return new int[]{px + dx * 3, py, pz + dz * 3};
        }

        // Integer midpoints of the blueprint bounds. For example, minZ -2 and maxZ 4 give cz = 1.
        int cx = (bp.minX() + bp.maxX()) / 2;
        int cz = (bp.minZ() + bp.maxZ()) / 2;
        int ox;
        int oz;
        if (dx != 0) {
            // Facing +X puts minX two blocks ahead, facing -X puts maxX two blocks behind the
            // player's x. For example, px 10 with minX 0 gives ox = 12, and with pz 20 and cz 1,
            // oz = 19 centres the plan on z 20.
            ox = dx > 0 ? px + 2 - bp.minX() : px - 2 - bp.maxX();
            oz = pz - cz;
        } else {
            oz = dz > 0 ? pz + 2 - bp.minZ() : pz - 2 - bp.maxZ();
            ox = px - cx;
        }
        // Shifts y so the blueprint's lowest block sits at the player's foot level.
        return new int[]{ox, py - bp.minY(), oz};
    }

    // --- Refresh --------------------------------------------------------------

    private void refresh(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Rebuilds the page into fresh builders and sends the update. It must run on the world
        // thread, like build().
        var cmd = new UICommandBuilder();
        var ev = new UIEventBuilder();
        build(ref, cmd, ev, store);
        sendUpdate(cmd, ev, true);
        // Nach jedem Neuaufbau die passende 3D-Vorschau erneut senden.
        var info = libInfo;
        // After each rebuild the matching preview is sent again, but only for the visible view and
        // data that belongs to the current selection.
        if (view == View.LIBRARY && info != null && info.prefab.equals(selectedPrefab)
                && info.preview != null) {
            playerRef.getPacketHandler().write(info.preview);
        }

        var detail = cfDetail;
        if (view == View.BROWSER && detail != null && detail.preview != null) {
            playerRef.getPacketHandler().write(detail.preview);
        }
    }

    private void refreshLater() {
        // Used by every background task. It moves the redraw onto the player's world thread.
        World world = WorldThread.worldOf(playerRef);
        WorldThread.run(world, "UI aktualisieren", () -> {
            Ref<EntityStore> ref = playerRef.getReference();
            // Skips the redraw when the player's reference is gone or now belongs to another
            // world's store.
            if (ref == null || !ref.isValid() || ref.getStore() != world.getEntityStore().getStore()) {
                return;
            }
            Player player = ref.getStore().getComponent(ref, Player.getComponentType());
            // Skips the redraw when the player has closed this page or opened another one.
            if (player == null || player.getPageManager().getCustomPage() != this) {
                return; // inzwischen weg / geschlossen
            }
            refresh(ref, ref.getStore());
        });
    }

    @Override
    public void onDismiss(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store) {
        // Clears any 3D preview this page sent, after the base class has handled the dismissal.
        super.onDismiss(ref, store);
        // 3D-Vorschau beim Schließen leeren.
        playerRef.getPacketHandler().write(new BuilderToolPrefabPreview());
    }

    // --- Nächstgelegene Baustelle ---------------------------------------------

    /** Gewählte Baustelle, sonst die nächste zugängliche im Umkreis von 64 Blöcken. */
    private Optional<BuildSite> currentSite(Store<EntityStore> store, Ref<EntityStore> ref) {
        // A selected site counts only when the player can still access it. Otherwise the nearest
        // site within 64 blocks in the player's current world is used.
        var s = site().filter(x -> x.canAccess(me()));
        if (s.isPresent()) {
            return s;
        }
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t == null) {
            return Optional.empty();
        }
        Vector3d p = t.getPosition();
        return core.sites().nearest(me(), store.getExternalData().getWorld().getName(), p.x, p.y, p.z, 64);
    }

    private BuildSite nearestOrFirst(List<BuildSite> sites, Store<EntityStore> store, Ref<EntityStore> ref) {
        // Prefers the current or nearby site when it is in the given list, otherwise takes the
        // first entry. The list must not be empty.
        return currentSite(store, ref).filter(sites::contains).orElse(sites.get(0));
    }

    private String displayName(BuildSite s) {
        // Falls back to the stored plan name when the plan is no longer in the registry.
        PrefabDefinition p = registry.getPrefab(s.prefabName);
        return p == null ? s.prefabName : p.getDisplayName();
    }

    /**
     * Returns -1 when progress is not loaded. Callers show a dash and draw an empty bar for that.
     */
    private static int percent(BuildSite s) {
        var p = s.progress();
        return p == null ? -1 : p.percent();
    }

    private static String itemName(String itemId) {
        try {
            // Shows the simplified block name with underscores turned into spaces. On failure the
            // raw id is shown.
            return BlockIdResolver.simplifyBlockName(itemId).replace('_', ' ');
        } catch (RuntimeException ignored) {
            return itemId;
        }
    }

    private static String onOff(boolean b) {
        return b ? "An" : "Aus";
    }

    /**
     * Maps every site manager result to a message. OK maps to an empty string, although result()
     * never calls this for OK.
     */
    private static String describe(SiteManager.Result r) {
        return switch (r) {
            case NO_ACCESS -> "Dafür hast du keine Berechtigung.";
            case NOT_FOUND -> "Baustelle nicht gefunden.";
            case NO_PREFAB -> "Plan nicht gefunden.";
            case EMPTY -> "Der Plan enthält keine Blöcke.";
            case TOO_LARGE -> "Der Plan ist zu groß.";
            case TOO_MANY -> "Du hast schon die maximale Anzahl Baustellen.";
            case LOCKED -> "Die Baustelle ist gesperrt.";
            case NOT_ACTIVE -> "Die Baustelle ist nicht geladen.";
            case OK -> "";
        };
    }
}
