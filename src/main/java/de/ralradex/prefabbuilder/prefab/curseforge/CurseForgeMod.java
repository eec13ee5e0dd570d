/*
 * One CurseForge mod (here: a published plan) as the search returns it, reduced to what the
 * browser shows and the import needs. Instances are immutable, since the browser hands them
 * between the executor and the world thread. from reads the API's Mod object and tolerates
 * missing fields: texts become null or blank, numbers 0.
 */
package de.ralradex.prefabbuilder.prefab.curseforge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/** Ein Plan auf CurseForge ({@code Mod}-Objekt der API). */
public final class CurseForgeMod {

    private final int modId;
    private final String name;
    private final String slug;
    private final String summary;
    private final String authorName;
    private final long downloads;
    private final String thumbnailUrl;
    private final int latestFileId;

    private CurseForgeMod(int modId, String name, String slug, String summary, String authorName,
                          long downloads, String thumbnailUrl, int latestFileId) {
        this.modId = modId;
        this.name = name;
        this.slug = slug;
        this.summary = summary;
        this.authorName = authorName;
        this.downloads = downloads;
        this.thumbnailUrl = thumbnailUrl;
        this.latestFileId = latestFileId;
    }

    static CurseForgeMod from(JsonObject o) {
        JsonArray authors = o.has("authors") && o.get("authors").isJsonArray() ? o.getAsJsonArray("authors") : new JsonArray();
        String author = !authors.isEmpty() && authors.get(0).isJsonObject() ? str(authors.get(0).getAsJsonObject(), "name") : null;
        JsonObject logo = o.has("logo") && o.get("logo").isJsonObject() ? o.getAsJsonObject("logo") : new JsonObject();
        // mainFileId is the mod's current release; the first of latestFiles stands in when it is missing.
        int fileId = (int) num(o, "mainFileId");
        if (fileId == 0 && o.has("latestFiles") && o.get("latestFiles").isJsonArray()
                && !o.getAsJsonArray("latestFiles").isEmpty()
                && o.getAsJsonArray("latestFiles").get(0).isJsonObject()) {
            fileId = (int) num(o.getAsJsonArray("latestFiles").get(0).getAsJsonObject(), "id");
        }
        return new CurseForgeMod((int) num(o, "id"), str(o, "name"), str(o, "slug"), str(o, "summary"),
                author, num(o, "downloadCount"), str(logo, "thumbnailUrl"), fileId);
    }

    public int getModId() {
        return modId;
    }

    /** id der neuesten Datei; {@code 0} = keine herunterladbare Datei. */
    public int getLatestFileId() {
        return latestFileId;
    }

    public String getSlug() {
        return slug;
    }

    public String getAuthorName() {
        return authorName == null || authorName.isBlank() ? "Unbekannt" : authorName;
    }

    /** Anzeigename, ersatzweise Slug oder Mod-id; nie {@code null}. */
    public String getSafeDisplayName() {
        if (name != null && !name.isBlank()) return name;
        return slug != null && !slug.isBlank() ? slug : "Plan " + modId;
    }

    /** Downloads als Zahl mit Tausenderpunkten, z. B. {@code 12.345}. */
    public String getFormattedDownloads() {
        return String.format(Locale.GERMANY, "%,d", downloads);
    }

    /** Vorschaubild (https) oder {@code null}. */
    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /** Kurzbeschreibung, höchstens {@code maxChars} Zeichen (gekürzt mit …); nie {@code null}. */
    public String getSafeSummary(int maxChars) {
        String s = summary == null ? "" : summary.strip();
        return s.length() <= maxChars ? s : s.substring(0, maxChars - 1) + "…";
    }

    /** A string field, or null when it is missing, JSON null or not a string. */
    static String str(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() ? v.getAsString() : null;
    }

    /** A number field, or 0; download counts arrive as decimals and are cut to whole numbers. */
    static long num(JsonObject o, String key) {
        JsonElement v = o.get(key);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber() ? v.getAsLong() : 0;
    }
}
