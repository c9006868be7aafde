// Stand-in for a showcase/tutorial library's rectangle shape (not served by any registry): holds a size.
package m.a.a.a.m;

public class d_2 {

    private final int width;
    private final int height;

    public d_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
