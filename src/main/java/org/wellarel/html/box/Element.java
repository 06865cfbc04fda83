/*
 * An element box as the document parser creates it: a node that carries the tag's id and class.
 */
package org.wellarel.html.box;

public interface Element extends Node {

    void setElementId(String id);

    void setClassName(String className);
}
