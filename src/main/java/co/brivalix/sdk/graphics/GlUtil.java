/*
 * Reads the GL error flag: clearError discards a pending error so checkError then logs only that
 * stage's error as stage:code.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

import co.brivalix.sdk.BrivalixSDK;

public class GlUtil
{

    private GlUtil(){}

    public static void clearError()
    {
        GLES20.glGetError();
    }

    public static void checkError(String stage)
    {
        int err = GLES20.glGetError();
        if (err != GLES20.GL_NO_ERROR)
        {
            BrivalixSDK.Log.info(stage + ":" + err);
        }
    }

}
