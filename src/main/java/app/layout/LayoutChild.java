package app.layout;

/**
 * A child of a layout, as LayoutState holds it.
 */
public class LayoutChild {
}
