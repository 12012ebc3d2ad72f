/*
 * Keeps the vertex arrays in memory and uploads them on first draw into four GL buffers:
 * positions, uvs, normals and indices. A static list records every uploaded mesh, so the static
 * release can free all of them at once and return each to its not-uploaded state. draw binds the
 * buffers to Shader's attribute locations and draws the indices as triangles.
 */
package co.brivalix.sdk.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Indexed triangles: positions (xyz), optional uvs (uv) and normals (xyz) per vertex. The GL
 * buffers are made on the first draw, so a mesh can be built off the GL thread, and made again
 * after release().
 */
public class Mesh
{
    /**
     * Shared by all meshes; upload and release both guard it with its own lock.
     */
    private static List<Mesh> uploaded = new ArrayList<Mesh>();

    private float[] positions;
    private float[] uvs;
    private float[] normals;
    private int[] indices;
    private int[] buffers;

    public Mesh(float[] positions, float[] uvs, float[] normals, int[] indices)
    {
        this.positions = positions;
        this.uvs = uvs;
        this.normals = normals;
        this.indices = indices;
    }

    /**
     * The xyz array given to the constructor.
     */
    public float[] getPositions()
    {
        return positions;
    }

    /**
     * Draws with the program in use, which reads the attributes Shader binds.
     */
    public void draw()
    {
        if (buffers == null)
        {
            upload();
        }
        // A slot left at 0 (from a null array) disables that attribute instead of pointing it at
        // no buffer.
        attribute(Shader.ATTRIB_POSITION, buffers[0], 3);
        attribute(Shader.ATTRIB_UV0, buffers[1], 2);
        attribute(Shader.ATTRIB_NORMAL, buffers[2], 3);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[3]);
        // Draws indices.length / 3 triangles; offset 0 reads from the start of the bound index
        // buffer.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, 0);

        // Leaves no buffer bound for the next draw.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private void attribute(int location, int buffer, int size)
    {
        if (buffer == 0)
        {
            GLES20.glDisableVertexAttribArray(location);
            return;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, 0, 0);
    }

    private void upload()
    {
        // Slots 0, 1 and 2 hold positions, uvs and normals; slot 3 holds the indices.
        buffers = new int[4];
        GLES20.glGenBuffers(4, buffers, 0);
        fill(GLES20.GL_ARRAY_BUFFER, 0, positions);
        fill(GLES20.GL_ARRAY_BUFFER, 1, uvs);
        fill(GLES20.GL_ARRAY_BUFFER, 2, normals);

        // GL ES 2.0 draws 16-bit indices without an extension.
        ByteBuffer bytes = ByteBuffer.allocateDirect(indices.length * Short.BYTES).order(ByteOrder.nativeOrder());
        for (int index : indices)
        {
            // Only the low 16 bits are kept, and GL reads them as unsigned, so indices up to 65535
            // survive. For example, 40000 is stored as -25536 and read back as 40000.
            bytes.putShort((short) index);
        }
        // Rewinds so glBufferData reads from the first index.
        bytes.position(0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[3]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.length * Short.BYTES, bytes, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        synchronized (uploaded)
        {
            uploaded.add(this);
        }
    }

    private void fill(int target, int slot, float[] data)
    {
        if (data == null)
        {
            // The generated buffer is deleted and the slot set to 0, which draw treats as absent.
            GLES20.glDeleteBuffers(1, buffers, slot);
            buffers[slot] = 0;
            return;
        }
        // GL reads from direct, native-order buffers.
        FloatBuffer floats = ByteBuffer.allocateDirect(data.length * Float.BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        floats.put(data).position(0);
        GLES20.glBindBuffer(target, buffers[slot]);
        GLES20.glBufferData(target, data.length * Float.BYTES, floats, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(target, 0);
    }

    /**
     * Deletes the GL buffers of every mesh drawn so far; the context owning them must be current.
     */
    public static void release()
    {
        synchronized (uploaded)
        {
            for (Mesh mesh : uploaded)
            {
                // Zero slots are included; GL ignores 0 in glDeleteBuffers.
                GLES20.glDeleteBuffers(4, mesh.buffers, 0);
                // A null buffer array makes the next draw upload again.
                mesh.buffers = null;
            }
            uploaded.clear();
        }
    }
}
