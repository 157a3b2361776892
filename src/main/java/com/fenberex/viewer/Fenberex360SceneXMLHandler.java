/*
 * Parses scene XML with SAX, building one Fenberex360Scene per scene element and one
 * FenberexHotSpot per hotSpot element. startElement fills each object's fields from its attributes
 * and appends each hotspot to the scene most recently started; endElement then adds the finished
 * scene to sceneList.SceneList. The scene, list and config are static fields, so every handler
 * instance shares them and they persist after a parse ends, while hotSpotTag, which numbers
 * hotspots, belongs to each instance. A caller that wants scenes collected into an existing list
 * calls setSceneList before parsing; otherwise the first scene element creates a new list.
 */
package com.fenberex.viewer;

import android.util.Log;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds Fenberex360Scene objects and their FenberexHotSpot entries from the scene
 * XML.
 */
public class Fenberex360SceneXMLHandler extends DefaultHandler
{
    /**
     * startElement creates a list only when this is null, so a list set earlier keeps collecting
     * scenes across parses.
     */
    public static Fenberex360SceneList sceneList = null;
    
    /**
     * The scene under construction; it stays set after its end tag, so getScene returns the last
     * scene parsed, and a hotSpot outside any scene element attaches to that previous scene.
     */
    public static Fenberex360Scene scene = null;
    
    public static BaseConfig baseConf = null;
    
    /**
     * True from a start tag until its end tag or the first characters call.
     */
    Boolean currentElement = false;
    String currentValue = null;
    
    public Fenberex360Scene getScene() 
    {
		return scene;
    }

	public void setScene(Fenberex360Scene xiScene) 
	{
		scene = xiScene;
    }
    
    public void setSceneList(Fenberex360SceneList xiSceneList)
    {
		sceneList = xiSceneList;
    }
    
    public void setBaseConfig(BaseConfig baseConfig) 
    {
		baseConf = baseConfig;
    }
	    
	/**
	 * Elements are matched by exact, case-sensitive localName; any other element only sets
	 * currentElement.
	 */
	public void startElement(String uri, String localName, String qName,
                    				 Attributes attributes) throws SAXException 
    {
        currentElement = true;
        
        // Scene data
        if (localName.equals("scene")) 
        {
           if (sceneList == null)
           {
        	   sceneList = new Fenberex360SceneList();
           }
           // Each scene element replaces the static scene, so the hotSpots that follow are
           // attached to this one.
           scene = new Fenberex360Scene();
           Log.d("Triggar360SceneXMLHandler", "Got Scene");
           String attribute;
           // Integer attributes follow one pattern: a missing attribute keeps the field's default
           // and an unparsable one sets 0, so an id of abc gives 0.
           attribute = attributes.getValue("id");
           if (attribute != null)
           {
        	   try
        	   {
        		   scene.id = Integer.parseInt(attribute);
        	   }
        	   catch(Exception e)
        	   {
        		   scene.id = 0;
        	   }
           }
           attribute = attributes.getValue("file");
           if (attribute != null) 
           {
        	   scene.file = attribute;
           }
           // URL attributes are percent-decoded as UTF-8 before the URL is built, so %3A becomes a
           // colon; an empty value leaves the field null, and a malformed one is logged and set to
           // null.
           attribute = attributes.getValue("sceneURL");
           if (attribute != null)
           {
        	   if (attribute.length() > 0)
               {
                   try 
                   {
                       scene.sceneURL = new URL(URLDecoder.decode(attribute, "UTF-8"));
                   } 
                   catch(Exception e) 
                   {
                       Log.d("FenberexHotSpotXML", "Exception creating the fileCNDURL :"+e.getMessage());
                       scene.sceneURL = null;
                   }
               }
           }
           attribute = attributes.getValue("fileLoRes");
           if (attribute != null) 
           {
        	   scene.fileLoRes = attribute;
           }
           attribute = attributes.getValue("sceneLoResURL");
           if (attribute != null)
           {
        	   if (attribute.length() > 0)
               {
                   try 
                   {
                       scene.sceneLoResURL = new URL(URLDecoder.decode(attribute, "UTF-8"));
                   } 
                   catch(Exception e) 
                   {
                       Log.d("FenberexHotSpotXML", "Exception creating the fileCNDURL :"+e.getMessage());
                       scene.sceneLoResURL = null;
                   }
               }
           }
           // contains does a case-sensitive substring match, so TRUE or xTRUEx set the flag but
           // true does not; no value sets it back to false.
           attribute = attributes.getValue("streamed");
           if (attribute != null)
           {
        	   if (attribute.contains("TRUE"))
        	   {
        		   scene.streamed = true;
        		   
               }
           }
           attribute = attributes.getValue("type");
           if (attribute != null)
           {
               try
               {
            	   scene.type = Integer.parseInt(attribute);
               }
               catch(Exception e)
               {
            	   scene.type = 0;
               }
           }
           // Runs even without a type attribute, so a scene with no type, or an unparsable one, is
           // treated as an image.
           if (scene.type == 1)
           {
        	   scene.isMovie = true;
        	   scene.isImage = false;
           }
           else
           {
        	   scene.isMovie = false;
        	   scene.isImage = true;
           }
           // Any cover value, even an empty one, sets coverAppear, which already defaults to true.
           attribute = attributes.getValue("cover");
           if (attribute != null)
           {
        	   scene.cover = attribute;
        	   scene.coverAppear = true;
           }
           attribute = attributes.getValue("coverCDN");
           if (attribute != null)
           {
        	   if (attribute.length() > 0)
               {
                   try
                   {
                       scene.coverCDN = new URL(URLDecoder.decode(attribute, "UTF-8"));
                   }
                   catch(Exception e)
                   {
                       Log.d("FenberexHotSpotXML", "Exception creating the hotSpotFileCDNURL :"+e.getMessage());
                       scene.coverCDN = null;
                   }
               }
           }
           // Unlike streamed, a present coverIsTop without TRUE explicitly sets false.
           attribute = attributes.getValue("coverIsTop");
           if (attribute != null)
           {
        	   if (attribute.contains("TRUE"))
        	   {
        		   scene.coverIsTop = true;
               }
        	   else
        	   {
        		   scene.coverIsTop = false;
              }
           }
           // Parsed as an integer and widened to float, so 90 gives 90.0 but 90.5 throws and gives
           // 0.0; the two size fields below work the same way.
           attribute = attributes.getValue("fieldOfView");
           if (attribute != null)
           {
               try
               {
            	   scene.fieldOfView = Integer.parseInt(attribute);
               }
               catch(Exception e)
               {
            	   scene.fieldOfView = 0.0f;
               }
           }
           attribute = attributes.getValue("sizeOfFile");
           if (attribute != null)
           {
               try
               {
            	   scene.sizeOfFile = Integer.parseInt(attribute);
               }
               catch(Exception e)
               {
            	   scene.sizeOfFile = 0.0f;
               }
           }
           attribute = attributes.getValue("sizeOfLoResFile");
           if (attribute != null)
           {
               try
               {
            	   scene.sizeOfLoResFile = Integer.parseInt(attribute);
               }
               catch(Exception e)
               {
            	   scene.sizeOfLoResFile = 0.0f;
               }
           }
           
           // Restarting the counter for each scene keeps each hotspot's hotSpotLoc equal to its
           // index in that scene's fenberexHotSpots, which the click handler relies on.
           hotSpotTag = 0;
        } // End Scene
        else
        // HotSpots for a Scene
        if (localName.equals("hotSpot")) 
        {
            Log.d("360 Scene Loader", "Got a HotSpot");
            // hotSpotLoc is the count of hotSpot elements seen since the last scene start: the
            // first gets 0, the second 1.
            FenberexHotSpot tHS = new FenberexHotSpot();
            tHS.hotSpotLoc = hotSpotTag;
            hotSpotTag += 1;
            String attribute;
            attribute = attributes.getValue("hotSpotId");
            if (attribute != null)
            {
                try
                {
                    // hotSpotId is the XML's own identifier, separate from the positional
                    // hotSpotLoc, and it is the one the click broadcasts carry.
                    tHS.id = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.id = 0;
                }
            }
            // fileCDN is read before file because how file is stored depends on whether a CDN URL
            // was parsed.
            attribute = attributes.getValue("fileCDN");
            if (attribute != null)
            {
                if (attribute.length() > 0)
                {
                    try
                    {
                        tHS.fileCDNURL = new URL(URLDecoder.decode(attribute, "UTF-8"));
                    }
                    catch(Exception e)
                    {
                        Log.d("FenberexHotSpotXML", "Exception creating the fileCNDURL :"+e.getMessage());
                        tHS.fileCDNURL = null;
                    }
                }
            }
            attribute = attributes.getValue("file");
            if (attribute != null)
            {
                // With a CDN URL the name is kept whole and marked not cached; without one, the
                // extension is cut at the last period and the name is marked cached.
                if (tHS.fileCDNURL != null)
                {
                   tHS.file = attribute;
                   tHS.fileIsCached = false;
                }
                else
                {
                	// For example, clip.mp4 becomes clip and a.b.mp4 becomes a.b, while .hidden or
                	// a name with no period is kept whole because the period position is 0 or -1.
                	int lastPeriodPos = attribute.lastIndexOf('.');
                	if (lastPeriodPos <= 0)
                	{
                		tHS.file = attribute;
                    }
                    else
                    {
                    	tHS.file = attribute.substring(0, lastPeriodPos);
                    }
                    tHS.fileIsCached = true;
                }
            }
            attribute = attributes.getValue("inTime");
            if (attribute != null)
            {
                try
                {
                    tHS.inTime = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.inTime = 0;
                }
            }
            attribute = attributes.getValue("outTime");
            if (attribute != null)
            {
                try
                {
                    tHS.outTime = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.outTime = 0;
                }
            }
            attribute = attributes.getValue("goToTime");
            if (attribute != null)
            {
                try
                {
                    tHS.goToTime = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.goToTime = 0;
                }
            }
            attribute = attributes.getValue("type");
            if (attribute != null)
            {
                try
                {
                    tHS.hotSpotType = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    // An unparsable type falls back to 2. A missing type leaves the FenberexHotSpot
                    // default unchanged.
                    tHS.hotSpotType = FenberexHotSpot.HOTSPOT_URL;
                }
            }
            // The parsed angle is shifted by 90, so degrees 45 is stored as 135; an unparsable
            // value stores 0 without the shift, and exitDegrees below is handled the same way.
            attribute = attributes.getValue("degrees");
            if (attribute != null)
            {
                try
                {
                    tHS.degrees = Integer.parseInt(attribute);
                    tHS.degrees += 90f;
                }
                catch(Exception e)
                {
                    tHS.degrees = 0;
                }
            }
            attribute = attributes.getValue("x");
            if (attribute != null)
            {
                try
                {
                    tHS.x = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.x = 0;
                }
            }
            attribute = attributes.getValue("z");
            if (attribute != null)
            {
                try
                {
                    tHS.z = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.z = 0;
                }
            }
            attribute = attributes.getValue("algorithm");
            if (attribute != null)
            {
                try
                {
                    tHS.algorithmType = Integer.parseInt(attribute);
                }
                catch(Exception e)
                {
                    tHS.algorithmType = 0;
                }
            }
            // Float attributes use the same pattern as the integers, with 0.0 on a parse failure,
            // so a value such as 0.5 parses here.
            attribute = attributes.getValue("moveRate");
            if (attribute != null)
            {
                try
                {
                    tHS.moveRate = Float.parseFloat(attribute);
                }
                catch(Exception e)
                {
                    tHS.moveRate = 0.0f;
                }
            }
            attribute = attributes.getValue("moveRate2");
            if (attribute != null)
            {
                try
                {
                    tHS.moveRate2 = Float.parseFloat(attribute);
                }
                catch(Exception e)
                {
                    tHS.moveRate2 = 0.0f;
                }
            }
            attribute = attributes.getValue("alpha");
            if (attribute != null)
            {
                try
                {
                    tHS.alpha = Float.parseFloat(attribute);
                }
                catch(Exception e)
                {
                    tHS.alpha = 0.0f;
                }
            }
            attribute = attributes.getValue("size");
            if (attribute != null)
            {
                try
                {
                    // Sizes above 1 are reduced by one, so 5 becomes 4, while 1, 0 and negatives
                    // are kept; an unparsable size gives 0.
                    tHS.size = Integer.parseInt(attribute);
                    if (tHS.size > 1)
                    {
                        tHS.size -= 1;
                    }
                }
                catch(Exception e)
                {
                    tHS.size = 0;
                }
            }
            // urlToPlay stays null when absent, empty or malformed, so hotspots whose scene
            // handlers call toString on it need this attribute.
            attribute = attributes.getValue("urlToPlay");
            if (attribute != null)
            {
                if (attribute.length() > 0)
                {
                    try
                    {
                        tHS.urlToPlay = new URL(URLDecoder.decode(attribute, "UTF-8"));
                    }
                    catch(Exception e)
                    {
                        Log.d("FenberexHotSpotXML", "Exception creating the fileCNDURL :"+e.getMessage());
                        tHS.urlToPlay = null;
                    }
                }
            }
            // fileToPlay is stored as given, even when empty, and is not URL-decoded.
            attribute = attributes.getValue("fileToPlay");
            if (attribute != null)
            {
                tHS.fileToPlay = attribute;
            }
            attribute = attributes.getValue("fileToPlayCDN");
            if (attribute != null)
            {
                if (attribute.length() > 0)
                {
                    try
                    {
                        tHS.fileToPlayCDN = new URL(URLDecoder.decode(attribute, "UTF-8"));
                    }
                    catch(Exception e)
                    {
                        Log.d("FenberexHotSpotXML", "Exception creating the fileToPlayCDN :"+e.getMessage());
                        tHS.fileToPlayCDN = null;
                    }
                }
            }
            attribute = attributes.getValue("exitDegrees");
            if (attribute != null)
            {
                try
                {
                    tHS.exitDegrees = Integer.parseInt(attribute);
                    tHS.exitDegrees += 90f;
                }
                catch(Exception e)
                {
                    tHS.exitDegrees = 0;
                }
            }
            
            // A hotspot is kept only if some scene has been started, and that scene's list is
            // recreated if it had been set to null.
            if (scene != null)
            {
                if (scene.fenberexHotSpots == null)
                {
                	scene.fenberexHotSpots = new ArrayList<FenberexHotSpot>();
                }
                if (scene.fenberexHotSpots != null)
                {
                    scene.fenberexHotSpots.add(tHS);
                }
                else
                {
                    Log.d("360 Scene Hotspot", "Exception creating the FenberexHotSpot List :");
                }
            }
            
        }
    }
    
    /**
     * This counter belongs to each instance, unlike the static scene fields, and each scene
     * element resets it, so a handler reused for a second parse starts numbering at 0 with the
     * first scene.
     */
    private int hotSpotTag = 0;
	 
    /**
     * Matches scene case-insensitively, unlike startElement, and appends whatever the static scene
     * holds at that moment.
     */
    public void endElement(String uri, String localName, String qName)throws SAXException 
    {
        currentElement = false;

        if (localName.equalsIgnoreCase("scene")) 
        {
        	sceneList.SceneList.add(scene);
     	}
    }

   /**
    * SAX may deliver one element's text in several calls; only the first is kept here, because
    * currentElement is cleared after it.
    */
   public void characters(char[] ch, int start, int length)  throws SAXException 
   {
       if (currentElement) 
       {
    	   currentValue = new String(ch, start, length);
    	   currentElement = false;
       }
   }
}
