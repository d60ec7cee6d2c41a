/*
 * Exposes native point-of-sale functions to a WebView page: page script calls the
 * @JavascriptInterface methods, and results go back to the page by evaluating change_text(...)
 * with an element id and text. The card-payment path starts with initSDK, which initializes the
 * PayPal Retail SDK and then the merchant through hardCodingInitMerchant. readerFindAndConnect or
 * connectToLastReader then store a reader in paymentDevice and keep batteryLevel current.
 * beginTransaction checks that reader and its battery before startTransaction builds an invoice
 * and begins payment. Receipts print through btPrinter or usbPrinter, using the downloaded
 * logoBitmap when present and the bundled logo_bw image otherwise; UI work from callbacks is
 * routed through webView.post or activity.runOnUiThread.
 */
package app.checkin.scan;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.location.LocationManager;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.handlers.PosDialogHolder;
import app.listeners.Tag;
import app.participant.sync.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.sysatia.refoundation.NativePOSActivity;
import com.paypal.paypalretailsdk.AppInfo;
import com.paypal.paypalretailsdk.BatteryInfo;
import com.paypal.paypalretailsdk.DeviceManager;
import com.paypal.paypalretailsdk.DeviceUpdate;
import com.paypal.paypalretailsdk.PaymentDevice;
import com.paypal.paypalretailsdk.RetailInvoice;
import com.paypal.paypalretailsdk.RetailSDK;
import com.paypal.paypalretailsdk.RetailSDKException;
import com.paypal.paypalretailsdk.SdkCredential;
import com.paypal.paypalretailsdk.TransactionBeginOptions;
import com.paypal.paypalretailsdk.TransactionContext;
import com.paypal.paypalretailsdk.TransactionManager;
import com.paypal.paypalretailsdk.TransactionRecord;
import com.paypal.paypalretailsdk.exceptions.MerchantNotInitializedException;
import com.paypal.paypalretailsdk.exceptions.SdkNotInitializedException;
import com.re_check_in_app_2.R;

import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;

/**
 * Holds every piece of shared state as public fields, which are written both by bridge calls from
 * page script and by SDK callbacks.
 */
public class PaypalWebBridge {
	public Context context;
	public WebView webView;
	public Activity activity;

	/**
	 * Set only when createTransaction succeeds in startTransaction, and replaced by each later
	 * transaction.
	 */
	public TransactionContext currentTransaction;
	public ThermalPrinter btPrinter;
	public UsbPrinter usbPrinter;
	/**
	 * The first completion callback raises this from 0 to 1, and it stays at 1 afterwards, so
	 * later completions only take the else log branch.
	 */
	public int completedCount;
	/**
	 * These credentials come from the constructor and can be replaced by setupPaypalMerch;
	 * hardCodingInitMerchant reads them when it builds the SdkCredential.
	 */
	public String firstPartyClientId;
	public String firstPartySecret;
	/**
	 * Filled asynchronously by the Glide target in the constructor, and stays null until that load
	 * finishes, so any print before then falls back to the bundled logo_bw drawable.
	 */
	public Bitmap logoBitmap;
	/**
	 * The constructor overwrites this initial value from the refresh_url string resource, and
	 * setupPaypalMerch can replace it again.
	 */
	public String refreshUrl = "http://demo.pos.example/mobile-api/pph/refresh-token?vp=YOUR_REFRESH_KEY";
	/**
	 * Overwritten from the environment string resource and passed to SdkCredential in
	 * hardCodingInitMerchant.
	 */
	public String environment = "sandbox";
	/**
	 * Starts at 100 so beginTransaction does not block before the first battery report; the
	 * reader's battery observers update it.
	 */
	public int batteryLevel = 100;
	/**
	 * Set by changeCartStatus from page script.
	 */
	public boolean hasTickets = false;

	/**
	 * The reader used for payments, stored by the connect methods; beginTransaction falls back to
	 * the SDK's active reader when this is null or disconnected.
	 */
	public PaymentDevice paymentDevice;

	/**
	 * nativeRestartOrder and nativeStartNewOrder cast this to PosDialogHolder, so they need the
	 * constructor that takes a Tag; with the other constructor this stays null.
	 */
	public Tag orderHolder;
	public View progressView;

	/**
	 * Creates both printer helpers and reads the refresh URL and environment from string
	 * resources, overriding the field defaults. When logoUrl is non-empty it also starts an
	 * asynchronous logo download, so logoBitmap is not ready when the constructor returns.
	 */
	public PaypalWebBridge(Context c, WebView w, Activity a, String logoUrl, String firstPartyClientId, String firstPartySecret, View progressView) {
		webView = w;
		context = c;
		activity = a;
		this.firstPartyClientId = firstPartyClientId;
		this.firstPartySecret = firstPartySecret;
		this.progressView = progressView;
		btPrinter = new ThermalPrinter(c);
		usbPrinter = new UsbPrinter(c);
		refreshUrl = context.getString(R.string.refresh_url);
		environment = context.getString(R.string.environment);
		String accessToken = context.getString(R.string.access_token);
		if(logoUrl!=null && !logoUrl.isEmpty()) {
			// logoUrl is appended to a fixed Amazon S3 host prefix, so it must be an object path
			// relative to that host and not a full URL.
			Glide.with(context).asBitmap().load("https://s3.us-west-2.amazonaws.com/" + logoUrl).into(new CustomTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
					logoBitmap = resource;
				}

				// Clearing the load leaves any logoBitmap that was already received in place.
				@Override
				public void onLoadCleared(Drawable placeholder) {

				}
			});
		}
	}

	/**
	 * Same setup as the other constructor, plus orderHolder, which the order-reset bridge methods
	 * require.
	 */
	public PaypalWebBridge(Context c, WebView w, Activity a, String logoUrl, String firstPartyClientId, String firstPartySecret, View progressView, Tag orderTag) {
		webView = w;
		context = c;
		activity = a;
		this.firstPartyClientId = firstPartyClientId;
		this.firstPartySecret = firstPartySecret;
		this.progressView = progressView;
		this.orderHolder = orderTag;
		btPrinter = new ThermalPrinter(c);
		usbPrinter = new UsbPrinter(c);
		refreshUrl = context.getString(R.string.refresh_url);
		environment = context.getString(R.string.environment);
		String accessToken = context.getString(R.string.access_token);
		if(logoUrl!=null && !logoUrl.isEmpty()) {
			Glide.with(context).asBitmap().load("https://s3.us-west-2.amazonaws.com/" + logoUrl).into(new CustomTarget<Bitmap>() {
				@Override
				public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
					logoBitmap = resource;
				}

				@Override
				public void onLoadCleared(Drawable placeholder) {

				}
			});
		}
	}

	/**
	 * evaluateJavascript must run on the WebView's thread, so the script is posted rather than run
	 * here. For example, id paypal_response and text He said "hi" produce
	 * change_text("paypal_response", "He said \"hi\"").
	 */
	public void changeText(final String id, final String text) {
		try {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// values are quoted as JS string literals so quotes or line breaks can't break the script
					StringBuilder builder = new StringBuilder();
					builder.append("javascript: change_text(");
					builder.append(JSONObject.quote(id));
					builder.append(", ");
					builder.append(JSONObject.quote(text));
					builder.append(")");
					webView.evaluateJavascript(builder.toString(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when fine location is granted and the GPS provider is on. In every other
	 * case it returns false, after showing either a turn-on-GPS dialog or the permission dialog.
	 * Granting permission happens asynchronously, so the caller has to be invoked again after the
	 * user answers.
	 */
	public boolean isGpsReady() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			// It's permitted, next would be to check if GPS is enabled or not.
			LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = false;
			// If isProviderEnabled throws, GPS is treated as disabled.
			try {
				gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (!gps_enabled) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				// The OK button only dismisses the dialog; the user must enable GPS and retry.
				builder.setTitle("GPS").setMessage("Please turn on your GPS.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
				//GPS status is disabled, make a notification after that, and return false.
				return false;
			} else {
				//GPS Enabled, return true.
				return true;
			}
		} else {
			requestLocationPermission(activity);
			return false; //Not permitted, Hence not enabled.
		}
	}


	/**
	 * Close errors are only logged, and btPrinter.socket is not set to null here.
	 */
	public void closeBtSocket() {
		if (btPrinter.socket != null) {
			try {
				btPrinter.socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shows progress, builds the credential from environment, the first-party id and secret, and
	 * refreshUrl, then hands the result to InitMerchantCallback. The progress view is hidden as
	 * soon as initializeMerchant returns, not when the callback reports the outcome.
	 */
	@JavascriptInterface
	public void hardCodingInitMerchant() {

		showProgress();
		Log.d("WebViewJsInterface", "hard-coding for hardCodingInitMerchant()");

		// primary login credentials
		SdkCredential credential = new SdkCredential(environment);
		credential.setFirstPartyCredentials(firstPartyClientId, firstPartySecret);
		credential.setTokenRefreshUrl(refreshUrl);

		try {
			// The bridge is passed to the callback so it can reach this object's state when
			// initialization finishes.
			RetailSDK.initializeMerchant(credential, new InitMerchantCallback(this));

		}  catch (Exception ee) {
			try {
				Log.e("WebViewJsInterface", "exception: " + ee.toString());
			}catch (Exception e){
				e.printStackTrace();
			}
			ee.printStackTrace();
		}
		hideProgress();
	}

	/**
	 * Resets the order through NativePOSActivity first, then clears the cart using the holder's
	 * progress and dialog views.
	 */
	@JavascriptInterface
	public void nativeRestartOrder() {
		PosDialogHolder holder = (PosDialogHolder) orderHolder;
		NativePOSActivity.resetOrder(holder.activity);
		holder.activity.resetCart(holder.progressDialog, holder.dialog);
	}

	/**
	 * Clears only the cart, without the NativePOSActivity order reset that nativeRestartOrder does
	 * first.
	 */
	@JavascriptInterface
	public void nativeStartNewOrder() {
		PosDialogHolder holder = (PosDialogHolder) orderHolder;
		holder.activity.resetCart(holder.progressDialog, holder.dialog);
	}

	/**
	 * Both branches send the printer's initCommand and then the raster bytes from
	 * ExtractBitmap.decodeBitmap by bulk transfer. They differ only in the image source: logo_bw
	 * when no logo was downloaded, logoBitmap otherwise. A timeout of 0 makes each bulkTransfer
	 * wait with no time limit. With no interface or connection nothing prints; a reconnect is
	 * started and the user is asked to retry.
	 */
	@JavascriptInterface
	public void printLogoUsb() {
		Bitmap bitmap = logoBitmap;
		if (bitmap == null) {
			UsbPrinter printer = usbPrinter;
			Log.d(printer.tag, "printImg: Printing image");
			UsbInterface usbInterface = printer.usbInterface;
			UsbDeviceConnection connection;
			if (usbInterface != null && (connection = printer.usbConnection) != null) {
				// The interface is claimed before any transfer, using UsbPrinter.forceClaim.
				connection.claimInterface(usbInterface, UsbPrinter.forceClaim);
				try {
					Bitmap logo = BitmapFactory.decodeResource(printer.context.getResources(), R.drawable.logo_bw);
					if (logo != null) {
						byte[] command = ExtractBitmap.decodeBitmap(logo);
						UsbEndpoint endpoint = printer.usbEndpoint;
						byte[] initCommand = printer.initCommand;
						// The init command goes first so the printer starts the image from its
						// default state.
						connection.bulkTransfer(endpoint, initCommand, initCommand.length, 0);
						connection.bulkTransfer(printer.usbEndpoint, command, command.length, 0);
					} else {
						Log.e("Print Photo error", "the file isn't exists");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("PrintTools", "the file isn't exists");
				}
			} else {
				printer.connectUsb();
				Toast.makeText(printer.context, "Trying to reconnect to USB, please try again.", Toast.LENGTH_SHORT).show();
			}
			Log.d("WebViewJsInterface", "printLogoUsb: called default");
		} else {
			UsbPrinter printer = usbPrinter;
			Log.d(printer.tag, "printImg: Printing Bitmap");
			UsbInterface usbInterface = printer.usbInterface;
			UsbDeviceConnection connection;
			if (usbInterface != null && (connection = printer.usbConnection) != null) {
				connection.claimInterface(usbInterface, UsbPrinter.forceClaim);
				try {
					if (bitmap != null) {
						byte[] command = ExtractBitmap.decodeBitmap(bitmap);
						UsbEndpoint endpoint = printer.usbEndpoint;
						byte[] initCommand = printer.initCommand;
						connection.bulkTransfer(endpoint, initCommand, initCommand.length, 0);
						connection.bulkTransfer(printer.usbEndpoint, command, command.length, 0);
					} else {
						Log.e("Print Photo error", "the file isn't exists");
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("PrintTools", "the file isn't exists");
				}
			} else {
				printer.connectUsb();
				Toast.makeText(printer.context, "Trying to reconnect to USB, please try again.", Toast.LENGTH_SHORT).show();
			}
			Log.d("WebViewJsInterface", "printLogoUsb: called");
		}
	}

	@JavascriptInterface
	public void requestLocationPermission(final Activity context) {
		Log.d("WebViewJsInterface", "requestLocationPermission: called");
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false).setTitle("Location permission")
				.setMessage("Point of Sale requires your device’s location as fraud protection. Please select \"Allow\" or \"Allow at all times\".")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
								Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
					}
				}).setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		builder.show();
	}

	/**
	 * Shows the permission dialog only when fine location is not granted yet; it does nothing
	 * otherwise.
	 */
	@JavascriptInterface
	public void checkLocationPermissions() {
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestLocationPermission(activity);
		}
	}

	@JavascriptInterface
	public void toNativeConsole(String str) {
		Log.d("WebViewJsInterface", "toNativeConsole: " + str);
	}

	@JavascriptInterface
	public void connectToBTPrinter() {
		Log.d("WebViewJsInterface", "connectToBTPrinter: called");
		btPrinter.connectPrinter();
	}

	@JavascriptInterface
	public void connectToUSBPrinter() {
		Log.d("WebViewJsInterface", "connectToUSBPrinter: called");
		usbPrinter.connectUsb();
	}

	/**
	 * Returns true only when an active reader has a required update that is not yet installed, and
	 * in that case offers the update. The true result means the update was offered, not that it
	 * finished. With no reader, no update, an optional update, or a required update already
	 * installed, it returns false.
	 */
	@JavascriptInterface
	public boolean checkFirmwareUpdate() {
		Log.d("WebViewJsInterface", "onAcceptTransactionClicked");
		PaymentDevice activeReader = RetailSDK.getDeviceManager().getActiveReader();
		if (activeReader == null) {
			return false;
		}
		DeviceUpdate deviceUpdate = activeReader.getPendingUpdate();
		if (deviceUpdate != null && deviceUpdate.getIsRequired()) {
			if (!deviceUpdate.getWasInstalled()) {
				deviceUpdate.offer(new DeviceUpdate.CompletedCallback() {
					@Override
					public void completed(RetailSDKException e, Boolean isUpdateInstalled) {
						Log.d("WebViewJsInterface", "device update completed");
					}
				});
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Same script building as changeText but callable from page script; the battery observers use
	 * it to write into element text2.
	 */
	@JavascriptInterface
	public void changeTextWithNative(final String id, final String text) {
		try {
			webView.post(new Runnable() {
				@Override
				public void run() {
					// values are quoted as JS string literals so quotes or line breaks can't break the script
					StringBuilder builder = new StringBuilder();
					builder.append("javascript: change_text(");
					builder.append(JSONObject.quote(id));
					builder.append(", ");
					builder.append(JSONObject.quote(text));
					builder.append(")");
					webView.evaluateJavascript(builder.toString(), null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only unregisters the USB printer's receiver; it closes no connection.
	 */
	public void closeUsbConnection() {
		usbPrinter.unregisterReceiver();
		Log.d("WebViewJsInterface", "closeConnectionUsb: unregister receiver");
	}

	/**
	 * The SDK result is handled through runOnUiThread because the branches show toasts. There are
	 * three outcomes: a reader is stored and watched, an error is reported, or, with no error and
	 * no reader, the user is told there is no last reader.
	 */
	@JavascriptInterface
	public void connectToLastReader() {
		RetailSDK.getDeviceManager().connectToLastActiveReader(new DeviceManager.ConnectionCallback() {
			@Override
			public void connection(RetailSDKException error, PaymentDevice reader) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (error == null && reader != null) {
							paymentDevice = reader;

							Log.d("WebViewJsInterface", "card reader name: " + paymentDevice.toString());
							// Each successful connect adds a new observer. Every battery report
							// updates batteryLevel, which beginTransaction checks, and shows the
							// percentage in text2.
							paymentDevice.addBatteryStatusUpdateObserver(new PaymentDevice.BatteryStatusUpdateObserver() {
								@Override
								public void batteryStatusUpdate(BatteryInfo batteryInfo) {
									batteryLevel = batteryInfo.getPercentage();
									changeTextWithNative("text2", "batteryStatusUpdate: " + batteryInfo.getPercentage());
									Log.d("Battery info", "batteryStatusUpdate: " + batteryInfo.getPercentage());
								}
							});
						} else if (error != null) {
							Toast.makeText(context, "Connection to a reader failed with error: " + error, Toast.LENGTH_SHORT).show();
							Log.e("WebViewJsInterface", "Connection to a reader failed with error: " + String.valueOf(error));
						} else {
							Toast.makeText(context, "Could not find the last card reader to connect to", Toast.LENGTH_SHORT).show();
							Log.d("WebViewJsInterface", "Could not find the last card reader to connect to");
						}
					}
				});
			}
		});
	}

	/**
	 * Only status 1 sets hasTickets; any other value, such as 0, 2 or -1, clears it.
	 */
	@JavascriptInterface
	public void changeCartStatus(int status) {
		if (status == 1) {
			this.hasTickets = true;
			Log.d("WebViewJsInterface", "changeCartStatus has tickets: true");
		} else {
			this.hasTickets = false;
			Log.d("WebViewJsInterface", "changeCartStatus has tickets: false");
		}
	}

	/**
	 * Posts to the UI thread because callers include bridge calls from page script and SDK
	 * callbacks, neither of which runs on the UI thread.
	 */
	public void hideProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.GONE);
			}
		});
	}

	public void showProgress() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Shows the token-expired dialog through a new User instance and keeps no other state here.
	 */
	@JavascriptInterface
	public void forcedLogout() {
		Log.d("WebViewJsInterface", "forcedLogout: called");
		User user = new User();
		user.showTokenExpiredDialog(context);
	}

	@JavascriptInterface
	public void handleMessage(String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	@JavascriptInterface
	public void initBTprinter() {
		Log.d("WebViewJsInterface", "initBTprinter: called");
		btPrinter.initPrinter();
	}

	/**
	 * Order matters: merchant initialization runs only after RetailSDK.initialize succeeds, and an
	 * SDK failure returns early without trying the merchant. AppState gives the SDK this bridge's
	 * activity and reports non-tablet mode.
	 */
	@JavascriptInterface
	public void initSDK() {
		Log.d("WebViewJsInterface", "initSDK: called");
		showProgress();

		try {
			// Initialize the SDK
			AppInfo appInfo = new AppInfo("PaypalModule", "1.0", "01");
			RetailSDK.initialize(context, new RetailSDK.AppState() {
				@Override
				public Activity getCurrentActivity() {
					return activity;
				}

				@Override
				public boolean getIsTabletMode() {
					return false;
				}

			}, appInfo);
		} catch (RetailSDKException e) {
			e.printStackTrace();
			Toast.makeText(context, "SDK initialization failed", Toast.LENGTH_SHORT).show();
			hideProgress();
			return;
		}
		Log.d("initSDK", "SDK initialized!");
		Toast.makeText(context, "SDK initialized", Toast.LENGTH_SHORT).show();
		hideProgress();
		hardCodingInitMerchant();
	}

	@JavascriptInterface
	public void newLineBT(int n) {
		btPrinter.feedLines(n);
	}

	@JavascriptInterface
	public void newLineUSB(int n) {
		usbPrinter.feedLines(n);
	}

	/**
	 * Uses the downloaded logo when it has arrived and the bundled logo_bw drawable otherwise.
	 */
	@JavascriptInterface
	public void printLogoBT() {
		if (logoBitmap == null) {
			btPrinter.printImageResource(R.drawable.logo_bw);
		} else {
			btPrinter.printBitmap(logoBitmap);
		}
	}

	@JavascriptInterface
	public void printQRcodeBT(String QRcode) {
		Log.d("WebViewJsInterface", "printQRcodeBT: called");
		btPrinter.printQrCode(QRcode);
	}

	@JavascriptInterface
	public void printQRcodeUSB(String QRcode) {
		Log.d("WebViewJsInterface", "printQRcodeUSB: called");
		usbPrinter.printQrCode(QRcode);
	}

	/**
	 * Only an IOException from the Bluetooth write is caught; the user is then told the printer is
	 * unavailable.
	 */
	@JavascriptInterface
	public void printTextBT(String text) {
		try {
			btPrinter.printText(text);
			Log.d("WebViewJsInterface", "printTextBT: called");
		} catch (IOException e) {
			Log.d("WebViewJsInterface", "printTextBT: error");
			e.printStackTrace();
			Toast.makeText(context, "Bluetooth Printer is unavailable. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public void printTextUSB(String text) {
		Log.d("WebViewJsInterface", "printTextUSB: called");
		usbPrinter.printText(text);
	}

	/**
	 * Stops at once if isGpsReady returns false, since that call has already shown a dialog. If
	 * the found reader has a required, uninstalled update, the update is offered first, and the
	 * reader is stored only when the offer completes, whatever error or install result it reports.
	 * Otherwise the reader is stored at once. An error is only logged, and a null reader without
	 * an error does nothing.
	 */
	@JavascriptInterface
	public void readerFindAndConnect() {
		if(!isGpsReady()){
			return;
		}
		Log.d("WebViewJsInterface", "readerFindAndConnect: called");
		RetailSDK.getDeviceManager().searchAndConnect(new DeviceManager.ConnectionCallback() {
			@Override
			public void connection(RetailSDKException error, PaymentDevice reader) {
				if (error == null && reader != null) {
					final DeviceUpdate deviceUpdate = reader.getPendingUpdate();
					if (deviceUpdate != null && deviceUpdate.getIsRequired() && !deviceUpdate.getWasInstalled()) {
						deviceUpdate.offer(new DeviceUpdate.CompletedCallback() {
							@Override
							public void completed(RetailSDKException e, Boolean isInstalled) {
								Log.d("WebViewJsInterface", "device update completed");
								Log.d("cardReader: ", "Card reader id: " + reader.getId());
								paymentDevice = reader;

								Log.d("card reader", "card reader name: " + paymentDevice.toString());
								paymentDevice.addBatteryStatusUpdateObserver(new PaymentDevice.BatteryStatusUpdateObserver() {
									@Override
									public void batteryStatusUpdate(BatteryInfo batteryInfo) {
										batteryLevel = batteryInfo.getPercentage();
										changeTextWithNative("text2", "batteryStatusUpdate: " + batteryInfo.getPercentage());
										Log.d("Battery info", "batteryStatusUpdate: " + batteryInfo.getPercentage());

									}
								});
								reader.getId();
							}
						});

					} else {
						paymentDevice = reader;
						Log.d("card reader", "card reader name: " + paymentDevice.toString());
						paymentDevice.addBatteryStatusUpdateObserver(new PaymentDevice.BatteryStatusUpdateObserver() {
							@Override
							public void batteryStatusUpdate(BatteryInfo batteryInfo) {
								batteryLevel = batteryInfo.getPercentage();
								changeTextWithNative("text2", "batteryStatusUpdate: " + batteryInfo.getPercentage());
								Log.d("Battery info", "batteryStatusUpdate: " + batteryInfo.getPercentage());

							}
						});
						Log.d("cardReader: ", "Card reader id: " + reader.getId());
						reader.getId();
					}

				} else if (error != null) {
					Log.d("Card Reader Err: ", error.toString());
				}
			}
		});
	}

	/**
	 * Same search as readerFindAndConnect but without the GPS gate or the firmware-update step;
	 * the reader is stored as soon as it connects.
	 */
	@JavascriptInterface
	public void readerFindAndConnectWithoutCheck() {
		Log.d("WebViewJsInterface", "readerFindAndConnect: called");
		RetailSDK.getDeviceManager().searchAndConnect(new DeviceManager.ConnectionCallback() {
			@Override
			public void connection(RetailSDKException error, PaymentDevice reader) {
				if (error == null && reader != null) {
					paymentDevice = reader;
					Log.d("card reader", "card reader name: " + paymentDevice.toString());
					paymentDevice.addBatteryStatusUpdateObserver(new PaymentDevice.BatteryStatusUpdateObserver() {
						@Override
						public void batteryStatusUpdate(BatteryInfo batteryInfo) {
							batteryLevel = batteryInfo.getPercentage();
							changeTextWithNative("text2", "batteryStatusUpdate: " + batteryInfo.getPercentage());
							Log.d("Battery info", "batteryStatusUpdate: " + batteryInfo.getPercentage());

						}
					});

					Log.d("cardReader: ", "Card reader id: " + reader.getId());
					reader.getId();
				} else if (error != null) {
					Log.d("Card Reader Err: ", error.toString());
				}
			}
		});
	}

	/**
	 * The USB path connects and prints text, two blank lines, the QR code and two more lines, with
	 * no logo. The Bluetooth path connects, initializes, prints the logo, two lines, the text, two
	 * lines, the QR code and two lines. Any exception in the Bluetooth sequence skips all steps
	 * after it.
	 */
	@JavascriptInterface
	public void printOrder(boolean usb, String qrCode, String orderDetails) {
		Log.d("WebViewJsInterface", "printOrder: called");
		if (usb) {
			Log.d("WebViewJsInterface", "printOrder: USB mode");
			usbPrinter.connectUsb();
			usbPrinter.printText(orderDetails);
			usbPrinter.feedLines(2);
			usbPrinter.printQrCode(qrCode);
			usbPrinter.feedLines(2);
		} else {
			Log.d("WebViewJsInterface", "printOrder: BT mode");
			btPrinter.connectPrinter();
			btPrinter.initPrinter();
			try {
				if (logoBitmap == null)
					btPrinter.printImageResource(R.drawable.logo_bw);
				else btPrinter.printBitmap(logoBitmap);

				btPrinter.feedLines(2);
				btPrinter.printText(orderDetails);
				btPrinter.feedLines(2);
				btPrinter.printQrCode(qrCode);
				btPrinter.feedLines(2);

			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, "Bluetooth Printer is unavailable. Please check your connection and try again.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Only replaces the stored credentials; they take effect the next time hardCodingInitMerchant
	 * runs.
	 */
	@JavascriptInterface
	public void setupPaypalMerch(String firstPartyClientId, String firstPartySecret, String refreshUrl) {
        Log.d("WebViewJsInterface", "setupPaypalMerch: called");
        this.firstPartyClientId = firstPartyClientId;
        this.firstPartySecret = firstPartySecret;
        this.refreshUrl = refreshUrl;
	}

	/**
	 * A missing or disconnected cached reader is first replaced by the SDK's active reader.
	 * Battery thresholds work like this: 15 stops the payment, 30 warns and continues, 40
	 * continues silently. Exceptions are sorted into merchant-not-initialized,
	 * SDK-not-initialized, or other; any other error whose text contains "merchant" is reported as
	 * a merchant failure.
	 */
	@JavascriptInterface
	public void beginTransaction(String itemName, String itemPrice) {
		Log.d("WebViewJsInterface", "beginTransaction: called");

		if (paymentDevice == null || !paymentDevice.isConnected()) {
			paymentDevice = RetailSDK.getDeviceManager().getActiveReader();
			Log.d("WebViewJsInterface", "beginTransaction: device was absent, but was able to retrieve from RetailSDK");
		}

		if (paymentDevice != null && paymentDevice.isConnected()) {
			if (batteryLevel <= 20) {
				Toast.makeText(context, "Battery level is critical, please charge your PayPal device", Toast.LENGTH_LONG).show();
				Log.d("WebViewJsInterface", "beginTransaction: card reader battery is critical");
				return;
			} else if (batteryLevel < 40) {
				Toast.makeText(context, "Battery level is low", Toast.LENGTH_LONG).show();
				Log.d("WebViewJsInterface", "beginTransaction: card reader battery is low");
			}

			try {
				startTransaction(itemName, itemPrice);

			} catch (MerchantNotInitializedException merchantException) {
				Log.d("WebViewJsInterface", "Merchant is not initialized: " + merchantException.toString());
				changeText("paypal_response", "merchant initialization failure");
				Toast toast = Toast.makeText(context, "Connection failure. Please check you internet connection and try again.", Toast.LENGTH_LONG);
				toast.show();
			} catch (SdkNotInitializedException sdkException) {
				Log.d("WebViewJsInterface", "SDK is not initialized: " + sdkException.toString());
				changeText("paypal_response", "SDK initialization failure");
				Toast toast = Toast.makeText(context, "PayPal failure. Please check you internet connection and try again.", Toast.LENGTH_LONG);
				toast.show();

			} catch (Exception ex) {
				Log.d("WebViewJsInterface", "PayPal error: " + ex.toString());
				if (ex.toString().toLowerCase().contains("merchant")) {

					changeText("paypal_response", "merchant initialization failure");
					Toast toast = Toast.makeText(context, "Connection failure. Please check you internet connection and try again.", Toast.LENGTH_LONG);
					toast.show();

				} else {
					changeText("paypal_response", ex.toString());
					Toast toast = Toast.makeText(context, "PayPal critical failure. Please restart the app and try again. If the Error persists, please contact our support team.", Toast.LENGTH_LONG);
					toast.show();
				}
			}

		} else {
			// With no connected reader, no payment starts; a search begins and the user is asked
			// to try again.
			readerFindAndConnect();
			Toast.makeText(context, "Please connect your PayPal device and try again.", Toast.LENGTH_LONG).show();

		}

	}

	/**
	 * Builds a USD invoice with one item from itemName and the price parsed by BigDecimal; for
	 * example, "12.50" becomes 12.50. A price that cannot be parsed throws before
	 * createTransaction, and beginTransaction's generic catch handles it. The progress view shown
	 * here is hidden only by the completion handler or by the error branch below.
	 */
	public void startTransaction(String itemName, String itemPrice) {
		Log.d("WebViewJsInterface", "startTransaction: called");
		showProgress();
		RetailInvoice invoice = new RetailInvoice("USD");
		invoice.addItem(itemName, new BigDecimal(1), new BigDecimal(itemPrice), 1, "Extra information or payment hash");
		RetailSDK.getTransactionManager().createTransaction(invoice, new TransactionManager.TransactionCallback() {
			@Override
			public void transaction(RetailSDKException error, TransactionContext transactionContext) {
				if (error == null) {
					currentTransaction = transactionContext;
					Log.d("WebViewJsInterface", "current transaction is READY!");

					// The completion handler is attached before beginPayment, so the payment
					// result reaches this callback. It writes the result or the error message into
					// paypal_response and hides progress in both cases.
					currentTransaction.setCompletedHandler(new TransactionContext.TransactionCompletedCallback() {
						@Override
						public void transactionCompleted(RetailSDKException err, final TransactionRecord transactionRecord) {
							Log.d("WebViewJsInterface", "transactionCompleted: call 1");
							if (completedCount < 1) {
								Log.d("WebViewJsInterface", "transactionCompleted: call 2");
								completedCount++;
							} else {
								Log.d("WebViewJsInterface", "transactionCompleted: call 3");
							}
							Boolean success = false;
							if (err == null) {
								Log.d("WebViewJsInterface", "transactionCompleted: call 4 no errors");
								success = true;
								Log.d("WebViewJsInterface", "transactionCompleted: " + transactionRecord.toString());
								changeText("paypal_response", "transaction successful");
								changeText("trans_info", transactionRecord.toString());

							} else {
								Log.d("WebViewJsInterface", "transactionCompleted with error: " + err.getLocalizedMessage());
								Log.d("WebViewJsInterface", "transactionCompleted with error code: " + err.getCode());
								Log.d("WebViewJsInterface", "transactionCompleted with error dev msg: " + err.getDeveloperMessage());
								success = false;
								changeText("paypal_response", err.getLocalizedMessage());

							}
							hideProgress();
						}

					});

					// The options prompt on both the reader and the app, take a sale rather than
					// an authorization, turn off both kinds of tipping, enable quick chip, and tag
					// the transaction "skipReceipt".
					TransactionBeginOptions options = new TransactionBeginOptions();
					options.setShowPromptInCardReader(true);
					options.setShowPromptInApp(true);
					options.setIsAuthCapture(false);
					options.setAmountBasedTipping(false);
					options.setQuickChipEnabled(true);
					options.setTippingOnReaderEnabled(false);
					options.setTag("skipReceipt");
					Log.d("WebViewJsInterface", "Transaction created and started successfully");

					currentTransaction.beginPayment(options);
				} else {
					// On creation failure, progress is hidden and the error text is shown in
					// paypal_response; no payment begins.
					String errorMessage = error.toString();
					hideProgress();
					changeText("paypal_response", errorMessage);
					Log.d("Test Trans Failed", error.getCode());
					Log.d("Test Trans Failed", error.getDebugId());
					Log.d("Test Trans Failed", errorMessage);

				}
			}
		});
	}

}
