import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step (run by Maven at generate-resources): java build/Pack.java RES OUT.
 *
 * Section 1 reads RES/resources.txt and RES/lang/*.txt and writes OUT/header and the pack files
 * in the format ResourceCache reads. Pictures, fonts and sounds are made here from the compact
 * descriptions, so the repository holds no binary file. Only the JDK is used.
 */
public class Pack {

    public static void main(String[] args) throws Exception {
        File res = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        // Section 1: /header and the resource packs.
        packResources(res, out);

        // Section 2: the play-back levels.
        packLevels(new File(res, "levels"), out);
    }

    // ------------------------------------------------------------------ section 2: levels

    /**
     * Each RES/levels/CODE.txt becomes OUT/CODE in the format CardGame.readLevel reads: events of
     * a signed key byte and a 16-bit frame time, ended by two 42 events, then the board slot (100
     * values, 200 for Spider) as two bytes each. A level file has a line "board" with the values
     * CardGame.saveState writes (marker, pile word, columns, split, then per column its size, its
     * flags word from the split on and its cards) and a line "keys" of pairs: frames after the
     * previous key, key code.
     */
    static void packLevels(File dir, File out) throws IOException {
        // Without a levels directory no level files are written, and there is no error.
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            List<Integer> board = new ArrayList<>(), keys = new ArrayList<>();
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                String[] w = line.trim().split("\\s+");
                // Lines other than board and keys, blank lines included, are skipped.
                List<Integer> to = w[0].equals("board") ? board : w[0].equals("keys") ? keys : null;
                for (int i = 1; to != null && i < w.length; i++)
                    to.add(Integer.parseInt(w[i]));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            int time = 0;
            // A trailing value without a partner is ignored.
            for (int i = 0; i + 1 < keys.size(); i += 2) {
                data.writeByte(keys.get(i + 1));
                // Times add up the deltas. writeShort keeps the low 16 bits, so times wrap past
                // 65535 frames; writeByte keeps the low 8 bits of the key code, so negative codes
                // fit.
                data.writeShort(time += keys.get(i));
            }
            // the end of the recording, two seconds after the last key
            for (int i = 0; i < 2; i++) {
                data.writeByte(42);
                data.writeShort(time + 120);
            }
            // A first board value of 5 selects the 200-value slot. An empty board line makes
            // get(0) throw.
            int count = board.get(0) == 5 ? 200 : 100;
            for (int i = 0; i < count; i++) {
                // Missing values are padded with 0, and values beyond the slot are dropped.
                int v = i < board.size() ? board.get(i) : 0;
                // readLevel joins a signed high byte and a signed low byte with +
                data.writeByte((v - (byte) v) >> 8);
                data.writeByte((byte) v);
            }
            String name = f.getName();
            // The output name is the file name up to its first dot. A name without a dot makes
            // substring throw.
            Files.write(new File(out, name.substring(0, name.indexOf('.'))).toPath(), bytes.toByteArray());
        }
    }

    // ------------------------------------------------------------------ section 1: resources

    /** Kind codes of ResourceCache.decodeObject. */
    static final int RAW = 0, IMAGE = 1, STRING = 5;

    static class Entry {
        int id;
        boolean perLanguage;
        String kind;       // image, text, font, wave, wav, midi, same
        String[] args;     // words after the kind (before ':')
        String ops;        // image ops after ':' (single-slot images)
        String value;      // text of a single-slot text entry
        String pack;
        int code() {
            // "same" entries map to RAW here; the header takes their kind from codeOf instead.
            // Fonts and sounds are RAW.
            return kind.equals("image") ? IMAGE : kind.equals("text") ? STRING : RAW;
        }
    }

    static List<String> languages = new ArrayList<>();
    /** Per language: id -> value (a text, or the ops of a per-language picture). */
    static List<Map<Integer, String>> langValues = new ArrayList<>();
    static String fontDir = "/usr/share/fonts/truetype/dejavu/";
    /** Every character the texts use (the fonts also get printable ASCII, for typed names). */
    static TreeSet<Character> textChars = new TreeSet<>();

    static void packResources(File res, File out) throws Exception {
        // readEntries fills languages, so the language files can be read only after it.
        List<Entry> entries = readEntries(new File(res, "resources.txt"));
        for (String code : languages)
            langValues.add(readLanguage(new File(res, "lang/" + code + ".txt")));

        // The characters are gathered before any slot is made, because a font entry may come
        // before the texts it has to cover. '#' is kept out of textChars, so its ink never
        // stretches a font's cell.
        for (Entry e : entries) {
            if (!e.kind.equals("text")) continue;
            for (String s : values(e)) for (char c : s.toCharArray()) if (c != '#') textChars.add(c);
        }
        TreeSet<Character> chars = new TreeSet<>(textChars);
        for (char c = 32; c < 127; c++) chars.add(c);

        // Slot data, in slot order; each entry takes one slot, or one per language.
        Map<String, Integer> packSlots = new LinkedHashMap<>();
        List<byte[]> slots = new ArrayList<>();
        Map<Integer, List<byte[]>> made = new LinkedHashMap<>();
        for (Entry e : entries) {
            List<byte[]> data = new ArrayList<>();
            if (e.kind.equals("same")) {
                // made holds only entries already built, so "same" can point only to a lower id.
                // This also keeps the chain of "same" links in codeOf from looping.
                data = made.get(Integer.parseInt(e.args[0]));
                if (data == null) throw new IOException("same " + e.args[0] + ": not made yet");
                // A copy takes the variant layout of its target. The target was built earlier and
                // already has its own layout, so a chain of "same" entries ends with the layout of
                // the entry that was really made.
                e.perLanguage = entries.get(Integer.parseInt(e.args[0])).perLanguage;
            } else if (e.perLanguage) {
                // One slot per language, in the order of the languages line. If a language file
                // lacks the id, the build stops.
                for (int l = 0; l < languages.size(); l++) data.add(make(e, langValue(e, l), chars));
            } else {
                // A text carries its value and an image its ops (null when there is no ':'). The
                // other kinds ignore the value.
                data.add(make(e, e.kind.equals("text") ? e.value : e.ops, chars));
            }
            made.put(e.id, data);
            slots.addAll(data);
            // Slots are appended in entry order, and the entries of a pack are consecutive.
            // Walking packSlots in insertion order with one running slot counter therefore gives
            // each pack exactly its own slots. A pack line with no entries after it never gets a
            // count here, so it has no header record and no file.
            packSlots.merge(e.pack, data.size(), Integer::sum);
        }

        // /header
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(bytes);
        h.writeInt(entries.size());
        h.writeInt(slots.size());
        h.writeByte(1);                       // one variant dimension: the language
        h.writeByte(languages.size());
        for (Entry e : entries) {
            int kind = e.kind.equals("same") ? codeOf(entries, Integer.parseInt(e.args[0])) : e.code();
            if (e.perLanguage) {
                h.writeByte(1 | 2 | 4);       // kind, variant list, one slot per combination
                h.writeByte(kind);
                // A variant list of one dimension, dimension 0, which is the language dimension
                // written above.
                h.writeByte(1);
                h.writeByte(0);
            } else {
                h.writeByte(1);
                h.writeByte(kind);
            }
        }
        h.writeShort(packSlots.size());
        for (Map.Entry<String, Integer> p : packSlots.entrySet()) {
            h.writeUTF(p.getKey());
            h.writeInt(p.getValue());
        }
        write(new File(out, "header"), bytes.toByteArray());

        // The packs: each slot as an int length and its bytes.
        int slot = 0;
        for (Map.Entry<String, Integer> p : packSlots.entrySet()) {
            bytes = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(bytes);
            for (int i = 0; i < p.getValue(); i++, slot++) {
                d.writeInt(slots.get(slot).length);
                d.write(slots.get(slot));
            }
            // The header stores the whole pack name; the file name leaves off its first character.
            write(new File(out, p.getKey().substring(1)), bytes.toByteArray());
        }
        System.out.println("Pack: " + entries.size() + " entries, " + slots.size() + " slots, "
                + packSlots.size() + " packs");
    }

    static int codeOf(List<Entry> entries, int id) {
        Entry e = entries.get(id);
        return e.kind.equals("same") ? codeOf(entries, Integer.parseInt(e.args[0])) : e.code();
    }

    static List<String> values(Entry e) throws IOException {
        List<String> v = new ArrayList<>();
        if (!e.perLanguage) v.add(e.value);
        else for (int l = 0; l < languages.size(); l++) v.add(langValue(e, l));
        return v;
    }

    static String langValue(Entry e, int l) throws IOException {
        String v = langValues.get(l).get(e.id);
        if (v == null) throw new IOException("lang/" + languages.get(l) + ".txt: no id " + e.id);
        return v;
    }

    static List<Entry> readEntries(File f) throws IOException {
        List<Entry> list = new ArrayList<>();
        String pack = null;
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+");
            if (w[0].equals("languages")) {
                for (int i = 1; i < w.length; i++) languages.add(w[i]);
                continue;
            }
            if (w[0].equals("pack")) {
                // A pack holds consecutive slots, so each pack line names a new file.
                for (Entry e : list) if (e.pack.equals(w[1])) throw new IOException(f + ": pack " + w[1] + " named twice");
                pack = w[1];
                continue;
            }
            if (pack == null) throw new IOException(f + ": entry before the first pack line");
            // "3-7" makes ids 3 to 7 from one line, all with the same kind and arguments. "3"
            // alone makes one id.
            String[] range = w[0].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            boolean perLanguage = w[1].equals("lang");
            int k = perLanguage ? 2 : 1;
            String kind = w[k];
            // The limit keeps everything after the kind as one string, spaces included, so a text
            // such as "Hello world" stays whole.
            String[] parts = line.split("\\s+", k + 2);
            String rest = parts.length > k + 1 ? parts[k + 1].trim() : "";
            String ops = null;
            int colon = rest.indexOf(':');
            // Only images split at ':', so a text may contain colons. For "16 16: fill -" the args
            // are 16 and 16 and the ops are "fill -".
            if (kind.equals("image") && colon >= 0) {
                ops = rest.substring(colon + 1).trim();
                rest = rest.substring(0, colon).trim();
            }
            for (int id = first; id <= last; id++) {
                Entry e = new Entry();
                e.id = id;
                e.perLanguage = perLanguage;
                e.kind = kind;
                e.args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
                e.ops = ops;
                e.value = unquote(rest);
                e.pack = pack;
                // Ids must run 0, 1, 2 and so on without gaps, so that an entry's id is its index
                // in the list. entries.get(id) in packResources and in codeOf relies on this.
                if (id != list.size()) throw new IOException(f + ": id " + id + " out of order");
                list.add(e);
            }
        }
        return list;
    }

    static Map<Integer, String> readLanguage(File f) throws IOException {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // A comment line needs its '#' in the first column; an indented '#' line is read as an
            // entry. Every other line is an id, one space and the value, and a line without a
            // space makes substring throw.
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            // The value is trimmed, so quotes are the only way to keep leading or trailing spaces.
            m.put(Integer.parseInt(line.substring(0, sp)), unquote(line.substring(sp + 1).trim()));
        }
        return m;
    }

    static String unquote(String s) {
        // Only a value with a quote at both ends loses them, one pair only. A lone '"' or a value
        // quoted on one side stays as it is.
        return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
    }

    static byte[] make(Entry e, String value, TreeSet<Character> chars) throws Exception {
        String[] a = e.args;
        switch (e.kind) {
            case "text":
                return value.getBytes(StandardCharsets.UTF_8);
            case "image":
                // An image without ':' has null ops and comes out as a fully transparent picture
                // of the given size.
                return image(Integer.parseInt(a[0]), Integer.parseInt(a[1]), value == null ? "" : value);
            case "font":
                // The third word, the row count, is optional. With 0, font sizes the cell from the
                // ink.
                return font(a[0], Float.parseFloat(a[1]), a.length > 2 ? Integer.parseInt(a[2]) : 0, chars);
            case "wave":
                return wave(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            case "wav":
                return wav(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
            case "midi":
                return midi(Integer.parseInt(a[0]));
            default:
                throw new IOException("id " + e.id + ": unknown kind " + e.kind);
        }
    }

    static void write(File f, byte[] b) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(b);
        }
    }

    // ------------------------------------------------------------------ pictures

    static byte[] image(int w, int h, String ops) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        // Src writes colour and alpha as given, so drawing with '-' makes pixels transparent
        // instead of blending to nothing. Antialiasing is off, so every pixel keeps one of the
        // named colours and the picture stays within a PNG palette.
        g.setComposite(AlphaComposite.Src);
        for (String op : ops.split(";")) {
            String[] p = op.trim().split("\\s+");
            if (p[0].isEmpty()) continue;
            int[] n = new int[p.length];
            // Words that are not integers, such as colours, become 0 in n. n[0] is the op name and
            // stays unused.
            for (int i = 1; i < p.length; i++) n[i] = p[i].matches("-?\\d+") ? Integer.parseInt(p[i]) : 0;
            switch (p[0]) {
                case "fill":
                    g.setColor(color(p[1]));
                    g.fillRect(0, 0, w, h);
                    break;
                case "rect":
                    g.setColor(color(p[5]));
                    g.fillRect(n[1], n[2], n[3], n[4]);
                    break;
                case "frame":
                    g.setColor(color(p[5]));
                    // drawRect covers w + 1 by h + 1 pixels, so the -1 keeps the frame inside the
                    // w by h box that rect would fill.
                    g.drawRect(n[1], n[2], n[3] - 1, n[4] - 1);
                    break;
                case "oval":
                    g.setColor(color(p[5]));
                    g.fillOval(n[1], n[2], n[3], n[4]);
                    break;
                case "tri":
                    g.setColor(color(p[7]));
                    g.fillPolygon(new int[]{n[1], n[3], n[5]}, new int[]{n[2], n[4], n[6]}, 3);
                    // fillPolygon leaves out some edge pixels; drawing the outline as well covers
                    // the whole triangle including its edges.
                    g.drawPolygon(new int[]{n[1], n[3], n[5]}, new int[]{n[2], n[4], n[6]}, 3);
                    break;
                case "pips":
                    pips(img, color(p[1]).getRGB(), color(p[2]).getRGB(), color(p[3]).getRGB());
                    break;
                default:
                    throw new IOException("unknown picture op: " + op);
            }
        }
        g.dispose();
        return png(img);
    }

    static Color color(String c) {
        // The first character is skipped and the rest is read as hex RGB, which Color(int) makes
        // opaque. '-' gives fully transparent.
        return c.equals("-") ? new Color(0, 0, 0, 0) : new Color(Integer.parseInt(c.substring(1), 16));
    }

    /** 3x5 rank letters and 5x5 suit shapes for the card sheets. */
    static final Map<Character, String> GLYPHS = Map.ofEntries(
            Map.entry('A', "010101111101101"), Map.entry('0', "111101101101111"),
            Map.entry('1', "010110010010111"), Map.entry('2', "111001111100111"),
            Map.entry('3', "111001111001111"), Map.entry('4', "101101111001001"),
            Map.entry('5', "111100111001111"), Map.entry('6', "111100111101111"),
            Map.entry('7', "111001010010010"), Map.entry('8', "111101111101111"),
            Map.entry('9', "111101111001111"), Map.entry('J', "001001001101111"),
            Map.entry('Q', "111101101110011"), Map.entry('K', "101101110101101"));
    /** Suits 0-3: spade, heart, club, diamond (0 and 2 black, 1 and 3 red). */
    static final String[] SUITS = {
            "0010001110111110010001110", "0101011111111110111000100",
            "0111011111011100010001110", "0010001110111110111000100"};
    static final String[] RANKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};

    /**
     * The rank/suit sheet CardGame.drawCard reads: 16x16 suits at x = suit*16 and J, Q, K faces
     * at x = 64, 80, 96 (row 0); 9x9 ranks at x = (2+rank)*9 and small suits at x = (suit>>1)*9,
     * black suits at y 16 and red at y 25; the same two rows upside down at y 34 and 43.
     */
    static void pips(BufferedImage img, int black, int red, int face) {
        // The sheet must be at least 135 by 52 pixels, or setRGB throws. The K rank cell ends at x
        // 134 ((2+12)*9+8), and the upside-down red row ends at y 51.
        for (int s = 0; s < 4; s++) {
            int c = (s & 1) == 0 ? black : red;
            bits(img, SUITS[s], 5, s * 16 + 3, 3, 2, c, false);
            // The black row at y 17 holds spade and club, the red row at y 26 holds heart and
            // diamond. Each sits at x 2 or 11 inside its 9x9 cell.
            bits(img, SUITS[s], 5, (s >> 1) * 9 + 2, 16 + 9 * (s & 1) + 1, 1, c, false);
            bits(img, SUITS[s], 5, (s >> 1) * 9 + 2, 34 + 9 * (s & 1) + 1, 1, c, true);
        }
        for (int f = 0; f < 3; f++) {
            int x = 64 + f * 16;
            // A one-pixel frame runs from x+1 to x+14 and from y 1 to 14 around each face letter.
            // The letter is drawn at double size at (x+5, 3).
            for (int i = 1; i < 15; i++) {
                img.setRGB(x + i, 1, face); img.setRGB(x + i, 14, face);
                img.setRGB(x + 1, i, face); img.setRGB(x + 14, i, face);
            }
            bits(img, GLYPHS.get(RANKS[10 + f].charAt(0)), 3, x + 5, 3, 2, face, false);
        }
        for (int r = 0; r < 13; r++) {
            for (int row = 0; row < 2; row++) {
                int c = row == 0 ? black : red;
                String t = RANKS[r];
                // A two-character rank starts one column further left, so "10" (two glyphs 4
                // apart) fits the 9-pixel cell in columns 1 to 7.
                int x = (2 + r) * 9 + (t.length() == 2 ? 1 : 2);
                for (int i = 0; i < t.length(); i++) {
                    bits(img, GLYPHS.get(t.charAt(i)), 3, x + i * 4, 16 + row * 9 + 1, 1, c, false);
                    bits(img, GLYPHS.get(t.charAt(i)), 3, x + i * 4, 34 + row * 9 + 1, 1, c, true);
                }
            }
        }
    }

    /**
     * Draws a bit pattern of the given width at (x, y), scaled; flipped draws it turned by 180
     * degrees inside its 9x9 cell.
     */
    static void bits(BufferedImage img, String b, int w, int x, int y, int scale, int c, boolean flipped) {
        int h = b.length() / w;
        for (int i = 0; i < b.length(); i++) {
            if (b.charAt(i) != '1') continue;
            for (int dy = 0; dy < scale; dy++) for (int dx = 0; dx < scale; dx++) {
                int px = x + (i % w) * scale + dx, py = y + (i / w) * scale + dy;
                if (flipped) {
                    // The mirror works cell by cell: x cells start at multiples of 9, y cells at
                    // 34 plus multiples of 9, so a pattern must lie within one cell. A pixel at
                    // (2, 35) goes to (6, 41) in the cell at (0, 34).
                    int cx = px / 9 * 9, cy = (py - 34) / 9 * 9 + 34;
                    px = cx + 8 - (px - cx);
                    py = cy + 8 - (py - cy);
                }
                img.setRGB(px, py, c);
            }
        }
    }

    /** An 8-bit indexed-colour PNG; index 0 is the transparent colour when there is one. */
    static byte[] png(BufferedImage img) throws IOException {
        int w = img.getWidth(), h = img.getHeight();
        List<Integer> palette = new ArrayList<>();
        boolean transparent = false;
        // Transparency is settled before the palette is built, so the transparent colour can take
        // index 0. That is the only entry the one-byte tRNS chunk makes transparent.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) transparent |= (img.getRGB(x, y) >>> 24) == 0;
        if (transparent) palette.add(0);
        // Each row starts with a filter byte left at 0 (no filter), hence w + 1 bytes per row.
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                // All fully transparent pixels share the value 0 whatever their RGB. Every other
                // pixel is made fully opaque.
                c = (c >>> 24) == 0 ? 0 : c | 0xff000000;
                int i = palette.indexOf(c);
                if (i < 0) {
                    i = palette.size();
                    palette.add(c);
                }
                raw[y * (w + 1) + 1 + x] = (byte) i;
            }
        }
        // This is checked only after every pixel has been indexed; indexes past 255 have already
        // wrapped in the (byte) cast.
        if (palette.size() > 256) throw new IOException("picture has more than 256 colours");

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream ih = new DataOutputStream(ihdr);
        ih.writeInt(w);
        ih.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then the default compression and filter methods
        // and no interlace.
        ih.write(new byte[]{8, 3, 0, 0, 0});
        chunk(d, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.size() * 3];
        for (int i = 0; i < palette.size(); i++) {
            plte[i * 3] = (byte) (palette.get(i) >> 16);
            plte[i * 3 + 1] = (byte) (palette.get(i) >> 8);
            plte[i * 3 + 2] = (byte) (int) palette.get(i);
        }
        chunk(d, "PLTE", plte);
        if (transparent) chunk(d, "tRNS", new byte[]{0});
        // A Deflater built this way writes the zlib wrapper that IDAT requires.
        Deflater z = new Deflater(9);
        z.setInput(raw);
        z.finish();
        ByteArrayOutputStream zo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!z.finished()) zo.write(buf, 0, z.deflate(buf));
        chunk(d, "IDAT", zo.toByteArray());
        chunk(d, "IEND", new byte[0]);
        return o.toByteArray();
    }

    static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        // The CRC covers the type and the data but not the length, as PNG specifies.
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ------------------------------------------------------------------ fonts

    /**
     * A font in BitmapFont's format: 10 unused bytes, u8 glyph height, u16 char count, 1 unused
     * byte, one advance per char, every glyph's bits (advance*height, row-major, most significant
     * bit first, padded to a byte), then the chars in ascending order as one UTF string. Glyphs
     * are drawn without antialiasing and thresholded to one bit. The cell spans the ink of the letters, digits and the
     * characters of the texts (others, like '_' or '|', are clipped to it), plus one row below
     * for the drop shadow BitmapFont adds. Given ROWS, the cell has that many rows; when the ink
     * is taller, glyphs reaching into the extra top rows lose the rows just below them (so an
     * ascender gets shorter while accents and i-dots keep their gap).
     */
    static byte[] font(String file, float px, int rows, TreeSet<Character> chars) throws Exception {
        Font f;
        File ttf = new File(fontDir, file);
        if (ttf.exists()) f = Font.createFont(Font.TRUETYPE_FONT, ttf).deriveFont(px);
        else f = new Font("SansSerif", file.contains("Bold") ? Font.BOLD : Font.PLAIN, Math.round(px));
        // The glyph is drawn at (2px, 2px) on a canvas 4px square, so overhangs on every side land
        // inside it. For px 12 that is a 48x48 canvas with the pen at (24, 24).
        int size = Math.round(px) * 4, base = Math.round(px) * 2;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        FontMetrics fm = g.getFontMetrics();
        int n = chars.size();
        boolean[][][] ink = new boolean[n][][];
        int[] left = new int[n], width = new int[n];
        // top starts below bottom, so if no counted character has ink the span is 0.
        int top = base, bottom = base - 1;
        int k = 0;
        for (char c : chars) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, size, size);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), base, base);
            boolean[][] b = new boolean[size][size];
            int l = size, r = -1;
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
                if ((img.getRGB(x, y) & 0xff) > 127) {
                    b[y][x] = true;
                    l = Math.min(l, x);
                    r = Math.max(r, x);
                    if (Character.isLetterOrDigit(c) || textChars.contains(c)) {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            ink[k] = b;
            // Widths follow the ink, plus one free column (which also takes the shadow); a blank
            // character, the space, keeps the font's advance.
            left[k] = r < 0 ? 0 : l;
            // A glyph with ink in columns 30 and 31 gets left 30 and width 3, so it starts at its
            // ink and the left bearing is dropped. A blank glyph is at least 2 wide.
            width[k] = r < 0 ? Math.max(fm.charWidth(c), 2) : r - l + 2;
            k++;
        }
        g.dispose();
        int span = bottom - top + 1;
        // Without ROWS the cell is the ink span plus the shadow row. With ROWS no row is added, so
        // the shadow fits inside the cell only when ROWS exceeds the span.
        int height = rows > 0 ? rows : span + 1;
        // For span 14 and ROWS 12 the squeeze is 2. A plain glyph takes rows 2 to 13 of the span;
        // a tall one keeps rows 0 and 1 and drops rows 2 and 3.
        int squeeze = Math.max(span - height, 0);

        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.write(new byte[10]);
        d.writeByte(height);
        d.writeShort(n);
        d.writeByte(0);
        for (int i = 0; i < n; i++) d.writeByte(width[i]);
        StringBuilder all = new StringBuilder();
        // Widths, glyphs and this string all walk the same TreeSet in ascending order, so their
        // positions match.
        for (char c : chars) all.append(c);
        for (int i = 0; i < n; i++) {
            int bit = 0, acc = 0;
            // A glyph with ink in the top rows loses the rows just below them when squeezed.
            boolean tall = false;
            for (int y = top; y < top + squeeze; y++) for (int x = 0; x < size; x++) tall |= ink[i][y][x];
            for (int y = 0; y < height; y++) for (int x = 0; x < width[i]; x++) {
                int sy = top + squeeze + y, sx = left[i] + x;
                if (tall && y < squeeze) sy = top + y;
                // Rows past the canvas, which occur when ROWS exceeds the ink, read as blank.
                acc = acc << 1 | (sy < size && ink[i][sy][sx] ? 1 : 0);
                if (++bit % 8 == 0) {
                    d.writeByte(acc);
                    acc = 0;
                }
            }
            // A glyph 5 wide and 9 high has 45 bits: five full bytes, then a last byte shifted
            // left by 3.
            if (bit % 8 != 0) d.writeByte(acc << (8 - bit % 8));
        }
        d.writeUTF(all.toString());
        return o.toByteArray();
    }

    // ------------------------------------------------------------------ sounds

    /** One period of a sine, n signed bytes of the given amplitude. */
    static byte[] wave(int n, int amplitude) {
        byte[] b = new byte[n];
        // For n 4 and amplitude 100 this gives 0, 100, 0, -100; the tiny sine at i 2 rounds to 0.
        // Amplitudes above 127 wrap in the byte cast.
        for (int i = 0; i < n; i++) b[i] = (byte) Math.round(amplitude * Math.sin(2 * Math.PI * i / n));
        return b;
    }

    /** A silent WAV file: 8-bit unsigned mono PCM. */
    static byte[] wav(int rate, int samples) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("RIFF");
        // DataOutputStream writes big-endian but RIFF fields are little-endian, hence
        // reverseBytes. The RIFF size is the 44-byte header minus the 8 bytes of "RIFF" and this
        // field, plus the samples.
        d.writeInt(Integer.reverseBytes(36 + samples));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1));      // PCM
        d.writeShort(Short.reverseBytes((short) 1));      // mono
        d.writeInt(Integer.reverseBytes(rate));
        d.writeInt(Integer.reverseBytes(rate));           // bytes per second
        d.writeShort(Short.reverseBytes((short) 1));      // block align
        d.writeShort(Short.reverseBytes((short) 8));      // bits per sample
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(samples));
        // 128 is the midpoint of unsigned 8-bit samples, so every sample is silence.
        for (int i = 0; i < samples; i++) d.writeByte(128);
        return o.toByteArray();
    }

    /** A silent standard MIDI file: format 0, one track, a tempo and an end of track after one beat. */
    static byte[] midi(int ticks) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(o);
        d.writeBytes("MThd");
        d.writeInt(6);
        d.writeShort(0);
        d.writeShort(1);
        // The division is ticks per beat, so the end of track written with delta ticks comes one
        // beat in.
        d.writeShort(ticks);
        // The end-of-track delta is written as the single byte ticks, and a one-byte MIDI length
        // holds at most 127. The header is already written when this throws, but the buffer is
        // dropped with it.
        if (ticks < 1 || ticks > 127) throw new IOException("midi: ticks must be 1..127");
        byte[] track = {0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20,     // 500000 us per beat
                (byte) ticks, (byte) 0xff, 0x2f, 0};                           // end of track
        d.writeBytes("MTrk");
        d.writeInt(track.length);
        d.write(track);
        return o.toByteArray();
    }
}
