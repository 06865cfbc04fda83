/*
 * One display type of the box tree: a named constant compared with ==. The flags tell the parser
 * and createBox how a tag of this type is handled. It extends DisplayTypes so the constants can also
 * be named through this class, as in DisplayType.TEXTAREA.
 */
package org.wellarel.html.box;

public class DisplayType extends DisplayTypes {

    static final int BLOCK_FLAG = 1;
    static final int SKIPPED_FLAG = 2;
    static final int LEAF_FLAG = 4;

    private final String name;
    private final int flags;

    DisplayType(String name, int flags) {
        this.name = name;
        this.flags = flags;
    }

    /** A block type becomes a BlockElement when createBox has no other branch for it. */
    public boolean isBlock() {
        return (flags & BLOCK_FLAG) != 0;
    }

    /** A skipped tag makes no box; its styles still reach its content. */
    public boolean isSkipped() {
        return (flags & SKIPPED_FLAG) != 0;
    }

    /** A leaf tag is not pushed on the element stack, so its text goes to the enclosing element. */
    public boolean isLeaf() {
        return (flags & LEAF_FLAG) != 0;
    }

    /** Children of a block do not take over its background-color, which the block paints itself. */
    public boolean dropsBackground() {
        return isBlock();
    }

    public String toString() {
        return name;
    }
}
