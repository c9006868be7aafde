// Stand-in for the MaterialShowcaseView tutorial library's rectangle shape (not served by any registry): holds a size.
package uk.co.deanwild.materialshowcaseview.shape;

public class RectangleShape {

    private final int width;
    private final int height;

    public RectangleShape(int width, int height) {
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
