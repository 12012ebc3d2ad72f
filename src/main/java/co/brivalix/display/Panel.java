/*
 * Declares a panel that can be shown and that exposes a primary and a secondary engine Layer.
 */
package co.brivalix.display;

import co.brivalix.sdk.engine.Layer;

public interface Panel {
	void show();
	
	Layer getPrimary();
	Layer getSecondary();
}
