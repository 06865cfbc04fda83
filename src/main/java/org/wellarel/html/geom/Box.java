/*
 * A rectangle in pixels: position and size of a box's content area.
 */
package org.wellarel.html.geom;

/**
 * A mutable rectangle: the setters change it in place, so a caller that must keep the original
 * values has to clone it first.
 */
public class Box implements Cloneable {

    private int x;
    private int y;
    private int width;
    private int height;

    public Box(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Builds a new Box from the four fields instead of calling super.clone, so it throws no
     * CloneNotSupportedException and the copy is independent of this one.
     */
    public Object clone() {
        return new Box(x, y, width, height);
    }

    public String toString() {
        return "Box(" + x + "," + y + " " + width + "x" + height + ")";
    }
}
