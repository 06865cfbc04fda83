/*
 * Computes the horizontal positions of table column boundaries from per-cell width constraints.
 * Callers register minimum, maximum, attribute and percentage widths through the add methods; each
 * constraint is stored on the boundary where a cell ends and refers, by its number, to the
 * boundary it is measured from. layout() picks a target total, positions boundaries in ascending
 * order, then shrinks or grows them until the last boundary meets the target; getPosition,
 * getSlack and getTotalWidth read the result. Column min and max widths are cached on first use,
 * so constraints added after that are not reflected in them.
 */
package org.wellarel.html.box.table;

import java.util.HashMap;
import java.util.Iterator;

import org.wellarel.html.box.CellElement;

public class ColumnWidths {

	/**
	 * columns[i] is boundary i, and its width is an absolute position, not a span; columns[0] is
	 * the left edge and lays out at 0.
	 */
	private Column[] columns;

	/**
	 * Width budget for the table, border included, taken from screenWidth in newMode and from
	 * maxWidth otherwise.
	 */
	private long maxWidth;

	/**
	 * Target width chosen by layout(); it includes the border, which getTotalWidth() subtracts.
	 */
	private long total = 0;

	private int border;

	private boolean newMode;
	
	private boolean hasPercent = false;

	private boolean hasAttr = false;

	private int mode;

	public ColumnWidths(int size, int maxWidth, int screenWidth,
			int tableAttributeBorder, boolean newMode, int mode) {
		// A row of size slots has size + 1 boundaries.
		this.columns = new Column[size + 1];
		this.columns[0] = new Column(0);
		if (newMode) {
			this.maxWidth = screenWidth + tableAttributeBorder;
		}
		else {
			this.maxWidth = maxWidth + tableAttributeBorder;
		}
		this.newMode = newMode;
		this.mode = mode;

		this.border = tableAttributeBorder;
	}

	public void addMin(int number, int i, long width) {
		if (columns[i] == null) {
			columns[i] = new Column(i);
		}
		columns[i].addEntry(Constraint.MIN, number, width);
	}

	public void addMax(int number, int i, long width) {
		if (columns[i] == null) {
			columns[i] = new Column(i);
		}
		columns[i].addEntry(Constraint.MAX, number, width);
	}

	public void addAttr(int number, int column, long width) {
		if (columns[column] == null) {
			columns[column] = new Column(column);
		}
		columns[column].addEntry(Constraint.ATTR, number, width);
		hasAttr = true;
	}

	public void addPercent(int cellNumber, int column, double percent, int hSpace) {
		if (columns[column] == null) {
			columns[column] = new Column(column);
		}
		columns[column].addPercentEntry(cellNumber, percent, hSpace);
		hasPercent = true; 
	}

	public void layout() {
		long available = 0;
		long share = 0;
		// Cumulative positions of the last boundary: preferredTotal holds the widest table the
		// content asks for, minimumTotal the narrowest it allows.
		long preferredTotal = columns[columns.length - 1].getMaxWidth();
		long minimumTotal = columns[columns.length - 1].getMinWidth();
		preferredTotal = Math.max(preferredTotal, minimumTotal);
		int m = 0;
		if (mode == 1) {
			m = 1;
		}
		int op = 0;
		if (preferredTotal <= maxWidth) {
			if (newMode || m != 0) {

				total = preferredTotal;
				// One percent of the total; getRatio raises it so each percentage cell's minimum
				// fits, e.g. total 300 and a cell of minimum 90 at 0.2 give 90 / 20 = 4.5, so
				// total becomes 450.
				double oneP = total / 100.0;

				for (int k = 1; k < columns.length; k++) {
					if (columns[k] != null) {
						oneP = Math.max(columns[k].getRatio(oneP), oneP);
					}
				}
				total = Math.max(total, (int) (oneP * 100));

				if ((hasPercent || hasAttr) && m == 0) {
					available = (int) total - minimumTotal;
					share = preferredTotal - minimumTotal;
				}
				else {
					// op 2 makes every boundary sit at its maximum position.
					op = 2;
				}					
			}
			else {
				// Table fits, so it is stretched to the full budget; a zero share means min equals
				// max everywhere, and the negative value tells Column.layout to split space in
				// proportion to maximum widths.
				total = Math.max(maxWidth, minimumTotal);
				available = (int) maxWidth - minimumTotal;
				share = preferredTotal - minimumTotal;
				if (share == 0) {
					share = -preferredTotal;
				}
			}
		}
		else {
			if (minimumTotal >= maxWidth) {
				total = minimumTotal;
				// Even minimum widths overflow the budget, so op 1 places every boundary at its
				// minimum position.
				op = 1;
			}
			else {
				total = (int) maxWidth;
				available = (int) maxWidth - minimumTotal;
				share = preferredTotal - minimumTotal;
				if (share == 0) {
					share = -preferredTotal;
				}
			}
		}
		// Ascending order is required because each boundary's start and constraints read the
		// positions of lower boundaries.
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == null) {
				columns[i] = new Column(i);
			}
			else {
				columns[i].layout(op, available, share, total, m != 0
						|| mode == 2);
			}
		}
		long p = columns[columns.length - 1].getWidth();
		if (p > total) {
			if (columns.length == 1) {
				columns[columns.length - 1].setWidth(total);
				return;
			}
			// Spreads the excess over the non-edge boundaries, e.g. p = 310, total = 300 with four
			// boundaries gives 10 / 3 = 3, never less than 1.
			long shrinkAmount = Math.max(1, (p - total) / (columns.length - 1));
			// Passes first respect ATTR limits; after a pass shrinks nothing, force drops them,
			// and a forced pass that shrinks nothing ends the loop above the target.
			boolean force = false;
			shrinkLoop: while (p != total) {
				boolean shrinked = false;
				// Right to left; each shrink moves every boundary after it left by the same amount
				// so spans beyond it keep their widths.
				for (int boundary = columns.length - 1; boundary > 0; boundary--) {
					long shrunkBy = columns[boundary].shrink(shrinkAmount, force);
					if (shrunkBy <= 0) {
						continue;
					}
					shrinked = true;
					// shift all columns to the right
					for (int n = boundary + 1; n < columns.length; n++) {
						columns[n].add(-shrunkBy);
					}
					p = columns[columns.length - 1].getWidth();
					if (p == total) {
						break;
					}
				}
				if (!shrinked && force) {
					break shrinkLoop;
				}
				if (!shrinked) {
					force = true;
				}
				shrinkAmount = Math.max(1, (p - total) / (columns.length - 1));
			}
			// Adopts the width actually reached, which can exceed the target when minimums block
			// further shrinking.
			total = p;
		}
		else if (p < total) {
			if (columns.length == 1) {
				columns[columns.length - 1].setWidth(total);
				return;
			}
			// Grows left to right; unforced passes skip boundaries with a percentage constraint,
			// and a forced grow always succeeds, so the loop reaches the target.
			long growAmount = Math.max(1, (total - p) / (columns.length - 1));
			boolean force = false;
			while (p != total) {
				boolean grown = false;
				for (int i = 1; i < columns.length; i++) {

					long k = columns[i].grow(growAmount, force);
					if (k > 0) {
						grown = true;
						// shift all columns to the right
						for (int n = i + 1; n < columns.length; n++) {
							columns[n].add(k);
						}
						p = columns[columns.length - 1].getWidth();
						if (p == total) {
							break;
						}
					}
				}
				if (!grown) {
					force = true;
				}
				growAmount = Math.max(1, (total - p) / (columns.length - 1));
			}
		}
	}

	/**
	 * Width available inside a cell: from the first slot holding key to the boundary after its
	 * last slot, minus border, e.g. slots 1..2 with columns[1] = 100, columns[3] = 260 and border
	 * 2 give 158.
	 */
	public int getSlack(CellElement[] cell, CellElement key) {
		long diff = border;
		for (int i = 0; i < cell.length; i++) {
			CellElement cell2 = cell[i];
			if (cell2 == key) {
				// find last element with the same key
				int max = i;
				for (int j = cell.length - 1; j >= i; j--) {
					if (cell[j] == cell2) {
						max = j;
						break;
					}
				}
				diff = columns[max + 1].getWidth()
						- columns[i].getWidth();
				break;
			}
		}
		// When key is absent, diff is still border and the result is 0.
		return (int) (diff - border);
	}

	/**
	 * Left position of the first slot holding cell, or 0 if it is absent.
	 */
	public int getPosition(CellElement[] row, CellElement cell) {
		long pos = 0;
		for (int i = 0; i < row.length; i++) {
			if (row[i] == cell) {
				pos = columns[i].getWidth();
				break;
			}
		}
		return (int) pos;
	}

	public class Column {
		/**
		 * Constraints keyed by type and number, or "%" plus number for percentages.
		 */
		private HashMap entries = new HashMap();
		int index;
		/**
		 * -1 until layout assigns a position.
		 */
		private long width = -1;
		private long cachedMax = -1, cachedMin = -1;

		public Column(int index) {
			this.index = index;
		}

		/**
		 * Returns the larger of ratio and, over each MIN constraint paired with a PERCENT of the
		 * same number (last match wins), the one-percent unit it needs: minimum 50 at 0.25 gives
		 * 50 / 25 = 2.
		 */
		public double getRatio(double ratio) {
			double best = 0;
			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Constraint m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.MIN) {
					long min = m.value - border;
					double percent = 0;
					for (Iterator j = entries.keySet().iterator(); j.hasNext();) {
						Constraint p = (Constraint) entries.get(j.next());
						if (p.getType() == Constraint.PERCENT
								&& p.column == m.column) {
							percent = p.percent;
						}
					}
					if (percent != 0) {
						// total width needed so that the minimum fits the percentage
						best = Math.max(best, min / (percent * 100.0));
					}
				}
			}
			return Math.max(ratio, best);
		}

		/**
		 * Recursive and cumulative: a cell maximum of 80 measured from a boundary whose maximum
		 * position is 120 yields 200, border included in the stored value.
		 */
		public long getMaxWidth() {
			if (cachedMax >= 0) {
				return cachedMax;
			}
			cachedMax = 0;
			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Constraint m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.MAX) {
					cachedMax = Math.max(columns[m.column].getMaxWidth()
							+ m.value, cachedMax);
				}
			}
			return cachedMax;
		}

		public long getMinWidth() {
			if (cachedMin >= 0) {
				return cachedMin;
			}
			cachedMin = 0;
			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Constraint m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.MIN) {
					cachedMin = Math.max(columns[m.column].getMinWidth()
							+ m.value, cachedMin);
				}
			}
				return cachedMin;
		}

		public void setWidth(long w) {
			this.width = w;
		}

		/**
		 * Returns the amount added, or 0 when skipped.
		 */
		public long grow(long amount, boolean force) {
			boolean percented = false;

			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Constraint m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.PERCENT) {
					percented = true;
				}
			}

			if ((!force && !percented) || force) {
				// don't grow if a percentage constraint was found and !force
				this.width += amount;
				return amount;
			}

			return 0;
		}

		/**
		 * The floor is the previous boundary plus one, each MIN constraint's start position plus
		 * its value, and, unless forced, each ATTR likewise.
		 */
		public long shrink(long amount, boolean force) {
			long maxConstraint = columns[index - 1].getWidth() + 1;

			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				Constraint m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.MIN) {
					maxConstraint = Math.max(maxConstraint, m.value
							+ columns[m.column].getWidth());
				}
			}
			if (!force) {
				for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
					String key = (String) i.next();
					Constraint m = (Constraint) entries.get(key);
					if (m.getType() == Constraint.ATTR) {
						maxConstraint = Math.max(maxConstraint, m.value
							+ columns[m.column].getWidth());
					}
				}
			}

			// May shrink less than asked; the caller shifts later boundaries by the returned
			// amount.
			long available = Math.max(0, width - maxConstraint);
			if (amount <= available) {
				width -= amount;
				return amount;
			}
			width -= available;
			return available;
		}

		public void add(long amount) {
			width += amount;
		}

		/**
		 * Only the first percentage for a number is kept.
		 */
		public void addPercentEntry(int number, double percent, int hSpace) {
			String key = "%" + number;
			if (null == entries.get(key)) {
				entries.put(key, new Constraint(number, percent, hSpace));
			}
		}

		/**
		 * One constraint per type and number; MIN and MAX keep the larger width, ATTR keeps the
		 * first.
		 */
		public void addEntry(int type, int number, long width) {
			String key = type + "!" + number;
			Constraint m = (Constraint) entries.get(key);
			if (null == m || (type != Constraint.ATTR && m.value < width + border)) {
				m = new Constraint(type, number, width);
				entries.put(key, m);
			}
		}

		/**
		 * For each MAX constraint, chooses a span width l and places this boundary at its start
		 * position plus l plus border; the result never falls before start.
		 */
		public void layout(int op, long available, long share, long total,
				boolean all) {
			long start = 0;
			if (index > 0) {
				start = columns[index - 1].getWidth() + 1;
			}
			if (op == 2 && !all) {
				width = Math.max(start, getMaxWidth());
				return;
			}
			else if (op == 1) {
				width = Math.max(start, getMinWidth());
				return;
			}
			long max = 0;
			Constraint m = null, m2, m3, m4;
			for (Iterator i = entries.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				m = (Constraint) entries.get(key);
				if (m.getType() == Constraint.MAX) {
					long k = m.value;
					long min = 0, attr = 0;
					double percent = 0;

					// Stored values include border, so k is the raw maximum width.
					k -= border;
					for (Iterator j = entries.keySet().iterator(); j.hasNext();) {
						String key2 = (String) j.next();
						m2 = (Constraint) entries.get(key2);
						if (m2.getType() == Constraint.MIN
								&& m2.column == m.column) {
							min = m2.value - border;
							break;
						}
					}
					for (Iterator j = entries.keySet().iterator(); j.hasNext();) {
						m3 = (Constraint) entries.get(j.next());
						if (m3.getType() == Constraint.ATTR
								&& m3.column == m.column) {
							attr = m3.value - border;
							break;
						}
					}
					for (Iterator j = entries.keySet().iterator(); j.hasNext();) {
						m4 = (Constraint) entries.get(j.next());
						if (m4.getType() == Constraint.PERCENT
								&& m4.column == m.column) {
							percent = m4.percent;
							break;
						}
					}

					// FOUND MIN, ATTR, PERCENT

					long l = min;

					// check if min is set from percentage value
					boolean found = false;
					// percent is a fraction: 0.25 of a 400 total gives a span of at least 100.
					if (percent > 0) {
						long percentSpan = (long) (percent * total);
						if (percentSpan > l) {
							l = percentSpan;
						}
						found = true;
					}

					// An attribute width applies only if it is below the cell maximum and within
					// total.
					if (attr > 0) {
						if (attr < k && attr <= total) {
							l = Math.max(l, attr);
							if (all) {
								found = true;
							}
						}
					}
					if (!found && all) {
						l = k;
						found = true;
					}
					if (!found) {
						// With share = -300, available = 100 and k = 60 the span gets min + 20,
						// proportional to maximum widths.
						if (share < 0) {
							long nominator = k;
							if (nominator > 0) {
								l = Math.max(l, (long) (min
										+ ((double) nominator * available / -share)));
							}
							else {								
								l = Math.max(l, (long) (min
										+ ((double) k * available / -share)));
							}
						}
						else {
							// Extra space is split by each cell's max-min range: available 200,
							// share 100 and a cell of 40..90 give 40 + 50 * 200 / 100 = 140.
							long nominator = k - min;
							if (nominator > 0) {
								l = Math.max(l, (long) (min
										+ ((double) nominator * available / share)));
							}
							else {
								l = Math.max(l, (long) (min
										+ ((double) k * available / total)));
							}
						}
					}
					// Converts the span into an absolute boundary position.
					max = Math.max(max, l
							+ columns[m.column].getWidth() + border);
				}
			}
			width = Math.max(start, max);
		}

		public long getWidth() {
			return this.width;
		}

		public String toString() {
			return " " + getWidth() + " |";
		}

	}

	public class Constraint {
		public static final int MAX = 4;

		public static final int PERCENT = 3;

		public static final int MIN = 2;

		public static final int ATTR = 1;

		private int extra;

		private int type;

		private long value;

		private int column;

		private double percent;

		/**
		 * Border is added to every stored value, so readers subtract it for raw widths.
		 */
		public Constraint(int type, int number, long value) {
			this.type = type;
			this.value = value + border;
			this.column = number;

		}

		public Constraint(int number, double percent, int hSpace) {
			this.type = Constraint.PERCENT;
			this.percent = percent;
			this.column = number;
			this.extra = hSpace;
		}

		public int getType() {
			return type;
		}

		public String toString() {
			switch (this.type) {
			case ATTR:
				return "attr: " + this.value;
			case MIN:
				return "min: " + this.value;
			case MAX:
				return "max: " + this.value;
			case PERCENT:
				// Stored as a fraction, so 0.25 prints as 25%.
				return (int) (percent * 100) + "%";
			default:
				return "";
			}
		}

	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i] == null) {
				buf.append(" null |");
			}
			else {
				buf.append(columns[i].toString());
			}
		}
		buf.append("\n");
		return buf.toString();
	}

	public int getTotalWidth() {
		return (int) (this.total - border);
	}

}
