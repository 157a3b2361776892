package com.metaio.unifeye.ndk;

/**
 * Stand-in for the AR engine's geometry: a model loaded from a file, placed on a coordinate
 * system (COS; 0 is the screen), with its movie texture and animation state. Nothing is
 * rendered; the state is only kept so it can be read back, and the name, texture and animation
 * speed, which nothing reads back, are not kept.
 */
public class IUnifeyeMobileGeometry
{
	/** Playback state of the movie texture. */
	public enum MovieState { NONE, STOPPED, PLAYING, PAUSED }

	private final String path;
	private int cos = 1;
	private boolean visible = true;

	private Vector3d moveRotation = new Vector3d(0f, 0f, 0f);
	private Vector3d moveScale = new Vector3d(1f, 1f, 1f);
	private Vector3d moveTranslation = new Vector3d(0f, 0f, 0f);

	private String movieTexture;
	private boolean movieLoop;
	private MovieState movieState = MovieState.NONE;

	private String animationName;
	private boolean animationPaused;

	IUnifeyeMobileGeometry(String path)
	{
		this.path = path;
	}

	/** The file this geometry was loaded from. */
	public String getPath()
	{
		return path;
	}

	public synchronized void setName(String name)
	{
	}

	public synchronized void setCos(int cos)
	{
		this.cos = cos;
	}

	public synchronized int getCos()
	{
		return cos;
	}

	public synchronized void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public synchronized boolean getIsVisible()
	{
		return visible;
	}

	/** @param concat add to the current rotation instead of replacing it */
	public synchronized void setMoveRotation(Vector3d rotation, boolean concat)
	{
		moveRotation = concat ? add(moveRotation, rotation) : copy(rotation);
	}

	public synchronized Vector3d getMoveRotation()
	{
		return copy(moveRotation);
	}

	/** @param concat multiply the current scale instead of replacing it */
	public synchronized void setMoveScale(Vector3d scale, boolean concat)
	{
		moveScale = concat ? new Vector3d(moveScale.x * scale.x, moveScale.y * scale.y, moveScale.z * scale.z) : copy(scale);
	}

	public synchronized Vector3d getMoveScale()
	{
		return copy(moveScale);
	}

	/** @param concat add to the current translation instead of replacing it */
	public synchronized void setMoveTranslation(Vector3d translation, boolean concat)
	{
		moveTranslation = concat ? add(moveTranslation, translation) : copy(translation);
	}

	public synchronized Vector3d getMoveTranslation()
	{
		return copy(moveTranslation);
	}

	public synchronized void setTexture(String texturePath)
	{
	}

	/** Sets the movie texture, stopped at its start. */
	public synchronized void setMovieTexture(String moviePath, boolean loop, boolean alpha)
	{
		movieTexture = moviePath;
		movieLoop = loop;
		movieState = MovieState.STOPPED;
	}

	public synchronized void removeMovieTexture()
	{
		movieTexture = null;
		movieState = MovieState.NONE;
	}

	/** The movie file path, or null when there is no movie texture. */
	public synchronized String getMovieTexture()
	{
		return movieTexture;
	}

	public synchronized boolean isMovieLooping()
	{
		return movieLoop;
	}

	public synchronized MovieState getMovieState()
	{
		return movieState;
	}

	public synchronized void playMovieTexture()
	{
		if (movieTexture != null)
			movieState = MovieState.PLAYING;
	}

	public synchronized void pauseMovieTexture()
	{
		if (movieState == MovieState.PLAYING)
			movieState = MovieState.PAUSED;
	}

	public synchronized void stopMovieTexture()
	{
		if (movieTexture != null)
			movieState = MovieState.STOPPED;
	}

	public synchronized void startAnimation(String name, boolean loop)
	{
		animationName = name;
		animationPaused = false;
	}

	public synchronized void pauseAnimation(boolean pause)
	{
		animationPaused = pause;
	}

	/** The animation last started, or null. */
	public synchronized String getAnimationName()
	{
		return animationName;
	}

	public synchronized boolean isAnimationPaused()
	{
		return animationPaused;
	}

	/** @param fps frames per second */
	public synchronized void setAnimationSpeed(float fps)
	{
	}

	private static Vector3d copy(Vector3d v)
	{
		return new Vector3d(v.x, v.y, v.z);
	}

	private static Vector3d add(Vector3d a, Vector3d b)
	{
		return new Vector3d(a.x + b.x, a.y + b.y, a.z + b.z);
	}
}
