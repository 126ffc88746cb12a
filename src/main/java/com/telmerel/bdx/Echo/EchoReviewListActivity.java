/*
 * Lists the files of one review type that a connected device reports over WiFi, shows their
 * previews, and lets the user download or delete entries. onResume starts up to three background
 * loops: a command loop that drives the device over Bluetooth (unlock, directory listing, preview
 * fetching, downloads, heartbeat), a socket loop that keeps a TCP connection open and feeds
 * received bytes into the shared Global.mEchoWifiData, and a refresh loop that rebuilds the list
 * on the UI thread when that shared data changes. onPause clears the run flags, and each loop ends
 * only after its release method nulls its thread field, so the next onResume can start a fresh
 * loop. Click handlers hand work to the command loop only through fields such as downloadFileName
 * and isFetchImages.
 */
package com.telmerel.bdx.Echo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.telmerel.bdx.Global;
import com.telmerel.bdx.Log;
import com.telmerel.bdx.R;
import com.telmerel.bdx.Utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;

/**
 * Uses the inherited fields missedWifiAcks, isShowWifiUnresponsive, lastUpdate, isConnectedWifi
 * and imageSize, plus the inherited showAlertDialog, showProgressDialog and buildProgressDialog
 * helpers.
 */
public class EchoReviewListActivity extends EchoWifiActivity {

	/**
	 * Both permissions are requested together by verifyStoragePermissions, even though only the
	 * write permission is checked.
	 */
	private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Each loop has a thread field and a volatile run flag; the flag is volatile so a loop thread
     * sees the change made by onPause on the main thread, and a non-null thread field means that
     * loop has not yet released itself.
     */
    Thread					bleCommandThread = null;
    volatile boolean		isRunBleCommandThread = true;
    Thread					socketThread = null;
    volatile boolean		isRunSocketThread = true;
    Thread					refreshDisplayThread = null;
    volatile boolean		isRunRefreshDisplayThread = true;
    /**
     * Path queued by a row's download button; empty means nothing is pending, and the command loop
     * sends it once and then clears it.
     */
    String					downloadFileName;
    ProgressDialog			downloadProgressDialog;
    ProgressDialog			socketConnectionProgressDialog = null;
    EchoSocketClient		socketClient;
    /**
     * One-shot steps set by initializeState and cleared by the command loop as each finishes:
     * unlock, directory listing, then preview fetching.
     */
    boolean                 isSendBluetoothCommand;
    boolean                 isListDirectory;
    /**
     * Counts command-loop passes on which no other action ran; at about 100 ms per pass a
     * heartbeat goes out roughly every 10 seconds.
     */
    int						heartbeatCount;
    boolean					isFetchImages;
    String 					reviewType;

    private static final String TAG = "EchoReviewListActivity";

    /**
     * Poll limit per preview: 200 polls of 25 ms give each file about 5 seconds to arrive before
     * the loop moves on.
     */
    private static final int MAX_PREVIEW_WAIT = 200;

    /**
     * Create a new EchoReviewListActivity
     * 
     * @param savedInstanceState
     *            If the activity is being re-initialized after previously being shut down then this Bundle contains
     *            the data it most recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_echo_review_list);
        // The permission prompt is asynchronous; the screen carries on building without waiting
        // for the answer.
        verifyStoragePermissions(this);

        // Created once per activity and reused across pause and resume cycles; onPause only stops
        // its connection.
        socketClient = new EchoSocketTcpClient(this);
        socketConnectionProgressDialog = buildProgressDialogSocketConnection();
        View echoReviewView = findViewById(R.id.echo_review_list_view);
        TextView titleTextView = (TextView) findViewById(R.id.tv_title);

		Typeface typeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
		Utilities.applyCustomFont((ViewGroup) echoReviewView, typeface);

        reviewType = getIntent().getStringExtra("REVIEW_TYPE");
        // buildTitle capitalises the type and adds "s", so "image" gives the title "BDX Review
        // Images"; a missing extra gives just "s".
        String title = "BDX Review " + buildTitle(reviewType == null ? "" : reviewType);
        titleTextView.setText(title);
		// The count label shows zero until listItems fills the list from the shared data.
		setReviewCount(0);

        View backView = findViewById(R.id.iv_logo);
        backView.setOnClickListener(v -> finish());

        View helpView = findViewById(R.id.iv_help);
        helpView.setOnClickListener(v -> Utilities.showHelpDialog(EchoReviewListActivity.this, title));
    }

    @Override
    public void onResume() {
        super.onResume();
        Global.ActivityNumber = Global.ECHO_REVIEW_LIST_ACTIVITY;
        // Resets the one-shot steps and the receive buffer, so each resume unlocks the device and
        // lists its directory again.
        initializeState();
        // Flags are set true before the restart checks; if an old loop has not released itself
        // yet, it simply keeps running and no second thread is created.
        isRunBleCommandThread = true;
        isRunSocketThread = true;
        isRunRefreshDisplayThread = true;

        if (restartBleCommandThread()) {
            bleCommandThread = new Thread(() -> {
                Looper.prepare();

                // The loop keeps going while the flag is true; once it is false,
                // releaseBleCommandThread nulls the thread field and returns true, ending the
                // loop, unless onResume has set the flag again first.
                while (isRunBleCommandThread || !releaseBleCommandThread()) {
					if (!Global.btConnected) {
						Log.d(TAG, "Waiting for Bluetooth connection");
						// While Bluetooth is down the state is reset on every pass, so after
						// reconnecting the unlock and listing steps run again from the start.
						initializeState();
						Global.sleep(250);
						continue;
					}

					// A fresh sorted snapshot of the shared file map is taken on every pass.
					List<EchoWifiFile> files = getEchoWifiFiles();

					// The else-if chain performs exactly one action per pass, in priority order;
					// the unlock code goes out before the socket state is even checked.
					if (isSendBluetoothCommand) {
						isSendBluetoothCommand = false;
						Global.mBluetoothLeService.send_unlock_code_sight();
					} else if (!socketClient.isConnected()) {
						Global.sleep(100);
						continue;
					} else if (isListDirectory) {
						Global.sleep(100);
						Global.mBluetoothLeService.wifi_dir_send();
						if (Global.mEchoWifiData.isAckReceived()) {
							missedWifiAcks = 0;
							isListDirectory = false;
						} else {
							++missedWifiAcks;
						}
						if (missedWifiAcks >= 4 && isShowWifiUnresponsive) {
							isShowWifiUnresponsive = false;
							showAlertDialog(buildWifiUnresponsiveDialog());
						}
					} else if (isFetchImages && !files.isEmpty()) {
						boolean isAllPreviewsDownloaded = true;
						for (EchoWifiFile file : files) {
							if (!file.isPreviewDownloaded() && isRunBleCommandThread) {
								if (isReviewImages()) {
									Global.mBluetoothLeService.wifi_download_file(file.getPath());
								} else {
									Global.mBluetoothLeService.wifi_preview_file(file.getPath());
								}
								int count = 0;
								while (!file.isPreviewDownloaded() && count++ < MAX_PREVIEW_WAIT) {
									Global.sleep(25);
								}
							}
							if (!file.isPreviewDownloaded()) {
								isAllPreviewsDownloaded = false;
							}
						}
						// The flag clears only when every file has a preview, so files that timed
						// out are requested again on later passes, and the download and delete
						// actions stay blocked meanwhile.
						if (isAllPreviewsDownloaded) {
							isFetchImages = false;
						}
						// Clears the received name so the completion branch below does not treat a
						// fetched preview as a user download.
						Global.mEchoWifiData.clearDownFileName();
					} else if (Global.mEchoWifiData.isDownloadError()) {
						if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
							downloadProgressDialog.dismiss();
						}
						// The error dialog is shown and the error flag cleared in the same pass,
						// and the list is rebuilt so the row's download icon returns to normal.
						showAlertDialog(buildDownloadErrorDialog());
						Global.mEchoWifiData.clearIsDownloadError();
						refreshDisplayExternal();
					} else if (!downloadFileName.isEmpty()) {
						Global.mBluetoothLeService.wifi_download_file(downloadFileName);
						downloadFileName = "";
					} else if (Global.mEchoWifiData.isDownloading()) {
						if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
							// The progress value is set on the UI thread because this loop runs on
							// its own thread.
							Utilities.UIHandler.post(() -> downloadProgressDialog.setProgress(Global.mEchoWifiData.getDownloadPercent()));
						}
					} else if (!Global.mEchoWifiData.getDownloadedFileName().isEmpty()) {
						if (downloadProgressDialog != null && downloadProgressDialog.isShowing()) {
							downloadProgressDialog.dismiss();
						}

						String filename = "ECHO3_";
						filename += Global.mEchoWifiData.getDownloadedFileName();

						boolean loadGood = false;
						// Images are brightened in place, overwriting the downloaded file as a
						// JPEG at quality 100, before being copied into the media gallery.
						if (isReviewImages()) {
							File imageFile = new File(Global.mEchoWifiData.getDownloadedFilePath());
							int brightness = getImageBrightness(imageFile);
							Bitmap rawImage = loadImage(imageFile);
							if (rawImage != null) {
								Bitmap image = brightenImage(rawImage, brightness);
								try (FileOutputStream out = new FileOutputStream(imageFile)) {
									image.compress(Bitmap.CompressFormat.JPEG, 100, out);
									out.flush();
								} catch (Exception e) {
									Log.e(TAG, e);
								}
							}

							try {
								// Success depends only on the gallery insert; a failed decode
								// leaves the file unbrightened but still inserted.
								MediaStore.Images.Media.insertImage(getContentResolver(), Global.mEchoWifiData.getDownloadedFilePath(), filename, "Downloaded from ECHO3");
								loadGood = true;
							} catch (FileNotFoundException e) {
								loadGood = false;
								Utilities.showExternalToast(EchoReviewListActivity.this, "Error downloading file " + filename);
								Log.e(TAG, e);
							}
						} else {
							// Other types are read whole into memory, with the file length cast to
							// int for the buffer size.
							byte[] fileBytes = null;
							try (RandomAccessFile f = new RandomAccessFile(Global.mEchoWifiData.getDownloadedFilePath(), "r")) {
								fileBytes = new byte[(int) f.length()];
								f.readFully(fileBytes);
								loadGood = true;
							} catch (IOException e) {
								loadGood = false;
								Utilities.showExternalToast(EchoReviewListActivity.this, "Error downloading file " + filename);
								Log.e(TAG, e);
							}
							if (fileBytes != null) {
								// A timestamp goes between the name and the extension, so CLIP.mp4
								// becomes CLIP_ followed by the yyyyMMddHHmmss stamp and .mp4.
								String dateString = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
								String[] pieces = filename.split("\\.");
								String newFileName = pieces[0] + "_" + dateString + "." + pieces[1];
								String dir = Environment.getExternalStorageDirectory() + "/Echo Videos";
								File folder = new File(dir);
								String returnValue = EchoWifiData.writeFile(newFileName, fileBytes, folder);
								// writeFile yields the written path or null; on success the media
								// scanner is pointed at the new file.
								if (returnValue == null) {
									loadGood = false;
									Utilities.showExternalToast(EchoReviewListActivity.this, "Error downloading file " + filename);
								} else {
									new EchoMediaScanner(EchoReviewListActivity.this, new File(returnValue));
								}
							}
						}

						if (loadGood) {
							Utilities.showExternalToast(EchoReviewListActivity.this, "Finished downloading file " + filename);
						}
						// Clearing the name keeps this branch from running again for the same file
						// on the next pass.
						Global.mEchoWifiData.clearDownFileName();
					} else if (++heartbeatCount > 100) {
						Global.mBluetoothLeService.send_wifi_heartbeat();
						heartbeatCount = 0;
					}
					Global.sleep(100);
                }
            });
            bleCommandThread.start();
        }

        if (restartSocketThread()) {
            socketThread = new Thread(() -> {
                Looper.prepare();

                while (isRunSocketThread || !releaseSocketThread()) {
                    // When WiFi drops, any open socket is closed and the connection is checked
                    // again every 500 ms.
                    if (!isConnectedWifi) {
                        Log.d(TAG, "Waiting for WiFi connection");
                        if (socketClient.isConnected()) {
                            socketClient.stopConnection();
						}
						Global.sleep(500);
                        continue;
					}

                    // socket connection process monitoring..
                    if (socketClient.isConnected()) {
						if (socketConnectionProgressDialog.isShowing()) {
							// Dismissal is posted to the UI thread because dialogs belong to the
							// main thread.
							Utilities.UIHandler.post(socketConnectionProgressDialog::dismiss);
						}
						byte[] rxByteArray = socketClient.read();
						// An empty read means nothing arrived; the short sleep keeps the loop from
						// spinning.
						if (rxByteArray.length == 0) {
							Global.sleep(50);
							continue;
						}
						// Received bytes go into the shared data object, which the command and
						// refresh loops read.
						Global.mEchoWifiData.handleBytes(rxByteArray);
                    } else {
                        // Retried on every pass while not connected, with the connecting dialog
                        // shown until the branch above dismisses it.
                        socketClient.startConnection();
                        showProgressDialog(socketConnectionProgressDialog);
                    }
                }
            });
            socketThread.start();
        }

        if (restartRefreshDisplayThread()) {
            refreshDisplayThread = new Thread(() -> {
                Looper.prepare();

                while (isRunRefreshDisplayThread || !releaseRefreshDisplayThread()) {
					// lastUpdate is set to the current time, so each change in the shared data
					// triggers one rebuild, polled every 100 ms.
					if (lastUpdate < Global.mEchoWifiData.getLastUpdate()) {
						lastUpdate = new Date().getTime();
						refreshDisplayExternal();
					}
					Global.sleep(100);
                }
            });
            refreshDisplayThread.start();
        }

		// Builds the list at once from whatever data is already held, without waiting for the
		// refresh loop.
		listItems();
    } // end of onResume method

    @Override
	public void onPause() {
        super.onPause();

        // Loops are not interrupted; each finishes its current pass, sees its flag false and
        // releases itself.
        isRunBleCommandThread = false;
        isRunSocketThread = false;
        isRunRefreshDisplayThread = false;
        socketClient.stopConnection();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Only the write permission is checked; if it is missing, both storage permissions are
	 * requested under request code 1.
	 */
	public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
			);
        }
    }

    /**
     * Only the "image" type takes the image path; any other value, including null, is treated as a
     * video or file download.
     */
    boolean isReviewImages() {
		return "image".equals(reviewType);
	}

	/**
	 * Synchronised with the release method, so either an old loop sees the flag true and
	 * continues, or it has already nulled the field and a new thread starts.
	 */
	private synchronized boolean restartBleCommandThread() {
		isRunBleCommandThread = true;
		return bleCommandThread == null;
	}

	/**
	 * Returns false while the flag is set, so a resume that happens before the loop exits keeps
	 * that same thread alive.
	 */
	private synchronized boolean releaseBleCommandThread() {
		if (isRunBleCommandThread) {
			return false;
		}
		bleCommandThread = null;
		return true;
	}

	private synchronized boolean restartSocketThread() {
		isRunSocketThread = true;
		return socketThread == null;
	}

	private synchronized boolean releaseSocketThread() {
		if (isRunSocketThread) {
			return false;
		}
		socketThread = null;
		return true;
	}

	private synchronized boolean restartRefreshDisplayThread() {
		isRunRefreshDisplayThread = true;
		return refreshDisplayThread == null;
	}

	private synchronized boolean releaseRefreshDisplayThread() {
		if (isRunRefreshDisplayThread) {
			return false;
		}
		refreshDisplayThread = null;
		return true;
	}

	void setReviewCount(int count) {
		TextView view = findViewById(R.id.tv_review_count);
		// Shows the count followed by the plural type, such as "3 Images".
		view.setText(count + " " + buildTitle(reviewType == null ? "" : reviewType));
	}

	/**
	 * Also called repeatedly from the command loop while Bluetooth is down, which drops any queued
	 * download.
	 */
	private void initializeState() {
        isSendBluetoothCommand = true;
        isListDirectory = true;
        isFetchImages = true;
        downloadFileName = "";
		heartbeatCount = 0;
		Global.mEchoWifiData.resetBuffer();
		// Set to now so the refresh loop ignores data changes older than this reset.
		lastUpdate = new Date().getTime();
	}

    /**
     * hasNextSpace is true only for the first character, so only that one is uppercased; "video"
     * gives "Videos" and an empty input gives "s".
     */
    String buildTitle(String input) {
		StringBuilder builder = new StringBuilder();
		boolean hasNextSpace = true;
		for (char c: input.toCharArray()) {
			builder.append(hasNextSpace ? Character.toUpperCase(c) : c);
			hasNextSpace = false;
		}
		builder.append("s");
		return builder.toString();
	}

    /**
     * The shared map is keyed by review type; the result is a new list sorted by the files'
     * natural order, empty when the type has no entry.
     */
    private List<EchoWifiFile> getEchoWifiFiles() {
		Map<String, EchoWifiFile> fileMap = Global.mEchoWifiData.getWifiDataMap().get(reviewType);
		if (fileMap == null || fileMap.isEmpty()) {
			return new ArrayList<>();
		}
		ArrayList<EchoWifiFile> fileList = new ArrayList<>(fileMap.values());
		Collections.sort(fileList);
		return fileList;
	}

    public void showImage(Bitmap image) {
		// Scales to a square imageSize by imageSize, regardless of the source aspect ratio.
		image = Bitmap.createScaledBitmap(image, imageSize, imageSize, true);
		ImageView imageView = new ImageView(this);
		imageView.setImageBitmap(image);

		Dialog builder = new Dialog(this);
		builder.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Objects.requireNonNull(builder.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		//noinspection SuspiciousNameCombination
		builder.addContentView(imageView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		builder.show();
    }

	@SuppressWarnings("ConstantConditions")
	private int getImageBrightness(File image) {
		int brightness = 100;
		ImageMetadata metadata = null;
		try {
			metadata = Imaging.getMetadata(image);
		} catch (ImageReadException | IOException e) {
			Log.w(TAG, "Could not read Image meta data");
		}
		if (metadata instanceof JpegImageMetadata) {
			JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
			TiffField brightnessTiffField = jpegMetadata.findEXIFValueWithExactMatch(ExifTagConstants.EXIF_TAG_BRIGHTNESS_VALUE);
			if (brightnessTiffField != null) {
				try {
					RationalNumber tagValue = (RationalNumber) brightnessTiffField.getValue();
					return tagValue.numerator;
				} catch (ImageReadException e) {
					Log.w(TAG, "Could not read Image brightness value");
				}
			}
		}
		return brightness;
	}

	Bitmap loadImage(File file) {
		// Returns null when the file is missing; decodeFile also returns null for data it cannot
		// decode.
		if (file.exists()) {
			return BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return null;
	}

	File getImageFile(String imagePath) {
		// Previews are cached in the app cache directory with a .mp4 name mapped to .jpg.
		imagePath = EchoWifiData.getFilePath(imagePath).replace(".mp4", ".jpg");
		return new File(getCacheDir(), imagePath);
	}

	private Bitmap brightenImage(Bitmap src, int brightness) {
		float brightnessFactor; //Should be 0 for no brightnessFactor
		float contrast;			//Should be 1 for no contrast
		float saturation;		//Should be 1 for no saturation

		// Lower brightness picks stronger settings; for example, 50 falls in the 40 band, giving
		// an offset of 7, a contrast of 1.20 and a saturation of 1.75.
		if (brightness >= 95) {
			brightnessFactor = 1;
			contrast = 1;
			saturation = 1;
		} else if (brightness >= 80) {
			brightnessFactor = 3;
			contrast = 1.05f;
			saturation = 1.25f;
		} else if (brightness >= 60) {
			brightnessFactor = 6;
			contrast = 1.10f;
			saturation = 1.50f;
		} else if (brightness >= 40) {
			brightnessFactor = 7;
			contrast = 1.20f;
			saturation = 1.75f;
		} else if (brightness >= 20) {
			brightnessFactor = 10;
			contrast = 1.75f;
			saturation = 2.75f;
		} else {
			brightnessFactor = 13;
			contrast = 2.25f;
			saturation = 3.50f;
		}

		// Each colour channel becomes contrast times itself plus brightnessFactor; alpha passes
		// through unchanged.
		float[] matrix =
			{contrast, 0, 0, 0, brightnessFactor,
			 0, contrast, 0, 0, brightnessFactor,
			 0, 0, contrast, 0, brightnessFactor,
			 0, 0, 0, 1, 0};

		ColorMatrix colorMatrix = new ColorMatrix(matrix);
		// setSaturation replaces the whole matrix, so apply it as a separate step
		ColorMatrix saturationMatrix = new ColorMatrix();
		saturationMatrix.setSaturation(saturation);
		// postConcat applies the saturation change after the contrast and offset step.
		colorMatrix.postConcat(saturationMatrix);

		// Draws into a new bitmap of the same size and config, leaving the source bitmap
		// untouched.
		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
		Canvas canvas = new Canvas(dest);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		canvas.drawBitmap(src, 0, 0, paint);

		return dest;
    }

	void refreshDisplayExternal() {
		// Entry point for background threads; the rebuild itself always runs on the UI thread.
		Utilities.UIHandler.post(EchoReviewListActivity.this::refreshDisplay);
	}

	void refreshDisplay() {
		listItems();
	}

	@SuppressLint("ClickableViewAccessibility")
	public void listItems() {
		// The whole list is rebuilt each time, decoding and brightening every downloaded preview
		// on the UI thread.
		removeList();
		List<EchoWifiFile> fileList = getEchoWifiFiles();
		setReviewCount(fileList.size());

		final Typeface typeface = Typeface.createFromAsset(getAssets(), "hn.ttf");
		final LinearLayout ll = findViewById(R.id.ll_echo_insert);

		for (final EchoWifiFile file : fileList) {
			final View view = getLayoutInflater().inflate(R.layout.list_echo_review_row, ll, false);
			ll.addView(view);

			TextView text = view.findViewById(R.id.tv_echo_row_image_name);
			text.setTypeface(typeface);
			text.setText(file.getName());

			ImageView preview = view.findViewById(R.id.iv_echo_row_preview);
			if (file.isPreviewDownloaded()) {
				File imageFile = getImageFile(file.getPath());
				int brightness = getImageBrightness(imageFile);
				Bitmap rawImage = loadImage(imageFile);
				if (rawImage == null) {
					preview.setImageResource(R.mipmap.empty_image);
				} else {
					Bitmap image = brightenImage(rawImage, brightness);
					preview.setImageBitmap(image);
					preview.setOnClickListener(v -> showImage(image));
				}
			} else {
				preview.setImageResource(R.mipmap.empty_image);
			}

			View download = view.findViewById(R.id.iv_echo_image_download);
			download.setOnClickListener(v -> {
				// Refused while previews are still being fetched or another download is queued, so
				// only one transfer runs at a time.
				if(isFetchImages || !downloadFileName.isEmpty()) {
					Utilities.showExternalToast(EchoReviewListActivity.this, "Please wait until all items are finished downloading.");
					return;
				}

				ImageView iv = (ImageView) v;
				iv.setImageResource(R.mipmap.id_downloading);
				downloadProgressDialog = buildProgressDialogDownloading(file);
				Utilities.UIHandler.post(downloadProgressDialog::show);
				// Set last: once downloadFileName is non-empty, the command loop picks up the
				// request on its next pass.
				downloadFileName = file.getPath();
			});
			view.setOnLongClickListener(v -> {
				if (isFetchImages || !downloadFileName.isEmpty()) {
					Utilities.showExternalToast(EchoReviewListActivity.this, "Please wait until all items are finished downloading.");
					// Returns false when refused, so the long press is not consumed.
					return false;
				}
				showAlertDialog(buildDeleteDialog(file, view));
				return true;
			}); //end of image list view LongClickListener
		} //for
	}

	/**
	 * Detaches the first view found with the row id, then recurses until findViewById finds no
	 * more.
	 */
	private void removeList() {
		View tv = findViewById(R.id.echo_review_row_ll);
		if (tv == null) return;
		ViewGroup parent = (ViewGroup) tv.getParent();
		if (parent != null) parent.removeView(tv);
		removeList();
	}

    protected ProgressDialog buildProgressDialogSocketConnection() {
        ProgressDialog alertDialog = buildProgressDialog(
            "Establishing a connection to ECHO Data Stream."
        );
        alertDialog.setOnKeyListener((DialogInterface arg0, int keyCode, KeyEvent event) -> {
			// Back while connecting closes the whole screen; returning true consumes the key
			// either way.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled()) {
				if (alertDialog.isShowing()) {
					finish();
				}
				return true;
			}
			return false;
		});
        return alertDialog;
    }

    protected ProgressDialog buildProgressDialogDownloading(EchoWifiFile file) {
        ProgressDialog alertDialog = buildProgressDialog("Downloading file " + file.getName() + ".", false);
		// A null number format hides the count text and leaves only the percentage.
		alertDialog.setProgressNumberFormat(null);
		alertDialog.setOnKeyListener((arg0, keyCode, event) -> {
			if ((keyCode == KeyEvent.KEYCODE_BACK) && !event.isCanceled()) {
				if (alertDialog.isShowing()) {
					// Back during a download tells the device to abort, closes the dialog and
					// rebuilds the list to reset the row icon.
					Global.mBluetoothLeService.wifi_abort();
					alertDialog.dismiss();
					refreshDisplayExternal();
				}
				return true;
			}
			return false;
		});
		return alertDialog;
	}

	private AlertDialog.Builder buildDeleteDialog(EchoWifiFile wifiFile, View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Acme Optics");
        alert.setMessage("Are you sure you want to delete " + wifiFile.getName() + "?");

		alert.setNegativeButton("No", (dialog, id) -> dialog.dismiss());

        alert.setPositiveButton("Yes", (dialog, id) -> {
			// Deletes on the device and in the shared map, then hides the row without rebuilding
			// the list.
			Global.mBluetoothLeService.wifi_delete_file(wifiFile.getPath());
			Global.mEchoWifiData.removeEchoWifiFile(wifiFile.getPath(), reviewType);
			view.setVisibility(View.GONE);
			dialog.dismiss();
		});

        alert.create();
		return alert;
	}

	/**
	 * Shown by the command loop when the shared data reports a download error.
	 */
	private AlertDialog.Builder buildDownloadErrorDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Acme Optics");
		alert.setMessage("A download error occurred.\nPlease try again.");

		alert.setPositiveButton("OK", (dialog, id) -> dialog.dismiss());

		alert.create();
		return alert;
	}

} //end of class
