import java.util.Random;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Geometry and random helpers. CLDC 1.1's Math has no atan or atan2, so they are computed here.
 */
public final class GeometryHelper
{
	private static final Random generator=new Random();

	private GeometryHelper()
	{
	}

	/**
	 * A float in [0, 1).
	 */
	public static float random()
	{
		return generator.nextFloat();
	}

	/**
	 * x, or a tiny non-zero value where x is 0, so that it can be divided by.
	 */
	public static float nonZero(float x)
	{
		return x==0 ? 1.0E-7f : x;
	}

	/**
	 * A row-major matrix that places an object at e with its local -Z axis pointing at t and its
	 * local Y as near to u as that allows; the X, Y and Z columns are scaled by sx, sy and sz.
	 */
	public static float[] buildTransform(float ex,float ey,float ez,float tx,float ty,float tz,
			float ux,float uy,float uz,float sx,float sy,float sz)
	{
		float[] z=normalize(ex-tx,ey-ty,ez-tz);
		float[] x=normalize(uy*z[2]-uz*z[1],uz*z[0]-ux*z[2],ux*z[1]-uy*z[0]);
		float[] y={z[1]*x[2]-z[2]*x[1],z[2]*x[0]-z[0]*x[2],z[0]*x[1]-z[1]*x[0]};
		return new float[]{
				x[0]*sx,y[0]*sy,z[0]*sz,ex,
				x[1]*sx,y[1]*sy,z[1]*sz,ey,
				x[2]*sx,y[2]*sy,z[2]*sz,ez,
				0,0,0,1};
	}

	private static float[] normalize(float x,float y,float z)
	{
		float length=nonZero((float)Math.sqrt(x*x+y*y+z*z));
		return new float[]{x/length,y/length,z/length};
	}

	/**
	 * The arc tangent of x, in radians, as Math.atan. Three halvings of the angle,
	 * atan(x) = 2*atan(x/(1+sqrt(1+x*x))), bring x under tan(pi/16), where the series converges fast.
	 */
	public static float atan(float x)
	{
		double v=x;
		for (int i=0;i<3;++i) v=v/(1+Math.sqrt(1+v*v));
		double sum=0,term=v;
		for (int n=1;n<20;n+=2)
		{
			sum+=term/n;
			term*=-v*v;
		}
		return (float)(8*sum);
	}

	/**
	 * The angle of the point (x, y), in radians from -pi to pi, as Math.atan2.
	 */
	public static float atan2(float y,float x)
	{
		if (x>0) return atan(y/x);
		if (x<0) return (float)(atan(y/x)+(y<0 ? -Math.PI : Math.PI));
		if (y==0) return 0;
		return (float)(y>0 ? Math.PI/2 : -Math.PI/2);
	}

	/**
	 * The template of a track segment: a Group holding one flat strip one unit long along -Z.
	 */
	public static Group createGroup()
	{
		byte[] points=new byte[]{-1,0,0, 1,0,0, -1,0,-1, 1,0,-1};
		VertexArray vertex=new VertexArray(points.length/3,3,1);
		vertex.set(0,points.length/3,points);
		VertexBuffer strip=new VertexBuffer();
		strip.setPositions(vertex,1f,null);
		Group group=new Group();
		group.addChild(new Mesh(strip,new TriangleStripArray(new int[]{0,1,2,3},new int[]{4}),new Appearance()));
		return group;
	}
}
