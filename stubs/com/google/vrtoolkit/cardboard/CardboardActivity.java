// Stand-in for Google's Cardboard SDK (com.google.vrtoolkit.cardboard): the Activity base class
// that owns the CardboardView and reports the viewer's trigger.
package com.google.vrtoolkit.cardboard;

import android.app.Activity;

/**
 * Never calls onCardboardTrigger, unlike the SDK on a trigger pull.
 */
public class CardboardActivity extends Activity {
    private CardboardView cardboardView;

    public void setCardboardView(CardboardView cardboardView) {
        this.cardboardView = cardboardView;
    }

    public CardboardView getCardboardView() {
        return cardboardView;
    }

    /**
     * Called when the viewer's trigger (the magnet or the touch button) is pulled.
     */
    public void onCardboardTrigger() {
    }
}
