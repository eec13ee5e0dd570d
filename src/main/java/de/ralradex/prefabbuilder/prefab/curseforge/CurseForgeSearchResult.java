/*
 * One page of a CurseForge search, or the reason it failed. An error result carries a German
 * message for the browser's status line and an empty mod list, so callers never meet null.
 */
package de.ralradex.prefabbuilder.prefab.curseforge;

import java.util.List;

/** Eine Ergebnisseite der CurseForge-Suche oder deren Fehlermeldung. */
public final class CurseForgeSearchResult {

    private final List<CurseForgeMod> mods;
    private final int totalCount;
    private final int totalPages;
    private final String errorMessage;

    private CurseForgeSearchResult(List<CurseForgeMod> mods, int totalCount, int totalPages, String errorMessage) {
        this.mods = mods;
        this.totalCount = totalCount;
        this.totalPages = totalPages;
        this.errorMessage = errorMessage;
    }

    static CurseForgeSearchResult ok(List<CurseForgeMod> mods, int totalCount, int totalPages) {
        return new CurseForgeSearchResult(List.copyOf(mods), totalCount, totalPages, null);
    }

    static CurseForgeSearchResult error(String message) {
        return new CurseForgeSearchResult(List.of(), 0, 0, message);
    }

    public boolean isError() {
        return errorMessage != null;
    }

    /** Meldung für die Statuszeile, nur bei {@link #isError()}. */
    public String getErrorMessage() {
        return errorMessage;
    }

    /** Treffer insgesamt, über alle Seiten. */
    public int getTotalCount() {
        return totalCount;
    }

    public List<CurseForgeMod> getMods() {
        return mods;
    }

    /** Seitenzahl, nur so weit, wie die API blättern lässt. */
    public int getTotalPages() {
        return totalPages;
    }
}
