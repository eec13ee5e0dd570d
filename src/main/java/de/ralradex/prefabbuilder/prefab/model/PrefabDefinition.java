/*
 * Holds one parsed prefab as an immutable value: its name, anchor, version, build delay and block
 * list, which the constructor copies and sorts once. The constructor also counts how many of each
 * base block type must be placed. That count skips filler, air and empty entries and folds state
 * variants into their base id. The item, summary, unique-type and difficulty queries read that
 * count. The bounding-box and size queries instead scan the full block list on every call, filler
 * and air included.
 */
package de.ralradex.prefabbuilder.prefab.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;

public class PrefabDefinition {

	private final String name;
	private final String fileName;
	private final int version;
	private final int anchorX;
	private final int anchorY;
	private final int anchorZ;
	/**
	 * Sorted and unmodifiable, and it includes filler, air and empty entries, so its size can
	 * exceed getTotalBlocks().
	 */
	private final List<BlockPlacement> blocks;
	/**
	 * Maps each base block id to its number of placements, and is fixed at construction, so its
	 * values always sum to getTotalBlocks().
	 */
	private final Map<String, Integer> requiredItems;
	private final long buildDelayMillis;

	public PrefabDefinition(@Nonnull String name, @Nonnull String fileName, int version,
							int anchorX, int anchorY, int anchorZ,
							@Nonnull List<BlockPlacement> blocks,
							long buildDelayMillis) {
		this.name = name;
		this.fileName = fileName;
		this.version = version;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.anchorZ = anchorZ;

		// Copying before sorting leaves the caller's list untouched. The sort uses
		// BlockPlacement's own ordering, and getBlocks() exposes that order as the build order.
		List<BlockPlacement> sortedBlocks = new ArrayList<>(blocks);
		Collections.sort(sortedBlocks);
		this.blocks = Collections.unmodifiableList(sortedBlocks);

		// Counts are taken from the unsorted input, which gives the same result because order does
		// not affect a count.
		this.requiredItems = calculateRequiredItems(blocks);
		this.buildDelayMillis = buildDelayMillis;
	}

	/**
	 * Calculate required items from block placements.
	 * Strips *_State_Definitions_* suffix for base block type.
	 * Excludes filler blocks (filler != 0), empty blocks, and air blocks.
	 */
	private Map<String, Integer> calculateRequiredItems(List<BlockPlacement> blocks) {
		Map<String, Integer> items = new HashMap<>();
		for (BlockPlacement block : blocks) {
			// Skip filler blocks - they shouldn't be placed individually
			if (block.getFiller() != 0) {
				continue;
			}

			String itemId = block.getBlockId();
			// Stripping runs before the skip check, so a state variant of an air or empty block is
			// also skipped.
			String baseItemId = stripStateDefinitions(itemId);

			// Skip air and empty blocks - they don't need to be in the build list
			if (shouldSkipBlock(baseItemId)) {
				continue;
			}

			// merge starts a new key at 1 and adds 1 for each repeat, so three placements of one
			// base id give a count of 3.
			items.merge(baseItemId, 1, Integer::sum);
		}
		return Collections.unmodifiableMap(items);
	}

	/**
	 * Check if a block should be skipped (air, empty, etc.)
	 */
	private boolean shouldSkipBlock(@Nonnull String blockId) {
		// Lower-casing makes the match case-insensitive, so "Block_Air" and "AIR" are both
		// skipped. The contains checks match "_empty" or "_air" anywhere in the id, not only as a
		// suffix.
		String lower = blockId.toLowerCase();
		return lower.equals("empty") ||
				lower.equals("air") ||
				lower.equals("block_empty") ||
				lower.equals("block_air") ||
				lower.contains("_empty") ||
				lower.contains("_air");
	}

	/**
	 * Remove *_State_Definitions_* suffix from item ID.
	 * Converts "Block_Furniture_State_Definitions_Night" to "Block_Furniture"
	 * Also strips a leading '*' marker (e.g. "*OpalPanelForTrim").
	 */
	@Nonnull
	private String stripStateDefinitions(@Nonnull String itemName) {
		String result = itemName;
		// Strip leading '*' marker (e.g. "*OpalPanelForTrim" -> "OpalPanelForTrim")
		if (result.startsWith("*")) {
			result = result.substring(1);
		}
		// The test is > 0, so a marker at index 0 is never stripped; an id needs a non-empty
		// prefix before it.
		int stateIdx = result.indexOf("_State_Definitions_");
		if (stateIdx > 0) {
			return result.substring(0, stateIdx);
		}
		// Also handle simple _State_ suffix
		stateIdx = result.indexOf("_State_");
		if (stateIdx > 0) {
			return result.substring(0, stateIdx);
		}
		return result;
	}

	// ========== Basic Properties ==========

	@Nonnull
	public String getName() {
		return name;
	}

	@Nonnull
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the display name built from the prefab name.
	 * Converts underscores/hyphens to spaces and capitalizes each word.
	 * E.g., "starter_house" -> "Starter House", "medieval-castle" -> "Medieval Castle"
	 */
	@Nonnull
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		// Underscores and hyphens become spaces, trim drops spaces at the ends, and \s+ collapses
		// runs, so "__tall--tower" becomes "Tall Tower". Only the first letter of each word is
		// changed, so "oAK_hall" gives "OAK Hall".
		for (String part : name.replace('_', ' ').replace('-', ' ').trim().split("\\s+")) {
			if (!part.isEmpty()) {
				if (!sb.isEmpty()) sb.append(' ');
				sb.append(Character.toUpperCase(part.charAt(0)))
						.append(part.substring(1));
			}
		}
		// When the name is empty or holds only separators, no word survives and the raw name is
		// returned unchanged.
		return sb.isEmpty() ? name : sb.toString();
	}

	public int getVersion() {
		return version;
	}

	// ========== Anchor Position ==========

	/**
	 * Get the anchor X position.
	 */
	public int getAnchorX() {
		return anchorX;
	}

	/**
	 * Get the anchor Y position.
	 */
	public int getAnchorY() {
		return anchorY;
	}

	/**
	 * Get the anchor Z position.
	 */
	public int getAnchorZ() {
		return anchorZ;
	}

	// ========== Blocks ==========

	/**
	 * Get all block placements (sorted by building order).
	 * Includes filler blocks.
	 */
	@Nonnull
	public List<BlockPlacement> getBlocks() {
		return blocks;
	}

	/**
	 * Get required items (aggregated from block placements, excluding filler blocks).
	 * State definitions are stripped (e.g., "Block_Furniture_State_Definitions_Night" -> "Block_Furniture").
	 */
	@Nonnull
	public Map<String, Integer> getRequiredItems() {
		return requiredItems;
	}

	public long getBuildDelayMillis() {
		return buildDelayMillis;
	}

	/**
	 * Get total number of blocks to place (excluding filler blocks).
	 */
	public int getTotalBlocks() {
		int count = 0;
		// Uses the same filter as calculateRequiredItems, so this equals the sum of the
		// getRequiredItems() values.
		for (BlockPlacement block : blocks) {
			// Skip filler blocks - they're not placed individually
			if (block.getFiller() != 0) {
				continue;
			}
			// Skip air and empty blocks
			String baseId = stripStateDefinitions(block.getBlockId());
			if (!shouldSkipBlock(baseId)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Get raw block count from file (includes filler and air blocks).
	 */
	public int getRawBlockCount() {
		return blocks.size();
	}

	/**
	 * Get simplified required items summary for display.
	 * Converts "Block_Furniture" to "Furniture", etc.
	 * Aggregates counts for items with same simplified name.
	 */
	@Nonnull
	public Map<String, Integer> getRequiredItemsSummary() {
		// TreeMap keeps the keys in alphabetical order, and a fresh map is built on every call.
		Map<String, Integer> summary = new TreeMap<>();
		for (Map.Entry<String, Integer> entry : requiredItems.entrySet()) {
			String simpleName = simplifyBlockName(entry.getKey());
			// Merging is needed because different ids can simplify to the same key: "Block_Stone"
			// and "Stone" both become "Stone" and their counts add.
			summary.merge(simpleName, entry.getValue(), Integer::sum);
		}
		return summary;
	}

	/**
	 * Simplify block names for display.
	 * e.g., "Block_Furniture" -> "Furniture"
	 */
	private String simplifyBlockName(String blockId) {
		String name = blockId;

		// Strip "Block_" prefix
		if (name.startsWith("Block_")) {
			// 6 is the length of "Block_".
			name = name.substring(6);
		}

		// Replace underscores with spaces
		name = name.replace("_", " ");

		return name;
	}

	/**
	 * Get unique block types count.
	 */
	public int getUniqueBlockTypes() {
		// Counts distinct base ids after state stripping and skipping, not raw block names.
		return requiredItems.size();
	}

	// ========== Bounding Box ==========

	/**
	 * Get minimum X coordinate of the prefab bounding box.
	 */
	public int getMinX() {
		// Scans every placement, filler and air included. An empty list yields 0 through orElse.
		return blocks.stream().mapToInt(BlockPlacement::getX).min().orElse(0);
	}

	/**
	 * Get maximum X coordinate of the prefab bounding box.
	 */
	public int getMaxX() {
		return blocks.stream().mapToInt(BlockPlacement::getX).max().orElse(0);
	}

	/**
	 * Get minimum Y coordinate of the prefab bounding box.
	 */
	public int getMinY() {
		return blocks.stream().mapToInt(BlockPlacement::getY).min().orElse(0);
	}

	/**
	 * Get maximum Y coordinate of the prefab bounding box.
	 */
	public int getMaxY() {
		return blocks.stream().mapToInt(BlockPlacement::getY).max().orElse(0);
	}

	/**
	 * Get minimum Z coordinate of the prefab bounding box.
	 */
	public int getMinZ() {
		return blocks.stream().mapToInt(BlockPlacement::getZ).min().orElse(0);
	}

	/**
	 * Get maximum Z coordinate of the prefab bounding box.
	 */
	public int getMaxZ() {
		return blocks.stream().mapToInt(BlockPlacement::getZ).max().orElse(0);
	}

	/**
	 * Get the width of the prefab (X dimension).
	 */
	public int getWidth() {
		// The +1 counts both end coordinates: X from -2 to 3 gives a width of 6. With no blocks,
		// min and max are both 0, so width, height and depth are all 1.
		return getMaxX() - getMinX() + 1;
	}

	/**
	 * Get the height of the prefab (Y dimension).
	 */
	public int getHeight() {
		return getMaxY() - getMinY() + 1;
	}

	/**
	 * Get the depth of the prefab (Z dimension).
	 */
	public int getDepth() {
		return getMaxZ() - getMinZ() + 1;
	}

	/**
	 * Get the number of building layers (same as height).
	 */
	public int getLayerCount() {
		// Counts every Y level between the lowest and highest block, including levels that hold no
		// placement.
		return getHeight();
	}

	/**
	 * Get the most common materials sorted by count.
	 * Returns up to the specified number of materials.
	 */
	@Nonnull
	public List<Map.Entry<String, Integer>> getTopMaterials(int count) {
		// Sorted by descending count. Ties have no defined order because the source is a HashMap.
		// A negative count makes limit throw IllegalArgumentException.
		return requiredItems.entrySet().stream()
				.sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
				.limit(count)
				.toList();
	}

	/**
	 * Get a difficulty rating from 1-5 based on block count and variety.
	 */
	public int getDifficultyRating() {
		int totalBlocks = getTotalBlocks();
		int uniqueTypes = getUniqueBlockTypes();

		// Based on total block count
		int blockDifficulty;
		if (totalBlocks < 50) {
			blockDifficulty = 1;
		} else if (totalBlocks < 200) {
			blockDifficulty = 2;
		} else if (totalBlocks < 500) {
			blockDifficulty = 3;
		} else if (totalBlocks < 1000) {
			blockDifficulty = 4;
		} else {
			blockDifficulty = 5;
		}

		// Based on material variety
		int typeDifficulty;
		if (uniqueTypes < 5) {
			typeDifficulty = 1;
		} else if (uniqueTypes < 10) {
			typeDifficulty = 2;
		} else if (uniqueTypes < 20) {
			typeDifficulty = 3;
		} else {
			typeDifficulty = 4;
		}

		// Average the two
		return Math.min(5, (blockDifficulty + typeDifficulty + 1) / 2);
	}

	/**
	 * Get the difficulty level as text.
	 */
	@Nonnull
	public String getDifficultyText() {
		int rating = getDifficultyRating();
		String label = switch (rating) {
			case 1 -> "Very Easy";
			case 2 -> "Easy";
			case 3 -> "Medium";
			case 4 -> "Hard";
			case 5 -> "Very Hard";
			// getDifficultyRating always returns 1 to 5, so this branch is not reached through it.
			default -> "Unknown";
		};
		return label + " (" + rating + "/5)";
	}

	@Override
	public String toString() {
		// The blocks figure is the raw list size, including filler, air and empty entries.
		return "PrefabDefinition{name='" + name + "', blocks=" + blocks.size() + ", uniqueTypes=" + requiredItems.size() + "}";
	}
}
