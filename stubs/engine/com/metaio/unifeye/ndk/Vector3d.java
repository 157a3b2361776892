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
}
