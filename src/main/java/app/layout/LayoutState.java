package app.layout;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds layout measurements together with the children of a layout.
 */
public class LayoutState {
    int rowCount;
    int headerHeight = 0;
    /**
     * Stays null until assigned, so readers must handle null as well as an empty array.
     */
    int[] widths = null;
    int padding;
    int offsetX;
    int colSpan;
    int rowHeight = 0;
    int lineStart;
    int lastIndex;

    LayoutChild currentChild;
    boolean dirty;

    // The list of children in this layout state.
    final List<LayoutChild> children = new ArrayList<>();
    /**
     * Starts at -1, which is never a valid index into children, so it must be checked before any
     * children.get call.
     */
    int selectedIndex = -1;

    /**
     * Returns the row height.
     *
     * @return the row height.
     */
    public int getRowHeight() {
        return rowHeight;
    }

    /**
     * Returns the number of rows.
     *
     * @return the number of rows.
     */
    public int getRowCount() {
        return rowCount;
    }

    /**
     * Returns the column span.
     *
     * @return the column span.
     */
    public int getColSpan() {
        return colSpan;
    }

    /**
     * Gets the header height.
     *
     * @return the header height, 0 unless it has been set.
     */
    public int getHeaderHeight() {
        return headerHeight;
    }
}
