/*
 * Downloads an XML application list from a URL and turns it into AppInfo objects held in the
 * static MainActivity.appList. parseXmlData opens the connection, hands the stream to a pull
 * parser and walks its events: the root tag makes a new list, each item tag makes a new AppInfo,
 * and the image, name and url child tags fill that object, with the image fetched over the network
 * by downloadBitmap. Closing an item adds it to the list, and closing the root ends the loop. The
 * parse state lives in instance fields, so one instance handles one parse at a time.
 */
package com.cydanor.newyearclock;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class AppListParser {
	private URL url;
	//current tag name
	private String currentTag;
	//xml parser
	private XmlPullParser parser;
	private XmlPullParserFactory parserFactory;
	//connection to url 
    private URLConnection connection;
    //input stream reader
    private InputStreamReader reader;
    
    private int eventType;
    private String rootTagName;
    private String itemTagName;
    private String imageTagName;
    private String nameTagName;
    private String urlTagName;
    
    private AppInfo currentApp;
    
    /**
     * Set when the root tag closes; the loop stops then even if more events follow.
     */
    private boolean done = false;
	/**
	 * Parse XML data
	 * @param appListUrl - URL of the application list XML
	 */
	public final void parseXmlData(String appListUrl) throws IOException, XmlPullParserException
	{
		try {			
			//XML tags
			rootTagName = "apps";
			// Tags are matched with equalsIgnoreCase, so "App" and "APP" count as item tags too.
			itemTagName = "app";
			imageTagName = "image";
			nameTagName = "name";
			urlTagName = "url";
			
			//xml parser
			Log.i("Parsing:", "Connecting to website");
			parserFactory = XmlPullParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			parser = parserFactory.newPullParser();
			
			url = new URL(appListUrl);
			connection = url.openConnection();
	        // prevent cache
	        connection.setUseCaches(false); 
	        // This bounds only the connect phase, at 30000 ms; reading the stream has no timeout
	        // set here.
	        connection.setConnectTimeout(30000);
	        //try to get input stream
            reader = new InputStreamReader(connection.getInputStream());
           
           
			//set xml from url	
			parser.setInput(reader);
			
			// do parsing
			Log.i("Parsing:", "start parsing"); 
			
			/*
			* Get the XmlPullParser event that's occurred. This will be 
			* START_DOCUMENT, START_TAG, TEXT, END_TAG or END_DOCUMENT.
			*/
            eventType = parser.getEventType(); 	
            
            // parsing
            while (eventType != XmlPullParser.END_DOCUMENT && !done) {
                    switch(eventType) {
                    case XmlPullParser.START_TAG:
                    	// A failure inside one tag is caught here, so one bad item does not abort
                    	// the whole document.
                    	try{
                            currentTag = parser.getName();
                            // For the input apps, then app, then name holding A, the steps are:
                            // apps makes an empty list, app makes an AppInfo, name reads "A",
                            // closing app adds it (size 1), and closing apps sets done.
                            if (currentTag.equalsIgnoreCase(rootTagName)) {
                            	// create empty list
                                MainActivity.appList = new ArrayList<AppInfo>();
                                
                            } else if (currentTag.equalsIgnoreCase(itemTagName)) {
                            	// create new item
                                currentApp = new AppInfo();                              
                            	
                            } else if (currentTag.equalsIgnoreCase(imageTagName)) {
                            	//set item image
                            	currentApp.setImage(downloadBitmap(parser.nextText()));
                            } else if (currentTag.equalsIgnoreCase(nameTagName)) {
                                //set item name
                            	currentApp.setAppName(parser.nextText());
                            } else if (currentTag.equalsIgnoreCase(urlTagName)){
                            	//set item url
                            	currentApp.setAppUrl(parser.nextText());
                            }
                    	}
                    	catch(Exception ex)
                    	{
                    		// The catch repeats the tag dispatch: an image that fails is stored as
                    		// null, while name and url retry nextText, whose own exception would
                    		// leave this block and reach the outer catch.
                    		if (currentTag.equalsIgnoreCase(rootTagName)) {
                            	// create empty list
                                MainActivity.appList = new ArrayList<AppInfo>();
                                // This break leaves the switch straight from the catch, so a
                                // failure on the root tag is not logged.
                                break;
                            } else if (currentTag.equalsIgnoreCase(itemTagName)) {
                            	// create new item
                                currentApp = new AppInfo();                              
                            	
                            } else if (currentTag.equalsIgnoreCase(imageTagName)) {
                            	currentApp.setImage(null);                            	                            	
                            } else if (currentTag.equalsIgnoreCase(nameTagName)) {
                                currentApp.setAppName(parser.nextText());
                            } else if (currentTag.equalsIgnoreCase(urlTagName)){
                            	currentApp.setAppUrl(parser.nextText());
                            }	
                    		
                    		// String.valueOf keeps a null exception message from failing the log
                    		// call.
                    		Log.e("Exception in parsing data", String.valueOf(ex.getMessage()));
                    	}
                            break;
                    case XmlPullParser.END_TAG:             
                            // nextText already consumed the END_TAG of image, name and url, so in
                            // practice this branch sees the item and root end tags.
                            if (parser.getName() != null) {
                                    this.currentTag = parser.getName();
                            }
                           
                            if (this.currentTag.equalsIgnoreCase(itemTagName)) {
                            	// add item to list
                                MainActivity.appList.add(currentApp);
                                // Reset so a child tag outside an item cannot write into the
                                // previous object.
                                currentApp = null; //wait for new item
                                Log.i("Parsing:", String.valueOf(MainActivity.appList.size()));
                            } else if (currentTag.equalsIgnoreCase(rootTagName)) {
                            	done = true;
                            } 
                            break;
                    default:
                            break;
                    }
                    
                    // Advances past the current event, including the END_TAG that nextText leaves
                    // the parser on.
                    eventType = parser.next();
            }
			Log.i("Parsing:", "end parsing"); 
            Log.i("List size:", String.valueOf(MainActivity.appList.size()));
		} catch (Exception ex) {
			Log.i("Parsing:", "exception in parsing");
			Log.e("in XMLDataParse", String.valueOf(ex.getMessage()));
			// The exception is logged and rethrown unchanged, so the caller still sees the parse
			// failure.
			throw ex;
		} finally {
			// reader is null when the connection failed before the stream opened, so there is
			// nothing to close then.
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * Returns null when the stream cannot be decoded as an image or an IOException occurs. Other
	 * exceptions, such as the cast failing for a non-HTTP URL, reach the caller, whose catch
	 * stores a null image.
	 */
	private static Bitmap downloadBitmap(String url) {

		Bitmap bitmap = null;

	    try {
	    	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
	        connection.setDoInput(true);
	        connection.connect();
	        InputStream input = connection.getInputStream();
	        bitmap  = BitmapFactory.decodeStream(input);
	        input.close();
	    } catch (IOException e) {
	    	e.printStackTrace();
	    }
	    return bitmap;
	}

}
