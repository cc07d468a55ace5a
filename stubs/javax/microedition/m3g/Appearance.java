/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D
{
    int layer;
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer)
    {
        this.layer = layer;
    }

    public void setCompositingMode(CompositingMode mode)
    {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode)
    {
        polygonMode = mode;
    }

    public PolygonMode getPolygonMode()
    {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture)
    {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index)
    {
        return textures[index];
    }
}
