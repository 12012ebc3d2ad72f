/*
 * Declares an empty class with no members.
 */
package co.brivalix.sdk.graphics;

public class Placeholder
{
}
