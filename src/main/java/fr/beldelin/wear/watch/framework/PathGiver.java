package fr.beldelin.wear.watch.framework;

/**
 * Handed to the widgets of a face whose dials follow paths of their own; the phone's previews
 * draw plain circles and pass null.
 */
public interface PathGiver {
}
