/*
 * Wraps the server's PermissionsModule for the mod. It defines the mod's permission nodes under
 * one root, registers them at startup, and seeds the player, moderator, admin and legacy groups
 * once, guarded by marker files in the data folder. Player checks go through has, which lets
 * members of the server operator group pass and treats any exception as a denial. Size limits come
 * from the union of a player's direct and group nodes: the largest numeric suffix wins, and a
 * wildcard or "unlimited" removes the cap. Group editing helpers read each group's direct nodes
 * across all providers and write through the module, using "-"-prefixed nodes as explicit denials.
 */
package de.ralradex.prefabbuilder.core.perm;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.permissions.provider.PermissionProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Rechte-Gateway – die gesamte Berührungsfläche zum Server-Rechtesystem.
 *
 * <p>Alle Prüfungen des Mods laufen über {@link #has}. Ist das Rechtesystem nicht
 * lesbar, gilt ein Recht als nicht erteilt.
 */
public final class Perms {

    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

    /** Wurzel aller Rechte-Knoten des Mods. */
    public static final String ROOT = "prefabbuilder";

    /** Einfacher Spieler. */
    public static final String GROUP_PLAYER = "PrefabSpieler";
    /** Server-Helfer: darf zusätzlich importieren, fremde Baustellen und die Bibliothek verwalten. */
    public static final String GROUP_MOD = "PrefabModerator";
    /** Bauherr: alle Rechte des Mods. */
    public static final String GROUP_ADMIN = "PrefabAdmin";
    /** Altbestand; erhält dieselben Grundrechte wie {@link #GROUP_PLAYER}. */
    public static final String GROUP_LEGACY = "PrefabDefault";
    /** Operator-Gruppe des Servers – darf im Mod alles. */
    public static final String GROUP_OP = "hytale:Admin";

    /**
     * Wie viele Baustellen ein Spieler besitzen darf. Der höchste Wert gewinnt – {@code ….sites.5}
     * schlägt {@code ….sites.2}; {@code ….sites.*} oder {@code ….sites.unlimited} heben die Grenze auf.
     */
    public static final String LIMIT_SITES = ROOT + ".limit.sites.";
    /** Präfix der Block-Grenze. */
    public static final String LIMIT_BLOCKS = ROOT + ".limit.blocks.";
    /** Wert, der keine Grenze bedeutet. */
    public static final String UNLIMITED = "unlimited";

    /** Ein einzelner Rechte-Knoten. Der String-Wert ist der <i>ganze</i> Knoten, nicht nur das Blatt. */
    public enum Node {
        // ── Grundlage ───────────────────────────────────────────────────────────────
        USE("use", "Oberfläche öffnen (/pb)", Area.BASIS),
        FEEDBACK("feedback", "Vorschläge an den Entwickler senden", Area.BASIS),

        // ── Baustellen ──────────────────────────────────────────────────────────────
        PLACE("library.place", "Pläne aus der Bibliothek platzieren", Area.BAUSTELLEN),
        SITE_EDIT("site.edit", "Eigene Baustellen verschieben, drehen, Schichten", Area.BAUSTELLEN),
        SITE_DELETE("site.delete", "Eigene Baustellen löschen", Area.BAUSTELLEN),

        // ── Neue Pläne ──────────────────────────────────────────────────────────────
        BROWSER_VIEW("browser.view", "Prefab-Browser ansehen", Area.NEUE_PLAENE),
        BROWSER_INSTALL("browser.install", "Pläne aus dem Browser installieren", Area.NEUE_PLAENE),
        IMPORT_FILE("import.file", "Import aus dem Server-Ordner", Area.NEUE_PLAENE),
        IMPORT_URL("import.url", "Import per Link", Area.NEUE_PLAENE),

        // ── Auto-Build ──────────────────────────────────────────────────────────────
        AUTOBUILD("autobuild", "Auto-Build mit Material", Area.AUTOBUILD),
        AUTOBUILD_FREE("autobuild.free", "Auto-Build ohne Material", Area.AUTOBUILD),
        AUTOBUILD_UNDO("autobuild.undo", "Auto-Build rückgängig machen", Area.AUTOBUILD),
        AUTOBUILD_CHESTS("autobuild.chests", "Material aus Kisten einsammeln", Area.AUTOBUILD),

        // ── Verwaltung ──────────────────────────────────────────────────────────────
        ADMIN_SETTINGS("admin.settings", "Einstellungen des Servers ändern", Area.VERWALTUNG),
        ADMIN_SITES("admin.sites", "Fremde Baustellen verwalten und löschen", Area.VERWALTUNG),
        ADMIN_LIBRARY("admin.library", "Bibliothek neu einlesen und Pläne löschen", Area.VERWALTUNG),
        ADMIN_PERMISSIONS("admin.permissions", "Rechte und Gruppen verwalten", Area.VERWALTUNG);

        /** Der volle Knotenname, wie ihn das Rechtesystem führt. */
        public final String node;
        /** Beschreibung des Rechts, wie sie dem Spielleiter gezeigt wird. */
        public final String label;
        /** Bereich, zu dem das Recht gehört. */
        public final Area area;

        /**
         * Builds the full node from the root, so SITE_EDIT with suffix "site.edit" becomes
         * "prefabbuilder.site.edit", the string that the checks and group edits compare against.
         */
        Node(final String suffix, final String label, final Area area) {
            this.node = ROOT + "." + suffix;
            this.label = label;
            this.area = area;
        }
    }

    /** Bereiche, in die die Rechte gegliedert sind. */
    public enum Area {
        BASIS("Grundlage"),
        BAUSTELLEN("Baustellen"),
        NEUE_PLAENE("Neue Pläne"),
        AUTOBUILD("Auto-Build"),
        VERWALTUNG("Verwaltung");

        public final String label;

        Area(final String label) { this.label = label; }
    }

    /** Was der einfache Spieler von sich aus darf. */
    public static final List<Node> PLAYER_DEFAULTS = List.of(
        Node.USE, Node.FEEDBACK, Node.PLACE, Node.SITE_EDIT, Node.SITE_DELETE,
        Node.BROWSER_VIEW, Node.AUTOBUILD, Node.AUTOBUILD_UNDO);

    /** Was der Helfer darüber hinaus darf. */
    public static final List<Node> MOD_EXTRA = List.of(
        Node.IMPORT_FILE, Node.IMPORT_URL, Node.BROWSER_INSTALL, Node.AUTOBUILD_CHESTS,
        Node.ADMIN_SITES, Node.ADMIN_LIBRARY);

    /** {@code maxSites} bzw. {@code maxBlocks} beziehen die im Rechtesystem gesetzten Grenzen mit ein. */
    public record Limits(int maxSites, int maxBlocks) {
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private Perms() {
    }

    /**
     * Looks the module up on every call, so no reference to it is kept between calls.
     */
    private static PermissionsModule module() { return PermissionsModule.get(); }

    /**
     * Registriert beim Start alle Knoten und legt einmalig die Gruppen an. Eine Markierungsdatei
     * im Datenordner verhindert, dass die Zuteilung erneut läuft.
     */
    public static void init(final Path dataDir) {
        // Registration failures, including LinkageError, are only logged at fine level, so the
        // cleanup and group seeding below still run.
        try {
            for (final Node n : Node.values()) {
                PermissionsModule.registerPermission(n.node, new String[]{n.label});
            }
        } catch (final RuntimeException | LinkageError e) {
            LOGGER.atFine().log("Rechte-Knoten nicht registrierbar: %s", e.getMessage());
        }

        // Cleanup and the feedback grant run before the v3 marker check, so they still apply on
        // servers whose groups were seeded earlier.
        removeObsoleteNodes();
        grantFeedback(dataDir);

        // An existing marker skips all group seeding below; deleting the file makes the next start
        // seed the groups again.
        final Path marker = dataDir.resolve(".permissions_v3");
        if (Files.exists(marker)) return;

        try {
            final Set<String> player = new LinkedHashSet<>();
            for (final Node n : PLAYER_DEFAULTS) player.add(n.node);

            // The moderator set starts as a copy of the player set, so moderators always hold
            // every player default plus MOD_EXTRA and both unlimited limit nodes.
            final Set<String> mod = new LinkedHashSet<>(player);
            for (final Node n : MOD_EXTRA) mod.add(n.node);
            mod.add(LIMIT_SITES + UNLIMITED);
            mod.add(LIMIT_BLOCKS + UNLIMITED);

            final PermissionsModule m = module();
            m.addGroupPermission(GROUP_PLAYER, player);
            m.addGroupPermission(GROUP_MOD, mod);
            // The admin group gets only the root wildcard, which limit() also reads as unlimited
            // for both limits.
            m.addGroupPermission(GROUP_ADMIN, Set.of(ROOT + ".*"));
            m.addGroupPermission(GROUP_LEGACY, player);

            // Diese Rechte gehören nicht zu den Spieler-Gruppen und werden dort entfernt.
            final Set<String> revoked = Set.of(LIMIT_SITES + UNLIMITED, LIMIT_BLOCKS + UNLIMITED,
                    Node.BROWSER_INSTALL.node, Node.IMPORT_URL.node, Node.AUTOBUILD_CHESTS.node);
            // Removes these nodes from the player and legacy groups in case those groups already
            // carried them. The inner catch keeps a failure here from stopping the marker from
            // being written.
            try {
                m.removeGroupPermission(GROUP_PLAYER, revoked);
                m.removeGroupPermission(GROUP_LEGACY, revoked);
            } catch (final RuntimeException ex) {
                LOGGER.atFine().log("Rechte-Migration v3: %s", ex.getMessage());
            }

            // The marker is written only after every group write has succeeded; an exception
            // earlier skips it, so the next start tries again.
            Files.createDirectories(dataDir);
            Files.writeString(marker, "Gruppen angelegt – Datei löschen, um sie neu anzulegen.\n");
            LOGGER.atInfo().log("PrefabBuilder: Rechte-Gruppen %s, %s, %s angelegt",
                GROUP_PLAYER, GROUP_MOD, GROUP_ADMIN);
        } catch (final Exception e) {
            LOGGER.atWarning().withCause(e).log("Rechte-Gruppen konnten nicht angelegt werden");
        }
    }

    /**
     * Trägt das Feedback-Recht einmalig in die bestehenden Gruppen nach; eine Markierungsdatei
     * verhindert die Wiederholung.
     */
    private static void grantFeedback(final Path dataDir) {
        // Uses a separate marker from init, so servers that already have the v3 marker still
        // receive the feedback node exactly once.
        final Path marker = dataDir.resolve(".permissions_feedback_v1");
        if (Files.exists(marker)) return;
        try {
            final PermissionsModule m = module();
            final Set<String> node = Set.of(Node.FEEDBACK.node);
            // GROUP_ADMIN is not listed; init seeds that group with the root wildcard instead of
            // single nodes.
            for (final String g : List.of(GROUP_PLAYER, GROUP_MOD, GROUP_LEGACY)) {
                m.addGroupPermission(g, node);
            }
            Files.createDirectories(dataDir);
            Files.writeString(marker, "Recht " + Node.FEEDBACK.node
                + " nachgetragen – Datei löschen, um es erneut zu vergeben.\n");
            LOGGER.atInfo().log("PrefabBuilder: Recht %s an %s, %s, %s vergeben",
                Node.FEEDBACK.node, GROUP_PLAYER, GROUP_MOD, GROUP_LEGACY);
        } catch (final Exception e) {
            LOGGER.atWarning().withCause(e).log("Recht %s konnte nicht nachgetragen werden",
                Node.FEEDBACK.node);
        }
    }

    /** Veraltete Knoten (auch als Verbot), die bei jedem {@link #init} aus den Gruppen entfernt werden. */
    private static final Set<String> OBSOLETE = Set.of(
            ROOT + ".site.share", "-" + ROOT + ".site.share");

    private static void removeObsoleteNodes() {
        try {
            final PermissionsModule m = module();
            for (final String g : List.of(GROUP_PLAYER, GROUP_MOD, GROUP_ADMIN, GROUP_LEGACY)) {
                // Intersects the group's direct nodes with OBSOLETE, which catches both the plain
                // node and its "-" denial form. A removal is sent only when at least one of them
                // is present.
                final Set<String> have = new HashSet<>(groupPermissions(g));
                have.retainAll(OBSOLETE);
                if (!have.isEmpty()) m.removeGroupPermission(g, have);
            }
        } catch (final RuntimeException e) {
            // Das Aufräumen ist optional; Fehler werden übergangen.
        }
    }

    /**
     * Nimmt einen Spieler, der noch keiner unserer Gruppen angehört und {@link Node#USE} nicht
     * anderweitig besitzt, in {@link #GROUP_PLAYER} auf.
     */
    public static void autoAssign(final UUID player) {
        try {
            // A player already in any of the mod's four groups is left alone, including one who
            // was deliberately moved to the moderator or admin group.
            final Set<String> groups = module().getGroupsForUser(player);
            for (final String g : List.of(GROUP_PLAYER, GROUP_MOD, GROUP_ADMIN, GROUP_LEGACY)) {
                if (groups.contains(g)) return;
            }
            // has also returns true for operators, so operators are never added to the player
            // group.
            if (has(player, Node.USE)) return; // bereits anderweitig berechtigt
            module().addUserToGroup(player, GROUP_PLAYER);
        } catch (final RuntimeException e) {
            LOGGER.atWarning().log("Spieler %s nicht in %s aufgenommen: %s",
                player, GROUP_PLAYER, e.getMessage());
        }
    }

    /** Gehört der Spieler zur Operator-Gruppe des Servers? */
    public static boolean isOp(final UUID player) {
        try {
            // If the lookup fails the player counts as not an operator, which leads has and limits
            // to the normal checks.
            return module().getGroupsForUser(player).contains(GROUP_OP);
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /** Darf der Spieler diesen Knoten? Operatoren dürfen alles. */
    public static boolean has(final UUID player, final Node node) {
        // Operators get true for every node, even one the group data denies with a "-" entry.
        if (isOp(player)) return true;

        try {
            // Any exception counts as a denial, matching the rule that an unreadable permission
            // system grants nothing.
            return module().hasPermission(player, node.node);
        } catch (final RuntimeException e) {
            return false;
        }
    }

    /** Darf der Spieler <i>irgendetwas</i> in der Verwaltung? */
    public static boolean anyAdmin(final UUID player) {
        // Stops at the first granted node. Each has call repeats the operator lookup.
        return has(player, Node.ADMIN_SETTINGS) || has(player, Node.ADMIN_SITES)
            || has(player, Node.ADMIN_LIBRARY) || has(player, Node.ADMIN_PERMISSIONS);
    }

    /** Die Grenzen des Spielers. Für Operatoren gibt es keine. */
    public static Limits limits(final UUID player, final int defaultSites, final int defaultBlocks) {
        if (isOp(player)) return new Limits(Integer.MAX_VALUE, Integer.MAX_VALUE);
        // Limits read the raw node strings from effective rather than asking the module, because
        // the numeric suffix has to be parsed.
        final Set<String> all = effective(player);
        return new Limits(limit(all, LIMIT_SITES, defaultSites), limit(all, LIMIT_BLOCKS, defaultBlocks));
    }

    /**
     * Der höchste Zahlenwert unter dem Präfix gewinnt; ein Platzhalter oder {@code unlimited}
     * hebt die Grenze auf. Ohne passenden Knoten gilt {@code fallback}.
     */
    private static int limit(final Set<String> perms, final String prefix, final int fallback) {
        // Any of these four wildcards wins before numbers are looked at. For example, a player
        // holding both "prefabbuilder.limit.sites.3" and "prefabbuilder.limit.sites.unlimited"
        // gets MAX_VALUE.
        if (perms.contains(ROOT + ".*") || perms.contains(ROOT + ".limit.*")
                || perms.contains(prefix + "*") || perms.contains(prefix + UNLIMITED)) {
            return Integer.MAX_VALUE;
        }
        // Starting at -1 lets a node with value 0 still count as a real limit of 0 instead of
        // falling back.
        int best = -1;
        for (final String p : perms) {
            // Denial entries such as "-prefabbuilder.limit.sites.5" do not start with the prefix
            // and are skipped.
            if (!p.startsWith(prefix)) continue;
            try {
                // With "…sites.2", "…sites.5" and "…sites.abc", best goes from -1 to 2 to 5, and
                // "abc" throws and is skipped, so the result is 5. A negative suffix never beats
                // -1, so it leads to the fallback.
                best = Math.max(best, Integer.parseInt(p.substring(prefix.length())));
            } catch (final NumberFormatException ignored) {
                // Kein Zahlenwert – der Knoten wird ignoriert.
            }
        }
        return best >= 0 ? best : fallback;
    }

    /** Alle Knoten des Spielers – direkt und über seine Gruppen gesammelt. */
    public static Set<String> effective(final UUID player) {
        // A HashSet merges duplicate nodes from several providers and groups; order is irrelevant
        // because limit() only tests membership and prefixes.
        final Set<String> out = new HashSet<>();
        try {
            final PermissionsModule m = module();
            final Set<String> groups = m.getGroupsForUser(player);
            for (final PermissionProvider p : m.getProviders()) {
                final Set<String> u = p.getUserPermissions(player);
                // Providers may return null for a player or group without entries; those are
                // skipped.
                if (u != null) out.addAll(u);
                for (final String g : groups) {
                    final Set<String> gp = p.getEffectiveGroupPermissions(g);
                    if (gp != null) out.addAll(gp);
                }
            }
        } catch (final RuntimeException e) {
            // On failure the nodes gathered so far are returned, possibly none, which makes
            // limits() use the defaults.
            LOGGER.atFine().log("Rechte von %s nicht lesbar: %s", player, e.getMessage());
        }
        return out;
    }

    /**
     * Die Gruppen, die auf den Spielerlisten angeboten werden: zuerst die eigenen drei in ihrer
     * Reihenfolge, danach weitere Gruppen des Servers ohne Namensraum. {@link #GROUP_LEGACY}
     * bleibt außen vor.
     */
    public static List<String> editableGroups() {
        // The LinkedHashSet keeps the mod's three groups first and drops duplicates when the
        // server also reports them.
        final Set<String> all = new LinkedHashSet<>(List.of(GROUP_PLAYER, GROUP_MOD, GROUP_ADMIN));
        try {
            for (final String g : module().getAllRegisteredGroups()) {
                // Skips names containing ":", which excludes namespaced groups such as GROUP_OP,
                // and the legacy group.
                if (g.contains(":") || g.equals(GROUP_LEGACY)) continue;
                all.add(g);
            }
        } catch (final RuntimeException ignored) {
            // Dann bleibt es bei den eigenen Gruppen.
        }
        // Returns an unmodifiable copy, so callers cannot change the offered list.
        return List.copyOf(all);
    }

    /** Die direkt gesetzten Knoten einer Gruppe, ohne geerbte. */
    public static Set<String> groupPermissions(final String group) {
        // Merges the direct entries of every provider; a lookup error returns what was gathered,
        // possibly nothing.
        final Set<String> out = new HashSet<>();
        try {
            for (final PermissionProvider p : module().getProviders()) {
                final Set<String> s = p.getGroupPermissions(group);
                if (s != null) out.addAll(s);
            }
        } catch (final RuntimeException ignored) {
        }
        return out;
    }

    /**
     * Evaluates only the group's direct nodes with the module's static matcher, so inherited
     * grants are not seen. A null answer from the matcher counts as false.
     */
    public static boolean groupHas(final String group, final Node node) {
        final Set<String> s = groupPermissions(group);
        final Boolean b = PermissionsModule.hasPermission(s, node.node);
        return Boolean.TRUE.equals(b);
    }

    /**
     * Schaltet einen Knoten für die Gruppe ein oder aus. Wirkt er nach dem Entfernen noch
     * (etwa über einen Platzhalter), wird er ausdrücklich verboten.
     */
    public static void setGroupNode(final String group, final Node node, final boolean on) {
        final PermissionsModule m = module();
        // The existing denial is removed first, because otherwise the "-" entry could keep
        // blocking the node that is added next.
        if (on) {
            m.removeGroupPermission(group, Set.of("-" + node.node)); // bestehendes Verbot aufheben
            m.addGroupPermission(group, Set.of(node.node));
        } else {
            m.removeGroupPermission(group, Set.of(node.node));
            // The denial is added only if the node still matches after removal, for example when
            // the group holds "prefabbuilder.*". A group that only held the plain node gets no "-"
            // entry.
            if (groupHas(group, node)) m.addGroupPermission(group, Set.of("-" + node.node));
        }
    }

    /**
     * Die eigene Grenze der Gruppe: der höchste eigene Wert, {@link Integer#MAX_VALUE} für
     * unbegrenzt, {@code -1} wenn keine gesetzt ist.
     */
    public static int groupLimit(final String group, final String prefix) {
        final Set<String> s = groupPermissions(group);
        // A fallback of -1 keeps "no own limit" apart from a set limit of 0. The root wildcard
        // also yields MAX_VALUE here.
        return limit(s, prefix, -1);
    }

    /** Ersetzt die Grenze der Gruppe; Werte {@code <= 0} bedeuten unbegrenzt. */
    public static void setGroupLimit(final String group, final String prefix, final int value) {
        final PermissionsModule m = module();
        final Set<String> old = new HashSet<>();
        // Collects every direct node under the prefix, including numbers, "*" and "unlimited", so
        // exactly one limit node remains afterwards. Wildcards outside the prefix, such as the
        // root wildcard, are not touched.
        for (final String p : groupPermissions(group))
            if (p.startsWith(prefix)) old.add(p);
        if (!old.isEmpty()) m.removeGroupPermission(group, old);
        // A value of 3 with LIMIT_SITES stores "prefabbuilder.limit.sites.3"; 0 or less stores
        // "prefabbuilder.limit.sites.unlimited".
        m.addGroupPermission(group, Set.of(prefix + (value <= 0 ? UNLIMITED : Integer.toString(value))));
    }

    /** Welche der angebotenen Gruppen der Spieler <i>unmittelbar</i> trägt. */
    public static Map<String, Boolean> playerGroups(final UUID player) {
        // Keys follow editableGroups order. If the lookup fails, every offered group is reported
        // as not held.
        final Map<String, Boolean> out = new LinkedHashMap<>();
        Set<String> groups;
        try {
            groups = module().getGroupsForUser(player);
        } catch (final RuntimeException e) {
            groups = Set.of();
        }
        for (final String g : editableGroups()) out.put(g, groups.contains(g));
        return out;
    }

    /** Nimmt den Spieler in die Gruppe auf oder entfernt ihn daraus. */
    public static void setPlayerGroup(final UUID player, final String group, final boolean member) {
        // Unlike the read helpers, this method and the other group writers catch nothing, so
        // module errors reach the caller.
        if (member) module().addUserToGroup(player, group);
        else module().removeUserFromGroup(player, group);
    }
}
