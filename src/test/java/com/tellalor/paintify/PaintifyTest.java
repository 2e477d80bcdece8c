/*
 * Drives the Paintify activity under Robolectric against a local PaintServerStub. Before each
 * test, start runs the server, then builds and resumes the activity. Tests then click buttons,
 * pick menu or dialog items, and check views, toasts, camera state and the fields of the server's
 * last POST. AsyncTask work runs inline by default, and the main looper is idled after each action
 * so posted results land before the assertions. The helpers share the server, controller and
 * activity fields that start sets up.
 */
package com.tellalor.paintify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PaintifyTest {

	/**
	 * Expected toast both for a failed repaint and for an unreachable server.
	 */
	private static final String NETWORK_ERROR = "Error connecting to network, please check connectivity";

	private PaintServerStub server;
	private ActivityController<Paintify> controller;
	private Paintify paintify;

	@Before
	public void start() throws Exception {
		// Runs AsyncTask work on the calling thread, so a click's upload and reply finish within
		// the click; savesThePaintingToPictures replaces this to hold uploads back.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		server = new PaintServerStub();
		// This also points the JVM's HTTP proxy at the server, so it must come before the activity
		// is built, whose startup request fills mServerHostName.
		server.start();
		controller = Robolectric.buildActivity(Paintify.class).create().start().resume().visible();
		paintify = controller.get();
		idle();
	}

	@After
	public void stop() {
		// Also clears the proxy properties, so no later test routes through this stopped server's
		// port.
		server.stop();
	}

	private static void idle() {
		// Runs everything queued on the paused main looper; without it, posted results and toasts
		// would not yet be visible to the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return paintify.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		idle();
	}

	/**
	 * In picture mode the style, frame and text buttons show and the flash button hides; camera
	 * mode is the reverse. The progress bar must be hidden either way, and the switcher must show
	 * the ZoomImageView or the Preview.
	 */
	private void assertPictureMode(boolean pictureMode) {
		int shown = pictureMode ? View.VISIBLE : View.INVISIBLE;
		assertEquals(shown, view(R.id.styleButton).getVisibility());
		assertEquals(shown, view(R.id.frameButton).getVisibility());
		assertEquals(shown, view(R.id.textButton).getVisibility());
		assertEquals(pictureMode ? View.INVISIBLE : View.VISIBLE, view(R.id.flashModeButton).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.progress_bar).getVisibility());
		View child = ((ViewSwitcher) view(R.id.viewSwitcher)).getCurrentView();
		assertTrue(pictureMode ? child instanceof ZoomImageView : child instanceof Preview);
	}

	private void assertPaintingSize(int width, int height) {
		BitmapDrawable painting = (BitmapDrawable) ((ZoomImageView) view(R.id.imageView)).getDrawable();
		assertEquals(width, painting.getBitmap().getWidth());
		assertEquals(height, painting.getBitmap().getHeight());
	}

	/** The options menu, as the window has the activity fill it. */
	private Menu optionsMenu() {
		// Builds a fresh menu and has the activity fill it, as the window would; the assert fails
		// if the activity declines to show a menu.
		Menu menu = new MenuBuilder(paintify);
		assertTrue(paintify.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		return menu;
	}

	private void selectMenuItem(int id) {
		// A new menu is built per call, so the item is looked up fresh on each selection.
		paintify.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu().findItem(id));
		idle();
	}

	@Test
	public void startsInCameraModeWithTheServersAddress() {
		assertPictureMode(false);
		assertEquals(2, ((ViewSwitcher) view(R.id.viewSwitcher)).getChildCount());
		Menu menu = optionsMenu();
		assertEquals("Save", menu.findItem(R.id.item_save).getTitle().toString());
		assertEquals("Share", menu.findItem(R.id.item_share).getTitle().toString());
		// The host name comes from the server's GET reply: the loopback address with the server's
		// port.
		assertTrue(paintify.mServerHostName.matches("http://127\\.0\\.0\\.1:\\d+/"));
	}

	@Test
	public void flashButtonCyclesTheCamerasFlashMode() {
		// Three clicks must step through on, off and auto in that order, each with its matching
		// button picture.
		String[] modes = { "on", "off", "auto" };
		int[] pictures = { R.drawable.flash_on, R.drawable.flash_none, R.drawable.flash_auto };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.flashModeButton);
			assertEquals(modes[i], paintify.mCamera.getParameters().getFlashMode());
			assertEquals(pictures[i], shadowOf(view(R.id.flashModeButton).getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void takesAPictureAndShowsThePainting() {
		click(R.id.photoButton);
		assertPictureMode(true);
		// The first paint sends style and frame 0 and uploads the picture itself. With the
		// orientation listener untouched the painting is expected tall, 480 wide by 640 high.
		assertEquals("0", server.lastRequest.get("style"));
		assertEquals("0", server.lastRequest.get("frame"));
		assertTrue(server.lastRequest.get("upfile").endsWith(" bytes"));
		assertPaintingSize(480, 640);
		// The server's 20-byte SHA-1 kept as 40 hex characters; repaints send it back as imageid.
		assertEquals(40, paintify.mLastChecksum.length());
	}

	@Test
	public void turnsThePictureWithThePhone() {
		// An orientation of 100 degrees, the phone turned on its side, must give a wide 640x480
		// painting instead.
		paintify.orientationListener.onOrientationChanged(100);
		click(R.id.photoButton);
		assertPaintingSize(640, 480);
	}

	@Test
	public void photoButtonInPictureModeGoesBackToTheCamera() {
		click(R.id.photoButton);
		// Stopping the preview first proves the second click restarts it, rather than finding it
		// still running.
		paintify.mCamera.stopPreview();
		click(R.id.photoButton);
		assertPictureMode(false);
		assertTrue(shadowOf(paintify.mCamera).isPreviewing());
	}

	/**
	 * Opens the sliding menu with a button and checks that it lists count items on the given side.
	 * It then clicks one by position and expects a toast with its title and the menu hidden again.
	 * The side is read from the gravity in the list parent's layout params.
	 */
	private void pickFromMenu(int button, int count, int side, int position, String title) {
		click(button);
		ListView list = (ListView) view(R.id.listView1);
		assertTrue(list.isShown());
		assertEquals(count, list.getCount());
		assertEquals(side, ((FrameLayout.LayoutParams) ((View) list.getParent()).getLayoutParams()).gravity);
		list.performItemClick(null, position, position);
		idle();
		assertEquals(title, ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShown());
	}

	@Test
	public void stylesAndFramesFromTheSlidingMenuPaintAgain() {
		click(R.id.photoButton);
		String imageId = paintify.mLastChecksum;
		// Style 2 repaints from the stored imageid instead of uploading the picture again.
		pickFromMenu(R.id.styleButton, 9, Gravity.LEFT, 2, "Crayon");
		assertEquals("2", server.lastRequest.get("style"));
		assertEquals(imageId, server.lastRequest.get("imageid"));
		// Changing the frame keeps the style chosen before and the same imageid.
		pickFromMenu(R.id.frameButton, 11, Gravity.RIGHT, 6, "Gold");
		assertEquals("2", server.lastRequest.get("style"));
		assertEquals("6", server.lastRequest.get("frame"));
		assertEquals(imageId, server.lastRequest.get("imageid"));
	}

	private void pickFromDialog(int button, int count, int position, String title) {
		click(button);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(count, dialog.getItems().length);
		dialog.clickOnItem(position);
		idle();
		assertEquals(title, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void olderPhonesPickFromDialogs() {
		click(R.id.photoButton);
		// Switches the style and frame buttons to pick from dialogs instead of the sliding menu.
		paintify.setupUiOld();
		pickFromDialog(R.id.styleButton, 9, 3, "Funky Colors");
		assertEquals("3", server.lastRequest.get("style"));
		pickFromDialog(R.id.frameButton, 11, 10, "Ellipsis");
		assertEquals("10", server.lastRequest.get("frame"));
		assertEquals(paintify.mLastChecksum, server.lastRequest.get("imageid"));
	}

	@Test
	public void greetingIsSentOnOkAndKeptOnCancel() {
		click(R.id.photoButton);
		click(R.id.textButton);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is its text field, prefilled with the current greeting.
		EditText input = (EditText) shadowOf(dialog).getView();
		assertEquals("Merry Christmas\nand\nHappy New Year", input.getText().toString());
		input.setText("Happy birthday");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Happy birthday", server.lastRequest.get("message"));
		// Cleared so the cancel case below can prove that no request is sent.
		server.lastRequest = null;
		click(R.id.textButton);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		input = (EditText) shadowOf(dialog).getView();
		assertEquals("Happy birthday", input.getText().toString());
		input.setText("Not this");
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancel sends nothing and keeps the greeting sent before, not the edited text.
		assertNull(server.lastRequest);
		assertEquals("Happy birthday", paintify.mMessage);
	}

	@Test
	public void networkErrorsToastAndHideTheProgressBar() {
		click(R.id.photoButton);
		paintify.mLastChecksum = "0000000000000000000000000000000000000000";
		pickFromMenu(R.id.styleButton, 9, Gravity.LEFT, 1, NETWORK_ERROR);
		assertEquals(View.INVISIBLE, view(R.id.progress_bar).getVisibility());
		// With the server stopped and the proxy cleared, the first click only returns to camera
		// mode. The toast is reset so the second click, which takes a new picture, must raise the
		// error itself.
		server.stop();
		click(R.id.photoButton);
		ShadowToast.reset();
		click(R.id.photoButton);
		assertEquals(NETWORK_ERROR, ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, view(R.id.progress_bar).getVisibility());
	}

	@Test
	public void savesThePaintingToPictures() throws Exception {
		// Uploads are queued instead of run, so saving can be tried while no painting has come
		// back yet.
		List<Runnable> upload = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(upload::add);
		click(R.id.photoButton);
		selectMenuItem(R.id.item_save);
		assertEquals("Must mount SD card before you can save images", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		selectMenuItem(R.id.item_save);
		assertEquals("No painting to save yet", ShadowToast.getTextOfLatestToast());
		// Running the queued upload and idling delivers the painting, after which saving succeeds.
		upload.get(0).run();
		idle();
		selectMenuItem(R.id.item_save);
		assertEquals("Saved!", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Paintify").listFiles();
		assertEquals(1, saved.length);
		// The file is named from date and time digits. Its bytes must equal the painting's JPEG
		// buffer, and its path must be handed to the media scanner.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertArrayEquals(paintify.mJpegBuffer, Files.readAllBytes(saved[0].toPath()));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
	}

	@Test
	public void sharesThePaintingAsJpeg() throws Exception {
		click(R.id.photoButton);
		// The share intent is read from ActionBarSherlock's chooser model, loaded by name and
		// called reflectively with access checks turned off.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
				.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, paintify, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Method getIntent = model.getClass().getMethod("getIntent");
		getIntent.setAccessible(true);
		Intent share = (Intent) getIntent.invoke(model);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpeg", share.getType());
		Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("Paintify.jpg", stream.getLastPathSegment());
		// The shared file must hold exactly the painting's JPEG bytes.
		assertArrayEquals(paintify.mJpegBuffer, Files.readAllBytes(new File(stream.getPath()).toPath()));
	}

	@Test
	public void pinchZoomsThePicture() {
		click(R.id.photoButton);
		ZoomImageView image = (ZoomImageView) view(R.id.imageView);
		float before = scale(image);
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// The first value of each row is each finger's distance from x=160, so the span grows 200,
		// 300, 400, 500 pixels across the steps.
		float[][] spans = { { 100, 100 }, { 150, 90 }, { 200, 80 }, { 250, 70 } };
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 160 - spans[i][0];
			at[1].x = 160 + spans[i][0];
			at[0].y = at[1].y = 200;
			// The first step puts the first finger down, then the second as pointer index 1; later
			// steps are moves 20 ms apart.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			if (i == 0)
				image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
			image.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The span grows 2.5 times over the gesture, and the x scale must grow by more than half.
		assertTrue(scale(image) > before * 1.5f);
	}

	private static float scale(ZoomImageView image) {
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		// Index 0 of the 3x3 matrix values is its x scale.
		return values[0];
	}

	@Test
	public void pauseReleasesTheCameraAndResumeOpensItAgain() {
		android.hardware.Camera camera = paintify.mCamera;
		controller.pause();
		// Pausing must release the camera and drop the Preview from the switcher; resuming must
		// open a new camera and add a Preview back in camera mode.
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(1, ((ViewSwitcher) view(R.id.viewSwitcher)).getChildCount());
		controller.resume();
		idle();
		assertFalse(paintify.mCamera == camera);
		assertEquals(2, ((ViewSwitcher) view(R.id.viewSwitcher)).getChildCount());
		assertPictureMode(false);
	}
}
