/*
 * Reads a schematic's NBT data into plain Java values for McSchematicConverter. readRootCompound
 * inflates GZip input (detected by its magic bytes; plain NBT is read as is), reads the root
 * compound and drops its name. Compounds become maps, byte arrays byte[], numbers Number, strings
 * String, lists List and int/long arrays int[]/long[]. Sponge v3 files wrap everything in a
 * "Schematic" compound, which is handed back instead of the root so the converter finds Width,
 * Palette and Blocks at the top level for every version.
 */
package de.ralradex.prefabbuilder.prefab.importer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;

/** Minimaler NBT-Leser (Java-Edition, Big Endian) für Schematic-Dateien. */
final class NbtReader {

    private static final int TAG_END = 0;
    private static final int TAG_COMPOUND = 10;

    private NbtReader() {}

    /** Inhalt des Wurzel-Compounds, bei Sponge v3 der innere {@code Schematic}-Compound. */
    @Nonnull
    static Map<String, Object> readRootCompound(@Nonnull InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int b0 = buffered.read();
        int b1 = buffered.read();
        buffered.reset();
        // 0x1f 0x8b starts every GZip stream; schematics are normally compressed.
        InputStream raw = b0 == 0x1f && b1 == 0x8b ? new GZIPInputStream(buffered) : buffered;
        DataInputStream data = new DataInputStream(raw);

        int type = data.readUnsignedByte();
        if (type != TAG_COMPOUND) throw new IOException("Not an NBT file (root tag " + type + ").");
        data.readUTF(); // Name des Wurzel-Tags wird nicht gebraucht
        Map<String, Object> root = readCompound(data);
        return root.get("Schematic") instanceof Map<?, ?> inner ? cast(inner) : root;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    private static Map<String, Object> readCompound(DataInputStream in) throws IOException {
        Map<String, Object> map = new LinkedHashMap<>();
        int type;
        while ((type = in.readUnsignedByte()) != TAG_END) {
            String name = in.readUTF();
            map.put(name, readPayload(in, type));
        }
        return map;
    }

    private static Object readPayload(DataInputStream in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte();
            // Shorts are read unsigned: the only shorts the converter reads are Width, Height and
            // Length, which the Sponge format defines as unsigned.
            case 2 -> in.readUnsignedShort();
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 7 -> {
                byte[] bytes = new byte[length(in)];
                in.readFully(bytes);
                yield bytes;
            }
            case 8 -> in.readUTF();
            case 9 -> {
                int elementType = in.readUnsignedByte();
                int n = length(in);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < n; i++) list.add(readPayload(in, elementType));
                yield list;
            }
            case TAG_COMPOUND -> readCompound(in);
            case 11 -> {
                int[] ints = new int[length(in)];
                for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[length(in)];
                for (int i = 0; i < longs.length; i++) longs[i] = in.readLong();
                yield longs;
            }
            default -> throw new IOException("Unknown NBT tag type " + type + ".");
        };
    }

    /** Längenfeld; negativ heißt kaputte Datei, und die meldet der Aufrufer als IOException. */
    private static int length(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Broken NBT data (negative length).");
        return n;
    }
}
