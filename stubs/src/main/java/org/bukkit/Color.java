// Stand-in for the Paper API (org.bukkit.Color).
package org.bukkit;

public final class Color {
    public static final Color AQUA = new Color(0x00FFFF);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(rgb);
    }

    public static Color fromRGB(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour component out of range");
        }
        return new Color(red << 16 | green << 8 | blue);
    }
}
