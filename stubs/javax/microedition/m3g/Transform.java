/*
 * Stand-in for the phone's Mobile 3D Graphics API (JSR-184, javax.microedition.m3g), which no
 * package serves on Java SE. It holds the scene graph the game builds and does its arithmetic;
 * it draws no 3D scene. Only the members the game calls are here.
 */
package javax.microedition.m3g;

public class Transform
{
    /** The 4x4 matrix, row-major. */
    float[] m = new float[16];

    public Transform()
    {
        m[0] = m[5] = m[10] = m[15] = 1;
    }

    public void set(float[] matrix)
    {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix)
    {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Multiplies this matrix from the right by a rotation of angle degrees about the axis. */
    public void postRotate(float angle, float ax, float ay, float az)
    {
        postMultiply(rotation(angle, ax, ay, az));
    }

    void postMultiply(float[] b)
    {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 4; col++)
            {
                float sum = 0;
                for (int k = 0; k < 4; k++) sum += m[row * 4 + k] * b[k * 4 + col];
                r[row * 4 + col] = sum;
            }
        m = r;
    }

    /** Counter-clockwise rotation, looking from the axis toward the origin. */
    static float[] rotation(float angle, float ax, float ay, float az)
    {
        float[] r = new float[16];
        r[15] = 1;
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0 || len == 0)
        {
            r[0] = r[5] = r[10] = 1;
            return r;
        }
        float x = ax / len, y = ay / len, z = az / len;
        double radians = Math.toRadians(angle);
        float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1 - c;
        r[0] = x * x * t + c;     r[1] = x * y * t - z * s; r[2] = x * z * t + y * s;
        r[4] = y * x * t + z * s; r[5] = y * y * t + c;     r[6] = y * z * t - x * s;
        r[8] = z * x * t - y * s; r[9] = z * y * t + x * s; r[10] = z * z * t + c;
        return r;
    }
}
