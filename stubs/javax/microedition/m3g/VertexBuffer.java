/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    VertexArray positions;
    float positionScale;
    float[] positionBias;
    private VertexArray[] texCoords = new VertexArray[2];
    private float[] texCoordScales = new float[2];
    private float[][] texCoordBiases = new float[2][];
    int defaultColor = 0xFFFFFFFF;

    public void setPositions(VertexArray positions, float scale, float[] bias)
    {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias)
    {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
        texCoordBiases[index] = bias;
    }

    /** Returns the array; fills scaleBias with the scale, then the bias (zero where none). */
    public VertexArray getTexCoords(int index, float[] scaleBias)
    {
        VertexArray array = texCoords[index];
        if (scaleBias != null && array != null)
        {
            scaleBias[0] = texCoordScales[index];
            for (int i = 0; i < array.numComponents; i++)
                scaleBias[i + 1] = texCoordBiases[index] == null ? 0 : texCoordBiases[index][i];
        }
        return array;
    }

    public void setDefaultColor(int argb)
    {
        defaultColor = argb;
    }
}
