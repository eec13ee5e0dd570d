/*
 * Keeps an in-memory map from prefab name to parsed definition. The map is filled by scanning
 * folders for .prefab.json and .prefab files, by reading bundled resources, or by importing JSON
 * text. Every load path goes through parsePrefab and then a put keyed by name, so a later file
 * with the same name replaces an earlier one. loadPrefabsFromHytaleSaves scans the fixed server
 * folders, then the resources, and only if nothing was found falls back to the first OS saves
 * folder that exists. prefabsFolder and loadedSources are shared state written by the loaders and
 * read by deletePrefab and getLoadedSources.
 */
package de.ralradex.prefabbuilder.prefab.registry;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.logger.HytaleLogger;

import de.ralradex.prefabbuilder.prefab.model.BlockPlacement;
import de.ralradex.prefabbuilder.prefab.model.PrefabDefinition;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for loading and managing prefab definitions.
 *
 * Prefabs are loaded from JSON prefab files found in known server folders,
 * plugin resources, or the local Hytale saves folders.
 */
public class PrefabRegistry {

	private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
	/**
	 * Passed to every parsed definition; the JSON format has no field that changes it.
	 */
	private static final long DEFAULT_BUILD_DELAY = 10L; // 10ms per block

	// Hytale server prefab folder paths (relative to server root, in order of priority)
	private static final String[] SERVER_PREFAB_PATHS = {
			"./Prefabs",                                    // Standard prefab folder
			"./prefabs",                                    // Lowercase variant
			"./run/prefabs",                                // Development/test layout
			"./Server/Prefabs",                             // Alternative structure
			"./universe/worlds/default/prefabs",            // World-specific
			"./universe/worlds",                            // World root (subfolders have prefabs)
			"/home/container/prefabs",                      // Container deployment
	};

	/**
	 * Keyed by the definition's name, which is the file name without its extension.
	 */
	private final Map<String, PrefabDefinition> prefabs = new HashMap<>();
	/**
	 * The file each prefab was last loaded from, which may lie in a subfolder or in a world's
	 * prefabs folder scanned earlier; deletePrefab removes it too.
	 */
	private final Map<String, File> files = new HashMap<>();
	private final Gson gson = new Gson();
	/**
	 * Overwritten by every loadPrefabsFromFolder call before that folder is checked to exist, so
	 * it holds the last folder requested, not the last that loaded. deletePrefab also removes
	 * files from it.
	 */
	private String prefabsFolder;
	/**
	 * Human-readable labels for each source scanned, used for logging and getLoadedSources().
	 */
	private final List<String> loadedSources = new ArrayList<>();

	/**
	 * Load prefabs from all standard Hytale server paths.
	 * Call this during plugin setup to load all available prefabs.
	 */
	public void loadPrefabsFromHytaleSaves() {
		// Only the source list is cleared; prefabs already loaded stay, so calling this twice
		// without reload() merges results instead of replacing them.
		loadedSources.clear();

		// Try all server-relative paths first
		for (String serverPath : SERVER_PREFAB_PATHS) {
			// Relative paths resolve against the working directory. A prefab found in a later path
			// replaces a same-named one from an earlier path. "./universe/worlds" is scanned
			// recursively and contains "./universe/worlds/default/prefabs", so files there are
			// read twice.
			File serverDir = new File(serverPath);
			if (serverDir.exists() && serverDir.isDirectory()) {
				LOGGER.atFine().log("Scanning server prefabs folder: " + serverDir.getAbsolutePath());
				loadPrefabsFromFolder(serverDir.getAbsolutePath());
				loadedSources.add("Server: " + serverDir.getAbsolutePath());
			}
		}

		// Also try to load from plugin resources (for bundled prefabs)
		loadPrefabsFromResources();

		// User home / OS path detection
		if (prefabs.isEmpty()) {
			// The saves folders are consulted only when neither the server folders nor the
			// resources produced any prefab.
			String userHome = System.getProperty("user.home");

			// Try Windows Hytale Saves folder (SP worlds)
			String windowsPath = userHome + "/AppData/Roaming/Hytale/UserData/Saves";
			if (new File(windowsPath).exists()) {
				// Only the first existing OS folder is used, and the return also skips the summary
				// logging below.
				loadPrefabsFromSavesFolder(windowsPath);
				return;
			}

			// Try macOS Hytale Saves folder
			String macPath = userHome + "/Library/Application Support/Hytale/UserData/Saves";
			if (new File(macPath).exists()) {
				loadPrefabsFromSavesFolder(macPath);
				return;
			}

			// Try standard Linux Hytale Saves folder
			String linuxPath = userHome + "/.local/share/Hytale/UserData/Saves";
			if (new File(linuxPath).exists()) {
				loadPrefabsFromSavesFolder(linuxPath);
				return;
			}

			// Try Flatpak Linux Hytale Saves folder
			String linuxFlatpakPath = userHome + "/.var/app/com.hypixel.HytaleLauncher/data/Hytale/UserData/Saves";
			if (new File(linuxFlatpakPath).exists()) {
				loadPrefabsFromSavesFolder(linuxFlatpakPath);
			}
		}

		LOGGER.atFine().log("=== Prefab Loading Summary ===");
		LOGGER.atFine().log("Total prefabs loaded: " + prefabs.size());
		if (!loadedSources.isEmpty()) {
			LOGGER.atFine().log("Sources: " + String.join(", ", loadedSources));
		}
	}

	/**
	 * Load prefab resources bundled with the plugin.
	 */
	private void loadPrefabsFromResources() {
		try {
			// Try to load prefabs from plugin resources folder
			URL resourceUrl = getClass().getClassLoader().getResource("prefabs");
			if (resourceUrl == null) {
				LOGGER.atFine().log("No embedded prefabs folder found in resources");
				return;
			}

			// Resources folder found - try to read it
			File resourceDir = new File(resourceUrl.toURI());
			if (resourceDir.exists() && resourceDir.isDirectory()) {
				LOGGER.atFine().log("Loading prefabs from plugin resources...");
				loadPrefabsFromFolder(resourceDir.getAbsolutePath());
				loadedSources.add("Plugin Resources");
			}
		} catch (Exception e) {
			// Resources might be in JAR, not extracted - that's fine
			LOGGER.atFine().log("Could not load prefabs from resources as directory: " + e.getMessage());
		}
	}

	/**
	 * Load prefabs from the Hytale saves folder structure.
	 * Scans all world folders for prefabs subfolders.
	 */
	public void loadPrefabsFromSavesFolder(@Nonnull String savesPath) {
		File savesDir = new File(savesPath);
		if (!savesDir.exists() || !savesDir.isDirectory()) {
			LOGGER.atWarning().log("Saves folder not found: " + savesPath);
			return;
		}

		// Scan for world folders
		File[] worldFolders = savesDir.listFiles(File::isDirectory);
		// null means the directory could not be listed. An empty array instead falls through with
		// foundCount 0.
		if (worldFolders == null) {
			LOGGER.atWarning().log("No world folders found in: " + savesPath);
			return;
		}

		int foundCount = 0;
		for (File worldFolder : worldFolders) {
			File prefabsDir = new File(worldFolder, "prefabs");
			if (prefabsDir.exists() && prefabsDir.isDirectory()) {
				loadPrefabsFromFolder(prefabsDir.getAbsolutePath());
				foundCount++;
			}
		}

		if (foundCount > 0) {
			loadedSources.add("Hytale Saves: " + savesPath);
		}

		// prefabs.size() is the registry total, which includes prefabs loaded earlier from other
		// sources, not only these worlds.
		LOGGER.atFine().log("Loaded " + prefabs.size() + " prefab definitions total from " + foundCount + " world(s)");
	}

	/**
	 * Load all prefab files from a folder (including subfolders).
	 * Supports .prefab.json and .prefab files.
	 */
	public void loadPrefabsFromFolder(@Nonnull String folderPath) {
		prefabsFolder = folderPath;
		File folder = new File(folderPath);
		if (!folder.exists() || !folder.isDirectory()) {
			LOGGER.atWarning().log("Prefabs folder not found: " + folderPath);
			return;
		}

		int loaded = loadPrefabsRecursive(folder, 0);

		if (loaded == 0) {
			LOGGER.atWarning().log("No prefab files found in: " + folderPath + " (including subfolders)");
		} else {
			LOGGER.atFine().log("Loaded " + loaded + " prefab files from " + folderPath + " (including subfolders)");
		}
	}

	// ========== Recursive folder scanning ==========

	/**
	 * Recursively load prefab files from a folder tree.
	 *
	 * @param folder the folder to scan
	 * @param depth  current recursion depth
	 * @return number of prefab files loaded
	 */
	private int loadPrefabsRecursive(@Nonnull File folder, int depth) {
		// The given folder is depth 0, so folders down to ten levels below it are scanned and
		// anything deeper is skipped with a warning.
		if (depth > 10) {
			LOGGER.atWarning().log("Prefab folder scan depth limit reached: " + folder.getAbsolutePath());
			return 0;
		}

		int count = 0;
		File[] files = folder.listFiles();
		// listFiles returns null for a directory that cannot be read, and such a directory
		// contributes zero.
		if (files == null) return 0;

		for (File file : files) {
			if (file.isDirectory()) {
				count += loadPrefabsRecursive(file, depth + 1);
			} else if (isPrefabFile(file.getName())) {
				loadPrefabFile(file);
				// Counts files attempted, so a file that fails to parse is still counted.
				count++;
			}
		}
		return count;
	}

	// ========== File loading ==========

	/**
	 * Check if a file is a supported prefab file.
	 */
	private boolean isPrefabFile(@Nonnull String name) {
		// The suffix match is case-sensitive, so ".PREFAB" files are ignored.
		return name.endsWith(".prefab.json") || name.endsWith(".prefab");
	}

	/**
	 * Load a single prefab JSON file into the registry.
	 */
	public void loadPrefabFile(@Nonnull File file) {
		// Read and parse errors are logged and swallowed, so one bad file never stops a folder
		// scan. The registry changes only when parsing yields a definition.
		try (FileReader reader = new FileReader(file)) {
			JsonObject json = gson.fromJson(reader, JsonObject.class);
			PrefabDefinition prefab = parsePrefab(json, file.getName());
			if (prefab != null) {
				// An existing entry with the same name is replaced.
				prefabs.put(prefab.getName(), prefab);
				files.put(prefab.getName(), file);
				LOGGER.atFine().log("Loaded prefab: " + prefab.getName() +
						" (" + prefab.getTotalBlocks() + " blocks, " +
						prefab.getUniqueBlockTypes() + " unique types)");
			}
		} catch (IOException | RuntimeException e) {
			LOGGER.atWarning().log("Failed to load prefab file " + file.getName() + ": " + e.getMessage());
		}
	}

	/**
	 * Parse a prefab JSON string without installing it into the registry.
	 * Used for validation before committing to a permanent import.
	 *
	 * @param prefabName the name to use for the prefab
	 * @param jsonString the JSON string to parse
	 * @return the parsed definition, or null if parsing fails
	 */
	@Nullable
	public PrefabDefinition parseOnly(@Nonnull String prefabName, @Nonnull String jsonString) {
		try {
			JsonObject json = gson.fromJson(jsonString, JsonObject.class);
			// The appended extension is stripped again by parsePrefab, so the definition's name
			// equals prefabName.
			return parsePrefab(json, prefabName + ".prefab.json");
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Parse a prefab definition from JSON.
	 */
	@Nullable
	private PrefabDefinition parsePrefab(@Nonnull JsonObject json, @Nonnull String fileName) {
		try {
			String name = fileName;

			if (name.endsWith(".prefab.json")) {
				// 12 and 7 are the lengths of ".prefab.json" and ".prefab"; for example,
				// "tower.prefab.json" gives the name "tower".
				name = name.substring(0, name.length() - 12);
			} else if (name.endsWith(".prefab")) {
				name = name.substring(0, name.length() - 7);
			}

			// Expected format:
			// { "version": 1, "anchorX": 80, "anchorY": 98, "anchorZ": 45, "blocks": [...] }
			int version = json.has("version") ? json.get("version").getAsInt() : 1;
			int anchorX = json.has("anchorX") ? json.get("anchorX").getAsInt() : 0;
			int anchorY = json.has("anchorY") ? json.get("anchorY").getAsInt() : 0;
			int anchorZ = json.has("anchorZ") ? json.get("anchorZ").getAsInt() : 0;

			// Parse blocks array ("name" holds the block id)
			List<BlockPlacement> blocks = new ArrayList<>();
			if (json.has("blocks")) {
				JsonArray blocksArray = json.getAsJsonArray("blocks");
				// order advances only for accepted blocks, so accepted blocks are numbered 0, 1,
				// 2… in file order with no gaps.
				int order = 0;
				for (JsonElement elem : blocksArray) {
					// An element that is not an object throws here and fails the whole prefab. A
					// missing field only drops that one block.
					JsonObject blockObj = elem.getAsJsonObject();

					// Validate required fields exist before parsing
					if (blockObj.has("x") && blockObj.has("y") && blockObj.has("z") && blockObj.has("name")) {
						int x = blockObj.get("x").getAsInt();
						int y = blockObj.get("y").getAsInt();
						int z = blockObj.get("z").getAsInt();
						String blockName = blockObj.get("name").getAsString();
						// Optional "support", "rotation", "filler" fields
						int support = blockObj.has("support") ? blockObj.get("support").getAsInt() : 0;
						int rotation = blockObj.has("rotation") ? blockObj.get("rotation").getAsInt() : 0;
						int filler = blockObj.has("filler") ? blockObj.get("filler").getAsInt() : 0;
						blocks.add(new BlockPlacement(x, y, z, blockName, support, rotation, filler, order++));
					} else {
						// Log skipped block for debugging
						LOGGER.atWarning().log("Skipping block in " + fileName +
								": missing required field (x, y, z, or name)");
					}
				}
			}

			// A file with no blocks array, or with no valid blocks, still yields a definition with
			// an empty block list.
			return new PrefabDefinition(name, fileName, version, anchorX, anchorY, anchorZ,
					blocks, DEFAULT_BUILD_DELAY);
		} catch (Exception e) {
			LOGGER.atWarning().log("Failed to parse prefab JSON " + fileName + ": " + e.getMessage());
			return null;
		}
	}

	// ========== Accessors ==========

	@Nullable
	public PrefabDefinition getPrefab(@Nonnull String name) {
		return prefabs.get(name);
	}

	@Nonnull
	public Set<String> getPrefabNames() {
		// The view wraps the live map, so it reflects later loads and removals.
		return Collections.unmodifiableSet(prefabs.keySet());
	}

	@Nonnull
	public Collection<PrefabDefinition> getAllPrefabs() {
		return Collections.unmodifiableCollection(prefabs.values());
	}

	public boolean hasPrefab(@Nonnull String name) {
		return prefabs.containsKey(name);
	}

	@Nullable
	public String getPrefabsFolder() {
		return prefabsFolder;
	}

	/**
	 * Reload all prefabs from Hytale saves.
	 */
	public void reload() {
		// Clearing first drops prefabs whose files have left disk, with the files they were loaded
		// from. prefabsFolder keeps its old value until a load overwrites it.
		prefabs.clear();
		files.clear();
		loadedSources.clear();
		loadPrefabsFromHytaleSaves();
	}

	/**
	 * Get the number of loaded prefabs.
	 */
	public int getPrefabCount() {
		return prefabs.size();
	}

	/**
	 * Get list of sources that were loaded from.
	 */
	@Nonnull
	public List<String> getLoadedSources() {
		// A live read-only view; later loads add to what callers see through it.
		return Collections.unmodifiableList(loadedSources);
	}

	/**
	 * Load prefabs from a custom path (can be called at runtime).
	 */
	public void loadFromCustomPath(@Nonnull String customPath) {
		File customDir = new File(customPath);
		if (customDir.exists() && customDir.isDirectory()) {
			LOGGER.atFine().log("Loading prefabs from custom path: " + customPath);
			loadPrefabsFromFolder(customPath);
			// The source is recorded even if the folder held no prefab files. Prefabs found here
			// replace same-named entries.
			loadedSources.add("Custom: " + customPath);
		} else {
			LOGGER.atWarning().log("Custom prefabs path not found: " + customPath);
		}
	}

	/**
	 * Import a prefab from JSON string.
	 * Parses, saves to prefabs folder, and adds to registry.
	 *
	 * @param prefabName the name to use for the prefab
	 * @param jsonString the JSON string to parse
	 * @return the parsed PrefabDefinition, or null if parsing or saving failed
	 */
	@Nullable
	public PrefabDefinition importFromJson(@Nonnull String prefabName, @Nonnull String jsonString) {
		try {
			JsonObject json = gson.fromJson(jsonString, JsonObject.class);

			// Parse first (before saving or adding to registry)
			String fileName = prefabName + ".prefab.json";
			// Parsing happens before any write, so JSON that fails to parse never reaches disk.
			PrefabDefinition prefab = parsePrefab(json, fileName);

			if (prefab != null) {
				// Save the JSON file to prefabs folder; a prefab that could not be saved is not
				// registered, as it would be gone on the next reload
				if (!savePrefabToFile(prefabName, jsonString)) return null;

				// Add to registry
				prefabs.put(prefab.getName(), prefab);
				loadedSources.add("Imported: " + prefabName);

				LOGGER.atFine().log("Imported prefab: " + prefab.getName() +
						" (" + prefab.getTotalBlocks() + " blocks, " +
						prefab.getUniqueBlockTypes() + " unique types)");
			}

			return prefab;
		} catch (Exception e) {
			LOGGER.atWarning().log("Failed to import prefab '" + prefabName + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Save a prefab JSON to file in the prefabs folder; false when it was not written.
	 */
	private boolean savePrefabToFile(@Nonnull String prefabName, @Nonnull String jsonString) {
		// Refuse names that would point outside the prefabs folder
		if (!new File(prefabName).getName().equals(prefabName)) {
			LOGGER.atWarning().log("Invalid prefab name for saving: " + prefabName);
			return false;
		}

		// Find a suitable prefabs folder to save to
		File targetFolder = null;
		// Writes to the first server folder that exists, in array order, which need not be the
		// folder the prefab was loaded from.
		for (String serverPath : SERVER_PREFAB_PATHS) {
			File folder = new File(serverPath);
			if (folder.exists() && folder.isDirectory()) {
				targetFolder = folder;
				break;
			}
		}

		// If no folder found, create default
		if (targetFolder == null) {
			// "./run/prefabs" is also one of the scanned server paths, so a prefab saved here is
			// found again on the next load.
			targetFolder = new File("./run/prefabs");
			if (!targetFolder.exists()) {
				if (targetFolder.mkdirs()) {
					LOGGER.atFine().log("Created prefabs folder: " + targetFolder.getAbsolutePath());
				} else {
					LOGGER.atWarning().log("Failed to create prefabs folder: " + targetFolder.getAbsolutePath());
					return false;
				}
			}
		}

		// Write the file
		File prefabFile = new File(targetFolder, prefabName + ".prefab.json");
		try {
			Files.writeString(prefabFile.toPath(), jsonString);
			LOGGER.atFine().log("Saved prefab to: " + prefabFile.getAbsolutePath());
			return true;
		} catch (IOException e) {
			LOGGER.atWarning().log("Failed to save prefab file: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Remove a prefab from the registry.
	 */
	public boolean removePrefab(@Nonnull String name) {
		// Only the in-memory entry is removed; files on disk stay, so reload() brings the prefab
		// back.
		return prefabs.remove(name) != null;
	}

	/**
	 * Delete a prefab from the registry AND from all known disk folders.
	 * Returns true if the prefab was found in the registry.
	 */
	public boolean deletePrefab(@Nonnull String name) {
		// The registry entry is removed even when the name fails the check below; for such a name
		// no file is touched.
		boolean removed = prefabs.remove(name) != null;

		// Never delete files outside the prefabs folders
		if (!new File(name).getName().equals(name)) {
			return removed;
		}

		// The file the prefab was loaded from is deleted, whatever its folder or form.
		File loadedFrom = files.remove(name);
		if (loadedFrom != null && loadedFrom.delete()) {
			LOGGER.atFine().log("Deleted prefab file: " + loadedFrom.getAbsolutePath());
		}

		// Besides it, the .prefab.json form is deleted from the known folders.
		String fileName = name + ".prefab.json";

		// Delete from all known server paths
		for (String serverPath : SERVER_PREFAB_PATHS) {
			// Relative paths resolve against the working directory, and deleteIfExists treats a
			// missing file as no error.
			Path filePath = Paths.get(serverPath, fileName);
			try {
				if (Files.deleteIfExists(filePath)) {
					LOGGER.atFine().log("Deleted prefab file: " + filePath.toAbsolutePath());
				}
			} catch (IOException e) {
				LOGGER.atWarning().log("Failed to delete prefab file " + filePath + ": " + e.getMessage());
			}
		}

		// Also delete from the current prefabs folder (may be a Hytale World path)
		if (prefabsFolder != null) {
			// prefabsFolder is the last folder passed to loadPrefabsFromFolder, which may be a
			// world's prefabs folder outside the server paths.
			Path filePath = Paths.get(prefabsFolder, fileName);
			try {
				if (Files.deleteIfExists(filePath)) {
					LOGGER.atFine().log("Deleted prefab file: " + filePath.toAbsolutePath());
				}
			} catch (IOException e) {
				LOGGER.atWarning().log("Failed to delete prefab file " + filePath + ": " + e.getMessage());
			}
		}

		// The result reflects only the registry: it can be true when no file was deleted, and
		// false when one was.
		return removed;
	}

}
