/*
 * Runs a camera screen that captures a photo, uploads it with a chosen style, frame and greeting
 * to a remote server as multipart form data, and shows the painted JPEG that comes back. A shutter
 * press starts an asynchronous capture that jpegCallback shrinks and rotates, shows and passes to
 * postRequest, whose background PostMyRequest reads the reply. The reply splits into a 20-byte
 * checksum kept as hex in mLastChecksum and the painted image kept in mJpegBuffer. Later style,
 * frame or greeting changes call postRequest(null), which sends that checksum instead of a photo.
 * mMode picks between the picture and camera screens, doubles as the ViewSwitcher child index and
 * drives button visibility through switchMode; the camera is opened in onResume and released in
 * onPause.
 */
package com.tellalor.paintify;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.util.Log;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.slidingmenu.lib.SlidingMenu;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class Paintify extends SherlockActivity {
	
	
	final static private String TAG = "Paintify";
	
	/**
	 * Opened in onResume and released and set to null in onPause, so it is only usable between
	 * those two calls.
	 */
	Camera mCamera;
	/**
	 * Added to the ViewSwitcher in onResume and removed in onPause; the flash button pushes the
	 * chosen flash mode into it.
	 */
	Preview mPreview;
	/**
	 * Enabled when the shutter is pressed and disabled inside jpegCallback, so mRotation keeps
	 * tracking the device only while a capture is pending.
	 */
	OrientationEventListener orientationListener;
	/**
	 * Always one of 0, 90, 180 or 270, the quadrant the device was last held in.
	 */
	int mRotation;
	private SlidingMenu mSlidingMenu;
	private ListView mItemListView;
	private ItemListBaseAdapter mItemListAdapter;
	String mLastText;
	/**
	 * Painted JPEG bytes from the last server reply, without the 20-byte checksum prefix; null
	 * until the first successful reply, and the source for both saving and sharing.
	 */
	byte[] mJpegBuffer;
	
	private Button flashModeButton;
	private Button selectStyleButton;
	private Button selectFrameButton;
	public Button takePictureButton;
	private Button setMessageButton;
	
	private ShareActionProvider mShareActionProvider;
	
	/**
	 * Parallel arrays indexed by mFlashMode: index 0 is auto, 1 is on, 2 is off, each with its
	 * button drawable.
	 */
	private String[] flash_states;
	private Drawable[] flash_drawables;
	
	/**
	 * Target of every upload; FetchServerAddress replaces it with the body of the page fetched
	 * from this URL once that request finishes.
	 */
	String mServerHostName    = "http://srv.paintserver.example/";
	
	/**
	 * mStyle and mFrame are list positions from the style and frame menus, sent to the server as
	 * decimal form fields.
	 */
	int mStyle = 0;
	int mFrame = 0;
	String mMessage = "";
	
	/**
	 * Index into flash_states and flash_drawables, kept in 0..2 by the modulo in the flash button
	 * listener.
	 */
	private int mFlashMode;
	
	public final static int MEDIA_TYPE_IMAGE = 1;
	@SuppressWarnings("unused")
	public final static int MEDIA_TYPE_VIDEO = 2;
	
	/* multipart/form-data request */
	private static final String BOUNDARY_SEPARATOR = "--";
	/**
	 * Each form part opens with BOUNDARY_SEPARATOR plus this value, and it must match the boundary
	 * named in the Content-Type header or the server cannot split the parts.
	 */
	private static final String BOUNDARY = "**ACleverStringHereLongEnoughTo***";
	/**
	 * Multipart bodies need CRLF line ends between headers and parts, not a bare newline.
	 */
	private static final String EOL = "\r\n";
	
	Camera.ShutterCallback shutterCallback =
			new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};

	/** Handles data for raw picture */
	Camera.PictureCallback rawCallback =
			new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "onPictureTaken - raw");
		}
	};

	/** Handles data for jpeg picture */
	Camera.PictureCallback jpegCallback =
			new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] imageBytes, Camera camera) {
			// Decodes in two passes: first only the size, to choose a sample factor, then the
			// pixels at reduced resolution so a full camera frame is never held in memory.
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			
			// With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
			// allocates no pixels.
			bmOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imageBytes,  0,  imageBytes.length, bmOptions);
			int height = bmOptions.outWidth;
			int width = bmOptions.outHeight;
			Log.d(TAG, "onPictureTaken decoded height: " + height + " width " + width);

			// Integer division gives a power-free downsample, e.g. 3264 by 2448 gives min(3, 2) =
			// 2, decoding at 1632 by 1224; frames under 1024 on a side give 0, which BitmapFactory
			// treats as 1.
			int scaleFactor = Math.min(width/1024, height/1024);
			bmOptions.inJustDecodeBounds   = false;
			bmOptions.inSampleSize         = scaleFactor;
			bmOptions.inPurgeable          = true;
			
			Bitmap    image    = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bmOptions);
			height = image.getHeight();
			width = image.getWidth();
			Log.d(TAG, "onPictureTaken decoded height: " + height + " width " + width);

			Matrix matrix = new Matrix();
			// Fits the long side to 1000 pixels, e.g. 1632 by 1224 gives 1000/1632, about 0.61,
			// and yields about 1000 by 750; a scale of 1 or more is skipped, so small images are
			// never enlarged.
			float scale = 1000.0f / Math.max(width, height);
			if (scale < 1.0f)
				matrix.postScale(scale, scale);
			
			// The turn is always 90 degrees plus the quadrant captured by the orientation
			// listener, e.g. mRotation 270 gives a full 360 turn.
			matrix.postRotate(90 + mRotation);
			
			// Applies the scale and rotation in one filtered copy; a 90 or 270 degree turn swaps
			// width and height in the result.
			Bitmap    rotatedImage    = Bitmap.createBitmap(image,  0,  0, width, height, matrix, true);
			
			Log.d(TAG, "onPictureTaken decoded height: " + rotatedImage.getHeight() + " width " + rotatedImage.getWidth());

			
			ZoomImageView imView = (ZoomImageView) findViewById(R.id.imageView);
			// Freezes mRotation so it no longer changes once the capture has been handled.
			orientationListener.disable();
			imView.setImageDrawable(new BitmapDrawable(imView.getResources(),rotatedImage));
			// The shutter listener already set this mode, but setting it here again guarantees the
			// picture screen and its buttons match the image just placed in the view.
			mMode = SHOW_PICTURE_VIEW;
			switchMode();
			
			ViewSwitcher tabs = (ViewSwitcher) findViewById(R.id.viewSwitcher);
			tabs.setDisplayedChild(mMode);
			
            // Sends the rotated bitmap, not the raw JPEG; the painted reply later replaces this
            // image in onPostExecute.
            postRequest(rotatedImage);
            
			
		}
	};
	
	/**
	 * Writes mJpegBuffer, the painted reply rather than the camera shot, to a new file under the
	 * public Pictures/Paintify folder and then has the media scanner index it; every failure ends
	 * in a toast instead of an exception.
	 */
	private void saveImage() {

		/*
		 * Write the last received jpeg to the public pictures directory
		 */
		try {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Toast.makeText(getApplicationContext(), "Must mount SD card before you can save images", Toast.LENGTH_SHORT).show();
			} else if (mJpegBuffer == null) {
				Toast.makeText(getApplicationContext(), "No painting to save yet", Toast.LENGTH_SHORT).show();
			} else {
				Log.d(TAG, "Writing jpeg length = " + mJpegBuffer.length);
				File f = getOutputMediaFile(MEDIA_TYPE_IMAGE);
				// A null file means the folder could not be created, so it is turned into
				// FileNotFoundException to reach the same failure toast.
				if (f == null)
					throw new FileNotFoundException("Cannot create the Paintify pictures folder");
				FileOutputStream fOut = new FileOutputStream(f);
				// The finally block closes the stream even when the write throws, and the
				// IOException still reaches the catch below.
				try {
					fOut.write(mJpegBuffer);
				} finally {
					fOut.close();
				}

				// Scanning makes the new file show up in gallery apps; the callback only logs the
				// path and content URI.
				MediaScannerConnection.scanFile(getBaseContext(), new String[] { f.getAbsolutePath() }, null,
						new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Log.i(TAG, "Scanned " + path + ":");
						Log.i(TAG, "-> uri=" + uri);
					}
				});
				
				Toast.makeText(getApplicationContext(), "Saved!", Toast.LENGTH_SHORT).show();
				Log.d(TAG, "Done");
			}
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Could not save the image", Toast.LENGTH_SHORT).show();
		}  catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Could not save the image", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Toggles between the two screens: in camera mode it starts a capture, and in picture mode it
	 * restarts the preview and shows the camera again.
	 */
	private OnClickListener takePictureListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // get an image from the camera
        	if (mMode == TAKE_PICTURE_VIEW) {
        		// Lets mRotation follow the device until jpegCallback, which runs later, disables
        		// the listener.
        		orientationListener.enable();
        		mMode = SHOW_PICTURE_VIEW;
        		// Only the JPEG callback is given; the capture is asynchronous, so jpegCallback
        		// runs after this listener returns.
        		mCamera.takePicture(null, null, jpegCallback);
        		switchMode(); 
        	} else
        	if (mMode == SHOW_PICTURE_VIEW) {
        		mMode = TAKE_PICTURE_VIEW;
        		// The preview stops after takePicture, so it has to be restarted before the camera
        		// screen is usable again.
        		mCamera.startPreview();
				ViewSwitcher tabs = (ViewSwitcher) findViewById(R.id.viewSwitcher);
				tabs.setDisplayedChild(mMode);
        		switchMode(); 
        	}
        }
    };
    
    /**
     * Works only on the picture screen; after OK it resends with postRequest(null), so the server
     * gets the stored checksum and new message, not a new photo.
     */
    private OnClickListener setMessageListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (mMode == SHOW_PICTURE_VIEW) {
        		AlertDialog.Builder alert;
        		final EditText input = new EditText(Paintify.this);
        		
        		// An empty greeting is replaced with a default before the dialog opens, so Cancel
        		// leaves mMessage holding that default rather than empty.
        		if (mMessage.equals(""))
        			mMessage = "Merry Christmas\nand\nHappy New Year";
        		input.setText(mMessage);
        		input.setGravity(Gravity.CENTER_HORIZONTAL);
	
        		alert = new AlertDialog.Builder(Paintify.this);
        		alert.setTitle("Enter greeting");
        		alert.setView(input);
        		
        		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			    Editable value = input.getText();
        			    mMessage = value.toString();
        			    postRequest(null);

        			}
        		});

        		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        			    // Canceled.
        			}
        		});

        		alert.show();
        	}
        }
    };
    
    private OnClickListener selectStyleListener;
    private OnClickListener selectFrameListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, which is why this precedes it.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        
        mLastText = "Nothing to report";
        // Runs in the background; uploads started before it finishes still post to the initial
        // URL.
        new FetchServerAddress().execute(mServerHostName);

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) { 
            	
            	// Snaps the angle to the nearest quadrant, e.g. 100 gives 90 and 330 gives 0; the
            	// -1 reported when the device lies flat falls under the first branch and gives 0.
            	if (orientation < 45)
            		mRotation = 0;
            	else
            	if (orientation < 135)
            		mRotation = 90;
            	else
            	if (orientation < 225)
            		mRotation = 180;
            	else
            	if (orientation < 315)
            		mRotation = 270;
            	else
            		mRotation = 0;
            	
            	Log.d(TAG, "Orientation: " + orientation + " -> " + mRotation);
            }
        };        


        setContentView(R.layout.main);	
        final ActionBar actionBar = getSupportActionBar();
        
        Log.d(TAG, "onCreate'd: " + actionBar);
        
		// Order must match: index 0 pairs auto with flash_auto, 1 on with flash_on, 2 off with
		// flash_none.
		flash_states    = new String[]{ "auto",               "on",                "off"};
		flash_drawables = new Drawable[]{ getResources()
				.getDrawable(R.drawable.flash_auto),         getResources()
				.getDrawable(R.drawable.flash_on),           getResources()
				.getDrawable(R.drawable.flash_none)};
	

        // API 14 and above get the SlidingMenu list UI, older devices get plain AlertDialog lists;
        // both keep the same item order, so an index means the same style or frame either way.
        if (android.os.Build.VERSION.SDK_INT >= 14 ) 
        {
        	setupUi4();
        }
        else
        {
        	setupUiOld();
        }
        
    }
    
    /**
     * Builds the sliding menu once, binds its ListView to one adapter, and creates style and frame
     * listeners that reuse that list by swapping its data and side.
     */
    public void setupUi4() {
    	Log.d(TAG, "onContentChanged");

        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            mSlidingMenu.setMode(SlidingMenu.LEFT);
            mSlidingMenu.setShadowDrawable(R.drawable.shadow);
            // set the shadow width
            mSlidingMenu.setShadowWidthRes(R.dimen.shadow_width);
            // set the behind offset
            mSlidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            // attach the menu to the actionbar
            mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
            // Attaches the menu to the whole window, so it slides over the action bar as well.
            mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
            mSlidingMenu.setFadeEnabled(false);
            mSlidingMenu.setMenu(R.layout.item_chooser);
        }
        
        // listView1 comes from the item_chooser layout set as the menu above, so the menu must
        // exist before this lookup.
        mItemListView = (ListView) findViewById(R.id.listView1);
        mItemListAdapter = new ItemListBaseAdapter(this, R.layout.item_row);
        mItemListView.setAdapter(mItemListAdapter);
        
        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);
        
        selectStyleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mMode == SHOW_PICTURE_VIEW) {
                	// The list position becomes mStyle, so reordering these entries changes which
                	// style number the server receives.
                	ItemDetails[] itemDetails_data = new ItemDetails[]
                        {        
                			new ItemDetails(R.drawable.style_0_thumb, "Old Painting"),
                			new ItemDetails(R.drawable.style_1_thumb, "Vidid Watercolor"),
                			new ItemDetails(R.drawable.style_2_thumb, "Crayon"),
                			new ItemDetails(R.drawable.style_3_thumb, "Funky Colors"),
                			new ItemDetails(R.drawable.style_4_thumb, "BW Pencils"),
                			new ItemDetails(R.drawable.style_5_thumb, "Classic Painting"),
                			new ItemDetails(R.drawable.style_6_thumb, "Modern Art"),
                			new ItemDetails(R.drawable.style_7_thumb, "Earth Watercolor"),
                			new ItemDetails(R.drawable.style_8_thumb, "Dark Pencils")
                        };
                	mItemListAdapter.setData(itemDetails_data);
                	mSlidingMenu.setMode(SlidingMenu.LEFT);
                	mSlidingMenu.setShadowDrawable(R.drawable.shadow);
                	mSlidingMenu.showMenu();
                	// The click listener is replaced every time a menu opens, so the shared
                	// ListView writes to mStyle or mFrame depending on which button opened it.
                	mItemListView.setOnItemClickListener(new OnItemClickListener() {
                		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                			ItemDetails o = (ItemDetails) mItemListView.getItemAtPosition(position);
                			Toast.makeText(getApplicationContext(),o.title,Toast.LENGTH_SHORT).show();
                			mStyle = position;
                			postRequest(null);
                			mSlidingMenu.showContent();
                		}
                	});
            	}
            }
        };
        
        
        
        selectFrameListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mMode == SHOW_PICTURE_VIEW) {
                	ItemDetails[] itemDetails_data = new ItemDetails[]
                        {        
                			new ItemDetails(R.drawable.frame_no_frame_thumb, "No frame"),
                			new ItemDetails(R.drawable.frame_19_thumb, "Red wood"),
                			new ItemDetails(R.drawable.frame_2_thumb, "Classic cloth"),
                			new ItemDetails(R.drawable.frame_78_thumb, "Yellow wood"),
                			new ItemDetails(R.drawable.frame_157_thumb, "Black"),
                			new ItemDetails(R.drawable.silverram_thumb, "Silver"),
                			new ItemDetails(R.drawable.guldram_thumb, "Gold"),
                			new ItemDetails(R.drawable.abstract_christmas_thumb, "Christmas I"),
                			new ItemDetails(R.drawable.abstract_christmas2_thumb, "Christmas II"),
                			new ItemDetails(R.drawable.christmas3_thumb, "Christmas III"),
                			new ItemDetails(R.drawable.frame_ellipsis_thumb, "Ellipsis")
                        };
                	
                	mItemListAdapter.setData(itemDetails_data);
                	// Frames open from the right with a mirrored shadow, while styles open from
                	// the left.
                	mSlidingMenu.setMode(SlidingMenu.RIGHT);
                	mSlidingMenu.setShadowDrawable(R.drawable.shadow_right);
                	mSlidingMenu.showMenu();
                	mItemListView.setOnItemClickListener(new OnItemClickListener() {
                		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                			ItemDetails o = (ItemDetails) mItemListView.getItemAtPosition(position);
                			Toast.makeText(getApplicationContext(),o.title,Toast.LENGTH_SHORT).show();
                			mFrame = position;
                			postRequest(null);
                			mSlidingMenu.showContent();
                		}
                	});
            	}
            }
        };
        
        // Must follow the listener assignments: setupButtons reads the listener fields now, and
        // any still null would leave those buttons without a handler.
        setupButtons();
    }
    
    /**
     * Wires the five buttons to their listeners and resets the flash index to 0, which is auto.
     */
    private void setupButtons() {
        takePictureButton = (Button) findViewById(R.id.photoButton);
        takePictureButton.setOnClickListener(takePictureListener);
       
        selectStyleButton = (Button) findViewById(R.id.styleButton);
        selectStyleButton.setOnClickListener(selectStyleListener);
        
        selectFrameButton = (Button) findViewById(R.id.frameButton);
        selectFrameButton.setOnClickListener(selectFrameListener);

        setMessageButton = (Button) findViewById(R.id.textButton);
        setMessageButton.setOnClickListener(setMessageListener);
        
        flashModeButton = (Button) findViewById(R.id.flashModeButton);
        setFlashMode(0);
        flashModeButton.setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		if (mMode != SHOW_PICTURE_VIEW) {
        			// Cycles auto, on, off and back to auto, e.g. index 2 becomes (2 + 1) % 3 = 0;
        			// ignored on the picture screen, where the button is hidden.
        			setFlashMode((getFlashMode() + 1) % flash_states.length);
        			flashModeButton.setBackgroundDrawable(flash_drawables[getFlashMode()]);
        			// The Preview receives the mode name string, not the index.
        			mPreview.setFlashMode(flash_states[getFlashMode()]);
        		}
        	}
        });
    }
    
    /**
     * The same style and frame flow as setupUi4, but each selection comes from a modal list dialog
     * whose item index becomes mStyle or mFrame.
     */
    public void setupUiOld() {
    	Log.d(TAG, "onContentChanged");

        findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

        
        selectStyleListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mMode == SHOW_PICTURE_VIEW) {
            		// Same names and order as in setupUi4, so a given index means the same style
            		// on both UI paths.
            		final CharSequence[] items = {	"Old Painting", "Vidid Watercolor", "Crayon", "Funky Colors", "BW Pencils",
                			"Classic Painting", "Modern Art", "Earth Watercolor", "Dark Pencils" };
            		AlertDialog.Builder builder = new AlertDialog.Builder(Paintify.this);
            		builder.setTitle("Pick a style");
            		builder.setItems(items, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int item) {
            				Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();   
            				mStyle = item;
            				postRequest(null);
            			}
            		});
            		AlertDialog alert = builder.create();
            		alert.show();
            	}
            }
        };
        
        
        
        selectFrameListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if (mMode == SHOW_PICTURE_VIEW) {
            		final CharSequence[] items = {	"No frame", "Red wood", "Classic cloth", "Yellow wood", "Black",
                			"Silver", "Gold", "Christmas I", "Christmas II", "Christmas III",
                			"Ellipsis" };

            		AlertDialog.Builder builder = new AlertDialog.Builder(Paintify.this);
            		builder.setTitle("Pick a Frame");
            		builder.setItems(items, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int item) {
            				Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
            				mFrame = item;
            				postRequest(null);
            			}
            		});
            		AlertDialog alert = builder.create();
            		alert.show();
            	}
            }
        };
        
        
        
        // Called last for the same reason as in setupUi4: the listener fields must be set before
        // the buttons read them.
        setupButtons();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
        // Create an instance of Camera
        mCamera = Camera.open();
        mPreview = new Preview(this, mCamera);
        
        final ViewSwitcher tabs = (ViewSwitcher)findViewById(R.id.viewSwitcher);
        tabs.addView(mPreview);
        // mMode is used directly as the child index, so the switcher's child order must match
        // SHOW_PICTURE_VIEW (0) and TAKE_PICTURE_VIEW (1).
        tabs.setDisplayedChild(mMode);
        switchMode();
    }
    
    @Override
    protected void onPause() {
    	Log.d(TAG, "onPause");
    	final ViewSwitcher tabs = (ViewSwitcher)findViewById(R.id.viewSwitcher);
    	// The preview is detached before the camera is released, and the camera is released so
    	// onResume can open it again.
    	tabs.removeView(mPreview);
    	mPreview = null;
        if (mCamera != null) {
            Log.d(TAG, "Released camera");
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }
    

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item is consumed and does nothing.
            case android.R.id.home:
                return true;
            case R.id.item_save:
            	Log.d(TAG, "Saveeeee!");
            	// Saving only happens on the picture screen; the false return lets the event
            	// continue to other handlers.
            	if (mMode == SHOW_PICTURE_VIEW)
            		saveImage();
            	return false;
            case R.id.item_share:
            	Log.d(TAG, "Shareee!");
                // Sharing is left to the ShareActionProvider, which acts on the intent set in
                // onPostExecute.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
	@Override
    public boolean onCreateOptionsMenu (Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu, menu);
		MenuItem shareItem = menu.findItem(R.id.item_share);
		// Kept so onPostExecute can attach a fresh share intent; it stays null until the menu has
		// been created.
		mShareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        return true;
    }

    @SuppressLint("WorldReadableFiles")
	private Intent createShareIntent() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		
		try {
			FileOutputStream fOut = openFileOutput("Paintify.jpg", Context.MODE_WORLD_READABLE);
			try {
				fOut.write(mJpegBuffer);
			} finally {
				fOut.close();
			}
			
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getFileStreamPath("Paintify.jpg")));
			shareIntent.setType("image/jpeg");
			return shareIntent;
			
			
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		}		
		return null;
		
	}
    
    /**
     * Shows the progress bar and starts an upload; a null photo means resend the options for the
     * image identified by mLastChecksum.
     */
    private void postRequest(Bitmap photo) {
    	
    	findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
		
    	new PostMyRequest().execute(photo);
    }
    
	
	/**
	 * Posts the current options, plus either the photo or the last checksum, and decodes the
	 * painted JPEG from the reply; any failure yields null.
	 */
	private class PostMyRequest extends AsyncTask<Bitmap, Integer, Bitmap> {
    	protected Bitmap doInBackground(Bitmap... photos) {
    		Bitmap    photo = photos[0];
    		
    		try {
				// Upload file name from the current time in milliseconds, e.g. 12345.jpg.
				String fileName = String.format("%d.jpg", System.currentTimeMillis());
    			
    			Log.d(TAG, "Hostname: " + mServerHostName);
    			URL        url  = new URL(mServerHostName);
    			
    			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    			conn.setDoInput(true);
    			conn.setDoOutput(true);
    			conn.setUseCaches(false);
    			conn.setRequestMethod("POST");
    			conn.setRequestProperty("Connection", "Keep-Alive");
    			
    			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+ BOUNDARY);
    			
    			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
    			
    			
    			
    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
    			out.writeBytes("Content-Disposition: form-data; name=\"style\""+ EOL);
    			out.writeBytes("Content-Type: text/plain; charset=utf-8"+ EOL);
    			out.writeBytes("Content-Transfer-Encoding: 8bit" + EOL);
    			out.writeBytes(EOL);
    			out.writeBytes(mStyle + EOL);
    			
    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
    			out.writeBytes("Content-Disposition: form-data; name=\"frame\"" + EOL + EOL);
    			out.writeBytes(mFrame + EOL);
    			
    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
    			out.writeBytes("Content-Disposition: form-data; name=\"apikey\"" + EOL + EOL);
    			out.writeBytes("YOUR_API_KEY"+ EOL);
    			
    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
    			out.writeBytes("Content-Disposition: form-data; name=\"message\"" + EOL + EOL);
    			// Written as UTF-8 bytes because writeBytes keeps only the low byte of each char
    			// and would corrupt non-Latin text.
    			out.write(mMessage.getBytes("UTF-8"));
    			out.writeBytes(EOL);
 
    			// onProgressUpdate does nothing, so this call has no visible effect.
    			publishProgress(0);
    			
    			if (photo != null) {
	    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
	    			out.writeBytes("Content-Disposition: form-data; name=\"upfile\";"+ "filename=\"" + fileName + "\"" + EOL);
	    			out.writeBytes("Content-Type: application/octet-stream"+ EOL);
	    			out.writeBytes("Content-Transfer-Encoding: binary"+ EOL);
	    			out.writeBytes(EOL);
	    			Log.d(TAG, "Headers are written, style = " + mStyle);
	    			
	    			int quality = 55;
	    			// Compresses straight into the request stream at quality 55, so no separate
	    			// JPEG copy of the photo is kept.
	    			photo.compress(CompressFormat.JPEG, quality, out);
    			} else {
	    			out.writeBytes(BOUNDARY_SEPARATOR + BOUNDARY + EOL);
	    			out.writeBytes("Content-Disposition: form-data; name=\"imageid\"" + EOL + EOL);
	    			// Sends the checksum from the previous reply; before any reply it is null and
	    			// the string "null" is sent.
	    			out.writeBytes("" + mLastChecksum);
    			}
    			// Closing delimiter: CRLF, then two dashes, boundary and two dashes, then CRLF.
    			out.writeBytes(EOL + BOUNDARY_SEPARATOR + BOUNDARY + BOUNDARY_SEPARATOR + EOL);
    			out.flush();
    			out.close();
    			
    			Log.d(TAG, "ContentLength = " + conn.getContentLength());
    			
    			byte[] urlData = readBytes((InputStream) conn.getContent());

    			// The reply layout is a 20-byte checksum followed by the JPEG, so anything shorter
    			// cannot hold both and is rejected as a failure.
    			if (urlData.length < 20)
    				throw new IOException("Reply too short: " + urlData.length + " bytes");
    			
    			byte[] checksum = Arrays.copyOfRange(urlData, 0, 20);
    			// 20 bytes give a 40-character hex string, reused as imageid on the next
    			// option-only request.
    			mLastChecksum = ByteArrayToHexString(checksum);
    			mJpegBuffer = Arrays.copyOfRange(urlData, 20, urlData.length);
    			Log.d(TAG, "Checksum = " + mLastChecksum);
    			
    			conn.disconnect();
    			// Returns null if the remaining bytes are not a decodable image, which
    			// onPostExecute reports as a network error.
    			return BitmapFactory.decodeByteArray(mJpegBuffer, 0,  mJpegBuffer.length);
    			
    		} catch (MalformedURLException exception) {
    			Log.e(TAG, "error:" + exception.getMessage(), exception);
    		} catch (IOException exception) {
    			Log.e(TAG, "error:" + exception.getMessage(), exception);
    		}
    		return null;
    	}

    	protected void onProgressUpdate(Integer... values) {
    		;
    	}
    	
    	/**
    	 * Runs on the UI thread: hides the progress bar, then shows either an error toast or the
    	 * painted image along with a new share intent.
    	 */
    	protected void onPostExecute(Bitmap result) {
    		ViewSwitcher tabs = (ViewSwitcher)findViewById(R.id.viewSwitcher);
    		
    		findViewById(R.id.progress_bar).setVisibility(View.INVISIBLE);

    		if (result == null) {
                Toast.makeText(getApplicationContext(),"Error connecting to network, please check connectivity", 
                  Toast.LENGTH_LONG).show();
    		} else {
    			ZoomImageView imView = (ZoomImageView) findViewById(R.id.imageView);
    			imView.setImageDrawable(new BitmapDrawable(imView.getResources(),result));
    			tabs.setDisplayedChild(SHOW_PICTURE_VIEW);
            	// Rebuilds the share file from the latest mJpegBuffer so sharing always sends the
            	// most recent painting.
            	mShareActionProvider.setShareIntent(createShareIntent());
    		}
    	}
    }
	
	/**
	 * Fetches the given URL and uses the page body, as text, for mServerHostName once the task
	 * finishes.
	 */
	private class FetchServerAddress extends AsyncTask<String, Integer, String> {
    	protected String doInBackground(String... url) {
    		String serverAddress = "Unable to retrieve web page. URL may be invalid.";
          
			try {
				// downloadUrl handles its own read errors by returning the current
				// mServerHostName, so this fallback text is only kept when closing the stream
				// throws.
				serverAddress = downloadUrl(url[0]);
			} catch (IOException e) {
				;
			}
    		return serverAddress;
    	}
    	
    	protected void onPostExecute(String result) {
    		Log.d(TAG,  "Setting server to " + result);
    		mServerHostName = result;
    	}	
	}
	
    /**
     * Performs a GET with a 15-second connect and 10-second read timeout and returns the whole
     * body decoded with the platform default charset; on IOException it returns mServerHostName
     * unchanged.
     */
    private String downloadUrl(String myurl) throws IOException {
        InputStream is = null;

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            
			is = (InputStream) conn.getContent();
			byte[] urlData = readBytes(is);
            return new String(urlData);
            
         // Makes sure that the InputStream is closed after the app is
        // finished using it.
        } catch (IOException e) {
        	return mServerHostName;
    	} finally {
            if (is != null) {
                // Closes the stream on every path once it has been opened, including the early
                // return from the catch.
                is.close();
            } 
        }
    }

	
	/** Create a File for saving an image */
	private static File getOutputMediaFile(int type){
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.
	
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "Paintify");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.
	
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // Returns null when the folder cannot be created; saveImage reports that as a save
	        // failure.
	        if (! mediaStorageDir.mkdirs()){
	            Log.d(TAG, "failed to create directory");
	            return null;
	        }
	    }
	
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    File mediaFile;
	    // The type picks the IMG_ .jpg or VID_ .mp4 name; timestamps are per second, so two saves
	    // in the same second produce the same path and the later write replaces the earlier file.
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	            "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	            "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }
	    Log.d(TAG,  "Filename for save: " + mediaFile);
	    
	    return mediaFile;
	}


	/**
	 * Signum 1 makes BigInteger read the bytes as an unsigned number, and the field width of two
	 * digits per byte keeps leading zeros, e.g. {0x00, 0x0f} gives 000f.
	 */
	public static String ByteArrayToHexString(byte [] inarray) {
	    BigInteger bi = new BigInteger(1, inarray);
	    return String.format("%0" + (inarray.length << 1) + "x", bi);
	}

	
	/**
	 * Reads 1024-byte chunks until read returns -1 and joins them; the stream is left open for the
	 * caller to close.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];
	
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}
		return byteBuffer.toByteArray();
	}
	
	/**
	 * The picture screen shows the style, frame and message buttons and hides flash; the camera
	 * screen does the reverse. INVISIBLE keeps each button's layout space.
	 */
	private void switchMode() {
		if (mMode == SHOW_PICTURE_VIEW) {
			selectFrameButton.setVisibility(View.VISIBLE);
			selectStyleButton.setVisibility(View.VISIBLE);
			setMessageButton.setVisibility(View.VISIBLE);
			flashModeButton.setVisibility(View.INVISIBLE);
		} else {
			selectFrameButton.setVisibility(View.INVISIBLE);
			selectStyleButton.setVisibility(View.INVISIBLE);
			setMessageButton.setVisibility(View.INVISIBLE);
			flashModeButton.setVisibility(View.VISIBLE);
		}
	}
	
    /**
     * Starts on the camera screen, so the first onResume shows the preview.
     */
    int mMode = TAKE_PICTURE_VIEW;	
	private static final int SHOW_PICTURE_VIEW = 0;
	private static final int TAKE_PICTURE_VIEW = 1;
    /**
     * Null until the first successful reply fills it in PostMyRequest.
     */
    String mLastChecksum = null;

	public int getFlashMode() {
		return mFlashMode;
	}
	
	public String getFlashStateString() {
		return flash_states[mFlashMode];
	}
	
	/**
	 * Only stores the index; callers must update the button drawable and the Preview themselves.
	 */
	private void setFlashMode(int flashMode) {
		this.mFlashMode = flashMode;
	}
}
