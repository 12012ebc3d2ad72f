/*
 * Thin wrappers over android.opengl.Matrix. Matrix4 holds sixteen floats, and each factory starts
 * from the identity before the library call writes into it. Vector3 is a mutable xyz triple.
 */
package co.brivalix.sdk.graphics;

import android.opengl.Matrix;

/**
 * Column-major matrices and small vectors, as GL takes them.
 */
public class GlMath
{
    public static class Matrix4
    {
        public float[] values = new float[16];

        /**
         * Starts as the identity.
         */
        public Matrix4()
        {
            Matrix.setIdentityM(values, 0);
        }

        public Matrix4(float[] values)
        {
            // The array is kept as given, not copied, so later writes to it change this matrix.
            this.values = values;
        }

        /**
         * a * b: b is applied first.
         */
        public static Matrix4 multiply(Matrix4 a, Matrix4 b)
        {
            // Example: multiply(translation(t), rotation) first rotates a point and then moves it
            // by t.
            Matrix4 result = new Matrix4();
            Matrix.multiplyMM(result.values, 0, a.values, 0, b.values, 0);
            return result;
        }

        public static Matrix4 translation(Vector3 v)
        {
            Matrix4 result = new Matrix4();
            // Applied to the identity, this gives a pure translation by v.
            Matrix.translateM(result.values, 0, v.x, v.y, v.z);
            return result;
        }

        public static Matrix4 lookAt(Vector3 eye, Vector3 target, Vector3 up)
        {
            Matrix4 result = new Matrix4();
            // A view matrix with the camera at eye looking at target; up fixes the roll.
            Matrix.setLookAtM(result.values, 0, eye.x, eye.y, eye.z, target.x, target.y, target.z, up.x, up.y, up.z);
            return result;
        }

        /**
         * The identity when this matrix has no inverse.
         */
        public Matrix4 invert()
        {
            Matrix4 result = new Matrix4();
            if (!Matrix.invertM(result.values, 0, values, 0))
            {
                // Example: a matrix with a zero scale on one axis has no inverse and yields the
                // identity, which leaves points unchanged.
                Matrix.setIdentityM(result.values, 0);
            }
            return result;
        }
    }

    public static class Vector3
    {
        public float x, y, z;

        public Vector3()
        {
        }

        public Vector3(float x, float y, float z)
        {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public static Vector3 add(Vector3 a, Vector3 b)
        {
            // Returns a new vector; neither input changes.
            return new Vector3(a.x + b.x, a.y + b.y, a.z + b.z);
        }
    }

    public static class Vector4
    {
    }
}
