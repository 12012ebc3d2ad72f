/*
 * Declares an empty public class with no fields or methods.
 */
package co.brivalix.display;

public class Placeholder {
}
