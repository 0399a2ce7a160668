/*
 * Defines fixed colour-filter presets and turns a preset plus a 0–100 strength into the values a
 * video filter applies. parse maps a stored name back to a preset. parameters then blends
 * contrast, gamma, saturation, sharpness and tint from neutral toward that preset's own values.
 */
package com.zenretec.amazingfastbrowsing;

/** Immutable video-quality presets and relative slider ranges. */
final class VideoEffects {
  private VideoEffects() {}

  /** A video filter preset. NONE leaves the colors unchanged. */
  enum Preset {
    NONE("Original colors", 0xFFAEBBC1, 1f, 1f, 1f, 0f, 0f, 1f, 1f, 1f),
    RED("Red tint", 0xFFEF625B, 1f, 1f, 1f, 0f, .58f, 1.51f, .44f, .40f),
    ORANGE("Orange tint", 0xFFFFA052, 1f, 1f, 1f, 0f, .58f, 1.52f, .82f, .33f),
    YELLOW("Yellow tint", 0xFFE6D34C, 1f, 1f, 1f, 0f, .58f, 1.38f, 1.26f, .29f),
    GREEN("Green tint", 0xFF6BC882, 1f, 1f, 1f, 0f, .58f, .42f, 1.34f, .64f),
    CYAN("Cyan tint", 0xFF58CBD0, 1f, 1f, 1f, 0f, .58f, .42f, 1.22f, 1.42f),
    BLUE("Blue tint", 0xFF6F9BEC, 1f, 1f, 1f, 0f, .58f, .47f, .87f, 1.53f),
    PURPLE("Purple tint", 0xFFB18CE6, 1f, 1f, 1f, 0f, .58f, 1.13f, .57f, 1.48f),
    PINK("Pink tint", 0xFFE88AB7, 1f, 1f, 1f, 0f, .58f, 1.53f, .72f, 1.13f),
    GOLD("Golden tint", 0xFFD6B15E, 1f, 1f, 1f, 0f, .58f, 1.48f, .96f, .36f),
    SILVER("Silver tint", 0xFFC6D1D9, 1f, 1f, 1f, 0f, .70f, 1.01f, 1.08f, 1.17f),
    VERY_CLEAR("Vivid Colours", 0xFF80CBBD, 1.04f, .94f, 1.24f, .08f, 0f, 1f, 1f, 1f),
    ULTRA_CLEAR("Ultra Clear", 0xFFB9EBE1, 1.14f, .95f, 1.12f, .30f, 0f, 1f, 1f, 1f);

    final String label;
    final int swatch;
    /**
     * Contrast, gamma and saturation are neutral at 1, and sharpness and tint are neutral at 0;
     * parameters scales from these points, and NONE holds exactly these values.
     */
    private final float contrast;
    private final float gamma;
    private final float saturation;
    private final float sharpness;
    private final float tint;
    /**
     * The red, green and blue multipliers pass through parameters unchanged at every strength.
     */
    private final float red;
    private final float green;
    private final float blue;

    Preset(
        String label,
        int swatch,
        float contrast,
        float gamma,
        float saturation,
        float sharpness,
        float tint,
        float red,
        float green,
        float blue) {
      this.label = label;
      this.swatch = swatch;
      this.contrast = contrast;
      this.gamma = gamma;
      this.saturation = saturation;
      this.sharpness = sharpness;
      this.tint = tint;
      this.red = red;
      this.green = green;
      this.blue = blue;
    }
  }

  /** Color multipliers and sharpening amount for one preset at a given strength. */
  record Parameters(
      float contrast,
      float gamma,
      float saturation,
      float sharpness,
      float tint,
      float red,
      float green,
      float blue) {}

  static Preset parse(String value) {
    // Matches the exact constant name, case-sensitively; null, an unknown value or a differently
    // cased value all fall back to NONE.
    for (Preset preset : Preset.values()) if (preset.name().equals(value)) return preset;
    return Preset.NONE;
  }

  /** Maps a 0-100 slider between the neutral point and the full preset. */
  static Parameters parameters(Preset preset, int strength) {
    // A null preset is treated as NONE, so the result is all neutral values.
    Preset safePreset = preset == null ? Preset.NONE : preset;
    // Out-of-range strengths are clamped first, so -5 acts as 0 and 150 as 100. For example,
    // ULTRA_CLEAR at 50 gives a ratio of .5, contrast 1 + .14 × .5 = 1.07, gamma 1 − .05 × .5 =
    // .975 and sharpness .15.
    float ratio = Math.max(0, Math.min(100, strength)) / 100f;
    return new Parameters(
        1f + (safePreset.contrast - 1f) * ratio,
        1f + (safePreset.gamma - 1f) * ratio,
        1f + (safePreset.saturation - 1f) * ratio,
        safePreset.sharpness * ratio,
        safePreset.tint * ratio,
        safePreset.red,
        safePreset.green,
        safePreset.blue);
  }
}
