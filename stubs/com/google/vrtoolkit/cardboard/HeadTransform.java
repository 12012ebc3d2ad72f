// Stand-in for Google's Cardboard SDK (com.google.vrtoolkit.cardboard): the head pose handed to
// the renderer each frame. Without a headset the head stays at rest, and the SDK's callers read
// nothing from it.
package com.google.vrtoolkit.cardboard;

/**
 * Has no pose getters, unlike the SDK's class.
 */
public class HeadTransform {
}
