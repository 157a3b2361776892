package com.metaio.unifeye.ndk;

/**
 * Stand-in for the AR engine's 3D vector: three floats.
 */
public class Vector3d
{
	public float x;
	public float y;
	public float z;

	public Vector3d(float x, float y, float z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Vector3d))
			return false;
		Vector3d v = (Vector3d) o;
		return x == v.x && y == v.y && z == v.z;
	}

	@Override
	public int hashCode()
	{
		return 31 * (31 * Float.floatToIntBits(x) + Float.floatToIntBits(y)) + Float.floatToIntBits(z);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
