package co.brivalix.display;

import engine.Layer;

/**
 * Besides showing itself, exposes a primary and a secondary layer.
 */
public interface Panel {
	void show();
	
	Layer getPrimary();
	Layer getSecondary();
}
