/*
 * Three static objects created when the class loads and shared by every component in the process;
 * HashMapAdapter reads versionLocation from the trigger view to build its image paths.
 */
package au.com.bravimex.arviewer;

import android.app.Application;

import com.fenberex.viewer.AdRotorList;
import com.fenberex.viewer.ChannelList;
import com.fenberex.viewer.FenberexView;

/**
 * The application: holds the globals that the AR viewer fills and the 360 player reads.
 */
public class FenberexMetaioApplicationTemplate extends Application {

	public static FenberexView _globalTriggerView = new FenberexView();
	public static ChannelList _globalChannelList = new ChannelList();
	public static AdRotorList _globalAdRotorList = new AdRotorList();

}
