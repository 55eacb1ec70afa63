package com.beldeza.smartshine.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;

import com.beldeza.smartshine.R;

import java.util.HashMap;
import java.util.Random;

/**
 * Helpers shared by the screens: colour channels, effect data and song paths.
 */
public class Util {

    /**
     * Colour channels are stored as signed bytes; this gives the unsigned 0..255 value back.
     */
    public static int getValue(int value) {
        return value & 0xFF;
    }

    private static final String TAG = "Util";

    /**
     * How the bulb walks through the R, G and B steps of an effect (the first byte of its effect
     * command). MODE_NONE stops a running effect.
     */
    public static final byte MODE_NONE = 0;
    public static final byte MODE_FADE = 1;
    public static final byte MODE_JUMP = 2;
    public static final byte MODE_STROBE = 3;

    /** Steps in each of the R, G and B rows of an effect. */
    public static final int EFFECT_STEPS = 8;

    /**
     * name -> {mode, time per step in 10 ms units, key colours as 0xRRGGBB...}. Fades blend the
     * key colours round a loop; jumps and strobes show them one after another.
     */
    private static final HashMap<String, int[]> EFFECTS = new HashMap<>();

    static {
        // Let's Romance: slow fades through warm reds and pinks
        EFFECTS.put("Candle Light", new int[]{MODE_FADE, 120, 0xFF8C1A, 0xFFB347, 0xFF6A00});
        EFFECTS.put("Rose Petals", new int[]{MODE_FADE, 150, 0xFF2050, 0xFF6F91, 0xC2185B});
        EFFECTS.put("Sunset Glow", new int[]{MODE_FADE, 150, 0xFF4500, 0xFF8C00, 0xB0306A});
        EFFECTS.put("Slow Dance", new int[]{MODE_FADE, 200, 0x8E24AA, 0xFF4081});
        EFFECTS.put("Love Pulse", new int[]{MODE_FADE, 80, 0xFF0000, 0x400000});
        // Let's Party: quick jumps between saturated colours
        EFFECTS.put("Disco Fever", new int[]{MODE_JUMP, 30, 0xFF00FF, 0x00FFFF, 0xFFFF00, 0x00FF00});
        EFFECTS.put("Neon Rush", new int[]{MODE_JUMP, 20, 0x39FF14, 0xFF073A, 0x04D9FF});
        EFFECTS.put("Club Beats", new int[]{MODE_JUMP, 25, 0x7C4DFF, 0x000000, 0xFF1744, 0x000000});
        EFFECTS.put("Rainbow Jump", new int[]{MODE_JUMP, 35, 0xFF0000, 0xFF7F00, 0xFFFF00, 0x00FF00,
                0x0000FF, 0x4B0082, 0x8F00FF, 0xFFFFFF});
        EFFECTS.put("Fireworks", new int[]{MODE_FADE, 15, 0xFFD700, 0xFF3D00, 0x2979FF, 0xFFFFFF});
        // Kids Party: bright, playful colours at a medium pace
        EFFECTS.put("Balloon Pop", new int[]{MODE_JUMP, 50, 0xFF5252, 0xFFEB3B, 0x448AFF, 0x69F0AE});
        EFFECTS.put("Candy Land", new int[]{MODE_FADE, 60, 0xFF80AB, 0xB388FF, 0x84FFFF});
        EFFECTS.put("Jungle Safari", new int[]{MODE_FADE, 70, 0x2E7D32, 0xC0CA33, 0xFF8F00});
        EFFECTS.put("Ocean Bubbles", new int[]{MODE_FADE, 60, 0x0091EA, 0x00E5FF, 0x1DE9B6});
        EFFECTS.put("Circus", new int[]{MODE_JUMP, 40, 0xD50000, 0xFFFFFF, 0xFFD600, 0x2962FF});
        // Sleep Better: very slow, dim and warm
        EFFECTS.put("Moonlight", new int[]{MODE_FADE, 250, 0x3A4A7A, 0x1A2340});
        EFFECTS.put("Deep Sea", new int[]{MODE_FADE, 250, 0x002B4F, 0x004D60, 0x00213A});
        EFFECTS.put("Starry Night", new int[]{MODE_FADE, 220, 0x1A1446, 0x2E2A6B, 0x0D0A24});
        EFFECTS.put("Lullaby", new int[]{MODE_FADE, 240, 0x5E3A6E, 0x3A2A50});
        EFFECTS.put("Warm Ember", new int[]{MODE_FADE, 250, 0x6B2A00, 0x3D1600});
        // Strobe Effect: flashes with dark steps between them
        EFFECTS.put("White Strobe", new int[]{MODE_STROBE, 5, 0xFFFFFF, 0x000000});
        EFFECTS.put("Red Strobe", new int[]{MODE_STROBE, 5, 0xFF0000, 0x000000});
        EFFECTS.put("Blue Strobe", new int[]{MODE_STROBE, 5, 0x0000FF, 0x000000});
        EFFECTS.put("Police Lights", new int[]{MODE_STROBE, 8, 0xFF0000, 0x000000, 0x0000FF, 0x000000});
        EFFECTS.put("Lightning", new int[]{MODE_STROBE, 6, 0xFFFFFF, 0x000000, 0x000000, 0xC8C8FF,
                0x000000, 0x000000, 0x000000, 0x000000});
    }

    /**
     * The bytes of the bulb's effect command for the named effect: {mode, time per step in 10 ms
     * units, number of steps}. "No Effects" (or null) gives MODE_NONE, which stops a running effect.
     * The same name always gives the same bytes.
     */
    public static byte[] getEffectsData(String name) {
        int[] spec = effectSpec(name);
        if (spec == null) {
            return new byte[]{MODE_NONE, 0, 0};
        }
        return new byte[]{(byte) spec[0], (byte) spec[1], (byte) EFFECT_STEPS};
    }

    /**
     * The named effect's colour steps as three rows: R, G and B, EFFECT_STEPS values each. "No
     * Effects" gives rows of zeros. The same name always gives the same rows.
     */
    public static byte[][] getEffectRGBData(String name) {
        byte[][] rows = new byte[3][EFFECT_STEPS];
        int[] spec = effectSpec(name);
        if (spec == null) {
            return rows;
        }
        int keys = spec.length - 2;
        for (int step = 0; step < EFFECT_STEPS; step++) {
            int colour;
            if (spec[0] == MODE_FADE) {
                // Position on the closed loop of key colours, so the last step leads back to the first
                float pos = step * keys / (float) EFFECT_STEPS;
                int from = (int) pos;
                colour = blend(spec[2 + from], spec[2 + (from + 1) % keys], pos - from);
            } else {
                colour = spec[2 + step % keys];
            }
            rows[0][step] = (byte) (colour >> 16);
            rows[1][step] = (byte) (colour >> 8);
            rows[2][step] = (byte) colour;
        }
        return rows;
    }

    /**
     * Three rows (R, G, B) for the effect whose icon is iconId in one of the effect packs, with its
     * steps in a random order (the same order in all three rows, so every colour stays whole).
     */
    public static byte[][] getRandomEffects(int iconId, Context context) {
        String name = null;
        int[][] packs = {
                {R.array.romance_images, R.array.romance_effect},
                {R.array.fast_images, R.array.fast_effect},
                {R.array.kids_images, R.array.kids_effects},
                {R.array.sleep_images, R.array.sleep_effect},
                {R.array.strobe_images, R.array.strobe_names}};
        for (int[] pack : packs) {
            TypedArray icons = context.getResources().obtainTypedArray(pack[0]);
            String[] names = context.getResources().getStringArray(pack[1]);
            for (int i = 0; i < names.length && name == null; i++) {
                if (icons.getResourceId(i, 0) == iconId) {
                    name = names[i];
                }
            }
            icons.recycle();
        }
        if (name == null) {
            // An icon of no pack: its id stands in for the name, so it still gets colours
            name = "icon " + iconId;
        }
        Log.i(TAG, "getRandomEffects for: " + name);

        byte[][] rows = getEffectRGBData(name);
        Random random = new Random();
        for (int i = EFFECT_STEPS - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            for (byte[] row : rows) {
                byte tmp = row[i];
                row[i] = row[j];
                row[j] = tmp;
            }
        }
        return rows;
    }

    /**
     * The spec of a known effect; any other name (featured effects, say) gets a fade between three
     * hues taken from the name's hash, so it too is the same on every call. Null for "No Effects".
     */
    private static int[] effectSpec(String name) {
        if (name == null || name.equals("No Effects")) {
            return null;
        }
        int[] spec = EFFECTS.get(name);
        if (spec != null) {
            return spec;
        }
        int hash = name.hashCode() & 0x7FFFFFFF;
        int hue = hash % 360;
        return new int[]{MODE_FADE, 20 + (hash >> 9) % 100, hueColour(hue), hueColour(hue + 120),
                hueColour(hue + 240)};
    }

    /** A fully saturated, full-brightness colour for a hue in degrees. */
    private static int hueColour(int hue) {
        hue %= 360;
        int x = (int) (255 * (1 - Math.abs((hue / 60f) % 2 - 1)));
        int sector = hue / 60;
        int[][] rgb = {{255, x, 0}, {x, 255, 0}, {0, 255, x}, {0, x, 255}, {x, 0, 255}, {255, 0, x}};
        return rgb[sector][0] << 16 | rgb[sector][1] << 8 | rgb[sector][2];
    }

    /**
     * A song title as its path at the music library (what follows "https://music-library.example/"):
     * the title's UTF-8 bytes percent-encoded, spaces as %20. Example: "Rock &amp; Roll Night" gives
     * "Rock%20%26%20Roll%20Night".
     */
    public static String UrlFormatter(String title) {
        try {
            return java.net.URLEncoder.encode(title, "UTF-8").replace("+", "%20");
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 is always there
            throw new IllegalStateException(e);
        }
    }

    /** Linear blend of two 0xRRGGBB colours, t from 0 (from) to 1 (to). */
    private static int blend(int from, int to, float t) {
        int colour = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = from >> shift & 0xFF;
            int b = to >> shift & 0xFF;
            colour |= Math.round(a + (b - a) * t) << shift;
        }
        return colour;
    }
}
