/*
 * Declares an empty PlaceListActivity class with no fields or methods.
 */
package ug.ramani.ramani;

public class PlaceListActivity {
}
