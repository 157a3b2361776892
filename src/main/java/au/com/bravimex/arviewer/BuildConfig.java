package au.com.bravimex.arviewer;

public final class BuildConfig {
	public final static boolean DEBUG  = true;
}
