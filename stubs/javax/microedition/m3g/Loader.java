/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.util.Vector;
import java.util.zip.Adler32;

/**
 * Reads the M3G file format: the identifier, uncompressed sections and the object types Header,
 * Appearance, PolygonMode, Group, TriangleStripArray, Mesh, VertexArray and VertexBuffer.
 */
public class Loader
{
    private static final byte[] IDENTIFIER = { (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };
    private static final Object HEADER = new Object();

    private final byte[] data;
    private int pos;
    /** Index 0 is null; each object takes the next index in file order. */
    private final Vector objects = new Vector();
    private final Vector referenced = new Vector();

    private Loader(byte[] data, int offset)
    {
        this.data = data;
        pos = offset;
        objects.addElement(null);
    }

    /** The root objects (those no other object references), in file order. */
    public static Object3D[] load(byte[] data, int offset) throws IOException
    {
        try
        {
            return new Loader(data, offset).read();
        }
        catch (RuntimeException e)
        {
            throw new IOException("unreadable M3G data: " + e);
        }
    }

    private Object3D[] read() throws IOException
    {
        for (int i = 0; i < IDENTIFIER.length; i++)
            if (data[pos++] != IDENTIFIER[i]) throw new IOException("not an M3G file");
        while (pos < data.length)
        {
            int sectionStart = pos;
            if (u8() != 0) throw new IOException("compressed section");
            int total = u32();
            int objectsEnd = u32() + pos;
            if (objectsEnd + 4 != sectionStart + total) throw new IOException("bad section length");
            while (pos < objectsEnd) readObject();
            Adler32 checksum = new Adler32();
            checksum.update(data, sectionStart, total - 4);
            if ((int) checksum.getValue() != u32()) throw new IOException("bad checksum");
        }
        Vector roots = new Vector();
        for (int i = 1; i < objects.size(); i++)
        {
            Object o = objects.elementAt(i);
            if (o != HEADER && !referenced.contains(o)) roots.addElement(o);
        }
        if (roots.isEmpty()) throw new IOException("no objects");
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private void readObject() throws IOException
    {
        int type = u8();
        int length = u32();
        int end = pos + length;
        Object o;
        switch (type)
        {
            case 0:
                o = HEADER;
                pos = end;
                break;
            case 3:
            {
                Appearance a = new Appearance();
                a.userID = readObject3D();
                a.setLayer((byte) u8());
                a.setCompositingMode((CompositingMode) ref());
                // The fog reference here and the material reference below are read and then
                // dropped, so the Appearance gets neither. The JSR-184 Loader sets both.
                ref(); // fog
                a.setPolygonMode((PolygonMode) ref());
                ref(); // material
                int textures = u32();
                for (int i = 0; i < textures; i++) a.setTexture(i, (Texture2D) ref());
                o = a;
                break;
            }
            case 8:
            {
                PolygonMode p = new PolygonMode();
                p.userID = readObject3D();
                p.setCulling(u8());
                p.setShading(u8());
                // The winding, two-sided and local-camera-lighting values are skipped, so the
                // PolygonMode keeps none of them. The JSR-184 Loader sets them from the file.
                pos += 3; // winding, two-sided and local camera lighting
                p.setPerspectiveCorrectionEnable(u8() != 0);
                o = p;
                break;
            }
            case 9:
            {
                Group g = new Group();
                readNode(g);
                int children = u32();
                for (int i = 0; i < children; i++) g.addChild((Node) ref());
                o = g;
                break;
            }
            case 11:
            {
                int userID = readObject3D();
                int encoding = u8();
                int[] indices = null;
                int start = 0;
                if (encoding < 128) start = encoding == 0 ? u32() : encoding == 1 ? u8() : u16();
                else
                {
                    indices = new int[u32()];
                    for (int i = 0; i < indices.length; i++)
                        indices[i] = encoding == 128 ? u32() : encoding == 129 ? u8() : u16();
                }
                int[] lengths = new int[u32()];
                int sum = 0;
                for (int i = 0; i < lengths.length; i++) sum += lengths[i] = u32();
                if (indices == null)
                {
                    indices = new int[sum];
                    for (int i = 0; i < sum; i++) indices[i] = start + i;
                }
                TriangleStripArray t = new TriangleStripArray(indices, lengths);
                t.userID = userID;
                o = t;
                break;
            }
            case 14:
            {
                Group node = new Group();
                readNode(node);
                VertexBuffer vertices = (VertexBuffer) ref();
                int count = u32();
                IndexBuffer[] submeshes = new IndexBuffer[count];
                Appearance[] appearances = new Appearance[count];
                for (int i = 0; i < count; i++)
                {
                    submeshes[i] = (IndexBuffer) ref();
                    appearances[i] = (Appearance) ref();
                }
                Mesh m = new Mesh(vertices, submeshes, appearances);
                m.userID = node.userID;
                m.setTransformable(node);
                o = m;
                break;
            }
            case 20:
            {
                int userID = readObject3D();
                int size = u8(), components = u8(), encoding = u8(), vertices = u16();
                VertexArray v = new VertexArray(vertices, components, size);
                v.userID = userID;
                short[] values = new short[vertices * components];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = (short) (size == 1 ? (byte) u8() : u16());
                    if (encoding == 1 && i >= components) values[i] += values[i - components];
                }
                if (size == 1)
                {
                    byte[] bytes = new byte[values.length];
                    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) values[i];
                    v.set(0, vertices, bytes);
                }
                else v.set(0, vertices, values);
                o = v;
                break;
            }
            case 21:
            {
                VertexBuffer b = new VertexBuffer();
                b.userID = readObject3D();
                int r = u8(), g = u8(), bl = u8(), a = u8();
                b.setDefaultColor(a << 24 | r << 16 | g << 8 | bl);
                VertexArray positions = (VertexArray) ref();
                float[] bias = { f32(), f32(), f32() };
                b.setPositions(positions, f32(), bias);
                // Normals and vertex colors are read and dropped, unlike the JSR-184 Loader, which
                // puts them into the VertexBuffer.
                ref(); // normals
                ref(); // colors
                int arrays = u32();
                for (int i = 0; i < arrays; i++)
                {
                    VertexArray texCoords = (VertexArray) ref();
                    float[] texBias = { f32(), f32(), f32() };
                    b.setTexCoords(i, texCoords, f32(), texBias);
                }
                o = b;
                break;
            }
            default:
                // Only eight object types are read, and any other type, such as Camera, Light or
                // Texture2D, throws here. The JSR-184 Loader reads every type the format defines.
                throw new IOException("unsupported object type " + type);
        }
        if (pos != end) throw new IOException("bad length of object type " + type);
        objects.addElement(o);
    }

    /** The Object3D fields; returns the user ID. */
    private int readObject3D() throws IOException
    {
        int userID = u32();
        int tracks = u32();
        for (int i = 0; i < tracks; i++) ref();
        int parameters = u32();
        for (int i = 0; i < parameters; i++)
        {
            u32();
            pos += u32();
        }
        return userID;
    }

    private void readNode(Node node) throws IOException
    {
        node.userID = readObject3D();
        if (u8() != 0)
        {
            node.setTranslation(f32(), f32(), f32());
            node.setScale(f32(), f32(), f32());
            node.setOrientation(f32(), f32(), f32(), f32());
        }
        if (u8() != 0)
        {
            float[] matrix = new float[16];
            for (int i = 0; i < 16; i++) matrix[i] = f32();
            Transform t = new Transform();
            t.set(matrix);
            node.setTransform(t);
        }
        // The rendering and picking enables, alpha factor and scope, and below them the node
        // alignment, are skipped rather than applied to the node as the JSR-184 Loader does.
        pos += 7; // enableRendering, enablePicking, alphaFactor, scope
        if (u8() != 0)
        {
            pos += 2;
            ref();
            ref();
        }
    }

    /** An earlier object by its index, 0 being null; marks it as referenced. */
    private Object3D ref() throws IOException
    {
        int index = u32();
        if (index == 0) return null;
        if (index >= objects.size()) throw new IOException("forward reference " + index);
        Object3D o = (Object3D) objects.elementAt(index);
        referenced.addElement(o);
        return o;
    }

    private int u8()
    {
        return data[pos++] & 0xFF;
    }

    private int u16()
    {
        return u8() | u8() << 8;
    }

    private int u32()
    {
        return u16() | u16() << 16;
    }

    private float f32()
    {
        return Float.intBitsToFloat(u32());
    }
}
