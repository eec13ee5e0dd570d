/*
 * Turns block names as they appear in prefab data into indices of the BlockType asset map. Such
 * names may carry a leading asterisk, a hytale: namespace, a Block_ prefix or a
 * _State_/_State_Definitions_ suffix. resolveBlockId first tries a fixed list of spellings through
 * tryGetBlockIdFromRegistry. It then tries a fuzzy match over a one-time scan of the whole asset
 * map, and finally the name with its state stripped; every outcome is cached, including -1. The
 * scan fills ALL_BLOCK_TYPES once under a lock and is reused by searchAssetMap and
 * getScannedBlockTypeCount, while the other helpers strip, compare and prettify names by the same
 * marker rules.
 */
package de.ralradex.prefabbuilder.prefab.util;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility class for resolving block IDs from block names.
 * Handles state definitions, namespace prefixes, and various naming conventions.
 * 
 * Name forms that are tried:
 * - Basic: "Wood_Oak_Planks" -> ID
 * - With prefix: "hytale:Wood_Oak_Planks" -> ID
 * - With Block_ prefix: "Block_Wood_Oak_Planks" -> ID
 * - With state: "Wood_Oak_Planks_State_Definitions_Open" -> ID
 * - With prefix + state: "hytale:Block_Wood_Oak_Planks_State_Definitions_Open" -> ID
 */
@SuppressWarnings("null")
public final class BlockIdResolver {
    
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    
    // Cache for resolved block IDs (including negative results)
    private static final Map<String, Integer> BLOCK_ID_CACHE = new ConcurrentHashMap<>();
    
    // Cache for stripped names
    private static final Map<String, String> STRIPPED_NAME_CACHE = new ConcurrentHashMap<>();
    
    // Asset map scan cache - built once on first use
    // Maps block type ID -> raw index for quick lookups
    private static final Map<String, Integer> ALL_BLOCK_TYPES = new ConcurrentHashMap<>();
    /**
     * Set in performAssetMapScan's finally block, so even a failed scan counts as done; only
     * clearCaches resets it and allows a rescan.
     */
    private static final AtomicBoolean ASSET_MAP_SCANNED = new AtomicBoolean(false);
    
    // State definition markers to strip
    private static final String STATE_DEF_SUFFIX = "_State_Definitions_";
    /**
     * Checked only after STATE_DEF_SUFFIX, because it is a prefix of that marker and would match
     * at the same position.
     */
    private static final String STATE_SUFFIX = "_State_";
    
    private BlockIdResolver() {
        // Utility class
    }
    
    /**
     * Resolve a block name to its block ID.
     * 
     * Tries multiple strategies in order:
     * 1. Exact name, also with hytale: prefix
     * 2. State converted to a plain suffix (if the name has a state)
     * 3. With Block_ prefix (plain and converted state)
     * 4. Scan of the full asset map (if the name has a state)
     * 5. BLOCK TYPE FALLBACK: strip state and try without
     * 
     * Example for strategy 5:
     * "Furniture_Village_Head_Fence_Not_Connected_Left_State_Definitions_Front"
     *   falls back to "Furniture_Village_Head_Fence_Not_Connected_Left"
     * 
     * @param blockName The block name (may include namespace, Block_ prefix, and state)
     * @return The block ID, or -1 if not found
     */
    public static int resolveBlockId(@Nonnull String blockName) {
        // Check cache first
        Integer cached = BLOCK_ID_CACHE.get(blockName);
        // Hits include cached -1 results, so a name that failed once stays unresolved until
        // clearCaches, even if matching assets appear later. The key is the raw input, so "*X" and
        // "X" are cached separately.
        if (cached != null) {
            return cached;
        }
        
        // Remove asterisk if present
        String baseName = blockName;
        // Only one leading asterisk is removed here; stripStateDefinitions removes one more, which
        // matters for the hasState test below.
        if (baseName.startsWith("*")) {
            baseName = baseName.substring(1);
        }
        
        // Get base type without state (used for fallback)
        String nameWithoutState = stripStateDefinitions(baseName);
        // hasState is true when stripping changes the name, which normally means a state marker
        // was found. For "**Door", however, the base is "*Door" and stripping removes the second
        // asterisk, so hasState is true although there is no state part.
        boolean hasState = !nameWithoutState.equals(baseName);
        // Can still be null when hasState is true, as in the double-asterisk case, hence the extra
        // null checks on statePart below.
        String statePart = hasState ? extractStatePart(baseName) : null;
        
        // Build list of names to try
        List<String> stateSpecificNames = new ArrayList<>();
        
        // Strategy 1: Try the exact state-specific variants first
        stateSpecificNames.add(baseName); // Original name as-is
        // For "*Door_State_Definitions_Open" the candidates, in order, are
        // Door_State_Definitions_Open and its hytale: form, then Door_Open and its hytale: form,
        // then the Block_ forms of both spellings; the first that resolves wins.
        stateSpecificNames.add("hytale:" + baseName);
        
        // Strategy 2: If there's a state part, also try state-specific variants in different formats
        if (hasState && statePart != null) {
            // Convert "Head_Fence_Left_State_Definitions_Back" to "Head_Fence_Left_Back"
            String convertedState = nameWithoutState + "_" + statePart;
            // Drops the marker but keeps the state text: base "Door" with state "Open" gives
            // "Door_Open".
            stateSpecificNames.add(convertedState);
            stateSpecificNames.add("hytale:" + convertedState);
        }
        
        // Strategy 3: Try with Block_ prefix
        stateSpecificNames.add("Block_" + baseName);
        stateSpecificNames.add("hytale:Block_" + baseName);
        
        if (hasState && statePart != null) {
            String convertedState = nameWithoutState + "_" + statePart;
            stateSpecificNames.add("Block_" + convertedState);
            stateSpecificNames.add("hytale:Block_" + convertedState);
        }
        
        // Try all state-specific names first
        for (String nameToTry : stateSpecificNames) {
            // Each candidate costs up to two asset map lookups; the first non-negative index is
            // cached under the original input name and returned.
            int id = tryGetBlockIdFromRegistry(nameToTry);
            if (id >= 0) {
                LOGGER.atFine().log("Resolved block '" + blockName + "' -> '" + nameToTry + "' (id=" + id + ")");
                BLOCK_ID_CACHE.put(blockName, id);
                return id;
            }
        }
        
        // Strategy 4: Asset Map Scan (for unknown state names)
        // If the state-specific variant doesn't exist, scan the actual asset map
        // to find the correct naming
        if (hasState) {
            // Runs only for names with a state; the first such call triggers the full asset map
            // scan, which is then reused.
            int id = tryResolveViaAssetMapScan(blockName, baseName, nameWithoutState, statePart);
            if (id >= 0) {
                BLOCK_ID_CACHE.put(blockName, id);
                return id;
            }
        }
        
        // Strategy 5: Try base type without state (as last resort)
        // This is a fallback - the block won't have the correct state,
        // but at least we can identify which block type it is
        if (hasState) {
            // Same four spellings as above but built on the stripped name, so a missing state
            // variant resolves to its base block, with a warning, instead of failing.
            List<String> fallbackNames = new ArrayList<>();
            fallbackNames.add(nameWithoutState);
            fallbackNames.add("hytale:" + nameWithoutState);
            fallbackNames.add("Block_" + nameWithoutState);
            fallbackNames.add("hytale:Block_" + nameWithoutState);
            
            for (String nameToTry : fallbackNames) {
                int id = tryGetBlockIdFromRegistry(nameToTry);
                if (id >= 0) {
                    LOGGER.atWarning().log("Block '" + blockName + "' resolved to BASE type '" + nameToTry + "' (id=" + id + ") - state variant not found, block may have wrong state");
                    BLOCK_ID_CACHE.put(blockName, id);
                    return id;
                }
            }
        }
        
        // Not found - cache negative result
        LOGGER.atWarning().log("Could not resolve block: " + blockName);
        // Caching the miss means repeated lookups of an unknown name skip every strategy, and the
        // warning is logged only once per name until clearCaches.
        BLOCK_ID_CACHE.put(blockName, -1);
        return -1;
    }
    
    /**
     * Try to get a block ID from the asset registry.
     * 
     * @param name The asset name to look up
     * @return The block ID, or -1 if not found
     */
    public static int tryGetBlockIdFromRegistry(@Nonnull String name) {
        // First tries getIndex on the name itself, where an exception or a negative index falls
        // through. It then calls getAsset on the name and getIndex on the asset's own id, so a
        // name that getAsset accepts can still yield an index through that id.
        try {
            // Try to get the asset index directly
            int id = BlockType.getAssetMap().getIndex(name);
            if (id >= 0) {
                return id;
            }
        } catch (Exception e) {
            // Fall through to the direct asset lookup
        }
        try {
            // Fallback: direct lookup
            BlockType blockType = BlockType.getAssetMap().getAsset(name);
            if (blockType == null) {
                return -1;
            }
            String blockId = blockType.getId();
            if (blockId == null) {
                return -1;
            }
            int id = BlockType.getAssetMap().getIndex(blockId);
            // Negative indices are normalised to -1, the same not-found value as every other
            // return path.
            return id >= 0 ? id : -1;
        } catch (Exception e) {
            return -1;
        }
    }
    
    /**
     * Extract the state portion from a block name.
     * 
     * @param name The block name
     * @return The state part (e.g., "Front" from "BlockName_State_Definitions_Front"), or null if no state
     */
    @Nullable
    public static String extractStatePart(@Nonnull String name) {
        // The longer marker is tried first, so "Door_State_Definitions_Open" yields "Open" rather
        // than "Definitions_Open". Requiring idx > 0 ignores a marker at position 0, and
        // everything after the first marker is returned.
        int idx = name.indexOf(STATE_DEF_SUFFIX);
        if (idx > 0) {
            return name.substring(idx + STATE_DEF_SUFFIX.length());
        }
        idx = name.indexOf(STATE_SUFFIX);
        if (idx > 0) {
            return name.substring(idx + STATE_SUFFIX.length());
        }
        return null;
    }
    
    /**
     * Check if a block name contains a state definition suffix.
     * 
     * @param name The block name
     * @return true if the name contains _State_ or _State_Definitions_
     */
    public static boolean hasStateDefinitions(@Nonnull String name) {
        // Removes one asterisk first, so that a single asterisk alone does not make stripping
        // change the name.
        String clean = name.startsWith("*") ? name.substring(1) : name;
        return !stripStateDefinitions(clean).equals(clean);
    }
    
    // ==================== Asset Map Scan ====================
    
    /**
     * Perform a one-time scan of the full asset map to discover all block types.
     * Results are cached in ALL_BLOCK_TYPES.
     * 
     * The BlockType asset map can be sparse, so indices are scanned sequentially
     * and the scan stops early after a long run of consecutive nulls.
     */
    private static synchronized void performAssetMapScan() {
        // Checked inside the synchronized method, so concurrent first callers wait for the running
        // scan and then return here instead of scanning again.
        if (ASSET_MAP_SCANNED.get()) {
            return;
        }
        
        try {
            LOGGER.atInfo().log("Scanning asset map to discover block type naming conventions...");
            
            var assetMap = BlockType.getAssetMap();
            
            // Get the asset map size - try common method names via reflection
            int maxIndex = 10000; // Start with a safe default
            // The first of these no-argument methods that exists and returns an Integer sets the
            // upper bound; if none does, the scan runs up to 10000.
            for (String methodName : new String[]{"size", "getSize", "getCount", "length"}) {
                try {
                    Method m = assetMap.getClass().getMethod(methodName);
                    var result = m.invoke(assetMap);
                    if (result instanceof Integer) {
                        maxIndex = (Integer) result;
                        LOGGER.atFine().log("Asset map size: " + maxIndex);
                        break;
                    }
                } catch (Exception ignored) {
                    // Try next method
                }
            }
            
            // Scan through all indices - the asset map is sparse so many will be null
            int found = 0;
            int stateVariants = 0;
            int consecutiveNulls = 0;
            
            // Indices are probed one by one; a null entry and a thrown exception both count toward
            // the run of consecutive nulls. The size counts entries, and a sparse map holds some
            // above it, so the scan goes on past maxIndex until a run of more than 200 nulls.
            for (int i = 0; i < maxIndex || consecutiveNulls <= 200; i++) {
                try {
                    BlockType bt = BlockType.getAssetMap().getAsset(i);
                    if (bt == null) {
                        // Stopping early needs both conditions: with 100 or fewer block types
                        // found, even a long gap does not end the scan before maxIndex.
                        consecutiveNulls++;
                        // If we hit 200+ consecutive nulls and already found 100+ entries,
                        // the sparse section has ended - stop scanning
                        if (consecutiveNulls > 200 && found > 100) {
                            break;
                        }
                        continue;
                    }
                    
                    consecutiveNulls = 0;
                    found++;
                    
                    String id = bt.getId();
                    if (id != null) {
                        // Maps id to index; if two indices report the same id, the later index
                        // overwrites the earlier one.
                        ALL_BLOCK_TYPES.put(id, i);
                        
                        // Log state-related entries
                        if (id.contains("State") || id.contains("Open") || id.contains("Close")) {
                            // Counted only for the summary log; this substring test does not
                            // affect what is stored.
                            stateVariants++;
                            LOGGER.atFine().log("  State variant found: '" + id + "' -> index " + i);
                        }
                    }
                } catch (Exception e) {
                    consecutiveNulls++;
                    if (consecutiveNulls > 200 && found > 100) {
                        break;
                    }
                }
            }
            
            LOGGER.atInfo().log("Asset map scan complete: " + found + " block types found, " + 
                stateVariants + " state-related entries");
            
        } catch (Exception e) {
            LOGGER.atWarning().log("Asset map scan failed: " + e.getMessage());
        } finally {
            // Set even when the scan throws, so a partly filled ALL_BLOCK_TYPES is kept and no
            // retry happens until clearCaches.
            ASSET_MAP_SCANNED.set(true);
        }
    }
    
    /**
     * Try to resolve a block name via matching against the full asset map.
     * 
     * Strategy:
     * 1. Look up the name directly in the scanned types
     * 2. Otherwise find block types that contain both the base name and the state part
     * 3. Return the ID of the shortest such name, if any
     * 
     * @param originalName The original block name we're trying to resolve
     * @param baseName The name without asterisk
     * @param baseNameWithoutState The name without state part
     * @param statePart The extracted state part (e.g., "Front")
     * @return The block ID, or -1 if no match found
     */
    private static int tryResolveViaAssetMapScan(
            @Nonnull String originalName,
            @Nonnull String baseName,
            @Nonnull String baseNameWithoutState,
            @Nullable String statePart) {
        
        // Blocks until the one-time scan has finished, so the reads below see the filled map
        // unless the scan failed.
        performAssetMapScan();
        
        // Try direct lookup in scanned types first
        Integer directMatch = ALL_BLOCK_TYPES.get(baseName);
        // An exact match on the asterisk-free name, state included, is taken before any fuzzy
        // matching.
        if (directMatch != null) {
            LOGGER.atInfo().log("Scan resolved (direct): '" + originalName + "' -> '" + baseName + "' (index " + directMatch + ")");
            return directMatch;
        }
        
        // No state part to match against
        if (statePart == null) {
            return -1;
        }
        
        // Fuzzy match: find entries that contain the base name AND the state part
        String bestMatch = null;
        int bestMatchId = -1;
        
        // Both tests are case-sensitive substring checks. Among matches the shortest id wins, and
        // ties keep whichever came first in ConcurrentHashMap iteration, whose order is not
        // defined. For base "Door" and state "Open", "Door_Open" beats "Door_Open_Left".
        for (Map.Entry<String, Integer> entry : ALL_BLOCK_TYPES.entrySet()) {
            String entryName = entry.getKey();
            
            // Must contain the base name pattern
            if (entryName.contains(baseNameWithoutState)) {
                // Must contain the state part
                if (entryName.contains(statePart)) {
                    // Prefer shorter names (less noise)
                    if (bestMatch == null || entryName.length() < bestMatch.length()) {
                        bestMatch = entryName;
                        bestMatchId = entry.getValue();
                    }
                }
            }
        }
        
        if (bestMatch != null) {
            LOGGER.atInfo().log("Scan resolved (fuzzy): '" + originalName + "' -> '" + bestMatch + "' (index " + bestMatchId + ")");
            return bestMatchId;
        }
        
        // Log what variants we DO have for this base type (for debugging)
        List<String> knownVariants = new ArrayList<>();
        // Builds a log message only, listing scanned ids that contain the base name other than the
        // base itself.
        for (var entry : ALL_BLOCK_TYPES.entrySet()) {
            if (entry.getKey().contains(baseNameWithoutState) && 
                !entry.getKey().equals(baseNameWithoutState)) {
                knownVariants.add(entry.getKey() + " (id=" + entry.getValue() + ")");
            }
        }
        if (!knownVariants.isEmpty()) {
            LOGGER.atWarning().log("State variant '" + statePart + "' not found for '" + 
                baseNameWithoutState + "'. Known variants: " + knownVariants);
        } else {
            LOGGER.atWarning().log("No state variants found in asset map for '" + baseNameWithoutState + "'");
        }
        
        // Returning -1 here makes resolveBlockId go on to the stateless fallback.
        return -1;
    }
    
    /**
     * Search all block types in the asset map for entries matching a keyword.
     * Useful for debugging and discovering naming conventions.
     * 
     * @param keyword The search keyword
     * @return List of matching block type IDs
     */
    @Nonnull
    public static List<String> searchAssetMap(@Nonnull String keyword) {
        performAssetMapScan();
        
        // Matching ignores case; results are formatted as "id (id=index)" and sorted as those
        // whole strings.
        String lowerKeyword = keyword.toLowerCase();
        List<String> results = new ArrayList<>();
        
        for (var entry : ALL_BLOCK_TYPES.entrySet()) {
            if (entry.getKey().toLowerCase().contains(lowerKeyword)) {
                results.add(entry.getKey() + " (id=" + entry.getValue() + ")");
            }
        }
        
        results.sort(String::compareTo);
        return results;
    }
    
    /**
     * Get the total number of scanned block types.
     * Triggers a scan if not yet performed.
     */
    public static int getScannedBlockTypeCount() {
        performAssetMapScan();
        // Counts distinct ids stored, not the found counter in the scan log, so duplicate ids and
        // entries without an id are not included.
        return ALL_BLOCK_TYPES.size();
    }
    
    /**
     * Strip state definitions from a block name to get the base block name.
     * 
     * Examples:
     * - "Wood_Oak_Planks_State_Definitions_Open" -> "Wood_Oak_Planks"
     * - "*Wood_Oak_Planks_State_Definitions_Open" -> "Wood_Oak_Planks"
     * - "Wood_Oak_Planks" -> "Wood_Oak_Planks"
     * 
     * @param name The block name with potential asterisk and state definitions
     * @return The clean base block name
     */
    @Nonnull
    public static String stripStateDefinitions(@Nonnull String name) {
        // Check cache
        String cached = STRIPPED_NAME_CACHE.get(name);
        // Results are cached per exact input, so "*X" and "X" take separate entries; the cache
        // only grows until clearCaches.
        if (cached != null) {
            return cached;
        }
        
        String result = name;
        
        // Remove leading asterisk
        if (result.startsWith("*")) {
            result = result.substring(1);
        }
        
        // Remove state definitions
        int stateIdx = result.indexOf(STATE_DEF_SUFFIX);
        // Cuts at the first occurrence of the marker; a marker at index 0 is left in place because
        // the index must be positive.
        if (stateIdx > 0) {
            result = result.substring(0, stateIdx);
        } else {
            stateIdx = result.indexOf(STATE_SUFFIX);
            if (stateIdx > 0) {
                result = result.substring(0, stateIdx);
            }
        }
        
        STRIPPED_NAME_CACHE.put(name, result);
        return result;
    }
    
    /**
     * Check if an actual item ID matches a requested base item ID,
     * accounting for state definitions and naming conventions.
     * 
     * @param actualItemId The item ID from the player's inventory
     * @param baseItemId The base block name requested (state-independent)
     * @return true if they match
     */
    public static boolean matchesBaseItemId(@Nonnull String actualItemId, @Nonnull String baseItemId) {
        // Direct match
        if (actualItemId.equals(baseItemId)) {
            return true;
        }
        
        // Try with Block_ prefix added to requested
        if (actualItemId.equals("Block_" + baseItemId)) {
            return true;
        }
        
        // Try with Block_ prefix added to actual
        if (("Block_" + actualItemId).equals(baseItemId)) {
            return true;
        }
        
        // Strip Block_ prefix from both
        String actualBase = actualItemId.startsWith("Block_") 
            ? actualItemId.substring(6) 
            : actualItemId;
        // substring(6) drops exactly the six characters of "Block_", and at most one such prefix
        // is removed from each side.
        String reqBase = baseItemId.startsWith("Block_") 
            ? baseItemId.substring(6) 
            : baseItemId;
        
        if (actualBase.equals(reqBase)) {
            return true;
        }
        
        // Strip all state definitions from both
        String actualNoState = stripStateDefinitions(actualBase);
        // Example: actual "Block_Door_State_Definitions_Open" and requested "Door" fail every
        // check above, but both strip to "Door" here, so they match.
        String reqNoState = stripStateDefinitions(reqBase);
        
        if (actualNoState.equals(reqNoState)) {
            return true;
        }
        
        // Handle case where requested has state but actual doesn't
        if (actualBase.equals(reqNoState)) {
            return true;
        }
        
        // Handle reverse case
        if (actualNoState.equals(reqBase)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Get a simplified block name for display purposes.
     * Removes asterisk, Block_ prefix and state definitions, converts underscores to spaces.
     * 
     * @param name The raw block name
     * @return A human-readable name
     */
    @Nonnull
    public static String simplifyBlockName(@Nonnull String name) {
        // Example: "*Block_Wood_Oak_Planks_State_Definitions_Open" becomes
        // "Block_Wood_Oak_Planks", then "Wood_Oak_Planks", then "Wood Oak Planks". The Block_ test
        // runs after stripping, so the prefix is removed only when at most one asterisk precedes
        // it.
        String simplified = stripStateDefinitions(name);
        
        // Remove Block_ prefix
        if (simplified.startsWith("Block_")) {
            simplified = simplified.substring(6);
        }
        
        // Convert underscores to spaces for readability
        simplified = simplified.replace("_", " ");
        
        return simplified;
    }
    
    /**
     * Clear all internal caches.
     */
    public static void clearCaches() {
        BLOCK_ID_CACHE.clear();
        STRIPPED_NAME_CACHE.clear();
        ALL_BLOCK_TYPES.clear();
        // Resetting the flag makes the next call that needs the scan rebuild ALL_BLOCK_TYPES from
        // the asset map.
        ASSET_MAP_SCANNED.set(false);
        LOGGER.atFine().log("BlockIdResolver caches cleared");
    }
    
    /**
     * Get the number of cached block ID lookups.
     */
    public static int getCacheSize() {
        // Counts cached misses (-1) as well as resolved names.
        return BLOCK_ID_CACHE.size();
    }
}
