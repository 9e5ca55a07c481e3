package com.calretra.app;

final class SurfaceHealth {
    /** True when no sampled pixel is both sufficiently opaque and brighter than near-black. */
    static boolean blank(int[] pixels) {
        if (pixels == null || pixels.length == 0) return true;
        for (int color : pixels) {
            // A pixel counts as content only with alpha above 16 and some channel above 12.
            // Example: 0xFF0A0A0A is blank.
            if ((color >>> 24) > 16 && (((color >> 16) & 255) > 12
                    || ((color >> 8) & 255) > 12 || (color & 255) > 12)) return false;
        }
        return true;
    }
}
