/*
 * The widths of the four sides of a margin, border or padding, in pixels.
 */
package org.wellarel.html.geom;

public class Edges {

    private int left;
    private int top;
    private int right;
    private int bottom;

    public Edges(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /** The left and right sides together. */
    public int getTotal() {
        return left + right;
    }
}
