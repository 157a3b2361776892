package au.com.bravimex.arviewer;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.metaio.unifeye.UnifeyeDebug;
import com.metaio.unifeye.ndk.IGeometryVector;
import com.metaio.unifeye.ndk.IUnifeyeMobileCallback;
import com.metaio.unifeye.ndk.IUnifeyeMobileGeometry;
import com.metaio.unifeye.ndk.Vector3d;
import com.fenberex.utility.FenberexAssetManager;
import com.fenberex.viewer.ARViewActivity;
import com.fenberex.viewer.BaseConfig;
import com.fenberex.viewer.Fenberex;
import com.fenberex.viewer.FenberexView;
import java.io.File;
import java.util.Enumeration;

/**
 * AR viewer screen that switches between trigger tracking (view type 1) and QR-code tracking (view
 * type 2), shows channel and web overlays, and loads one geometry per trigger.
 */
public class FenberexActivity extends ARViewActivity {

    private RelativeLayout ButtonBarLayout, WebViewLayout, ChannelControlLayout;
    private Button qrCodeButton;
    /**
     * Cos id of the trigger currently shown full screen; 0 means none.
     */
    private int fullScreenCos = 0;

    private Button channelButton, previewListButton;
    private TextView channelNameTextView, channelDisplayTitle;
    private ListView PreviewList;
    final FenberexActivity thisActivity = this;
    private static BaseConfig _baseConfig;
    private RelativeLayout MoviePreviewLayout;
    private ImageView QRCodeUIView;

    private String loadingMovie = null;
    private String imagePlane = null;
    private String loadingImage = null;
    private boolean qrcodeOn = false;

    private boolean channelModeOn = false;

      private void toggleQrCode()
    {
        if (qrcodeOn)
            turnQrCodeOff();
        else
            turnQrCodeOn();
    }

    private void turnQrCodeOn()
    {
        // Both the flag and the view type must agree, so a repeated call while QR tracking is
        // already active does nothing.
        if ((!qrcodeOn)&&(FenberexMetaioApplicationTemplate._globalTriggerView.type != 2))
        {
            FenberexMetaioApplicationTemplate._globalTriggerView.type = 2;
            // The channel name view may be absent from the layout. The other views are assumed
            // present.
            if (channelNameTextView != null)
                channelNameTextView.setText(R.string.experienceTitle);
            channelDisplayTitle.setText(R.string.qrCodeInstruct);
            qrCodeButton.setBackgroundResource(R.drawable.qrbuttondown);
            qrcodeOn = true;
            QRCodeUIView.setVisibility(View.VISIBLE);
            previewListButton.setVisibility(View.GONE);
            PreviewList.setVisibility(View.GONE);
            QRCodeUIView.requestFocus();
            QRCodeUIView.bringToFront();
            QRCodeUIView.invalidate();
            // Movies are paused while QR scanning, since the trigger geometries stay loaded.
            mMobileSDK.pauseAllMovieTextures();
            // Puts the full-screen trigger's geometry back on its own cos and clears the marker. A
            // missing trigger or geometry is silently ignored, and the marker then stays set.
            if (fullScreenCos > 0)
            {
                try
                {
                    Fenberex fenberex = ((Fenberex) FenberexMetaioApplicationTemplate._globalTriggerView.getFenberexHash().get(fullScreenCos));
                    fenberex.geometry.setCos(fullScreenCos);
                    fullScreenCos = 0;
                }
                catch(Exception e)
                {
                }
            }

            // Tracking data is loaded through the surface view's event queue rather than directly
            // on this thread.
            mUnifeyeSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTrackingData(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation + "QRCODE_TRACKING.xml");
                }
            });
        }
    }

    private void turnQrCodeOff()
    {
        // Mirrors turnQrCodeOn: acts only when both the flag and view type 2 say QR mode is on.
        if ((qrcodeOn)&&(FenberexMetaioApplicationTemplate._globalTriggerView.type == 2))
        {
            qrCodeButton.setBackgroundResource(R.drawable.qrbuttonup);
            QRCodeUIView.setVisibility(View.GONE);
            qrcodeOn = false;
            if (channelNameTextView != null)
                channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
            // The type is set back to 1 before queueing the reload, so the next content load
            // treats the view as trigger mode.
            FenberexMetaioApplicationTemplate._globalTriggerView.type = 1;
            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);

            mUnifeyeSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    loadTrackingData(FenberexMetaioApplicationTemplate._globalTriggerView.versionLocation + FenberexMetaioApplicationTemplate._globalTriggerView.trackingFile);
                }
            });
        }
    }

    private void toggleChannelMode()
    {
        if (channelModeOn)
            turnChannelModeOff();
        else
            turnChannelModeOn();
    }

    private void turnChannelModeOn()
    {
        // Requires both the flag and the layout's visibility to agree, so the flag and layout
        // cannot drift apart through this path.
        if ((!channelModeOn) && (ChannelControlLayout.getVisibility() == View.GONE))
        {
            channelButton.setBackgroundResource(R.drawable.ch_button_down);
            if (channelNameTextView != null)
            {
                channelNameTextView.setTextColor(Color.WHITE);
                channelNameTextView.setText(R.string.experienceTitle);
            }
            channelDisplayTitle.setText(R.string.channelSelectorInstruct);
            ChannelControlLayout.setVisibility(View.VISIBLE);
            // Asks the parent to recompute its transparent region so the AR surface behind the
            // channel controls stays visible.
            ChannelControlLayout.getParent().requestTransparentRegion(mUnifeyeSurfaceView);
            previewListButton.setVisibility(View.GONE);
            PreviewList.setVisibility(View.GONE);
            ChannelControlLayout.invalidate();
            channelModeOn = true;
            // Order matters: the button bar is raised first and the movie preview last, so the
            // preview ends up above the bar.
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void turnChannelModeOff()
    {
        if ((channelModeOn)&&(ChannelControlLayout.getVisibility() == View.VISIBLE))
        {
            ChannelControlLayout.setVisibility(View.GONE);
            channelModeOn = false;
            channelButton.setBackgroundResource(R.drawable.ch_button_up);
            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);

            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void turnWebViewOff()
    {
        WebViewLayout.setVisibility(View.GONE);
        // Channel mode is closed along with the web view, but only when its layout is showing; the
        // flag is reset without checking it.
        if (ChannelControlLayout.getVisibility() == View.VISIBLE)
        {
            ChannelControlLayout.setVisibility(View.GONE);
            channelModeOn = false;
            channelButton.setBackgroundResource(R.drawable.ch_button_up);
            if (channelNameTextView != null) {
                channelNameTextView.setTextColor(R.style.ChannelTextColor);
                channelNameTextView.setTextAppearance(thisActivity, R.style.ChannelTextColor);
                channelNameTextView.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelName);
            }

            channelDisplayTitle.setText(FenberexMetaioApplicationTemplate._globalChannelList.Channels.get(FenberexMetaioApplicationTemplate._globalChannelList.CurrentChannel).channelTitle);
            if (FenberexMetaioApplicationTemplate._globalTriggerView.showPreview)
                previewListButton.setVisibility(View.VISIBLE);
            ButtonBarLayout.bringToFront();
            ButtonBarLayout.postInvalidate();
            ButtonBarLayout.requestFocus();
            MoviePreviewLayout.bringToFront();
        }
    }

    private void toggleButtonBar()
    {
        if (ButtonBarLayout.getVisibility() == View.VISIBLE)
        {
            ButtonBarLayout.setVisibility(View.GONE);
        }
        else
        {
            ButtonBarLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Cleared before the base class resumes, so the base resume sees a normal (non-surviving)
        // pause.
        survivePause = false;
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected IUnifeyeMobileCallback getMobileSDKCallbackHandler() {
        return mMobileSDKCallbackHandler;
    }

    /**
     * Unloads the loaded geometries, loads the tracking data and the geometries of the
     * current triggers, then broadcasts that loading has finished.
     */
    @Override
    protected void loadUnifeyeContents()
    {

        Log.d("loadUnifeyeContents", "Start");

        try
        {

            IGeometryVector loadedG = mMobileSDK.getLoadedGeometries();

            // Nothing is unloaded when no geometries are loaded.
            if (!loadedG.isEmpty()) {
                // The loop runs up to the vector's capacity. An index that throws is logged and
                // skipped, so one bad entry does not stop the rest from unloading.
                long keyL = loadedG.capacity();
                long currKey = 0;
                while (currKey < keyL) {
                    try {
                        IUnifeyeMobileGeometry geometry = loadedG.get((int) currKey);
                        if (geometry != null) {
                            int cosId = geometry.getCos();
                            Log.d("UNLOADING COS", "Cos Id: " + cosId);
                            // The movie texture is removed before the geometry is unloaded.
                            geometry.removeMovieTexture();
                            mMobileSDK.unloadGeometry(geometry);
                        }
                        currKey++;
                    } catch (Exception e) {
                        Log.d("UNLOADING ERROR", e.getMessage() + " currKey:" + currKey);
                        currKey++;
                    }

                }
            }

            FenberexView _ltriggarView = FenberexMetaioApplicationTemplate._globalTriggerView;
            // A failed tracking load is only logged. Geometries are still loaded and the finished
            // broadcast is still sent.
            boolean success = loadTrackingData(_ltriggarView.versionLocation + _ltriggarView.trackingFile);
            Log.d("tracking data", _ltriggarView.versionLocation + _ltriggarView.trackingFile);
            if (!success) {
                UnifeyeDebug.log("Loading of the tracking data failed.");
                Log.d("loadUnifeyeContents", "!!!!!!!!!! TRACKING DATA FAILED !!!!!!!!!!!!");
            } else {
                Log.d("loadUnifeyeContents", "TRACKING DATA LOADED");
            }

            // Trigger geometries are loaded only in trigger mode. In QR mode this method unloads
            // everything and loads only the tracking data.
            if (_ltriggarView.type == 1) {
                Enumeration<Integer> fenberexEnum = _ltriggarView.getFenberexHash().keys();
                while (fenberexEnum.hasMoreElements()) {
                    // Hash keys come out in no set order, so triggers load in an unspecified
                    // sequence.
                    Fenberex fenberex = (Fenberex) _ltriggarView.getFenberexHash().get(fenberexEnum.nextElement());

                    File overlayFile = new File(_ltriggarView.assetLocation, fenberex.overlayLocal);
                    // A missing overlay is fetched before loading. If it is still absent
                    // afterwards, movies and images get a loading placeholder with loaded left
                    // false, and models are skipped entirely.
                    if (!overlayFile.exists()) {
                        FenberexAssetManager.downloadFileCDN(thisActivity, _baseConfig, fenberex.overlayLocal, fenberex.overlayRemoteCDN, overlayFile);
                    }
                    Log.d("loadUnifeyeContents", "Loading Fenberex : " + fenberex.fenberexImage);
                    Log.d("loadUnifeyeContents", "Fenberex Type: " + fenberex.fenberexType);
                    switch (fenberex.fenberexType) {
                        case 1:
                            Log.d("loadUnifeyeContents", "MOVIE");
                            if ((fenberex.overlayMoviePanel != null)&&(fenberex.overlayMoviePanel.length() > 0))
                            {
                                Log.d("LoadGeometries", "Setting Model :" + _ltriggarView.assetLocation + fenberex.overlayMoviePanel);
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + fenberex.overlayMoviePanel, true);
                                fenberex.geometry.setName(fenberex.overlayLocal);
                            }
                            else
                            {
                                // Without a named movie panel, the bundled default panel model is
                                // used and no geometry name is set.
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);
                            }
                            Log.d("loadUnifeyeContents", "AFTER GEOMETRY");
                            if (overlayFile.exists()) {
                                Log.d("loadUnifeyeContents", "Have Correct Movie : " + overlayFile.getAbsolutePath());
                                // The downloaded movie is used with the trigger's own loop and
                                // alpha settings; only this path marks the trigger loaded.
                                fenberex.geometry.setMovieTexture(overlayFile.getAbsolutePath(), fenberex.loopMovie, fenberex.hasAlpha);
                                fenberex.loaded = true;
                                fenberex.geometry.setVisible(true);
                            } else {
                                fenberex.geometry.setMovieTexture(_ltriggarView.assetLocation + loadingMovie, true, false);
                            }

                            // Movie panels always use zero rotation; the trigger's rotate values
                            // are ignored here.
                            fenberex.geometry.setMoveRotation(new Vector3d(0.0f, 0.0f, 0.0f), false);

                            // Stretch the movie panel and shift it relative to the trigger image
                            float offsetScaleY = 1.33f;
                            float offsetScaleX = 1.45f;

                            // Worked example: 1.45 / 4 = 0.3625, so an imageX of 200 gives an
                            // xOffset of 200 * 0.3625 / 2 = 36.25, and posX then gains 36 after
                            // the int cast.
                            float offsetScaleXAdj = offsetScaleX / 4.0f;
                            float offsetScaleYAdj = offsetScaleY / 3.0f;

                            // Scale and position are multiplied and shifted on the trigger itself,
                            // so every run of this method over the same trigger objects applies
                            // the factor and offset again.
                            fenberex.scaleX = fenberex.scaleX * offsetScaleX;
                            fenberex.scaleY = fenberex.scaleY * offsetScaleY;

                            fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);

                            Log.d("loadUnifeyeContents", "Setting Translations : X:" + fenberex.posX + " Y:" + fenberex.posY + " Z:" + fenberex.posZ);
                            fenberex.xOffset = fenberex.imageX * offsetScaleXAdj / 2.0f;
                            fenberex.yOffset = fenberex.imageY * offsetScaleYAdj / 2.0f;
                            fenberex.yOffset = -15.f;
                            fenberex.posX = (int) (fenberex.posX + fenberex.xOffset);
                            fenberex.posY = (int) (fenberex.posY + fenberex.yOffset);
                            fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                            fenberex.geometry.setCos(fenberex.cosId);
                            Log.d("loadUnifeyeContents", "Setting Cos : " + fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            break;

                        case 2:
                            Log.d("loadUnifeyeContents", "IMAGE");

                            if ((fenberex.overlayMoviePanel != null)&&(fenberex.overlayMoviePanel.length() > 0))
                            {
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + fenberex.overlayMoviePanel, true);
                            }
                            else
                            {
                                fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + imagePlane, true);
                            }
                            Log.d("loadUnifeyeContents", "IMAGE Geometry is loaded");
                            if (overlayFile.exists())
                            {
                                fenberex.geometry.setTexture(overlayFile.getAbsolutePath());
                                fenberex.loaded = true;
                            } else {
                                fenberex.geometry.setTexture(_ltriggarView.assetLocation + loadingImage);
                            }
                            Log.d("loadUnifeyeContents", "IMAGE Texture is set");
                            fenberex.geometry.setMoveRotation(new Vector3d(fenberex.rotateX, fenberex.rotateY, fenberex.rotateZ), false);
                            Log.d("loadUnifeyeContents", "Setting Scale : X:" + fenberex.scaleX + " Y:" + fenberex.scaleY + " Z:" + fenberex.scaleZ);
                            fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);
                            Log.d("loadUnifeyeContents", "Setting Translations : X:" + fenberex.posX + " Y:" + fenberex.posY + " Z:" + fenberex.posZ);
                            fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                            fenberex.geometry.setCos(fenberex.cosId);
                            Log.d("loadUnifeyeContents", "Setting Cos : " + fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            break;

                        case 3:
                            Log.d("loadUnifeyeContents", "MODEL");
                            Log.d("loadUnifeyeContents", "MODEL: " + fenberex.overlayLocal);
                            Log.d("loadUnifeyeContents", "MODEL: " + overlayFile.getAbsolutePath());
                            Log.d("loadUnifeyeContents", "Exists: " + overlayFile.exists());
                            // A model with no local file leaves fenberex.geometry unassigned by
                            // this pass.
                            if (overlayFile.exists()) {
                                fenberex.geometry = loadGeometry(overlayFile.getAbsolutePath(), true);
                                fenberex.geometry.setMoveScale(new Vector3d(fenberex.scaleX, fenberex.scaleY, fenberex.scaleZ), false);
                                fenberex.geometry.setMoveRotation(new Vector3d(fenberex.rotateX, fenberex.rotateY, fenberex.rotateZ), false);

                                fenberex.geometry.setMoveTranslation(new Vector3d(fenberex.posX, fenberex.posY, fenberex.posZ), false);
                                fenberex.geometry.setCos(fenberex.cosId);
                                fenberex.geometry.setVisible(true);
                                fenberex.geometry.setAnimationSpeed(fenberex.animateFps);
                            }
                            break;

                        case 7:
                            Log.d("loadUnifeyeContents", "360 Movie");

                            fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);
                            fenberex.geometry.setCos(fenberex.cosId);
                            fenberex.geometry.setVisible(true);
                            // A 360 movie turns on the preview button globally, which later makes
                            // turning QR or channel mode off show it.
                            FenberexMetaioApplicationTemplate._globalTriggerView.showPreview = true;
                            break;

                        case 8:
                            Log.d("loadUnifeyeContents", "Stream Movie");

                            fenberex.geometry = loadGeometry(_ltriggarView.assetLocation + "/" + "perfect4_35.md2", true);

                            fenberex.geometry.setCos(fenberex.cosId);
                            fenberex.geometry.setVisible(true);


                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.d("loadUnifeyeContents", e.toString());
            Log.d("loadUnifeyeContents", "Error in Loading Geometries");
            UnifeyeDebug.printStackTrace(Log.ERROR, e);
        }

        Log.d("loadUnifeyeContents", "Sending AREngineReceiver");
        // Local broadcast to the "AREngineReceiver" action with MESSAGE=UNIFYLOADED, delivered
        // only inside this app.
        Intent doneLoadingIntent = new Intent("AREngineReceiver");
        doneLoadingIntent.putExtra("MESSAGE","UNIFYLOADED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(doneLoadingIntent);
        Log.d("loadUnifeyeContents", "Finish");
    }

}
