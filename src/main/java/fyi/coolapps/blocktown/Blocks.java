/*
 * Loads the blocks.tsv resource once, at class initialisation, into a name-keyed map and several
 * shape and use lists, and answers colour and shape questions against them. Colours are compared
 * in CIE L*a*b* space: nearest finds the closest block to an RGB colour, and ramp builds and
 * caches lightness-ordered block sets that pick then samples per coordinate. pick weights each
 * block by how close it is in lightness and draws with hashed value noise, flattened to an even
 * rank through precomputed sample tables. A thread-local variant shifts every noise lookup and is
 * part of the colour-ramp cache key. Shape helpers map stairs and slabs to cubes and back with
 * memoised answers, and fallbacks lists substitutes tagged 1.16.5.
 */
package fyi.coolapps.blocktown;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class Blocks {

  private Blocks() {}

  /**
   * One row of the table; the L*a*b* forms of both faces are computed once here so colour searches
   * never convert block colours again.
   */
  static final class Info {
    final String name, since, shape, family;
    final int[] top, side;
    final double alpha;
    final boolean falls;
    final int grain;
    final double[] labTop, labSide;

    Info(String name, String since, String shape, int[] top, int[] side, double alpha, boolean falls, int grain) {
      this.name = name;
      this.since = since;
      this.shape = shape;
      this.top = top;
      this.side = side;
      this.alpha = alpha;
      this.falls = falls;
      this.grain = grain;
      this.family = familyOf(name);
      this.labTop = lab(top);
      this.labSide = lab(side);
    }

    /**
     * Only the exact since value 1.16.5 counts; fallbacks uses it to limit substitutes to that
     * set.
     */
    boolean old() {
      return since.equals("1.16.5");
    }
  }

  /**
   * Keyed by bare name and kept in file order, so full-table scans such as fallbacks see rows in
   * file order and a repeated name keeps its first position but its last row.
   */
  static final Map<String, Info> ALL = new LinkedHashMap<>();
  static final List<Info> FACADE = new ArrayList<>();
  /**
   * Cubes allowed in colour ramps: the facade rule, but also letting wool and snow_block through
   * and keeping basalt and polished_basalt out.
   */
  static final List<Info> MIXABLE = new ArrayList<>();
  /**
   * Name index of MIXABLE used by weather to check that a mossy or cracked variant may be placed.
   */
  private static final Set<String> MIXABLE_NAMES = new HashSet<>();
  static final List<Info> GLASS = new ArrayList<>();
  static final List<Info> STAIRS = new ArrayList<>();
  static final List<Info> SLABS = new ArrayList<>();

  /**
   * Searched with find, so each alternative matches anywhere in the name unless it carries its own
   * ^ or $ anchor; chiseled, for example, excludes every name containing it.
   */
  private static final Pattern NOT_FACADE =
      Pattern.compile(
          "_ore$|sponge|slime|honey|tnt|spawner|furnace|smoker|dispenser|dropper|observer|"
              + "piston|crafting_table|fletching|smithing|cartography|loom|barrel|beehive|bee_nest|"
              + "note_block|jukebox|target|lamp|glowstone|sea_lantern|shroomlight|froglight|magma|"
              + "soul_sand|soul_soil|crying_obsidian|respawn_anchor|lodestone|budding|sculk|"
              + "reinforced|bedrock|command|structure|jigsaw|ice$|snow|mushroom|_stem$|hyphae|"
              + "_log$|_wood$|^dirt$|grass_block|podzol|mycelium|farmland|^mud$|^clay$|coarse_dirt|"
              + "rooted_dirt|moss_block|_wool$|glazed_terracotta|coral|pumpkin|melon|hay_block|dried_kelp|"
              + "bookshelf|vault|crafter|^copper_block$|^exposed_|^weathered_|^oxidized_|^cut_copper|"
              + "^chiseled_copper|copper_grate|copper_bulb|_roots|redstone|jack_o_lantern|carved_pumpkin|"
              + "amethyst|netherrack|wart_block|bamboo_block|honeycomb|creaking|resin_block|nylium|"
              + "blackstone_bricks_cracked|^trial_|heavy_core|chorus|end_portal|spore|dripleaf|azalea|"
              + "frogspawn|scaffolding|tinted_glass|calibrated|daylight|^lectern|enchanting|^beacon|conduit|"
              + "cobweb|^light$|suspicious|chiseled|infested");

  static {
    try (InputStream in = Blocks.class.getResourceAsStream("/blocks.tsv")) {
      if (in == null) throw new IllegalStateException("blocks.tsv is missing from the jar");
      BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
      String line;
      while ((line = r.readLine()) != null) {
        // Blank lines and lines starting with # are skipped; every other line needs at least seven
        // tab-separated fields or the split index throws.
        if (line.isEmpty() || line.startsWith("#")) continue;
        String[] f = line.split("\t");
        // Fields are name, since, shape, top hex, side hex, alpha, a falls flag that is true only
        // for the text 1, and an optional eighth grain value that defaults to 0.
        Info b = new Info(f[0], f[1], f[2], rgb(f[3]), rgb(f[4]), Double.parseDouble(f[5]), f[6].equals("1"),
            f.length > 7 ? Integer.parseInt(f[7]) : 0);
        ALL.put(b.name, b);
        if (b.shape.equals("cube") && !b.falls && !NOT_FACADE.matcher(b.name).find()) FACADE.add(b);
        if (b.shape.equals("cube") && !b.falls
            && (!NOT_FACADE.matcher(b.name).find() || b.name.endsWith("_wool") || b.name.equals("snow_block"))
            && !b.name.matches("(polished_)?basalt")) {
          MIXABLE.add(b);
          MIXABLE_NAMES.add(b.name);
        }
        // tinted_glass is kept out of GLASS even though its shape is glass.
        if (b.shape.equals("glass") && !b.name.equals("tinted_glass")) GLASS.add(b);
        if (b.shape.equals("stairs")) STAIRS.add(b);
        if (b.shape.equals("slab")) SLABS.add(b);
      }
    } catch (IOException e) {
      // Class initialisation fails if the table cannot be read, so no lookup runs against a
      // partial table.
      throw new IllegalStateException("blocks.tsv: " + e);
    }
  }

  /**
   * Reads the first six characters as three hex pairs, so ff8000 gives {255, 128, 0}; a dash
   * stands for mid grey {128, 128, 128}.
   */
  private static int[] rgb(String h) {
    if (h.equals("-")) return new int[] {128, 128, 128};
    return new int[] {
      Integer.parseInt(h.substring(0, 2), 16),
      Integer.parseInt(h.substring(2, 4), 16),
      Integer.parseInt(h.substring(4, 6), 16)
    };
  }

  static Info get(String name) {
    return ALL.get(base(name));
  }

  static boolean exists(String name) {
    return ALL.containsKey(base(name));
  }

  /**
   * Strips a block-state suffix and the minecraft namespace, so minecraft:oak_stairs[facing=north]
   * becomes oak_stairs; 10 is the length of the minecraft: prefix.
   */
  static String base(String name) {
    int k = name.indexOf('[');
    String bare = k < 0 ? name : name.substring(0, k);
    return bare.startsWith("minecraft:") ? bare.substring(10) : bare;
  }

  /**
   * Converts sRGB 0..255 to L*a*b*: each channel is linearised with the sRGB curve, mixed to XYZ
   * and divided by the D65 white point, then passed through the CIE cube-root function.
   */
  static double[] lab(int[] c) {
    double r = c[0] / 255.0, g = c[1] / 255.0, b = c[2] / 255.0;
    r = r <= 0.04045 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
    g = g <= 0.04045 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
    b = b <= 0.04045 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
    double x = (r * 0.4124 + g * 0.3576 + b * 0.1805) / 0.95047;
    double y = r * 0.2126 + g * 0.7152 + b * 0.0722;
    double z = (r * 0.0193 + g * 0.1192 + b * 0.9505) / 1.08883;
    double fx = labF(x), fy = labF(y), fz = labF(z);
    return new double[] {116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
  }

  /**
   * Cube root above the CIE threshold and the linear segment below it, so very dark colours keep a
   * finite slope.
   */
  private static double labF(double t) {
    return t > 0.008856451679035631 ? Math.cbrt(t) : (903.2962962962963 * t + 16) / 116;
  }

  /**
   * Squared Euclidean distance; the square root is left out because ranking by it gives the same
   * order, and ramp takes the root itself where it needs the true error.
   */
  static double distance(double[] a, double[] b) {
    double l = a[0] - b[0], p = a[1] - b[1], q = a[2] - b[2];
    return l * l + p * p + q * q;
  }

  /**
   * Returns the block whose top or side colour is closest; a tie keeps the earlier entry because
   * the comparison is strict, and an empty set returns null.
   */
  static String nearest(int[] rgb, List<Info> set, boolean top) {
    double[] target = lab(rgb);
    String best = null;
    double bestD = Double.MAX_VALUE;
    for (Info b : set) {
      double d = distance(target, top ? b.labTop : b.labSide);
      if (d < bestD) {
        bestD = d;
        best = b.name;
      }
    }
    return best;
  }

  /**
   * Strips one leading waxed_ or infested_, then one style prefix, then one form suffix:
   * waxed_cut_copper_block becomes copper, and mossy_stone_bricks becomes stone.
   */
  static String familyOf(String name) {
    String f = name.replaceAll("^(waxed_|infested_)", "")
        .replaceAll("^(polished|smooth|cut|chiseled|cracked|mossy|cobbled)_", "")
        .replaceAll("_(bricks|brick|tiles|tile|block|planks|pillar|wood|log|stem)$", "");
    // cobblestone carries no stripped prefix, so it is mapped to stone by hand.
    return f.equals("cobblestone") ? "stone" : f;
  }

  /**
   * Block names sorted by their at positions, with spread as the width of the lightness weighting
   * and lo to hi as the caller's light range that pick stretches onto the span of at.
   */
  static final class Ramp {
    final String[] names;
    final double[] at;
    final double spread;
    final double lo, hi;

    Ramp(String[] names, double[] at, double spread, double lo, double hi) {
      this.names = names;
      this.at = at;
      this.spread = spread;
      this.lo = lo;
      this.hi = hi;
    }
  }

  static final int MOST = 15;

  /**
   * Per-thread offset for all noise lookups, so the same coordinates give a different but
   * repeatable pattern for each variant.
   */
  static final ThreadLocal<Integer> VARIANT = ThreadLocal.withInitial(() -> 0);

  private static int vx(int x) {
    return x + 7919 * VARIANT.get();
  }

  private static int vy(int y) {
    return y + 37 * VARIANT.get();
  }

  private static int vz(int z) {
    return z + 6007 * VARIANT.get();
  }

  /**
   * Shared cache for both ramp overloads; those methods are synchronized because a HashMap is not
   * thread-safe.
   */
  private static final Map<String, Ramp> RAMPS = new HashMap<>();

  static synchronized Ramp ramp(int[] rgb, double lo, double hi, boolean top) {
    final int variant = VARIANT.get();
    // The variant is in the key because a variant above zero thins the result.
    final String cacheKey =
        rgb[0] + "," + rgb[1] + "," + rgb[2] + "," + lo + "," + hi + "," + top + "," + variant;
    Ramp cached = RAMPS.get(cacheKey);
    if (cached != null) return cached;
    // The seed is the mixable cube closest to the colour itself; it always ends up in the ramp, so
    // the result is never empty.
    Info seed = get(nearest(rgb, MIXABLE, top));
    final int steps = 131;
    // The colour scaled from 0.30 to 1.60 brightness, in steps of 0.01.
    double[][] target = new double[steps][];
    for (int i = 0; i < steps; i++) {
      double light = 0.30 + 0.01 * i;
      int[] c = new int[3];
      // Each channel is scaled and clamped, so a channel of 200 at brightness 1.60 gives 320,
      // which is clamped to 255.
      for (int ch = 0; ch < 3; ch++) c[ch] = (int) Math.max(0, Math.min(255, Math.round(rgb[ch] * light)));
      target[i] = lab(c);
    }
    double[] seedLab = top ? seed.labTop : seed.labSide;

    // The allowed error grows with the seed's chroma: a seed with chroma 50 gives 6 + 6 = 12
    // L*a*b* units.
    double fit = 6.0 + 0.12 * Math.hypot(seedLab[1], seedLab[2]);
    // A bright, nearly grey seed limits candidates to blocks with L* of at least 80, keeping dark
    // blocks out of white ramps.
    boolean whiteFamily = seedLab[0] >= 80 && Math.hypot(seedLab[1], seedLab[2]) < 12;
    List<Object[]> out = new ArrayList<>();
    // Pass 0 keeps only blocks of the seed's kind; if that yields fewer than three, pass 1 refills
    // from every kind, though copper and non-copper still never mix.
    for (int pass = 0; pass < 2; pass++) {
      if (out.size() >= 3) break;
      out.clear();
      for (Info b : MIXABLE) {
        if (pass == 0 && !kind(b.name).equals(kind(seed.name)) && b != seed) continue;
        if (kind(b.name).equals("copper") != kind(seed.name).equals("copper")) continue;
        double[] ll = top ? b.labTop : b.labSide;
        if (whiteFamily && ll[0] < 80) continue;
        int bestI = 0;
        double dist = Double.MAX_VALUE;
        for (int i = 0; i < steps; i++) {
          double d = distance(ll, target[i]);
          if (d < dist) {
            dist = d;
            bestI = i;
          }
        }
        double light = 0.30 + 0.01 * bestI;
        double err = Math.sqrt(dist);
        // Each block is placed at the brightness step whose colour it matches best; it must lie
        // within the fit error and within 0.02 of lo to hi, except the seed, which always passes.
        if (b != seed && (err > fit || light < lo - 0.02 || light > hi + 0.02)) continue;
        out.add(new Object[] {b, light, err});
      }
    }
    // The best-fitting 15 are kept by error, then reordered by brightness so at ascends as pick
    // requires.
    out.sort((a, b) -> Double.compare((double) a[2], (double) b[2]));
    while (out.size() > MOST) out.remove(out.size() - 1);
    out.sort((a, b) -> Double.compare((double) a[1], (double) b[1]));
    // For a variant above zero each inner block is kept when a hash of its name and the variant
    // reaches 0.34, roughly two in three; the darkest and brightest always stay, and the thinning
    // is dropped if fewer than three remain.
    if (variant > 0 && out.size() > 4) {
      List<Object[]> trimmed = new ArrayList<>();
      for (int i = 0; i < out.size(); i++) {
        String nm = ((Info) out.get(i)[0]).name;
        if (i == 0 || i == out.size() - 1 || unit(nm.hashCode(), variant, 911) >= 0.34) {
          trimmed.add(out.get(i));
        }
      }
      if (trimmed.size() >= 3) out = trimmed;
    }
    String[] names = new String[out.size()];
    double[] at = new double[out.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = ((Info) out.get(i)[0]).name;
      at[i] = (double) out.get(i)[1];
    }
    Ramp ramp = new Ramp(names, at, spread(at), lo, hi);
    RAMPS.put(cacheKey, ramp);
    return ramp;
  }

  /**
   * Builds a ramp from given names instead of a colour; unknown names and repeats are dropped, and
   * an empty result falls back to smooth_quartz.
   */
  static synchronized Ramp ramp(List<String> blocks, double lo, double hi, boolean top) {
    final String cacheKey = blocks + "," + lo + "," + hi + "," + top;
    Ramp cached = RAMPS.get(cacheKey);
    if (cached != null) return cached;
    List<Info> out = new ArrayList<>();
    for (String b : blocks) if (exists(b) && !out.contains(get(b))) out.add(get(b));
    if (out.isEmpty()) out.add(get("smooth_quartz"));
    // Sorted by L* of the chosen face, and at is L* divided by 100, so L* 62 sits at 0.62.
    out.sort((a, b) -> Double.compare((top ? a.labTop : a.labSide)[0],
        (top ? b.labTop : b.labSide)[0]));
    String[] names = new String[out.size()];
    double[] at = new double[out.size()];
    for (int i = 0; i < names.length; i++) {
      names[i] = out.get(i).name;
      at[i] = (top ? out.get(i).labTop : out.get(i).labSide)[0] / 100.0;
    }
    Ramp ramp = new Ramp(names, at, spread(at), lo, hi);
    RAMPS.put(cacheKey, ramp);
    return ramp;
  }

  /**
   * Width is the largest of 0.02, 12% of the span and half the widest gap: at {0.5, 0.7, 1.2}
   * gives max(0.02, 0.084, 0.25) = 0.25.
   */
  private static double spread(double[] at) {
    double step = 0;
    for (int i = 1; i < at.length; i++) step = Math.max(step, at[i] - at[i - 1]);
    double range = at.length > 1 ? at[at.length - 1] - at[0] : 0;
    return Math.max(0.02, Math.max(0.12 * range, 0.5 * step));
  }

  /**
   * Suffix checks run first, so a copper-named wool would still count as wool.
   */
  static String kind(String name) {
    return name.endsWith("_wool") ? "wool" : name.endsWith("_planks") ? "wood" : name.contains("copper") ? "copper" : "stone";
  }

  static final int DRIP = 0, CLUSTER = 1;
  private static final int GLOW = 2;

  /**
   * Chooses one ramp block for a lightness at a position; the same inputs and variant always give
   * the same block.
   */
  static String pick(Ramp ramp, double light, int style, int x, int y, int z) {
    x = vx(x);
    y = vy(y);
    z = vz(z);
    int n = ramp.names.length;
    if (n == 1) return ramp.names[0];
    // The caller's light is mapped linearly from lo to hi onto the span of at, then clamped to it.
    if (ramp.hi > ramp.lo) light = ramp.at[0] + (light - ramp.lo) / (ramp.hi - ramp.lo) * (ramp.at[n - 1] - ramp.at[0]);
    light = Math.max(ramp.at[0], Math.min(ramp.at[n - 1], light));
    double[] w = new double[n];
    double sum = 0;
    for (int i = 0; i < n; i++) {
      // Gaussian weight with spread as its width, cut to zero beyond two widths: at {0.5, 1.0},
      // spread 0.25 and light 0.75 give both blocks weight about 0.607.
      double d = (ramp.at[i] - light) / ramp.spread;
      w[i] = Math.abs(d) > 2 ? 0 : Math.exp(-0.5 * d * d);
      sum += w[i];
    }
    // If every weight is zero, the block with the nearest at is taken directly.
    if (sum <= 0) {
      int best = 0;
      for (int i = 1; i < n; i++) if (Math.abs(ramp.at[i] - light) < Math.abs(ramp.at[best] - light)) best = i;
      return ramp.names[best];
    }
    // An even 0..1 noise rank scaled by the total weight walks the cumulative weights; in the
    // example above a rank below 0.5 gives the first block.
    double q = even(style, field(style, x, y, z)) * sum;
    for (int i = 0; i < n; i++) {
      q -= w[i];
      if (q < 0) return ramp.names[i];
    }
    // Reached when the rank is exactly 1.0, which makes q equal the sum so no subtraction goes
    // negative.
    return ramp.names[n - 1];
  }

  /**
   * DRIP stretches noise vertically, three units per cell against 1.5 across, for streaks; CLUSTER
   * is even in every axis; the third style mixes two coarse layers, and the first two add 20%
   * per-block hash for grain.
   */
  private static double field(int style, int x, int y, int z) {
    return style == DRIP
        ? 0.80 * noise(x, y, z, 1.5, 3.0) + 0.20 * unit(3 * x + 7, 5 * y + 1, 7 * z + 3)
        : style == CLUSTER
            ? 0.80 * noise(x, y, z, 1.8, 1.8) + 0.20 * unit(3 * x + 11, 5 * y + 13, 7 * z + 5)
            : 0.75 * noise(x + 301, y + 17, z + 211, 11, 13) + 0.25 * noise(x + 41, y + 3, z + 67, 5, 6);
  }

  /**
   * Returns an even 0..1 rank of the coarse third noise style at the variant-shifted position.
   */
  static double glow(int x, int y, int z) {
    return even(GLOW, field(GLOW, vx(x), vy(y), vz(z)));
  }

  static final int FRESH = 0, EDGE = 1, FOOT = 2;

  /**
   * FRESH leaves the name as it is; otherwise the result may be a cracked block, or at FOOT a
   * mossy one, chosen by noise.
   */
  static String weather(String name, int wear, int x, int y, int z) {
    if (wear == FRESH) return name;
    // Cluster noise read at offset coordinates.
    double n = even(CLUSTER, field(CLUSTER, vx(x) + 211, vy(y) + 7, vz(z) + 113));
    String bare = base(name);
    // The cracked_ prefix is removed so a cracked block can still turn mossy.
    String whole = bare.replaceFirst("^cracked_", "");
    // Only FOOT wear in the lowest quarter of the noise turns mossy, for example stone_bricks to
    // mossy_stone_bricks when that name is mixable.
    if (wear == FOOT && n < 0.25 && MIXABLE_NAMES.contains("mossy_" + whole)) return "mossy_" + whole;
    // A returned variant is the bare name, so any block-state suffix on the input is dropped.
    if (n > 0.70 && MIXABLE_NAMES.contains("cracked_" + bare)) return "cracked_" + bare;
    return name;
  }

  // Sorted samples of each noise style, used to turn raw noise into an even 0..1 rank.
  private static final double[][] RANKS = new double[3][];

  static {
    // Each style is sampled on a 20 by 20 by 20 grid with spacing 7, 5 and 7, without the variant
    // shift; the sorted 8000 values act as an empirical distribution.
    for (int style = 0; style < 3; style++) {
      double[] a = new double[8000];
      for (int i = 0; i < a.length; i++) {
        int ox = i % 20, oy = i / 400, oz = (i / 20) % 20;
        a[i] = field(style, ox * 7 + 3, oy * 5 + 1, oz * 7 + 5);
      }
      Arrays.sort(a);
      RANKS[style] = a;
    }
  }

  /**
   * Returns the fraction of samples below n, so the roughly bell-shaped noise becomes
   * near-uniform; a value above every sample gives 1.0, and one below every sample gives 0.
   */
  private static double even(int style, double n) {
    int k = Arrays.binarySearch(RANKS[style], n);
    if (k < 0) k = -k - 1;
    return k / (double) RANKS[style].length;
  }

  /**
   * Value noise: the eight lattice corners around the scaled point are hashed and blended with
   * eased trilinear weights that sum to 1, so the result stays in [0, 1).
   */
  static double noise(int x, int y, int z, double sxz, double sy) {
    double fx = x / sxz, fy = y / sy, fz = z / sxz;
    int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy), iz = (int) Math.floor(fz);
    double tx = smooth(fx - ix), ty = smooth(fy - iy), tz = smooth(fz - iz);
    double v = 0;
    for (int dx = 0; dx <= 1; dx++)
      for (int dy = 0; dy <= 1; dy++)
        for (int dz = 0; dz <= 1; dz++)
          v += unit(ix + dx, iy + dy, iz + dz)
              * (dx == 1 ? tx : 1 - tx)
              * (dy == 1 ? ty : 1 - ty)
              * (dz == 1 ? tz : 1 - tz);
    return v;
  }

  /**
   * Smoothstep 3t² − 2t³, which has zero slope at 0 and 1, hiding the lattice seams.
   */
  private static double smooth(double t) {
    return t * t * (3 - 2 * t);
  }

  // Hashes a lattice point to a value in [0, 1).
  private static double unit(int x, int y, int z) {
    // Integer overflow is intended: the products and shifts mix all three coordinates into every
    // bit.
    int h = x * 668265261 ^ y * 374761393 ^ z * -1640531527;
    h ^= h >>> 15;
    h *= -2048144789;
    h ^= h >>> 13;
    h *= -1028477387;
    h ^= h >>> 16;
    // The top 24 bits divided by 2^24 give a value in [0, 1) that is exact as a double.
    return (h >>> 8) / (double) (1 << 24);
  }

  private static final Map<String, String> STAIRS_OF = new HashMap<>();
  private static final Map<String, String> SLAB_OF = new HashMap<>();
  private static final Map<String, String> CUBE_OF = new HashMap<>();

  /**
   * Unknown names and cubes return the bare name; other shapes are memoised, so the first answer
   * for a name is reused.
   */
  static synchronized String cubeOf(String name) {
    String bare = base(name);
    Info b = ALL.get(bare);
    if (b == null || b.shape.equals("cube")) return bare;
    String known = CUBE_OF.get(bare);
    if (known != null) return known;
    // The stem is tried as is, with s, _planks or _block added, pluralised, without cut, and so
    // on: stone_brick_stairs finds stone_bricks, and oak_stairs finds oak_planks.
    String stem = bare.replaceAll("_(stairs|slab|wall)$", "");
    for (String g : new String[] {
      stem, stem + "s", stem + "_planks", stem + "_block",
      stem.replaceAll("_brick$", "_bricks"),
      stem.replaceAll("_tile$", "_tiles"),
      stem.replaceAll("^waxed_cut_", "waxed_"),
      stem.replaceAll("^cut_", "") + "_block",
    }) {
      if (ALL.containsKey(g) && ALL.get(g).shape.equals("cube")) {
        CUBE_OF.put(bare, g);
        return g;
      }
    }
    // If no name rule finds a cube, the facade cube closest in side colour is used.
    String out = nearest(b.side, FACADE, false);
    CUBE_OF.put(bare, out);
    return out;
  }

  static synchronized String stairsFor(String cube) {
    return family(cube, "_stairs", STAIRS, STAIRS_OF);
  }

  static synchronized String slabFor(String cube) {
    return family(cube, "_slab", SLABS, SLAB_OF);
  }

  /**
   * Reverse of cubeOf: oak_planks finds oak_stairs, stone_bricks finds stone_brick_stairs; a
   * candidate counts only if its shape matches the suffix.
   */
  private static String family(String cube, String suffix, List<Info> set, Map<String, String> memo) {
    String bare = base(cube);
    String known = memo.get(bare);
    if (known != null) return known;
    for (String g : new String[] {
      bare + suffix,
      bare.replaceAll("s$", "") + suffix,
      bare.replaceAll("_planks$", "") + suffix,
      bare.replaceAll("_block$", "") + suffix,
      bare.replaceAll("_bricks$", "_brick") + suffix,
      bare.replaceAll("^waxed_", "waxed_cut_") + suffix,
    }) {
      String want = suffix.equals("_stairs") ? "stairs" : "slab";
      if (ALL.containsKey(g) && ALL.get(g).shape.equals(want)) {
        memo.put(bare, g);
        return g;
      }
    }
    Info cb = ALL.get(bare);
    // With no rule match the nearest block in the given set by side colour is used, treating a
    // name missing from the table as mid grey.
    String out = nearest(cb != null ? cb.side : new int[] {128, 128, 128}, set, false);
    memo.put(bare, out);
    return out;
  }

  /**
   * Lists same-shape, non-falling 1.16.5 blocks closest in side colour first, each with the
   * input's block state attached; an unknown name gives an empty list.
   */
  static List<String> fallbacks(String name) {
    Info b = get(name);
    if (b == null) return Collections.emptyList();
    String state = name.indexOf('[') >= 0 ? name.substring(name.indexOf('[')) : "";
    List<Info> same = new ArrayList<>();
    for (Info c : ALL.values()) {
      // A facade cube may be replaced only by facade cubes, while a cube outside that list may be
      // replaced by any cube.
      if (c.old()
          && c.shape.equals(b.shape)
          && !c.falls
          && (!b.shape.equals("cube") || FACADE.contains(c) || !FACADE.contains(b)))
        same.add(c);
    }
    same.sort((a, c) -> Double.compare(distance(b.labSide, a.labSide), distance(b.labSide, c.labSide)));
    List<String> out = new ArrayList<>();
    for (Info c : same) out.add(c.name + state);
    return out;
  }
}
