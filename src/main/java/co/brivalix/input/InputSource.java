package co.brivalix.input;

/**
 * Marker interface for a source of input.
 */
public interface InputSource {
}
