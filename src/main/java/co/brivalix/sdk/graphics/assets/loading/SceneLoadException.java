/*
 * Reports a scene file that could not be read or built, optionally with the exception that caused
 * it.
 */
package co.brivalix.sdk.graphics.assets.loading;

import co.brivalix.errorhandling.SDKException;

/**
 * A scene file that cannot be turned into a runtime scene.
 */
public class SceneLoadException extends SDKException
{
    public SceneLoadException(String message)
    {
        super(message);
    }

    public SceneLoadException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
