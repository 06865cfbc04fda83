/*
 * Lays out and paints a block box: layout() places the children in order into a list of line
 * elements (LineBox runs and InlineBox wrappers for nested boxes) and records left and right
 * FloatBoxes. Each float is anchored to the line that was current when it appeared. The
 * float-width queries feed back into layout, narrowing each new line by the floats that cover its
 * vertical position, including a parent block's floats. paint() then walks the lines and floats
 * produced by the last layout, so layout must run first. It also draws list markers and, in
 * compact mode, emits PDF bookmarks, anchors and table-of-contents page numbers.
 */
package org.wellarel.html.box;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.box.line.FloatBox;
import org.wellarel.html.box.line.InlineBox;
import org.wellarel.html.box.line.LineBox;
import org.wellarel.html.box.line.LineElement;
import org.wellarel.html.geom.Box;
import org.wellarel.pd4ml.pdf.PdfGraphics;

/**
 * <p/>
 * A BlockElement is a rectangular box.
 */
public class BlockElement extends BoxElement {

	/**
	 * The content width, the widest over all lines and floats.
	 */
	protected int contentWidth;

	/**
	 * Offset from the top of the element to the top of the content.
	 */
	protected int topOffset;

	/**
	 * The content list model. Each line is represented by a LineElement.
	 */
	private List lines;

	/**
	 * The left floats (for content).
	 */
	private List leftFloats;

	/**
	 * The right floats (for content).
	 */
	private List rightFloats;

	/**
	 * Computed height for this element.
	 */
	private int computedHeight;

	/** Cleared at the start of each layout. */
	protected boolean overflowed;

	/**
	 * Creates element with specified node and style information. Element
	 * display type is set accordingly.
	 * 
	 * @param node
	 *            <code>Node</code> to attach this instance.
	 * @param elementStyles
	 *            style of current element.
	 * @param dType
	 *            Display type of this element
	 * @param displayContext
	 *            the display setup.
	 */
	public BlockElement(Node node, HashMap elementStyles, DisplayType dType,
			Context displayContext) {
		super(node, elementStyles, dType, displayContext);

		// A list item's number comes from an explicit non-negative "value" attribute if present.
		// Otherwise it is one more than the last LIST_ITEM child of the given node that precedes
		// this element, or 0 when there is none. Example: a third item after two unnumbered ones
		// gets 2 and is painted as "3.".
		if (dType == LIST_ITEM) {
			int value = getIntProperty("value", -1, false);
			if (value >= 0) {
				listIndex = value;
			} else {
				int count = node.getChildCount();
				BlockElement previous = null;
				for (int i = 0; i < count; i++) {
					if (node.getChild(i) == this) {
						break;
					}
					if (node.getChild(i).getDisplayType() == LIST_ITEM) {
						previous = (BlockElement) node.getChild(i);
					}
				}
				if (previous == null) {
					listIndex = 0;
				} else {
					listIndex = previous.getListIndex() + 1;
				}
			}
		}
	}

	/**
	 * Zero-based position used by paint() to build the marker text; it is read by the following
	 * item's constructor, so siblings must be built in document order.
	 */
	private int listIndex;

	private int getListIndex() {
		return listIndex;
	}

	/**
	 * Paints the current element at specified position. First the
	 * background is painted, then the content.
	 * 
	 * @param x
	 *            x-offset
	 * @param y
	 *            y-offset
	 */
	public void draw(int x, int y, Rectangle pageBox, Graphics g) {
		// In compact mode a forced break before this element is handed to the PDF graphics and the
		// element is not painted in this pass.
		if (getContext().isCompact()) {
			String pageBreak = getStringProperty("XXpage-break-before", "inherit",
					false);
			if ("always".equals(pageBreak)) {
				((PdfGraphics) g).pageBreak(y);
				return;
			}
		}
		if (isHidden()) {
			return;
		}
		int rootX = x + contentSize.getX();
		int rootY = y + contentSize.getY();

		// Heading levels H1 to H6 map to levels 1 to 6. Every other display type keeps level -1
		// and skips the bookmark and table-of-contents work.
		if (getContext().isCompact()
				&& (getContext().isSelected() || getContext().getParent() != null)) {
			int level = -1;
			if (getDisplayType() == H1) {
				level = 1;
			} else if (getDisplayType() == H2) {
				level = 2;
			} else if (getDisplayType() == H3) {
				level = 3;
			} else if (getDisplayType() == H4) {
				level = 4;
			} else if (getDisplayType() == H5) {
				level = 5;
			} else if (getDisplayType() == H6) {
				level = 6;
			}

			if (level > 0) {
				if (getContext().isSelected()) {
					((PdfGraphics) g).addBookmark(rootY, level, getTextContent().trim(),
							hashCode());
				}
				String tocLabel = getAnchorName();

				if (null != getContext().getParent() && tocLabel != null) {
					((PdfGraphics) g).addAnchor(rootY, tocLabel);
				}
				// When a heading with a label lies on the current page, a handler text node still
				// holding the "###" placeholder is overwritten with the page number plus
				// pageInfo's level. After the first replacement it no longer matches, so it is
				// only set once.
				if (getContext().isModified() && tocLabel != null
						&& ((PdfGraphics) g).isInPage(rootY, contentSize.getHeight())) {
					TextNode placeholderNode = getContext().getHandler(tocLabel);
					if (placeholderNode != null && placeholderNode.getText().equals("###")) {
						int currentPage = ((PdfGraphics) g).getPageNumber();
						placeholderNode.setText("" + (currentPage + getContext().getLevel()));
					}
				}
			}
		}
		if (getContext().isCompact()) {
			String anchor = getElementId();
			if (anchor != null) {
				((PdfGraphics) g).addAnchor(rootY, anchor);
			}

		}
		paintBackground(rootX, rootY, g, contentWidth);
		boolean clipped = false;
		// The previous clip is saved so that overflow:hidden clipping to the box rectangle can be
		// undone after the floats and overlay are painted.
		Shape clip = g.getClip();
		String overflow = getStringProperty("overflow", "visible", false);
		if ("hidden".equalsIgnoreCase(overflow)) {
			g.setClip(rootX, rootY, contentSize.getWidth(), contentSize.getHeight());
			clipped = true;
		}

		rootY += topOffset;

		// Children of ordered or unordered lists reset their font before painting so that the
		// marker text and its measured width use this element's font, with bold and italic mapped
		// to AWT style flags outside compact mode.
		if (getParent() != null
				&& (getParent().getDisplayType() == ORDERED_LIST || getParent()
						.getDisplayType() == UNORDERED_LIST)) {
			loadFont(null);
			if (getContext().isCompact()) {
				((PdfGraphics) g).setFont(font);
			} else {
				Font awtFont = font.getFont();
				int style = Font.PLAIN;
				if (font.isBold()) {
					style |= Font.BOLD;
				}
				if (font.isItalic()) {
					style |= Font.ITALIC;
				}
				g.setFont(awtFont.deriveFont(style));
			}
		}

		// Counts the lines passed; the marker is drawn only on the item's first line, so a
		// continuation page, whose earlier lines lie above it, gets none.
		int listCounter = 0;

		for (Iterator it = lines.iterator(); it.hasNext();) {
			LineElement element = (LineElement) it.next();

			if (g == null) {
				System.out.println(element.toString());
				continue;
			}

			// Lines entirely above the page box (with a 2-unit tolerance) are skipped. The first
			// line below the page bottom ends the loop, which relies on lines being stored in
			// increasing y order.
			if (element.getTop(rootY) + 2 < pageBox.getY()) {
				listCounter++;
				continue;
			}
			if (element.getBottom(rootY) - 2 > pageBox.getY()
					+ pageBox.getHeight()) {
				break;
			}
			element.paint(rootX, rootY, pageBox, g);

			if (getParent() != null
					&& getParent().getDisplayType() == ORDERED_LIST) {
				/*
				 * Code for paint list item.
				 */
				if (getDisplayType() == LIST_ITEM && listCounter++ == 0) {
					g.setColor((Color) getColorProperty("color", Color.black, false));
					int baseline = element.getBaseline();
					// A negative line baseline means the line has none of its own, so one is
					// derived from this element's font ascent and descent.
					if (baseline < 0) {
						int ascent = getAscent();
						int descent = getDescent();
						baseline = TextNode.baselineOffset(font, ascent,
								descent);
					}
					String listType = getStringProperty("list-style-type", null, false);
					if (listType == null && getParent() != null) {
						listType = getParent().getStringProperty("list-style-type", "1", false);
					}
					// Marker text is built from listIndex + 1 in the chosen style. Example with
					// listIndex 2: "1" gives "3.", "a" gives "c.", "A" gives "C.", "i" gives
					// "iii." and "I" gives "III."; any other type keeps the decimal form.
					String text = "" + (listIndex + 1) + ".";
					if (listType.equals("a")) {
						text = ".";
						for (int n = listIndex + 1; n > 0; n = (n - 1) / 26) {
							text = (char) ('a' + (n - 1) % 26) + text;
						}
					} else if (listType.equals("A")) {
						text = ".";
						for (int n = listIndex + 1; n > 0; n = (n - 1) / 26) {
							text = (char) ('A' + (n - 1) % 26) + text;
						}
					} else if (listType.equals("i")) {
						RomanNumeral n = new RomanNumeral(listIndex + 1);
						text = n.toString().toLowerCase() + ".";
					} else if (listType.equals("I")) {
						RomanNumeral n = new RomanNumeral(listIndex + 1);
						text = n.toString() + ".";
					}

					// The marker is right-aligned 10 units to the left of the content edge on the
					// first line's baseline.
					g.drawString(text, rootX - 10 - font.stringWidth(text),
							rootY + baseline);
				}
			} else {
				/*
				 * Code for paint list item.
				 */
				if (getDisplayType() == LIST_ITEM && listCounter++ == 0) {
					g.setColor((Color) getColorProperty("color", Color.black, false));
					int baseline = element.getBaseline();
					if (baseline < 0) {
						int ascent = getAscent();
						int descent = getDescent();
						baseline = TextNode.baselineOffset(font, ascent,
								descent);
					}
					String listType = getStringProperty("list-style-type", null, false);
					if (listType == null && getParent() != null) {
						listType = getParent().getStringProperty("list-style-type", "disc", false);
					}
					if (listType.equalsIgnoreCase("disc")) {
						// Bullets are 4x4 shapes placed 14 units left of the content edge and 7
						// units above the baseline, filled for disc and square and outlined for
						// circle; any other type draws nothing.
						g.fillOval(rootX - 10 - 4, rootY + baseline - 3 - 4, 4,
								4);
					} else if (listType.equalsIgnoreCase("circle")) {
						g.drawOval(rootX - 10 - 4, rootY + baseline - 3 - 4, 4,
								4);
					} else if (listType.equalsIgnoreCase("square")) {
						g.fillRect(rootX - 10 - 4, rootY + baseline - 3 - 4, 4,
								4);
					}
				}
			}
		}
		/*
		 * Paint the floats for this block element.
		 */
		for (Iterator i = leftFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			floatBox.paint(rootX, rootY, pageBox, g);
		}
		for (Iterator i = rightFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			floatBox.paint(rootX, rootY, pageBox, g);
		}

		// The overlay is painted after the floats, with topOffset removed again so it lines up
		// with the background.
		paintBorders(rootX, rootY - topOffset, g, contentWidth);
		if (clipped) {
			g.setClip(clip);
		}
	}

	/**
	 * Return the text contents of this element and its nested block
	 * elements. This can be used for the table of contents.
	 * 
	 * @return the text content for this block element.
	 */
	public String getTextContent() {
		// Trimmed text of direct text children and the recursive text of nested blocks are joined
		// with single spaces. Other child types contribute nothing, and an element without text
		// yields an empty string.
		String text = "";
		for (int i = 0; i < getChildCount(); i++) {
			Node n = getChild(i);
			if (n instanceof TextNode) {
				text += ((TextNode) n).getText().trim() + " ";
			}
			if (n instanceof BlockElement) {
				text += ((BlockElement) n).getTextContent() + " ";
			}
		}
		return text.trim();
	}

	/**
	 * Layouts all element's immediate components and their primitives. This
	 * method needs to be called before painting.
	 * 
	 * @param area
	 *            the box to layout into.
	 * @param pageNumber
	 *            the current page number.
	 */
	public void layout(Box area, int pageNumber) {
		// text of the child text nodes, printed if the layout fails
		String layoutContext = "";
		try {
			/*
			 * Initialize the list models for this block element.
			 */
			lines = new ArrayList();
			leftFloats = new ArrayList();
			rightFloats = new ArrayList();
			overflowed = false;
			/*
			 * Initialize the desired content height.
			 */
			contentWidth = 0;
			/*
			 * Reset the block box.
			 */
			contentSize.setX(-1);
			contentSize.setWidth(-1);
			String white = getWhiteSpace();
			boolean noWrap = "nowrap".equalsIgnoreCase(white)
					|| "pre".equalsIgnoreCase(white);

			// The width attribute, resolved against the available width, narrows the area before
			// layoutWithin sizes the box; a negative result falls back to the full available width.
			if (!(this instanceof ListRoot)) {
				int max = area.getWidth();
				int width = getIntOr("width", max, -1);
				if (width < 0) {
					width = max;
				}
				area.setWidth(width);
			}
			layoutWithin(area);
			/*
			 * Now begin laying out the content for this block element.
			 */
			int y = 0;
			int left = getLeftFloatWidth(y);
			int right = getRightFloatWidth(y);
			// A line starts "after a float" once floats indent it by more than 3 units, which is
			// just the gap added per float.
			boolean afterFloat = left > 3 || right > 3;

			LineBox lineBox = new LineBox(this, null, left, y, Math.max(0, contentSize
					.getWidth()
					- right - left), afterFloat);
			lineBox.initialize();

			for (int i = 0; i < getChildCount(); i++) {
				Node node = getChild(i);
				if (node instanceof TextNode) {
					int currentIndex = 0;
					if (layoutContext.length() < 256)
						layoutContext += ((TextNode) node).toString() + "\n";
					// addText returns a non-negative resume index each time the current line is
					// full; the line is then stored, y advances by its height, and a new line is
					// opened with the float widths at the new y. A negative result means the rest
					// of the text fit and the line stays open for the next child.
					while ((currentIndex = lineBox.addText(currentIndex,
							(TextNode) node, noWrap)) >= 0) {
						y += lineBox.getHeight();
						left = getLeftFloatWidth(y);
						right = getRightFloatWidth(y);
						lines.add(lineBox);
						afterFloat = left > 3 || right > 3;
						lineBox = new LineBox(this, lineBox, left, y, Math
								.max(0, contentSize.getWidth() - right - left),
								afterFloat);
					}
					continue;
				}
				if (node instanceof ImageNode) {
					String align = node.getStringProperty("align", "bottom", false);
					// Images aligned left or right become floats anchored to the current line
					// instead of being placed inline. If that line is still empty, it is rebuilt
					// so it is narrowed by the new float at once.
					if (align.equals("left")) {
						FloatBox floatBox = new FloatBox(lineBox, false);
						floatBox.setImage((ImageNode) node);
						leftFloats.add(floatBox);
						if (lineBox.isEmpty()) {
							left = getLeftFloatWidth(y);
							right = getRightFloatWidth(y);
							afterFloat = left > 3 || right > 3;
							lineBox = new LineBox(this, lineBox, left, y, Math
									.max(0, contentSize.getWidth() - right - left),
									afterFloat);
							if (lines.isEmpty()) {
								lineBox.initialize();
							}
						}
						continue;
					}
					if (align.equals("right")) {
						FloatBox floatBox = new FloatBox(lineBox, true);
						floatBox.setImage((ImageNode) node);
						rightFloats.add(floatBox);
						if (lineBox.isEmpty()) {
							left = getLeftFloatWidth(y);
							right = getRightFloatWidth(y);
							afterFloat = left > 3 || right > 3;
							lineBox = new LineBox(this, lineBox, left, y, Math
									.max(0, contentSize.getWidth() - right - left),
									afterFloat);
							if (lines.isEmpty()) {
								lineBox.initialize();
							}
						}
						continue;
					}
					// An inline image that does not fit closes the current line, and the image is
					// added to a fresh line regardless of its width.
					boolean added = lineBox.addImage((ImageNode) node, noWrap);
					if (!added) {
						y += lineBox.getHeight();
						left = getLeftFloatWidth(y);
						right = getRightFloatWidth(y);
						lines.add(lineBox);
						afterFloat = left > 3 || right > 3;
						lineBox = new LineBox(this, lineBox, left, y, Math
								.max(0, contentSize.getWidth() - right - left),
								afterFloat);
						lineBox.addImage((ImageNode) node, noWrap);
					}
					continue;
				}
				// Tables are added to the current line without any line-break handling here.
				if (node instanceof TableNode) {
					/*
					 * Handle a table that is a child of this element.
					 */
					lineBox.addTable((TableNode) node, noWrap);
					continue;
				}
				if ((node instanceof CommentNode) || (node instanceof ScriptNode)
						|| (node instanceof StyleNode)) {
					if (!lineBox.addNode(node, noWrap)) {
						y += lineBox.getHeight();
						left = getLeftFloatWidth(y);
						right = getRightFloatWidth(y);
						lines.add(lineBox);
						afterFloat = left > 3 || right > 3;
						lineBox = new LineBox(this, lineBox, left, y, Math
								.max(0, contentSize.getWidth() - right - left),
								afterFloat);
						lineBox.addNode(node, noWrap);
					}
					continue;
				}
				if (node instanceof BreakNode) {
					// A break node always ends the current line. When addNode rejects it, the node
					// is placed at the start of the next line instead.
					if (lineBox.addNode(node, noWrap)) {
						y += lineBox.getHeight();
						left = getLeftFloatWidth(y);
						right = getRightFloatWidth(y);
						lines.add(lineBox);
						afterFloat = left > 3 || right > 3;
						lineBox = new LineBox(this, lineBox, left, y, Math
								.max(0, contentSize.getWidth() - right - left),
								afterFloat);
					} else {
						y += lineBox.getHeight();
						left = getLeftFloatWidth(y);
						right = getRightFloatWidth(y);
						lines.add(lineBox);
						afterFloat = left > 3 || right > 3;
						lineBox = new LineBox(this, lineBox, left, y, Math
								.max(0, contentSize.getWidth() - right - left),
								afterFloat);
						lineBox.addNode(node, noWrap);
					}
					continue;
				}

				if (node instanceof LineBreakNode) {
					// A line break on an empty line still moves y down by the node's line height,
					// so consecutive breaks produce vertical space without storing empty lines.
					if (!lineBox.isEmpty()) {
						y += lineBox.getHeight();
						lines.add(lineBox);
					} else {
						y += node.getLineHeight();
					}
					left = getLeftFloatWidth(y);
					right = getRightFloatWidth(y);
					afterFloat = left > 3 || right > 3;
					lineBox = new LineBox(this, lineBox, left, y, Math.max(0,
							contentSize.getWidth() - right - left), afterFloat);
					if (lines.isEmpty()) {
						lineBox.initialize();
					}
					continue;
				}
				/*
				 * Now handle any boxes.
				 */
				if (node instanceof BoxElement) {
					// A FloatNode with align left or right is laid out in the area between the
					// current float indents from y downward. A FloatNode with no align or any
					// other value falls through and is treated like an ordinary nested box.
					if (node instanceof FloatNode) {
						String align = node.getStringProperty("align", null,
								false);
						if (align != null) {
							Box floatArea = new Box(left, y, contentSize.getWidth() - left
									- right, contentSize.getHeight() - y);
							if (align != null && align.equals("left")) {
								FloatBox leftBox = new FloatBox(lineBox, false);
								leftBox.layout((FloatNode) node, floatArea,
										pageNumber);
								leftFloats.add(leftBox);
								if (lineBox.isEmpty()) {
									left = getLeftFloatWidth(y);
									right = getRightFloatWidth(y);
									afterFloat = left > 3 || right > 3;
									lineBox = new LineBox(this, lineBox, left, y,
											Math.max(0, contentSize.getWidth() - right
													- left), afterFloat);
									if (lines.isEmpty()) {
										lineBox.initialize();
									}
								}
								continue;
							}
							if (align != null && align.equals("right")) {
								FloatBox rightBox = new FloatBox(lineBox, true);
								rightBox.layout((FloatNode) node, floatArea,
										pageNumber);
								rightFloats.add(rightBox);
								if (lineBox.isEmpty()) {
									left = getLeftFloatWidth(y);
									right = getRightFloatWidth(y);
									afterFloat = left > 3 || right > 3;
									lineBox = new LineBox(this, lineBox, left, y,
											Math.max(0, contentSize.getWidth() - right
													- left), afterFloat);
									if (lines.isEmpty()) {
										lineBox.initialize();
									}
								}
								continue;
							}
						}
					}
					// A nested box closes the open line when that line has content, and also when
					// a list item contains a list or table part. After a FloatNode, y is pushed
					// below every float recorded so far.
					if (!lineBox.isEmpty()
							|| (getDisplayType() == LIST_ITEM && (node
									.getDisplayType() == UNORDERED_LIST
									|| node.getDisplayType() == ORDERED_LIST
									|| node.getDisplayType() == TABLE_ROW
									|| node.getDisplayType() == TABLE_SECTION || node
									.getDisplayType() == TABLE_CELL))) {
						y += lineBox.getHeight();
						if (node instanceof FloatNode) {
							y = getFloatBottom(y);
						}
						lines.add(lineBox);
					}
					left = getLeftFloatWidth(y);
					right = getRightFloatWidth(y);
					InlineBox inlineBox = new InlineBox(this, lineBox);
					// Nested boxes are laid out across the full box width, starting at x 0 instead
					// of the left float indent.
					Box nestedArea = new Box(0, y, contentSize.getWidth(), contentSize.getHeight() - y);
					inlineBox.layout((BoxElement) node, nestedArea, pageNumber);
					lines.add(inlineBox);
					int width = contentSize.getWidth() - right;
					// Spare width is the box width minus right floats minus the inline box width.
					// Right alignment shifts by all of it and center by half. Example: width 400
					// and inline width 300 give delta 100, so center shifts 50. Tables default to
					// center, everything else to left.
					if (width > inlineBox.getWidth()) {
						int delta = width - inlineBox.getWidth();
						String align = "left";
						if (node.getDisplayType() == TABLE) {
							align = "center";
						}
						align = node.getString("text-align", align);
						if ("right".equals(align)) {
							inlineBox.shift(delta);
						}
						if ("center".equals(align)) {
							inlineBox.shift(delta / 2);
						}
					}

					y += inlineBox.getHeight();
					left = getLeftFloatWidth(y);
					right = getRightFloatWidth(y);
					afterFloat = left > 3 || right > 3;
					lineBox = new LineBox(this, inlineBox, left, y,
							Math.max(0, contentSize.getWidth() - right - left),
							afterFloat);
					continue;
				}
			}

			/*
			 * Add the last line box to the content model.
			 */
			if (!lineBox.isEmpty()) {
				lines.add(lineBox);
				y += lineBox.getHeight();
			}
			/*
			 * Measure the lines and close each run of line boxes.
			 */
			long maxY = 0;
			// Consecutive LineBoxes form a run. Each run is closed when a non-LineBox element
			// follows it or when the list ends, and only its last LineBox is closed.
			LineBox prevLineBox = null;
			for (Iterator i = lines.iterator(); i.hasNext();) {
				LineElement lineElement = (LineElement) i.next();
				int lineWidth = lineElement.getWidth();
				int leftFloatWidth = 0;
				int rightFloatWidth = 0;
				if (lineElement instanceof LineBox) {
					int index = lineElement.getIndex();
					leftFloatWidth = getLeftFloatWidth(index);
					rightFloatWidth = getRightFloatWidth(index);
				}
				// Widths beyond 32767 are treated as 1, so an unbounded line cannot inflate the
				// measured extent.
				int sum = lineWidth + (leftFloatWidth + rightFloatWidth);
				if (sum > 32767) // just too much... 
					sum = 1;

				contentWidth = Math.max(contentWidth, Math.abs(sum));
				// maxY ends up as the last element's bottom plus height, before floats can raise
				// it.
				maxY = lineElement.getBottom(0) + lineElement.getHeight();
				if (lineElement instanceof LineBox) {
					prevLineBox = (LineBox) lineElement;
				} else {
					if (prevLineBox != null) {
						prevLineBox.close();
						prevLineBox = null;
					}
				}
			}

			/*
			 * Close off the last line box, if it hasn't been closed.
			 */
			if (prevLineBox != null) {
				prevLineBox.close();
				prevLineBox = null;
			}

			/*
			 * Now do the right and left floats.
			 */
			for (Iterator i = leftFloats.iterator(); i.hasNext();) {
				FloatBox floatBox = (FloatBox) i.next();
				LineElement prev = floatBox.element;
				// Each float is placed just below its anchor line, and the x offset stacks it
				// after earlier floats of the same side that overlap that y.
				y = prev.getIndex() + prev.getHeight();
				int x = getLeftFloatOffset(y, floatBox);
				floatBox.setPosition(x, y);
				contentWidth = Math.max(x + floatBox.getWidth(), contentWidth);
				maxY = Math.max(maxY, y + floatBox.getHeight());
			}
			for (Iterator i = rightFloats.iterator(); i.hasNext();) {
				FloatBox floatBox = (FloatBox) i.next();
				LineElement prev = floatBox.element;
				y = prev.getIndex() + prev.getHeight();
				int x = getRightFloatOffset(y, floatBox);
				contentWidth = Math.max(x + floatBox.getWidth(), contentWidth);
				// Right floats are measured from the right edge, so the offset is mirrored: a box
				// of width 500 with offset 0 and float width 100 puts the float at x 400.
				floatBox.setPosition(contentSize.getWidth() - x - floatBox.getWidth(), y);
				maxY = Math.max(maxY, y + floatBox.getHeight());
			}

			if (contentWidth > 0) {
				// A width above 0x7fff marks an unbounded box, which is shrunk to the content
				// extent; a bounded box only grows to fit it. An element with no measured extent
				// but some lines or floats gets width 1.
				if (contentSize.getWidth() > 0x7fff) {
					contentSize.setWidth(contentWidth);
				} else {
					contentSize.setWidth(Math.max(contentSize.getWidth(), contentWidth));
				}

			} else {
				if (!hasNoFloats()) {
					contentSize.setWidth(1);
				}
			}

			String overflow = getStringProperty("overflow", "visible", false);
			// With overflow:hidden, explicit height and width attributes override the measured
			// height and width.
			if ("hidden".equalsIgnoreCase(overflow)) {
				int h = getIntProperty("height", -1, false);
				if (h >= 0) {
					maxY = h;
				}
				int w = getIntProperty("width", -1, false);
				if (w >= 0) {
					contentSize.setWidth(w);
				}
			}
			setComputedHeight((int) maxY);
			applyHeightStyle((int) maxY);
		} catch (Throwable th) {
			// Any failure during layout is reported with the element and the collected child text,
			// which stops adding text once 256 characters are reached, and layout then returns
			// normally.
			System.err.println("" + toString() + "\n" + layoutContext);
			th.printStackTrace(System.err);
		}
	}

	public void setComputedHeight(int h) {
		computedHeight = h;
	}

	/**
	 * true, if this block has no lines and no floats left and right
	 */
	public boolean hasNoFloats() {

		// Lines are checked as well as floats. Because all three lists are created by layout(),
		// this must not be called before the first layout.
		if (lines.isEmpty() && leftFloats.isEmpty() && rightFloats.isEmpty()) {
			return true;
		}

		return false;
	}

	/**
	 * 
	 * @return the content height plus the inset width
	 */
	public int getTotalHeight() {

		// Adds the inset width to the widest content extent measured by layout().
		return contentWidth + getHorizontalBoxSpace();
	}

	public int getMaxWidth() {
		return contentSize.getWidth();
	}

	private int getFloatBottom(int y) {

		// Returns the lowest float bottom, each float reaching from its anchor line's end down by
		// its own height, or y itself when no float extends further.
		int floatBottom = y;
		for (Iterator i = leftFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			LineElement prev = floatBox.element;
			floatBottom = Math.max(floatBottom, prev.getIndex()
					+ prev.getHeight() + floatBox.getHeight());
		}

		for (Iterator i = rightFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			LineElement prev = floatBox.element;
			floatBottom = Math.max(floatBottom, prev.getIndex()
					+ prev.getHeight() + floatBox.getHeight());
		}

		return floatBottom;
	}

	/**
	 * Adds the parent's left float indent at the parent y (this box's y plus the given y) to this
	 * block's own left floats that span y. Each float counts its width plus a 3-unit gap, so a
	 * 50-wide float gives 53. Row elements do not pass their floats down.
	 */
	public int getLeftFloatWidth(int y) {
		int leftFloatWidth = 0;
		Node parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof RowElement)) {
			leftFloatWidth = ((BlockElement) parent).getLeftFloatWidth(contentSize
					.getY()
					+ y);
		}

		int thisLeftFix = 0;
		for (Iterator i = leftFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			LineElement prev = floatBox.element;
			int yPos = prev.getIndex() + prev.getHeight();
			if (y >= yPos && y <= yPos + floatBox.getHeight()) {
				thisLeftFix += floatBox.getWidth() + 3;
			}
		}

		return leftFloatWidth + thisLeftFix;
	}

	public int getRightFloatWidth(int y) {
		int rightFloatWidth = 0;
		Node parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof RowElement)) {
			rightFloatWidth = ((BlockElement) parent).getRightFloatWidth(contentSize
					.getY()
					+ y);
			int leftFloatWidth = ((BlockElement) parent).getLeftFloatWidth(contentSize
					.getY()
					+ y);

			// the parent's floats are ignored when the rest still fits
			if (parent.getContentWidth() - rightFloatWidth - leftFloatWidth >= getMinWidth()) {
				rightFloatWidth = 0;
			}
		}

		int thisRightFix = 0;
		for (Iterator i = rightFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			LineElement prev = floatBox.element;
			int yPos = prev.getIndex() + prev.getHeight();
			if (y >= yPos && y <= yPos + floatBox.getHeight()) {
				thisRightFix += floatBox.getWidth() + 3;
			}
		}

		return rightFloatWidth + thisRightFix;
	}

	/**
	 * Like getLeftFloatWidth, but only floats listed before fbox are counted, which gives fbox's x
	 * position. For example, one earlier overlapping float of width 80 yields 83.
	 */
	public int getLeftFloatOffset(int y, FloatBox fbox) {
		int leftFloatWidth = 0;
		Node parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof RowElement)) {
			leftFloatWidth = ((BlockElement) parent).getLeftFloatWidth(contentSize
					.getY()
					+ y);
		}

		int thisLeftFix = 0;
		for (Iterator i = leftFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			if (floatBox == fbox)
				break;
			LineElement prev = floatBox.element;
			int yPos = prev.getIndex() + prev.getHeight();
			if (y >= yPos && y <= yPos + floatBox.getHeight()) {
				thisLeftFix += floatBox.getWidth() + 3;
			}
		}

		return leftFloatWidth + thisLeftFix;
	}

	/**
	 * Mirror of getLeftFloatOffset for the right side. The result is a distance from the right
	 * edge, and the parent's floats are handled as in getRightFloatWidth.
	 */
	public int getRightFloatOffset(int y, FloatBox fbox) {
		int rightFloatWidth = 0;
		Node parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof RowElement)) {
			rightFloatWidth = ((BlockElement) parent).getRightFloatWidth(contentSize
					.getY()
					+ y);
			int leftFloatWidth = ((BlockElement) parent).getLeftFloatWidth(contentSize
					.getY()
					+ y);
			// the parent's floats are ignored when the rest still fits
			if (parent.getContentWidth() - rightFloatWidth - leftFloatWidth >= getMinWidth()) {
				rightFloatWidth = 0;
			}
		}

		int thisRightFix = 0;
		for (Iterator i = rightFloats.iterator(); i.hasNext();) {
			FloatBox floatBox = (FloatBox) i.next();
			if (floatBox == fbox)
				break;
			LineElement prev = floatBox.element;
			int yPos = prev.getIndex() + prev.getHeight();
			if (y >= yPos && y <= yPos + floatBox.getHeight()) {
				thisRightFix += floatBox.getWidth() + 3;
			}
		}

		return rightFloatWidth + thisRightFix;
	}

	/**
	 * Return the computed height.
	 * 
	 * @return the computed height of this box element.
	 */
	public int getComputedHeight() {
		return computedHeight;
	}

	/**
	 * Append some text to the last text node in our list of children.
	 * 
	 * @param text
	 *            the text to append.
	 * @return true if the text was appended, or false otherwise.
	 */
	public boolean appendText(String text) {
		boolean appended = false;
		// Only a trailing text child in children is changed, via setLabel; an empty or missing
		// list, or a last child of another type, leaves everything untouched and returns false.
		if (children != null && !children.isEmpty()) {
			Node node = (Node) children.lastElement();
			if (node != null && node instanceof TextNode) {
				((TextNode) node).setLabel(text);
				appended = true;
			}
		}
		return appended;
	}

	public int getBaseline() {
		loadFont(null);
		int ascent = getAscent();
		int descent = getDescent();
		// The font-derived baseline is only the fallback. The first LineBox or InlineBox found in
		// the lines wins, and it is used before layout too, since lines is null then.
		int baseline = TextNode.baselineOffset(font, ascent, descent);
		if (lines != null && !lines.isEmpty()) {
			for (Iterator i = lines.iterator(); i.hasNext();) {
				LineElement elem = (LineElement) i.next();
				if (elem instanceof LineBox) {
					return ((LineBox) elem).getBaseline();
				}
				if (elem instanceof InlineBox) {
					return ((InlineBox) elem).getBaseline();
				}
			}
		}
		return baseline;
	}

	public String toString() {
		return "BlockElement(" + getDisplayType() + ") " + getElementId();
	}

	/**
	 * Converts an integer from 1 to 3999 into Roman numerals by greedy subtraction.
	 */
	public static class RomanNumeral { 
		
		private final int value; 
		
		// These arrays contain all the possible place values in descending order. 
		private static int[] values = { 1000, 900, 500, 400, 100,
			90,
			50,
			40,
			10,
			9,
			5,
			4,
			1 
		}; 
		private static String[] symbols = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
			
				/** 
				* Create a new RomanNumeral for the specified integer value. 
				* The allowed input value is greater than 0 and less than 4000.
				 * 
				 * @param value The integer value.
				 */
				public RomanNumeral(int value) {
			// Values outside 1 to 3999 are rejected with NumberFormatException. paint() passes
			// listIndex + 1, so a list item at index 3999 or beyond makes the constructor throw.
			if (value < 1)
				throw new NumberFormatException("Value of RomanNumeral must be positive.");
			if (value > 3999)
				throw new NumberFormatException("Value of RomanNumeral must be 3999 or less."); 
			this.value = value; 
		} 

		/** 
		 * Return the Roman Numeral symbols for this number as a String. 
		 */
		public String toString() { 
			String roman = "";  // This will be the roman numeral representation.
			int n = value;      // Non-destructive copy of the value.

			// Each symbol is appended while its value still fits. Example: 1994 gives M (994
			// left), CM (94), XC (4) and IV, so the result is "MCMXCIV".
			for (int i=0; i < values.length; i++) { 
				while (n >= values[i]) {  
					roman += symbols[i];
					n -= values[i]; 
				} 
			} 

			return roman; 
		} 

	} 
}
