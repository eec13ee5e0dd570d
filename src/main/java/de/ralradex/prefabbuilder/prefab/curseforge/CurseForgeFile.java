/*
 * One file of a CurseForge mod as the files endpoint describes it. Only the download address is
 * kept, because the import falls back to it when the download-url endpoint gives none.
 */
package de.ralradex.prefabbuilder.prefab.curseforge;

import com.google.gson.JsonObject;

/** Datei eines CurseForge-Mods ({@code File}-Objekt der API). */
public final class CurseForgeFile {

    private final String downloadUrl;

    private CurseForgeFile(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /** {@code downloadUrl} is null when the author does not allow downloads outside CurseForge. */
    static CurseForgeFile from(JsonObject o) {
        return new CurseForgeFile(CurseForgeMod.str(o, "downloadUrl"));
    }

    /** Download-Adresse oder {@code null}. */
    public String getDownloadUrl() {
        return downloadUrl;
    }
}
