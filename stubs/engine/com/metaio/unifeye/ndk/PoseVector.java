package com.metaio.unifeye.ndk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the AR engine's list of poses delivered with one tracking event.
 */
public class PoseVector
{
	private final List<Pose> poses;

	public PoseVector(Pose... poses)
	{
		this.poses = new ArrayList<Pose>(Arrays.asList(poses));
	}

	public int size()
	{
		return poses.size();
	}

	public Pose get(int i)
	{
		return poses.get(i);
	}
}
