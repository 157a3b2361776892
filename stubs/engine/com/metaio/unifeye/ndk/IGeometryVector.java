package com.metaio.unifeye.ndk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AR engine's geometry list: a snapshot of the loaded geometries, so it stays
 * valid while they are unloaded one by one.
 */
public class IGeometryVector
{
	private final List<IUnifeyeMobileGeometry> geometries;

	IGeometryVector(List<IUnifeyeMobileGeometry> geometries)
	{
		this.geometries = new ArrayList<IUnifeyeMobileGeometry>(geometries);
	}

	public boolean isEmpty()
	{
		return geometries.isEmpty();
	}

	public int size()
	{
		return geometries.size();
	}

	/** Same as size(): the snapshot holds no spare slots. */
	public long capacity()
	{
		return geometries.size();
	}

	/** @throws IndexOutOfBoundsException for an index outside 0..size()-1 */
	public IUnifeyeMobileGeometry get(int i)
	{
		return geometries.get(i);
	}
}
