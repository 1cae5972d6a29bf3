package cn.m4399.operate.extension.fab;

/**
 * Look of the ball: its size in pixels, its colour and the word drawn on it.
 */
class ViewOptions {
    final int size;
    final int color;
    final String label;

    ViewOptions(int size, int color, String label) {
        this.size = size;
        this.color = color;
        this.label = label;
    }
}
