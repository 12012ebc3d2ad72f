/*
 * Declares a single no-argument dismiss operation for objects that can be dismissed.
 */
package co.brivalix.endcard;

public interface Dismissable {

	void dismiss();
}
