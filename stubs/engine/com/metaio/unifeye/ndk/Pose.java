package com.metaio.unifeye.ndk;

/**
 * Stand-in for the AR engine's tracking pose: the state of one coordinate system (COS) in a
 * camera frame.
 */
public class Pose
{
	private final int cosId;
	private final float quality;
	private final boolean detected;
	private final boolean lost;
	private final String additionalValues;

	/**
	 * @param quality 1 when tracked, 0 when not
	 * @param additionalValues extra tracker output, e.g. "QR_CODE::" + text for a QR code; never null
	 */
	public Pose(int cosId, float quality, boolean detected, boolean lost, String additionalValues)
	{
		this.cosId = cosId;
		this.quality = quality;
		this.detected = detected;
		this.lost = lost;
		this.additionalValues = additionalValues == null ? "" : additionalValues;
	}

	public int getCosID()
	{
		return cosId;
	}

	public float getQuality()
	{
		return quality;
	}

	/** True in the frame where the COS was found. */
	public boolean isDetected()
	{
		return detected;
	}

	/** True in the frame where the COS was lost. */
	public boolean isLost()
	{
		return lost;
	}

	public String getAdditionalValues()
	{
		return additionalValues;
	}
}
