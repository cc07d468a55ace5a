/*
 * Builds two flat quads in the y=0 plane for drawing on the ground. Both draw with depth testing
 * and depth writes off, so their layer, not their depth, decides their order against the scene.
 * Textures must be loaded before createTexturedMesh runs, because the mesh takes its texture from
 * the textures array by index.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Builds two flat quads in the y=0 plane: a textured shadowMesh and a solid-coloured skidMesh.
 */
public final class ShadowModel
{
    public Texture2D[] textures=new Texture2D[1];
    public Mesh skidMesh=null;
    public Mesh shadowMesh=null;
    
    public ShadowModel(RaceCanvas c)
    {
        String[] stringen={"/shad.dat"};
        int[] ints={Image2D.RGBA};
        // A load failure is only printed, so its textures slot stays null and the mesh is built
        // with a null texture.
        for (int i=0;i<stringen.length;++i)
        {
            try
            {
                textures[i]=new Texture2D(
                        new Image2D(ints[i],c.loadImage(stringen[i]))
                        );
                textures[i].setBlending(Texture2D.FUNC_REPLACE);
            }
            catch(Exception e)
            {
                System.out.println("Textures: "+e);
            }
        }
        
        skidMesh=createColorMesh();
        // Layers render in ascending order, so this layer-4 quad draws before the layer-5
        // skidMesh.
        shadowMesh=createTexturedMesh(0,4);
    }
    
    private Mesh createTexturedMesh(int tex,int layer)
    {
        // Corners at plus and minus 1 in x and z with a position scale of 1 give a 2 by 2 quad
        // centred on the origin.
        byte[] points= new byte[] { -1, 0,  1,     // first point
                 1, 0,  1,     // second point
                 -1,  0, -1,     // the third point
                 1,  0, -1 };
                

        // The arguments give the vertex count, 3 components per vertex, and 1 byte per component.
        final VertexArray vertex=new VertexArray(points.length/3,3,1);
        vertex.set(0,points.length/3,points);
        
        // Maps each corner to one corner of the texture, one pair per vertex, in the same order as
        // the points.
        final byte texcoords[]=new byte[]{1,1,0,1,1,0,0,0};
        final VertexArray texarray=new VertexArray(texcoords.length/2,2,1);
        texarray.set(0,texcoords.length/2,texcoords);
        
        VertexBuffer shadow=new VertexBuffer();
        shadow.setPositions(vertex,1f,null);
        shadow.setTexCoords(0,texarray,1f,null);
    
        // Four indices in a single strip form two triangles covering the quad.
        final int[] indices=new int[]{0,1,2,3};
        final int[] strips=new int[]{4};
    
        final TriangleStripArray shadstrip=new TriangleStripArray(indices,strips);
    
        final Appearance apperi=new Appearance();
        apperi.setLayer(layer);
        final CompositingMode comp=new CompositingMode();
        // Alpha blending lets transparent texels of the texture show the ground beneath the
        // shadow.
        comp.setBlending(CompositingMode.ALPHA);
        comp.setDepthTestEnable(false);
        comp.setDepthWriteEnable(false);
        
        apperi.setCompositingMode(comp);
        
        PolygonMode pm=new PolygonMode();
        pm.setPerspectiveCorrectionEnable(false);
        // With back faces culled, the winding of the strip decides whether the quad is visible
        // from above.
        pm.setCulling(PolygonMode.CULL_BACK);
        pm.setShading(PolygonMode.SHADE_SMOOTH);
        apperi.setPolygonMode(pm);
        
        apperi.setTexture(0,textures[tex]);
        
        return new Mesh(shadow,shadstrip,apperi);
    }
    
    private static Mesh createColorMesh()
    {
        // Spans x from -1 to 1 but z only from 0 to 1, so the quad lies on one side of its origin.
        byte[] points= new byte[] { -1, 0, 0,     // first point
                 1, 0, 0,     // second point
                 -1,  0,  1,     // the third point
                 1,  0,  1 };
                

        final VertexArray vertex=new VertexArray(points.length/3,3,1);
        vertex.set(0,points.length/3,points);
        
        VertexBuffer shadow=new VertexBuffer();
        shadow.setPositions(vertex,1f,null);
        shadow.setDefaultColor(0xff333333);
    
        final int[] indices=new int[]{0,1,2,3};
        final int[] strips=new int[]{4};
    
        final TriangleStripArray shadstrip=new TriangleStripArray(indices,strips);
    
        final Appearance apperi=new Appearance();
        apperi.setLayer(5);
        final CompositingMode comp=new CompositingMode();
        comp.setBlending(CompositingMode.REPLACE);
        comp.setDepthTestEnable(false);
        comp.setDepthWriteEnable(false);
        // REPLACE writes the default dark grey opaquely, and disabling alpha writes leaves the
        // frame buffer's alpha unchanged.
        comp.setAlphaWriteEnable(false);
        
        apperi.setCompositingMode(comp);
        
        return new Mesh(shadow,shadstrip,apperi);
    }
    
}
