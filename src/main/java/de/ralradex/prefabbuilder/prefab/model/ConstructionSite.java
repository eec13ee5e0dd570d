/*
 * Holds the changing state of one construction site: which prefab is built where, who owns it and
 * who may use it, which materials have been deposited, and how far the build has progressed.
 * Deposits are counted twice, per base requirement ID in depositedItems and per exact variant ID
 * in actualDepositedItems. actualItemsByBaseId links the two so withdrawItem can hand back the
 * variants that were actually put in, and all three are guarded by depositLock. Item replacements
 * feed into both deposit indexing and withdrawal through getEffectiveItemId. When loading from
 * storage, restoreDepositedItems must run before restoreActualDepositedItems, because the index is
 * rebuilt by matching each actual ID against the base IDs already restored. Access is checked by
 * username: the owner and accepted shared players pass, and pending invitations grant nothing.
 */
package de.ralradex.prefabbuilder.prefab.model;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Represents an active construction site in the world.
 */
public class ConstructionSite {

    /**
     * Identifier of the site: generated randomly by the short constructor, or supplied when a
     * stored site is recreated.
     */
    private final UUID siteId;
    private PlayerRef owner; // Can be null
    /**
     * Kept separately from owner so that ownership, invitation and access checks work by name even
     * while owner is null.
     */
    private final String ownerUsername; // The owner's username
    private final PrefabDefinition prefab;
    /**
     * The origin coordinates can change after creation through their setters, while prefab and
     * worldName are fixed for the site's lifetime.
     */
    private double originX;
    private double originY;
    private double originZ;
    private final String worldName;

    /**
     * Entity reference linked to the site; it stays null until setContainerRef is called.
     */
    private Ref<EntityStore> containerRef;
    // Base item ID -> quantity deposited
    private final Map<String, Integer> depositedItems;
    // Actual item ID (with state definitions) -> quantity deposited
    // State definitions: _State_Definitions_Cracks_1_2, _State_Definitions_Cracks_1_3, etc.
    private final Map<String, Integer> actualDepositedItems;
    // Lock object for thread-safe deposit operations
    private final Object depositLock = new Object();

    // Index: baseItemId -> Set of actual item IDs that match
    // This allows quick lookup in withdrawItem() to find matching items in actualDepositedItems
    // (e.g., "Rubble_Stone" -> {"Rubble_Stone", "Rubble_Stone_State_Definitions_Cracks_1_2", ...})
    private final Map<String, Set<String>> actualItemsByBaseId = new HashMap<>();
    
    // Shared players - usernames of players who have been given access to this construction site
    private final Set<String> sharedPlayerUsernames = new HashSet<>();
    
    // Pending invitations - usernames waiting for player to accept
    private final Set<String> pendingInvitations = new HashSet<>();
    
    // Item replacements: originalItemId -> replacementItemId
    // getEffectiveItemId returns the replacement when one is set
    private final Map<String, String> itemReplacements;
    
    // Ignored items: itemIds that don't count towards the required items
    private final Set<String> ignoredItems;
    
    // Pinned items
    private final Set<String> pinnedItems;
    
    /**
     * Count of placed blocks; getProgress divides it by the prefab's total, and marking a
     * self-build block can only raise it.
     */
    private int blocksPlaced;
    private boolean building;
    private boolean completed;
    /**
     * Cached result of hasAllRequiredItems. Within this class only withdrawItem recomputes it and
     * only clearDepositedItems resets it, so deposits leave it unchanged until a caller sets it.
     */
    private boolean allItemsDeposited;
    /**
     * Handle of the scheduled build job, read by cancel; null until setBuildTask is called.
     */
    private ScheduledFuture<?> buildTask;
    private UUID hologramUuid;
    
    // Rotation around Y axis
    private int rotationY;
    
    // Mirrored
    private boolean mirrored = false;
    
    // Hologram visibility
    private boolean hologramVisible = false;
    
    // Self-build mode: tracks blocks completed by the owner
    private final Set<Vector3i> selfBuildCompletedBlocks = ConcurrentHashMap.newKeySet();
    
    // Shared-build mode: tracks the currently active layer/block filter for shared players
    private int currentSharedLayer = -1;
    private String currentSharedBlockFilter = null;
    
    // Owner preview mode: when owner has opened the prefab overview
    private boolean ownerPreviewActive = false;
    
    // Owner self-build mode: when owner is in self-build placement mode
    private boolean ownerSelfBuildActive = false;
    
    // Air-blocks build mode: whether AIR blocks are placed; false by default
    private boolean placeAirBlocks = false;

    /**
     * Delegates with a fresh random site ID; the owner reference is required here, while the other
     * constructor also accepts null.
     */
    public ConstructionSite(@Nonnull PlayerRef owner, @Nonnull String ownerUsername, @Nonnull PrefabDefinition prefab,
                            double originX, double originY, double originZ, @Nonnull String worldName) {
        this(UUID.randomUUID(), owner, ownerUsername, prefab, originX, originY, originZ, worldName);
    }
    
    // Constructor with an explicit site id (can have null owner)
    public ConstructionSite(@Nonnull UUID siteId, @Nullable PlayerRef owner, @Nonnull String ownerUsername, 
                            @Nonnull PrefabDefinition prefab, double originX, double originY, double originZ,
                            @Nonnull String worldName) {
        this.siteId = siteId;
        this.owner = owner;
        this.ownerUsername = ownerUsername;
        this.prefab = prefab;
        this.originX = originX;
        this.originY = originY;
        this.originZ = originZ;
        this.worldName = worldName;
        // Every collection starts empty, the counters start at zero and the flags start false, so
        // a new site has nothing deposited and no progress.
        this.depositedItems = new HashMap<>();
        this.actualDepositedItems = new HashMap<>();
        this.itemReplacements = new HashMap<>();
        this.ignoredItems = new HashSet<>();
        this.pinnedItems = new HashSet<>();
        this.blocksPlaced = 0;
        this.building = false;
        this.completed = false;
        this.allItemsDeposited = false;
        this.rotationY = 0;
    }

    @Nonnull
    public UUID getSiteId() { return siteId; }

    @Nullable
    public PlayerRef getOwner() { return owner; }
    
    /**
     * The owner reference can be cleared or replaced while ownerUsername stays fixed, so who
     * counts as owner never changes through this setter.
     */
    public void setOwner(@Nullable PlayerRef owner) { this.owner = owner; }
    
    @Nonnull
    public String getOwnerUsername() { return ownerUsername; }

    @Nonnull
    public PrefabDefinition getPrefab() { return prefab; }

    public double getOriginX() { return originX; }
    /**
     * Moving the origin does not touch deposits or placed-block counts.
     */
    public void setOriginX(double originX) { this.originX = originX; }
    
    public double getOriginY() { return originY; }
    public void setOriginY(double originY) { this.originY = originY; }
    
    public double getOriginZ() { return originZ; }
    public void setOriginZ(double originZ) { this.originZ = originZ; }
    
    @Nonnull
    public String getWorldName() { return worldName; }

    @Nullable
    public Ref<EntityStore> getContainerRef() { return containerRef; }
    public void setContainerRef(@Nullable Ref<EntityStore> containerRef) { this.containerRef = containerRef; }

    /**
     * Returns the live map, unlike the unmodifiable views returned for replacements and player
     * sets, so edits made through it change the counts directly.
     */
    @Nonnull
    public Map<String, Integer> getDepositedItems() { return depositedItems; }
    
    @Nonnull
    public Map<String, Integer> getActualDepositedItems() { return actualDepositedItems; }

    public void depositItem(@Nonnull String itemId, int quantity) {
        // Only the base count grows and no variant is recorded, so a later withdrawItem returns
        // this quantity under the effective ID through its fallback path.
        synchronized (depositLock) {
            depositedItems.merge(itemId, quantity, Integer::sum);
        }
    }
    
    /**
     * Deposits an item with both its base requirement ID and its actual item ID.
     * This allows tracking the exact item variant deposited.
     * The index actualItemsByBaseId is automatically updated for fast lookup during withdrawal.
     * 
     * @param baseItemId The base item ID from requirement (e.g., "Rubble_Stone")
     * @param actualItemId The actual item ID deposited (e.g., "Rubble_Stone_State_Definitions_Cracks_1_2")
     * @param quantity The quantity deposited
     */
    public void depositItemWithActual(@Nonnull String baseItemId, @Nonnull String actualItemId, int quantity) {
        synchronized (depositLock) {
            // Both counters grow by the same amount: the base map drives requirement checks and
            // the actual map remembers the variant. For example, depositing 3 of
            // "Rubble_Stone_State_Definitions_Cracks_1_2" against "Rubble_Stone" adds 3 to each
            // map.
            depositedItems.merge(baseItemId, quantity, Integer::sum);
            actualDepositedItems.merge(actualItemId, quantity, Integer::sum);
            // Update index for fast lookup during withdrawal
            String effectiveItemId = getEffectiveItemId(baseItemId);
            
            // Index by the specific baseItemId used
            actualItemsByBaseId.computeIfAbsent(baseItemId, k -> new HashSet<>()).add(actualItemId);
            // Also index by effective ID if it's different
            if (!effectiveItemId.equals(baseItemId)) {
                // Indexing under the replacement ID too lets a withdrawal find this variant from
                // either ID; the index holds sets, so repeated deposits of the same variant add no
                // duplicates.
                actualItemsByBaseId.computeIfAbsent(effectiveItemId, k -> new HashSet<>()).add(actualItemId);
            }
        }
    }
    
    public int getDepositedQuantity(@Nonnull String itemId) {
        // Reads under the lock, which is reentrant, so hasAllRequiredItems can call this from
        // inside withdrawItem's synchronized block without blocking.
        synchronized (depositLock) {
            return depositedItems.getOrDefault(itemId, 0);
        }
    }
    
    /**
     * Clears all deposited items for this construction site.
     */
    public void clearDepositedItems() {
        synchronized (depositLock) {
            // All three structures are cleared together so the index never points at variants that
            // have no count, and the cached completion flag drops with them.
            depositedItems.clear();
            actualDepositedItems.clear();
            actualItemsByBaseId.clear();
            allItemsDeposited = false;
        }
    }
    
    /**
     * Checks if there are any deposited items.
     * @return true if there are items deposited
     */
    public boolean hasDepositedItems() {
        synchronized (depositLock) {
            // Both maps are checked because the restore methods can fill either one on its own.
            return !depositedItems.isEmpty() || !actualDepositedItems.isEmpty();
        }
    }
    
    /**
     * Gets the actual items to return to a player when withdrawing.
     * Returns the actual item quantities that were deposited.
     * @param baseItemId The base item ID requested
     * @return Map of actual item IDs to quantities that should be returned
     */
    @Nonnull
    public Map<String, Integer> withdrawItem(@Nonnull String baseItemId) {
        // Always returns the full deposited quantity of the base ID, never part of it, split
        // across recorded variants plus any fallback, and then removes the base entry.
        synchronized (depositLock) {
            Map<String, Integer> toReturn = new HashMap<>();
            
            // Get how many of this base item were deposited
            int depositedQty = depositedItems.getOrDefault(baseItemId, 0);
            // A missing or non-positive count returns an empty map and leaves every structure
            // unchanged, including allItemsDeposited.
            if (depositedQty <= 0) {
                return toReturn; // Nothing to withdraw
            }
            
            // Resolve effective ID in case a replacement is set
            String effectiveItemId = getEffectiveItemId(baseItemId);
            
            // Find actual items that match this base item
            int remainingToWithdraw = depositedQty;
            
            // Candidates from both index keys are merged into one set, so a variant indexed under
            // the base ID and the replacement ID is drawn from only once.
            Set<String> candidateKeys = new HashSet<>();
            // 1. Get specific keys from index for baseItemId
            Set<String> indexedKeys = actualItemsByBaseId.get(baseItemId);
            if (indexedKeys != null) {
                candidateKeys.addAll(indexedKeys);
            }
            // 2. Get specific keys from index for effective ID (if different)
            if (!effectiveItemId.equals(baseItemId)) {
                Set<String> effectiveKeys = actualItemsByBaseId.get(effectiveItemId);
                if (effectiveKeys != null) {
                    candidateKeys.addAll(effectiveKeys);
                }
            }
            
            // 3. Process candidates
            for (String actualKey : candidateKeys) {
                // candidateKeys is a HashSet, so when several variants qualify, the order in which
                // they are drawn down is unspecified.
                if (remainingToWithdraw <= 0) break;
                
                int availableQty = actualDepositedItems.getOrDefault(actualKey, 0);
                if (availableQty <= 0) continue;
                
                // Withdraw what we can from this item
                int toWithdraw = Math.min(availableQty, remainingToWithdraw);
                // Each variant gives up at most what is still owed; with 5 owed and a variant
                // holding 3, all 3 are taken and 2 remain owed.
                toReturn.merge(actualKey, toWithdraw, Integer::sum);
                
                // Update the pool
                int remaining = availableQty - toWithdraw;
                if (remaining <= 0) {
                    // A used-up variant leaves both the count map and the index, under the base ID
                    // and the effective ID.
                    actualDepositedItems.remove(actualKey);
                    // Remove entry from index maps
                    removeFromIndex(actualKey, baseItemId, effectiveItemId);
                } else {
                    // A partly used variant keeps its remainder and stays indexed for a later
                    // withdrawal.
                    actualDepositedItems.put(actualKey, remaining);
                }
                
                remainingToWithdraw -= toWithdraw;
            }
            
            // If there's still quantity remaining to withdraw, return it under the effective item ID
            if (remainingToWithdraw > 0) {
                // Strip a leading "*" marker
                String fallbackItemId = effectiveItemId;
                // Whatever the variants could not cover, such as counts from depositItem with no
                // recorded variant, is returned under the effective ID without its leading "*".
                // For example, "*Rubble_Stone" still owing 2 yields {"Rubble_Stone": 2}.
                if (fallbackItemId.startsWith("*")) {
                    fallbackItemId = fallbackItemId.substring(1);
                }
                // After this merge the base entry is dropped in full and allItemsDeposited is
                // recomputed, so withdrawing a non-ignored item whose requirement is above zero
                // sets the flag false.
                toReturn.merge(fallbackItemId, remainingToWithdraw, Integer::sum);
            }
            
            // Clear the base item entry
            depositedItems.remove(baseItemId);

            // Update allItemsDeposited status
            allItemsDeposited = hasAllRequiredItems();
            
            return toReturn;
        }
    }
    
    /**
     * Helper to remove specific item entry from the index.
     * Must be called within synchronized block.
     */
    private void removeFromIndex(@Nonnull String actualKey, @Nonnull String baseItemId, @Nonnull String effectiveItemId) {
        // Removes the variant from the set under the base ID and, when it differs, the effective
        // ID, and drops any set left empty so the index keeps no empty entries.
        Set<String> baseSet = actualItemsByBaseId.get(baseItemId);
        if (baseSet != null) {
            baseSet.remove(actualKey);
            if (baseSet.isEmpty()) {
                actualItemsByBaseId.remove(baseItemId);
            }
        }
        if (!effectiveItemId.equals(baseItemId)) {
            Set<String> effectiveSet = actualItemsByBaseId.get(effectiveItemId);
            if (effectiveSet != null) {
                effectiveSet.remove(actualKey);
                if (effectiveSet.isEmpty()) {
                    actualItemsByBaseId.remove(effectiveItemId);
                }
            }
        }
    }
    
    /**
     * Checks if an actual item ID matches a base item ID.
     */
    private boolean matchesBaseItemId(@Nonnull String actualItemId, @Nonnull String baseItemId) {
        // Exact match
        if (actualItemId.equals(baseItemId)) return true;
        
        // Check match with "Block_" prefix on either side
        if (actualItemId.equals("Block_" + baseItemId)) return true;
        // Used only by restoreActualDepositedItems to rebuild the index. The checks run from
        // strictest to loosest (exact, a "Block_" prefix on one side, prefixes removed, state
        // suffixes removed), and any single hit counts as a match.
        if (("Block_" + actualItemId).equals(baseItemId)) return true;
        
        // Strip "Block_" prefix from both and compare
        String actualBase = actualItemId.startsWith("Block_") ? actualItemId.substring(6) : actualItemId;
        // Both sides lose a leading "Block_", which is six characters, so a prefixed ID and an
        // unprefixed ID compare equal.
        String reqBase = baseItemId.startsWith("Block_") ? baseItemId.substring(6) : baseItemId;
        
        if (actualBase.equals(reqBase)) return true;
        
        // Strip state definitions and compare (internal logic)
        String actualNoState = stripStateDefinitionsInternal(actualBase);
        // After removing "*" and state suffixes, variants of one block match; for example,
        // "Block_Rubble_Stone_State_Definitions_Cracks_1_2" against "Rubble_Stone" reduces to
        // "Rubble_Stone" on both sides.
        String reqNoState = stripStateDefinitionsInternal(reqBase);
        
        if (actualNoState.equals(reqNoState)) return true;
        
        // Check if actual with state matches base
        if (actualBase.equals(reqNoState)) return true;
        if (actualNoState.equals(reqBase)) return true;
        
        return false;
    }
    
    /**
     * Internal helper to strip state definitions for matching.
     */
    @Nonnull
    private String stripStateDefinitionsInternal(@Nonnull String itemName) {
        String result = itemName;
        
        // Remove leading * if present
        if (result.startsWith("*")) {
            // A leading "*" is removed first, so "*Rubble_Stone" and "Rubble_Stone" strip to the
            // same value.
            result = result.substring(1);
        }
        
        // Strip _State_Definitions_* suffix
        int stateIdx = result.indexOf("_State_Definitions_");
        // The test is > 0 rather than >= 0, so a name that begins with the marker is kept whole
        // instead of being cut to an empty string.
        if (stateIdx > 0) {
            return result.substring(0, stateIdx);
        }
        
        // Also handle _State_x_y_z pattern
        stateIdx = result.indexOf("_State_");
        // The longer "_State_Definitions_" marker is tried first, and both cuts happen at the
        // first occurrence; for example, "Rubble_Stone_State_1_2" becomes "Rubble_Stone".
        if (stateIdx > 0) {
            return result.substring(0, stateIdx);
        }
        
        // A name without either marker comes back unchanged except for the removed "*".
        return result;
    }
    
    // ==================== Item Replacement System ====================
    
    /**
     * Sets a replacement item for a required item.
     */
    public void setItemReplacement(@Nonnull String originalItemId, @Nonnull String replacementItemId) {
        // One replacement per original ID: a later call for the same ID overwrites the earlier
        // one.
        itemReplacements.put(originalItemId, replacementItemId);
    }
    
    /**
     * Removes a replacement for an item.
     */
    public void removeItemReplacement(@Nonnull String originalItemId) {
        itemReplacements.remove(originalItemId);
    }
    
    /**
     * Gets the effective item ID to use when building.
     * Checks for item replacements first, then falls back to the original.
     * For items with state definitions, this strips the state suffix
     * to check if the base item has a replacement.
     * @param originalItemId The item ID required by the prefab (may include state suffix)
     * @return The item ID to actually use
     */
    @Nonnull
    public String getEffectiveItemId(@Nonnull String originalItemId) {
        // First try exact match
        String replacement = itemReplacements.get(originalItemId);
        // An exact entry takes priority over one found after stripping the state suffix.
        if (replacement != null) {
            return replacement;
        }
        
        // If no exact match, try stripping state definitions
        String stripped = stripStateDefinitionsInternal(originalItemId);
        // The stripped lookup is tried only when stripping changed the ID, so plain IDs are looked
        // up once.
        if (!stripped.equals(originalItemId)) {
            replacement = itemReplacements.get(stripped);
            if (replacement != null) {
                // Return the replacement with the same state suffix, which follows the base name
                // (after a leading "*", which stripping removed)
                String stateSuffix = originalItemId.substring(
                        originalItemId.indexOf(stripped) + stripped.length());
                // Keeps the variant's suffix on the replacement: with "Rubble_Stone" mapped to
                // "Cobble", "Rubble_Stone_State_Definitions_Cracks_1_2" becomes
                // "Cobble_State_Definitions_Cracks_1_2".
                return replacement + stateSuffix;
            }
        }
        
        return originalItemId;
    }
    
    /**
     * Checks if a replacement exists for the given item.
     */
    public boolean hasReplacement(@Nonnull String originalItemId) {
        // Checks exact keys only, unlike getEffectiveItemId, so a state variant whose base has a
        // replacement still returns false here.
        return itemReplacements.containsKey(originalItemId);
    }
    
    /**
     * Gets the replacement item ID for the given original.
     * @return The replacement item ID, or null if no replacement exists.
     */
    @Nullable
    public String getReplacementItemId(@Nonnull String originalItemId) {
        // Also exact-key only: no state stripping and no suffix is added back.
        return itemReplacements.get(originalItemId);
    }
    
    /**
     * Gets the item replacements map.
     */
    @Nonnull
    public Map<String, String> getItemReplacements() {
        // Callers get a read-only view that still reflects later changes to the replacements.
        return Collections.unmodifiableMap(itemReplacements);
    }
    
    /**
     * Restores item replacements from storage.
     */
    public void restoreItemReplacements(@Nonnull Map<String, String> replacements) {
        // Clearing first makes the stored map replace the current entries rather than add to them.
        itemReplacements.clear();
        itemReplacements.putAll(replacements);
    }
    
    // ==================== Ignore Items System ====================
    
    /**
     * Marks an item as ignored. Ignored items don't count towards the material requirement.
     * @param itemId The item ID to ignore
     */
    public void ignoreItem(@Nonnull String itemId) {
        // hasAllRequiredItems looks this set up with the prefab's exact required-item key, so only
        // an identical ID skips that requirement.
        ignoredItems.add(itemId);
    }
    
    /**
     * Removes the ignore status from an item.
     * @param itemId The item ID to un-ignore
     */
    public void unignoreItem(@Nonnull String itemId) {
        ignoredItems.remove(itemId);
    }
    
    /**
     * Checks if an item is ignored.
     * @param itemId The item ID to check
     * @return true if the item is ignored
     */
    public boolean isItemIgnored(@Nonnull String itemId) {
        return ignoredItems.contains(itemId);
    }
    
    /**
     * Gets a snapshot of all ignored items.
     * @return Unmodifiable set of ignored item IDs
     */
    @Nonnull
    public Set<String> getIgnoredItems() {
        // Read-only view backed by the live set.
        return Collections.unmodifiableSet(ignoredItems);
    }
    
    // ==================== Pinned Items System ====================
    
    /**
     * Pins an item.
     * @param itemId The item ID to pin
     */
    public void pinItem(@Nonnull String itemId) {
        // Pins only mark items; nothing else in this class reads the pinned set.
        pinnedItems.add(itemId);
    }
    
    /**
     * Removes the pin status from an item.
     * @param itemId The item ID to unpin
     */
    public void unpinItem(@Nonnull String itemId) {
        pinnedItems.remove(itemId);
    }
    
    /**
     * Checks if an item is pinned.
     * @param itemId The item ID to check
     * @return true if the item is pinned
     */
    public boolean isItemPinned(@Nonnull String itemId) {
        return pinnedItems.contains(itemId);
    }
    
    /**
     * Gets a snapshot of all pinned items.
     * @return Unmodifiable set of pinned item IDs
     */
    @Nonnull
    public Set<String> getPinnedItems() {
        return Collections.unmodifiableSet(pinnedItems);
    }

    public int getBlocksPlaced() { return blocksPlaced; }
    public void setBlocksPlaced(int blocksPlaced) { this.blocksPlaced = blocksPlaced; }
    
    public void incrementBlocksPlaced() { this.blocksPlaced++; }

    // For restoring deposited items from storage
    public void restoreDepositedItems(@Nonnull Map<String, Integer> items) {
        // Must run before restoreActualDepositedItems, whose index rebuild matches against these
        // base keys; it does not touch the variant map or the index itself.
        depositedItems.clear();
        depositedItems.putAll(items);
    }
    
    /**
     * Restores actual deposited items from storage.
     * Also rebuilds the actualItemsByBaseId index for fast lookup.
     * @param items Map of actual item IDs to quantities
     */
    public void restoreActualDepositedItems(@Nonnull Map<String, Integer> items) {
        // The index is rebuilt by testing every actual ID against every base ID, so an actual ID
        // that matches several base IDs is indexed under each of them.
        synchronized (depositLock) {
            actualDepositedItems.clear();
            actualItemsByBaseId.clear();
            actualDepositedItems.putAll(items);
            
            // Rebuild the index from restored items
            for (String actualKey : items.keySet()) {
                for (String baseKey : depositedItems.keySet()) {
                    // For example, an actual "Block_Rubble_Stone_State_Definitions_Cracks_1_2"
                    // with a base key "Rubble_Stone" is indexed under "Rubble_Stone".
                    if (matchesBaseItemId(actualKey, baseKey)) {
                        actualItemsByBaseId.computeIfAbsent(baseKey, k -> new HashSet<>()).add(actualKey);
                        // Uses the replacements in place at this moment, so
                        // restoreItemReplacements should run first if replacement IDs are to be
                        // indexed.
                        String effectiveId = getEffectiveItemId(baseKey);
                        if (!effectiveId.equals(baseKey)) {
                            actualItemsByBaseId.computeIfAbsent(effectiveId, k -> new HashSet<>()).add(actualKey);
                        }
                    }
                }
            }
        }
    }
    
    // For restoring ignored items from storage
    public void restoreIgnoredItems(@Nonnull Set<String> items) {
        // Replaces the whole set; IDs no longer listed stop being ignored.
        ignoredItems.clear();
        ignoredItems.addAll(items);
    }
    
    // For restoring pinned items from storage
    public void restorePinnedItems(@Nonnull Set<String> items) {
        pinnedItems.clear();
        pinnedItems.addAll(items);
    }

    public boolean isBuilding() { return building; }
    public void setBuilding(boolean building) { this.building = building; }

    public boolean isCompleted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }

    public boolean isAllItemsDeposited() { return allItemsDeposited; }
    public void setAllItemsDeposited(boolean allItemsDeposited) { this.allItemsDeposited = allItemsDeposited; }

    @Nullable
    public ScheduledFuture<?> getBuildTask() { return buildTask; }
    public void setBuildTask(@Nullable ScheduledFuture<?> buildTask) { this.buildTask = buildTask; }

    @Nullable
    public UUID getHologramUuid() { return hologramUuid; }
    public void setHologramUuid(@Nullable UUID hologramUuid) { this.hologramUuid = hologramUuid; }
    
    public int getRotationY() { return rotationY; }
    public void setRotationY(int rotationY) { this.rotationY = rotationY; }
    
    public boolean isMirrored() { return mirrored; }
    public void setMirrored(boolean mirrored) { this.mirrored = mirrored; }
    
    public boolean isHologramVisible() { return hologramVisible; }
    public void setHologramVisible(boolean hologramVisible) { this.hologramVisible = hologramVisible; }

    /**
     * Checks if all required items have been deposited.
     * Ignored items are skipped (their counts don't matter).
     */
    public boolean hasAllRequiredItems() {
        // Walks the prefab's required map; a requirement is met when the deposited base count is
        // at least the required value, so 64 required with 70 deposited passes.
        for (Map.Entry<String, Integer> entry : prefab.getRequiredItems().entrySet()) {
            String itemId = entry.getKey();
            // Skip ignored items - they count as having all required
            if (isItemIgnored(itemId)) {
                continue;
            }
            // Deposits of items that are not in the required map never affect the result, and a
            // missing deposit counts as 0.
            if (getDepositedQuantity(itemId) < entry.getValue()) {
                return false;
            }
        }
        return true;
    }

    public double getProgress() {
        // A prefab with no blocks counts as fully built, which also avoids dividing by zero;
        // otherwise 25 placed of 100 gives 0.25.
        if (prefab.getTotalBlocks() == 0) return 1.0;
        return (double) blocksPlaced / prefab.getTotalBlocks();
    }

    public void cancel() {
        // cancel(false) lets a run that has already started finish without interruption; building
        // is cleared in every case, even when no task was set.
        if (buildTask != null && !buildTask.isDone()) {
            buildTask.cancel(false);
        }
        building = false;
    }
    
    // ==================== Invitation System ====================
    
    /**
     * Invites a player to this construction site.
     * The player must accept the invitation to gain access.
     * @param playerUsername The username of the player to invite
     */
    public void invitePlayer(@Nonnull String playerUsername) {
        // Don't invite the owner or already shared players
        if (playerUsername.equals(ownerUsername) || sharedPlayerUsernames.contains(playerUsername)) {
            // Names of the owner or of players already shared are ignored, and a repeated
            // invitation collapses in the set.
            return;
        }
        pendingInvitations.add(playerUsername);
    }
    
    /**
     * Accepts a pending invitation.
     * Moves the username from pending to shared players.
     * @param playerUsername The username accepting the invitation
     * @return true if the invitation was accepted, false if no invitation was pending
     */
    public boolean acceptInvitation(@Nonnull String playerUsername) {
        // Only a pending name can be accepted; otherwise remove returns false and nothing changes.
        if (pendingInvitations.remove(playerUsername)) {
            sharedPlayerUsernames.add(playerUsername);
            return true;
        }
        return false;
    }
    
    /**
     * Declines a pending invitation.
     * @param playerUsername The username declining the invitation
     * @return true if the invitation was declined, false if no invitation was pending
     */
    public boolean declineInvitation(@Nonnull String playerUsername) {
        return pendingInvitations.remove(playerUsername);
    }
    
    /**
     * Checks if a player has a pending invitation.
     * @param playerUsername The username to check
     * @return true if the player has a pending invitation
     */
    public boolean hasPendingInvitation(@Nonnull String playerUsername) {
        return pendingInvitations.contains(playerUsername);
    }
    
    /**
     * Gets all pending invitation usernames.
     * @return Unmodifiable set of pending invitation usernames
     */
    @Nonnull
    public Set<String> getPendingInvitations() {
        return Collections.unmodifiableSet(pendingInvitations);
    }
    
    /**
     * Adds a player to the shared players list (directly, without invitation).
     * @param playerUsername The username to share with
     */
    public void addSharedPlayer(@Nonnull String playerUsername) {
        if (!playerUsername.equals(ownerUsername)) {
            // Removing any pending invitation keeps a name from being both pending and shared; the
            // owner's name is never added.
            pendingInvitations.remove(playerUsername);
            sharedPlayerUsernames.add(playerUsername);
        }
    }
    
    /**
     * Removes a player from the shared players list.
     * @param playerUsername The username to remove
     * @return true if the player was in the shared list
     */
    public boolean removeSharedPlayer(@Nonnull String playerUsername) {
        // Any pending invitation is withdrawn as well, but the result reports only whether the
        // name was shared.
        pendingInvitations.remove(playerUsername);
        return sharedPlayerUsernames.remove(playerUsername);
    }
    
    /**
     * Checks if a player is shared with.
     * @param playerUsername The username to check
     * @return true if the player is shared with
     */
    public boolean isSharedWith(@Nonnull String playerUsername) {
        return sharedPlayerUsernames.contains(playerUsername);
    }
    
    /**
     * Gets all shared player usernames.
     * @return Unmodifiable set of shared player usernames
     */
    @Nonnull
    public Set<String> getSharedPlayerUsernames() {
        return Collections.unmodifiableSet(sharedPlayerUsernames);
    }
    
    /**
     * Checks if a player can access this construction site.
     * Both owner and shared players can access.
     * Pending invitations do NOT grant access until accepted.
     * @param playerUsername The username to check
     * @return true if the player can access
     */
    public boolean canAccess(@Nonnull String playerUsername) {
        // Names are compared with String.equals, so the match is exact and case-sensitive.
        return ownerUsername.equals(playerUsername) || sharedPlayerUsernames.contains(playerUsername);
    }
    
    /**
     * Checks if a player can manage this construction site.
     * Both owner and shared players can manage.
     * @param playerUsername The username to check
     * @return true if the player can manage
     */
    public boolean canManage(@Nonnull String playerUsername) {
        // Delegates entirely, so any change to canAccess changes management rights too.
        return canAccess(playerUsername);
    }
    
    /**
     * Restores shared players from storage.
     * @param usernames Set of usernames to restore as shared players
     */
    public void restoreSharedPlayers(@Nonnull Set<String> usernames) {
        // Unlike addSharedPlayer, this restore neither excludes the owner's name nor clears
        // matching pending invitations.
        sharedPlayerUsernames.clear();
        sharedPlayerUsernames.addAll(usernames);
    }
    
    /**
     * Restores pending invitations from storage.
     * @param usernames Set of usernames to restore as pending invitations
     */
    public void restorePendingInvitations(@Nonnull Set<String> usernames) {
        pendingInvitations.clear();
        pendingInvitations.addAll(usernames);
    }
    
    // ==================== Self-Build Mode ====================
    
    /**
     * Marks a block as completed in self-build mode by the owner.
     * @param pos The block position
     */
    public void markSelfBuildBlockCompleted(@Nonnull Vector3i pos) {
        // Set membership compares coordinates, so marking one position twice counts once.
        // blocksPlaced is raised to the set size but never lowered: with 10 already placed and 3
        // marked, it stays 10.
        selfBuildCompletedBlocks.add(pos);
        // Also update the main blocksPlaced count
        blocksPlaced = Math.max(blocksPlaced, selfBuildCompletedBlocks.size());
    }
    
    /**
     * Checks if a block has been completed in self-build mode.
     * @param pos The block position
     * @return true if the block is completed
     */
    public boolean isSelfBuildBlockCompleted(@Nonnull Vector3i pos) {
        return selfBuildCompletedBlocks.contains(pos);
    }
    
    /**
     * Gets the set of completed self-build blocks.
     * @return Unmodifiable set of completed block positions
     */
    @Nonnull
    public Set<Vector3i> getSelfBuildCompletedBlocks() {
        // Read-only view backed by the concurrent set, so it reflects later marks.
        return Collections.unmodifiableSet(selfBuildCompletedBlocks);
    }
    
    /**
     * Clears all self-build completed blocks.
     */
    public void clearSelfBuildCompletedBlocks() {
        // Clearing leaves blocksPlaced as it is.
        selfBuildCompletedBlocks.clear();
    }
    
    /**
     * Gets the count of self-build completed blocks.
     * @return Number of blocks completed in self-build mode
     */
    public int getSelfBuildCompletedCount() {
        return selfBuildCompletedBlocks.size();
    }
    
    /**
     * Gets the current shared-build layer.
     * Returns -1 if no shared layer is active.
     * @return The shared layer, or -1
     */
    public int getSharedLayer() {
        return currentSharedLayer;
    }
    
    /**
     * Sets the current shared-build layer.
     * @param layer The layer
     */
    public void setSharedLayer(int layer) {
        // -1 is the value for no active layer, so callers should use it to switch the layer off.
        this.currentSharedLayer = layer;
    }
    
    /**
     * Gets the current shared-build block filter.
     * @return The block filter, or null if not active
     */
    @Nullable
    public String getSharedBlockFilter() {
        return currentSharedBlockFilter;
    }
    
    /**
     * Sets the current shared-build block filter.
     * @param filter The block filter string
     */
    public void setSharedBlockFilter(@Nullable String filter) {
        this.currentSharedBlockFilter = filter;
    }
    
    /**
     * Checks if the owner preview mode is active.
     * @return true if owner preview is active
     */
    public boolean isOwnerPreviewActive() {
        return ownerPreviewActive;
    }
    
    /**
     * Sets the owner preview mode active state.
     * @param active Whether owner preview is active
     */
    public void setOwnerPreviewActive(boolean active) {
        this.ownerPreviewActive = active;
    }
    
    /**
     * Checks if owner self-build mode is active.
     * @return true if owner self-build is active
     */
    public boolean isOwnerSelfBuildActive() {
        return ownerSelfBuildActive;
    }
    
    /**
     * Sets the owner self-build mode active state.
     * @param active Whether owner self-build is active
     */
    public void setOwnerSelfBuildActive(boolean active) {
        this.ownerSelfBuildActive = active;
    }

    /**
     * Returns true if AIR blocks should be placed during build.
     * Defaults to false.
     */
    public boolean isPlaceAirBlocks() {
        return placeAirBlocks;
    }

    public void setPlaceAirBlocks(boolean placeAirBlocks) {
        this.placeAirBlocks = placeAirBlocks;
    }

    /**
     * Restores self-build completed blocks from storage.
     * @param blocks Set of block positions to restore
     */
    public void restoreSelfBuildCompletedBlocks(@Nonnull Set<Vector3i> blocks) {
        selfBuildCompletedBlocks.clear();
        // Unlike markSelfBuildBlockCompleted, restoring leaves blocksPlaced unchanged.
        selfBuildCompletedBlocks.addAll(blocks);
    }
    
    @Override
    public String toString() {
        // Progress appears as placed over the prefab total, for example "blocksPlaced=12/40".
        return "ConstructionSite{" +
                "siteId=" + siteId +
                ", prefab='" + prefab.getName() + '\'' +
                ", blocksPlaced=" + blocksPlaced + "/" + prefab.getTotalBlocks() +
                ", building=" + building +
                '}';
    }
}
