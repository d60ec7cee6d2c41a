/*
 * Runs a continuous camera scan for QR and Code 39 symbols and turns each decoded text into a
 * check-in for participants, tickets or members, depending on the mode passed in the launching
 * intent. barcodeCallback hands each new code to scanParticipants, scanTicket or scanMember. These
 * pause the camera, look the code up in Realm, update the local record and post the change to the
 * server with Volley. Every outcome ends in showResultDialog, whose status number picks colours,
 * text and sound. Its buttons, or the auto-scan timer, call resumeScanning to restart the camera
 * and clear lastScanned. Shared fields such as participant, ticket, bibNumber and
 * responseStatusCode carry state between these steps and the request callbacks.
 */
package com.sysatia.refoundation;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.re_check_in_app_2.R;

import app.handlers.ScannerCountDecrement;
import app.handlers.ScannerFlagToggleTransaction;
import app.handlers.ScannerPositionTransaction;
import app.handlers.ScannerToggleTransaction;
import app.handlers.TicketScanCallback;
import app.participant.sync.Member;
import app.participant.sync.Participant;
import app.participant.sync.RequestQueueSingleton;
import app.participant.sync.SyncDataParser;
import app.participant.sync.Ticket;
import app.participant.sync.User;

import io.realm.Case;
import io.realm.Realm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraScannerActivity extends AppCompatActivity {
    public DecoratedBarcodeView barcodeView;
    public FloatingActionButton torchButton;
    public FloatingActionButton autoScanButton;
    public View activityBar;
    /**
     * Set by scanMember to the Realm record for the scanned memberID; showResultDialog reads its
     * expiration date for the expired-membership message.
     */
    public Member member;
    /**
     * Starts as an empty Ticket, so code that reads it before any ticket scan, such as the refresh
     * button, has an object; scanTicket replaces it with the Realm record whose ticketHash
     * matched.
     */
    public Ticket ticket = new Ticket();
    /**
     * Last decoded text, which barcodeCallback uses to ignore repeats; resumeScanning clears it,
     * so a code can be scanned again once its result has been dismissed.
     */
    public String lastScanned;
    /**
     * Either loaded in onCreate from the participantID extra or replaced by scanParticipants; a
     * participant with a name must be loaded before a short code is accepted as a bib number.
     */
    public Participant participant = new Participant();
    /**
     * The dialog most recently built by showResultDialog; onResume checks it so the camera stays
     * paused while a result is on screen, and the auto-scan timer and uploadPhoto dismiss it.
     */
    public Dialog resultDialog;
    /**
     * Launch mode from the intent: Participants, Orders or Membership choose the scan handler, and
     * the mode also decides where the refresh button leads.
     */
    public String mode;
    /**
     * Holds 0 when the intent carried no eventID; the refresh button then takes the event from the
     * loaded participant or ticket instead.
     */
    public int eventId;
    public Context hostContext;
    /**
     * Status code of the latest Volley response, written in each request's parseNetworkResponse
     * override and read in its ParseError branch; it stays 0 until some response has been parsed.
     */
    public int responseStatusCode = 0;
    /**
     * The bib parsed by checkBibNumber, kept between the check request and the later overwrite
     * answer, where assignBibNumber and the BibNumber Yes button read it.
     */
    public int bibNumber = 0;
    /**
     * Looked up anew in each dialog; onActivityResult writes the captured photo into it, so a
     * dialog must have been built before a photo result arrives.
     */
    public ImageView photoView;
    /**
     * When true, each result dialog hides its proceed button and closes itself after 2500 ms.
     */
    public boolean autoScan = false;
    /**
     * Absolute path of the file created for the next photo; set by createImageFile and read in
     * onActivityResult.
     */
    public String photoPath = "";
    public File photoFile;
    public Boolean torchOn = false;
    /**
     * Compressed, Base64-encoded photo from the last capture; handleSeasonPass sets it to null,
     * and it stays null until a new photo arrives.
     */
    public String photoBase64;
    public RequestOptions photoRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_scanner);

        SearchView searchView = findViewById(R.id.search_view);
        Button scannerBtn = findViewById(R.id.qrscanning_btn);
        Button refreshBtn = findViewById(R.id.refresh_btn);
        TextView windowTitle = findViewById(R.id.title);
        torchButton = findViewById(R.id.torch_on_off_btn);
        autoScanButton = findViewById(R.id.auto_scan_btn);
        activityBar = findViewById(R.id.activity_bar);

        searchView.setVisibility(View.GONE);
        scannerBtn.setVisibility(View.GONE);
        activityBar.setVisibility(View.GONE);
        // Keeps the display from sleeping while this window is shown, so the viewfinder stays live
        // between scans.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        RequestOptions requestOptions = RequestOptions
                .diskCacheStrategyOf(DiskCacheStrategy.ALL);
        CircularProgressDrawable circularProgressDrawable = new CircularProgressDrawable(this);
        circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary),
                ContextCompat.getColor(this, R.color.colorPrimaryDark),
                ContextCompat.getColor(this, R.color.colorAccent));
        circularProgressDrawable.setCenterRadius(30.0f);
        circularProgressDrawable.setStrokeWidth(5.0f);
        circularProgressDrawable.start();
        // Glide options used for the season-pass photo: every version is cached on disk, the
        // spinning progress drawable shows while loading, and the photo_error drawable shows if
        // loading fails.
        photoRequest = requestOptions.placeholder(circularProgressDrawable).error(R.drawable.photo_error);
        Intent intent = getIntent();
        mode = intent.getExtras().getString("mode");
        eventId = intent.getExtras().getInt("eventID");
        int participantId = intent.getExtras().getInt("participantID");
        // An ID of 0, which is also what getInt returns when the extra is absent, skips the lookup
        // and keeps the empty Participant.
        if (participantId != 0) {
            try (Realm realm = Realm.getDefaultInstance()) {
                participant = realm.where(Participant.class)
                        .equalTo("participantID", participantId)
                        .findFirst();
            } catch (Exception ex) {
                Log.d("Camera", "onCreate Participant failed with error: " + ex.toString());
            }
        } else {
            Log.d("Camera", "onCreate Participant ID is empty");
        }
        Log.d("Camera", "onCreate eventID: " + eventId);
        barcodeView = findViewById(R.id.barcode_scanner);
        // Kept for the toast in barcodeCallback, whose anonymous class has its own this.
        hostContext = this;
        // Only QR and Code 39 symbols are decoded; other barcode types in view are ignored.
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE,
                BarcodeFormat.CODE_39);

        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        barcodeView.setStatusText("Place a QR Code inside the viewfinder rectangle to scan.");
        barcodeView.getViewFinder();
        barcodeView.initializeFromIntent(getIntent());
        // Registers barcodeCallback for every decode; frames only arrive after resumeScanning
        // calls resume(), here, in onResume or in the permission callback.
        barcodeView.decodeContinuous(barcodeCallback);
        Log.d("Camera", "onCreate mode: " + mode);
        // A null mode would throw here, because switching on a null String throws
        // NullPointerException; modes other than Participants and Orders hide the refresh button.
        switch (mode) {
            case "Participants":
                Log.d("Camera", "onCreate mode member");
                refreshBtn.setText("\uf007");
                break;
            case "Orders":
                Log.d("Camera", "onCreate mode ticket");
                refreshBtn.setText("\uf3ff");
                refreshBtn.setTextSize(25);
                break;
            default:
                refreshBtn.setVisibility(View.GONE);
        }

        windowTitle.setText("QR Scanner");

        Button backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Jumps back to the list for the current mode, reusing an existing list activity through
        // CLEAR_TOP and SINGLE_TOP; when eventId is 0, the event comes from the participant or
        // ticket loaded so far. Orders also finishes this activity, and any other mode only
        // finishes it.
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Camera", "onClick mode: " + mode);
                Log.d("Camera", "onClick eventID: " + participant.getEventYearId() + " " + eventId);
                Intent intent;
                switch (mode) {
                    case "BibNumber":
                    case "Participants":
                        intent = new Intent(v.getContext(), ParticipantsListActivity.class);
                        if (eventId == 0) {
                            Log.d("Camera", "onClick using member");
                            intent.putExtra("eventID", participant.getEventYearId());
                        } else {
                            Log.d("Camera", "onClick using eventID");
                            intent.putExtra("eventID", eventId);
                        }
                        break;
                    case "Orders":
                        intent = new Intent(v.getContext(), OrdersListActivity.class);
                        if (eventId == 0) {
                            Log.d("Camera", "onClick using ticket");
                            intent.putExtra("eventID", ticket.getEventYearId());
                        } else {
                            Log.d("Camera", "onClick using eventID");
                            intent.putExtra("eventID", eventId);
                        }
                        finish();
                        break;
                    default:
                        finish();
                        return;

                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                v.getContext().startActivity(intent);
            }
        });

        // torchOn mirrors the flash state, because the view is only told on or off; the button
        // tint shows which state is active.
        torchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (barcodeView == null) {
                    return;
                }

                if(!torchOn) {
                    torchOn = !torchOn;
                    barcodeView.setTorchOn();
                    torchButton.setBackgroundTintList(getBaseContext().getColorStateList(R.color.barText));
                } else {
                    torchOn = !torchOn;
                    barcodeView.setTorchOff();
                    torchButton.setBackgroundTintList(getBaseContext().getColorStateList(R.color.sdk_dark_gray));
                }
            }
        });

        // While autoScan is on, showResultDialog hides the proceed button and closes each result
        // after 2500 ms, so scanning continues without a tap.
        autoScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoScan) {
                    autoScanButton.setBackgroundTintList(getBaseContext().getColorStateList(R.color.sdk_dark_gray));
                    autoScan = false;
                } else {
                    autoScanButton.setBackgroundTintList(getBaseContext().getColorStateList(R.color.barText));
                    autoScan = true;
                }
            }
        });

        // Scanning starts here only when the camera permission is already held; otherwise
        // onRequestPermissionsResult starts it on grant. When a rationale should be shown, a short
        // notice precedes the request. Request code 100 is also used for the photo capture, but that result
        // arrives in onActivityResult, so the two do not mix.
        try {
            int cameraPermission = ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                /*
                 * Request permission
                 */
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            100);
                } else {
                    Toast.makeText(this, "Camera access is needed to scan codes.", Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            100);
                }
            } else {
                /*
                 * Permission has already been granted
                 * Resume scanning
                 */
                resumeScanning();
            }
        } catch (Exception ex) {
            Log.e("Camera", ex.getMessage());
        }
    }
    /**
     * Restarts camera decoding and clears lastScanned, so the code just handled can be scanned
     * again after its result. resume() needs the camera permission, which is why several callers
     * catch SecurityException around this call.
     */
    public void resumeScanning() {
        barcodeView.resume();
        lastScanned = "";
    }
    /**
     * Asks a camera app to write a full-size photo into a new file in app storage through a
     * FileProvider URI. The authority packageName plus ".provider" must match a provider declared
     * for the app, or getUriForFile throws. Nothing happens when no app handles
     * ACTION_IMAGE_CAPTURE or the file cannot be created.
     */
    public final void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {

                Uri photoURI = FileProvider.getUriForFile(this,
                        getPackageName()+".provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The result returns to onActivityResult with request code 100, where photoPath,
                // set by createImageFile, locates the image.
                startActivityForResult(takePictureIntent, 100);
            }
        }
    }
    /**
     * Creates an empty, uniquely named .jpg in the app's internal files directory and records its
     * absolute path in photoPath for onActivityResult. createTempFile inserts random digits after
     * the prefix, so names look like IMG_<yyyyMMdd_HHmmss>_<digits>.jpg, and two photos taken in
     * the same second still differ.
     */
    public final File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        String imageFileName = "IMG_" + timeStamp + "_";
        File storageDir = getFilesDir();
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        photoPath = image.getAbsolutePath();
        return image;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if(resultCode == RESULT_OK) {
                //display your image
                photoView.setImageURI(Uri.parse(photoPath));
                // photoPath is a plain file path, so parsing it as a Uri and back yields the same
                // string for File and ExifInterface.
                String filePath = Uri.parse(photoPath).toString();
                photoFile = new File(filePath);
                FileInputStream inputStream = null;
                try {
                    inputStream = new FileInputStream(photoFile);
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                Bitmap selectedImage = null;
                // The whole image is decoded into memory, and the stream is closed right after.
                selectedImage = BitmapFactory.decodeStream(inputStream);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                try {
                    ExifInterface ei = new ExifInterface(filePath);
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    Log.d("Camera", "encodeImage reported rotation: " + orientation);
                    // EXIF records how the stored image must be turned to display upright; the
                    // matching clockwise rotation is applied to the pixels, so the uploaded JPEG
                    // no longer depends on that tag.
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            Log.d("Camera","encodeImage: rotate 90");
                            selectedImage = rotateBitmap(selectedImage, 90);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            Log.d("Camera","encodeImage: rotate 180");
                            selectedImage = rotateBitmap(selectedImage, 180);
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            Log.d("Camera","encodeImage: rotate 270");
                            selectedImage = rotateBitmap(selectedImage, 270);
                            break;
                        case ExifInterface.ORIENTATION_NORMAL:
                            Log.d("Camera","encodeImage: normal orientation");
                            break;
                        case ExifInterface.ORIENTATION_UNDEFINED:
                            Log.d("Camera","encodeImage: rotation undefined");
                            // falls through
                        default:
                            // Without a known rotation, turn landscape images upright
                            if (selectedImage.getHeight() < selectedImage.getWidth()) {
                                selectedImage = rotateBitmap(selectedImage, 90);
                            }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Quality 10 on JPEG's 0 to 100 scale trades image detail for a small request
                // body.
                selectedImage.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream);

                byte[] imageBytes = byteArrayOutputStream.toByteArray();
                // Base64.DEFAULT wraps the output with line breaks, and the string goes into the
                // JSON body in that form.
                photoBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "You cancelled the operation", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Returns a new bitmap turned clockwise by degree, with filtering for smoother edges, and
     * recycles source. Callers must stop using the bitmap they passed in, which is why the callers
     * above reassign selectedImage. A 90 degree turn swaps width and height.
     */
    public final Bitmap rotateBitmap(Bitmap source, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }
    /**
     * Plays the short sound for a result: CheckIn, CheckOut or NotFound each pick a raw resource.
     * The player that plays releases itself on completion, and the first, unused player is
     * released once a resource player has replaced it.
     */
    public final void playSound(String status) {
        MediaPlayer mp = new MediaPlayer();
        MediaPlayer idle = mp;
        switch (status) {
            case "CheckIn":
                mp = MediaPlayer.create(this, R.raw.check_in);
                break;
            case "CheckOut":
                mp = MediaPlayer.create(this, R.raw.check_out);
                break;
            case "NotFound":
                mp = MediaPlayer.create(this, R.raw.invalid);
                break;
        }
        if (mp != idle) {
            idle.release();
        }
        mp.setVolume(10,10);
        mp.setOnCompletionListener(MediaPlayer::release);
        mp.start();
    }

    /**
     * Builds and shows a full-screen result dialog. status picks colours, text and sound: 0
     * checked in, 1 checked out or expired, 2 not found or used, 3 bib assigned, 4 no participant
     * yet, 6 ticket already used, 7 season pass with photo, 8 a yes/no overwrite question, 9
     * connection error, 10 no scans left, and 5 or any other number an invalid code. mode decides
     * what the buttons do, and id is the record the name button opens.
     */
    public void showResultDialog(String content, int id, int status, String mode) {
        resultDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        resultDialog.requestWindowFeature(1);
        // The dialog cannot be cancelled with Back, so one of its buttons or the auto-scan timer
        // must dismiss it and restart the camera.
        resultDialog.setCancelable(false);
        int dialogLayout;
        // Only SeasonPass uses the layout with a photo area; every other mode gets the plain
        // dialog.
        switch (mode) {
            case "SeasonPass":
                dialogLayout = R.layout.dialog_camera_with_photo;
                break;
            default:
                dialogLayout = R.layout.dialog_camera;
                break;
        }

        resultDialog.setContentView(dialogLayout);
        View dialogBackground = resultDialog.findViewById(R.id.dialog_background);
        TextView dialogMessage = resultDialog.findViewById(R.id.text_dialog);
        Button dialogNameBtn = resultDialog.findViewById(R.id.dialog_name_btn);
        Button dialogProceedBtn = resultDialog.findViewById(R.id.dialog_proceed_btn);
        photoView = resultDialog.findViewById(R.id.dialog_photo_view);

        CharSequence item;
        switch (status) {
            case 0:
                dialogNameBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogNameBtn.setText(content);
                switch (mode) {
                    case "ParticipantWithQuestions":
                        // The participant's answers follow an HTML heading and are rendered
                        // together with Html.fromHtml in compact mode.
                        dialogMessage.setText(Html.fromHtml("<p><b>Checked In:</b></p><br>" + participant.getAnswers(), Html.FROM_HTML_MODE_COMPACT));
                        break;
                    case "Ticket":
                        dialogMessage.setText(ticket.getTicketInformation());
                        break;
                    default:
                        dialogMessage.setText("Checked In Successful");
                        break;
                }
                playSound("CheckIn");
                break;
            case 1:
                dialogNameBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.yellowDialog));
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.yellowDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCEA9707"));
                dialogNameBtn.setText(content);
                switch (mode) {
                    case "Participant":
                        item = "Checked Out";
                        break;
                    case "ParticipantWithQuestions":
                        item = Html.fromHtml("<p><b>Checked Out:</b></p><br>" + participant.getAnswers(), Html.FROM_HTML_MODE_COMPACT);
                        break;
                    case "Membership":
                        // Expiration dates are Unix seconds; multiplying by 1000L gives the
                        // milliseconds Date expects, computed as a long so large values cannot
                        // overflow an int. For example, 86400 becomes 86400000 ms.
                        item = "Membership has expired on " + new SimpleDateFormat("MM-dd-yyyy").format(new Date(member.getExpirationDate() * 1000L));
                        break;
                    case "Ticket":
                        item = ticket.getTicketInformation();
                        break;
                    default:
                        item = "Checked Out";
                }
                dialogMessage.setText(item);
                playSound("CheckOut");
                break;
            case 2:
                dialogNameBtn.setVisibility(View.GONE);
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogMessage.setText("QR-code is not found or previously used.");
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                playSound("NotFound");
                break;
            case 3:
                dialogNameBtn.setText(participant.getName());
                dialogNameBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogMessage.setText(content);
                playSound("CheckIn");
                break;
            case 4:
                dialogNameBtn.setVisibility(View.GONE);
                dialogMessage.setText("Scan a member first.");
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                playSound("NotFound");
                break;
            // Status 5 and any number without its own case, such as 11 or -1, show the
            // invalid-code message; where default sits among the cases does not change which case
            // matches.
            case 5:
            default:
                dialogNameBtn.setVisibility(View.GONE);
                dialogMessage.setText("Invalid QR code");
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                playSound("NotFound");
                break;
            case 6:
                dialogNameBtn.setVisibility(View.GONE);
                dialogMessage.setText("Ticket is previously used!");
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                playSound("NotFound");
                break;
            case 7:
                dialogNameBtn.setText(content);
                dialogNameBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogMessage.setText("Checked In Successful");
                // The placeholder stays, and tapping it opens the camera, unless the ticket has a
                // photo URL longer than six characters. In that case Glide loads the photo from
                // siteURL with the stored user's token appended, and the view is disabled, so a
                // tap no longer starts a new photo.
                photoView.setImageResource(R.drawable.photo_placeholder);
                if (ticket.getPhotoUrl().length() > 6) {
                    try (Realm realm = Realm.getDefaultInstance()) {
                        Glide.with(this)
                                .load(getString(R.string.siteURL) + ticket.getPhotoUrl() + "&token=" + realm.where(User.class)
                                        .findFirst()
                                        .getToken())
                                .apply(photoRequest)
                                .into(photoView);
                    } catch (Exception ex) {
                    }
                    photoView.setEnabled(false);
                }
                playSound("CheckIn");
                break;
            case 8:
                dialogMessage.setText(content);
                dialogNameBtn.setText("No");
                dialogNameBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.greenDialog));
                dialogProceedBtn.setText("Yes");
                dialogBackground.setBackgroundColor(Color.parseColor("#CCEA9707"));
                playSound("CheckOut");
                break;
            case 9:
                dialogNameBtn.setVisibility(View.GONE);
                dialogMessage.setText("Connection error. \nPlease check your Internet and try again.");
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                lastScanned = "";
                playSound("NotFound");
                break;
            case 10:
                dialogNameBtn.setVisibility(View.GONE);
                dialogMessage.setText("QR code limit. \nNo remaining scans left.");
                dialogProceedBtn.setBackgroundTintList(getBaseContext().getColorStateList(R.color.redDialog));
                dialogBackground.setBackgroundColor(Color.parseColor("#CCff2e2e"));
                lastScanned = "";
                playSound("NotFound");
                break;
        }

        // Dismisses the dialog and opens the detail screen for id by mode: participant, order or
        // member. The camera stays paused, and onResume restarts it on return because no dialog is
        // showing then. For BibNumber, where this button reads No, and for any other mode, it only
        // restarts scanning.
        dialogNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resultDialog.dismiss();
                Intent dialogIntent;
                switch (mode) {
                    case "Participant":
                        dialogIntent = new Intent(v.getContext(), ParticipantInfoActivity.class);
                        dialogIntent.putExtra("participantID", id);
                        break;
                    case "ParticipantWithQuestions":
                        dialogIntent = new Intent(v.getContext(), ParticipantInfoActivity.class);
                        dialogIntent.putExtra("participantID", id);
                        break;
                    case "Ticket":
                        dialogIntent = new Intent(v.getContext(), OrderInfoActivity.class);
                        dialogIntent.putExtra("orderID", id);
                        break;
                    case "SeasonPass":
                        dialogIntent = new Intent(v.getContext(), OrderInfoActivity.class);
                        dialogIntent.putExtra("orderID", id);
                        break;
                    case "Membership":
                        dialogIntent = new Intent(v.getContext(), MemberInfoActivity.class);
                        dialogIntent.putExtra("memberID", id);
                        break;
                    case "BibNumber":
                        resultDialog.dismiss();
                        try {
                            resumeScanning();
                        } catch (SecurityException ex) {
                        }
                        return;
                    default:
                        Log.d("Camera", "onClick mode: " + mode);
                        try {
                            resumeScanning();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return;
                }

                v.getContext().startActivity(dialogIntent);
            }
        });
        // In BibNumber mode this is the Yes of an overwrite question: the bib and check-in are
        // written locally, then sent with updateBib and updateCheckIn before the shared dismiss
        // and restart. SeasonPass returns early because uploadPhoto closes the dialog itself once
        // the server answers.
        dialogProceedBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mode) {
                    case "BibNumber":
                        try(Realm realm = Realm.getDefaultInstance()) {
                            realm.executeTransaction(realm1 -> {
                                participant.setBibNumber(bibNumber);
                                participant.setCheckedIn(1);
                            });
                        }
                        participant.updateBib(v.getContext(), bibNumber);
                        participant.updateCheckIn(v.getContext());
                        break;
                    case "SeasonPass":
                        // A stored photo URL longer than six characters skips the upload and only
                        // closes the dialog; otherwise the photo taken in this dialog is uploaded.
                        if (ticket.getPhotoUrl().length() > 6) {
                            resultDialog.dismiss();
                            try {
                                resumeScanning();
                                Log.d("Camera", "onClick: attempting to resume scanning");
                            } catch (SecurityException ex) {
                                Log.d("Camera", "onRequestPermissionsResult: " + ex.toString());
                            }
                        } else {
                            uploadPhoto();
                        }
                        return;
                }
                resultDialog.dismiss();
                try {
                    resumeScanning();
                } catch (SecurityException ex) {
                }
            }
        });
        // In the season-pass dialog, tapping the photo area starts takePhoto, whose result fills
        // photoView and photoBase64.
        if(mode == "SeasonPass") {
            photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCamera(CameraScannerActivity.this);
                }
            });
        }
        // In auto-scan mode the result closes itself after 2500 ms and restarts the camera. The
        // dismiss listener removes the pending runnable, so a dialog closed earlier by a button
        // cannot trigger a second restart, and the isShowing check guards the same case.
        if (autoScan) {
            dialogProceedBtn.setVisibility(View.GONE);
            Handler handler = new Handler();
            Runnable dismiss = new Runnable() {
                @Override
                public void run() {
                    if (resultDialog.isShowing()) {
                        resultDialog.dismiss();
                        try {
                            resumeScanning();
                            Log.d("Camera", "onClick: attempting to resume scanning");
                        } catch (SecurityException ex) {
                            Log.d("Camera", "onRequestPermissionsResult: " + ex.toString());
                        }
                    }
                }};
            resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    handler.removeCallbacks(dismiss);
                }
            });
            handler.postDelayed(dismiss,2500);
        }
        resultDialog.show();
    }
    /**
     * Posts the ticket's locally updated scan state to /ticket/scan-ticket. No success listener is
     * given, so every dialog comes from the error listener below, which maps each kind of failure
     * or status code to a result. Connection failures fall back to the check-in state already
     * written by the processTicketType methods.
     */
    public void updateTicketStatus(Context cxt) {
        Realm realm = Realm.getDefaultInstance();
        Log.d("Camera", "updateTicketStatus: called");
        String URL = cxt.getString(R.string.siteURL)+"/ticket/scan-ticket";
        JSONObject jsonBody = new JSONObject();

        try {
            // A stored User must exist, because its token is read from the record findFirst
            // returns.
            jsonBody.put("token", realm.where(User.class).findFirst().getToken());
            jsonBody.put("event_year_id",eventId);
            jsonBody.put("ticket_id",ticket.getTicketId());
            jsonBody.put("check_in_status",ticket.getCheckedIn());
            jsonBody.put("last_scan_date",ticket.getScanDay());
            jsonBody.put("ticket_type",ticket.getScanType());
            jsonBody.put("ticket_is_valid",ticket.getValid());
            // The scan count is kept in uploadStatus and the Unix-seconds time of the last scan in
            // scanCount, and these two keys send exactly those values.
            jsonBody.put("ticket_number_of_scans",ticket.getUploadStatus());
            jsonBody.put("ticket_last_scan_timestamp",ticket.getScanCount());
        } catch (JSONException ex) {
        }
        realm.close();

        // Leave the token out of the log
        Object token = jsonBody.remove("token");
        Log.d("Camera", "jsonObject: " + jsonBody.toString());
        try {
            jsonBody.putOpt("token", token);
        } catch (JSONException ex) {
        }

        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A 404 shows the previously-used message (status 6); other client errors show not
                // found (status 2).
                if (error instanceof ClientError) {
                    Log.d("Camera", "onErrorResponse: Client Error");
                    int errorCode = error.networkResponse.statusCode;
                    if (errorCode != 404) {
                        showResultDialog("",0,2, "");
                    } else {
                        showResultDialog("",0,6, "");
                    }
                } else if (error instanceof ParseError) {
                    // A successful update arrives as a parse error; the status code tells the outcome
                    Log.d("sendUpdateStatus", "Update was successful");
                    Log.d("Camera", "onErrorResponse: Parse error: " + error.getMessage());
                    // 200 or 210 show a check-in and 211 a check-out, with View Order opening the
                    // ticket's order; any other code shows no dialog.
                    switch (responseStatusCode) {
                        case 200:
                        case 210:
                            showResultDialog("View Order",ticket.getOrderId(),0, "Ticket");
                            break;
                        case 211:
                            showResultDialog("View Order",ticket.getOrderId(),1, "Ticket");
                            break;
                    }
                } else if (error instanceof AuthFailureError) {
                    try {
                        User user = new User();
                        user.showTokenExpiredDialog(cxt);
                    } catch (Exception ex) {
                        Log.d("Force Logout", "onErrorResponse Ex: " + ex.toString());
                    }

                    Log.d("Camera", "onErrorResponse: Wrong credentials");
                    Toast.makeText(cxt,"Wrong credentials", Toast.LENGTH_SHORT).show();
                } else {
                    Log.d("sendUpdateStatus", "onErrorResponse: " + error.getLocalizedMessage());
                    // Other failures, such as no connection or a timeout, mark the ticket with
                    // syncStatus 0 and report the state already saved locally: checkedIn 1 shows a
                    // check-in, any other value a check-out.
                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction(realm1 -> {
                            ticket.setSyncStatus(0);
                        });
                    } catch (Exception ex) {
                        Log.d("sendUpdateStatus", "exception: " + ex.toString());
                    }
                    if (ticket.getCheckedIn() == 1) {
                        Log.d("Camera", "onErrorResponse: using offline check in");
                        showResultDialog("View Order",ticket.getOrderId(),0, "Ticket");
                    } else {
                        Log.d("Camera", "onErrorResponse: using offline check out");
                        showResultDialog("View Order",ticket.getOrderId(),1, "Ticket");
                    }
                }
            }

        }) {
            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // This runs before the error listener, so the ParseError branch sees this
                // response's status code. The field is shared with the other requests of this
                // activity, so the most recently parsed response wins.
                responseStatusCode = response.statusCode;
                Log.d("Camera", "parseNetworkResponse status code: " + responseStatusCode);
                return super.parseNetworkResponse(response);
            }
        };
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(cxt).getRequestQueue();
        // A 10000 ms timeout, zero retries and a backoff of 1 give a single 10 second attempt,
        // after which a TimeoutError takes the offline branch above.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(10000, 0, 1f));
        requestQueue.add(jsonOblect);
    }
    /**
     * Sends the Base64 photo for the current ticket, identified by its hash, to
     * /ticket/upload-photo. On success the returned tickets and orders are saved into Realm, and
     * the dialog closes and scanning restarts even if parsing throws JSONException. On failure a
     * toast appears and the dialog stays open for another try.
     */
    public void uploadPhoto() {
        SyncDataParser parser = new SyncDataParser();
        String URL = getString(R.string.siteURL)+"/ticket/upload-photo";
        Realm realm = Realm.getDefaultInstance();
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("token", realm.where(User.class).findFirst().getToken());
            jsonBody.put("event_year_id", ticket.getEventYearId());
            jsonBody.put("qrID", ticket.getTicketHash());
            jsonBody.put("photo_base64", photoBase64);
            Log.d("Photo Request", "jsonImage: " + photoBase64);

        } catch (JSONException e) {

        }
        realm.close();

        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, response -> {
            try {
                try (Realm realm1 = Realm.getDefaultInstance()) {
                    Ticket.parseTickets(response, realm1);
                    SyncDataParser.saveOrders(response, realm1);
                }
            } catch (JSONException ex) {
            } finally {
                Log.d("Photo Request", "photo was successfully updated");
                resultDialog.dismiss();
                try {
                    resumeScanning();
                } catch (SecurityException ex) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Photo Request", "sendPhoto onErrorResponse: " + error.toString());
                if (error instanceof NoConnectionError) {
                    Toast.makeText(CameraScannerActivity.this, "Please, check your internet connection.", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ParseError) {
                    Toast.makeText(CameraScannerActivity.this, "Error", Toast.LENGTH_SHORT).show();
                } else if (error instanceof AuthFailureError) {
                    try {
                        User user = new User();
                        user.showTokenExpiredDialog(CameraScannerActivity.this);
                    } catch (Exception ex) {

                    }
                    Toast.makeText(CameraScannerActivity.this,"Wrong credentials", Toast.LENGTH_SHORT).show();
                }
            }

        });
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(this).getRequestQueue();
        // One retry: with backoff 1, the timeout grows by 10000 x 1 for the second attempt, so the
        // two tries wait 10 and 20 seconds.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(10000,1,1f));

        requestQueue.add(jsonOblect);
    }
    /**
     * Posts the participant's current check-in state to /participant/auto-checkin while the
     * activity bar is shown. Outcomes are decided in the error listener: a timeout applies the
     * scan locally, parse errors carry the server's result in responseStatusCode, and client
     * errors map to used, limit or not-found dialogs.
     */
    public void updateParticipantStatus(Context context) {
        Log.d("Camera", "updateParticipantStatus: called");
        activityBar.setVisibility(View.VISIBLE);
        // This Realm is not closed in this method; the error listener below runs its offline
        // transactions on it.
        Realm realm = Realm.getDefaultInstance();
        String URL = context.getString(R.string.siteURL)+"/participant/auto-checkin";
        JSONObject jsonBody = new JSONObject();

        try {
            jsonBody.put("token", realm.where(User.class).findFirst().getToken());
            jsonBody.put("event_year_id",eventId);
            jsonBody.put("id",participant.getParticipantId());
            jsonBody.put("check_in_status", participant.getCheckedIn());
        } catch (JSONException ex) {
        }

        // A reply that parses as JSON only hides the activity bar.
        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                activityBar.setVisibility(View.GONE);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activityBar.setVisibility(View.GONE);
                Log.d("Camera", "updateParticipantStatus onErrorResponse: " + error.toString());
                if (error.networkResponse != null) {
                    Log.d("Camera", "updateParticipantStatus onErrorResponse: " + error.networkResponse.statusCode);
                }
                // After the 7 second timeout, the scan is applied offline. For scanType 1, the
                // scan is refused with status 10 once getScanRemaining reaches 0; otherwise
                // ScannerCountDecrement runs in a transaction and a check-in is shown.
                if (error instanceof TimeoutError) {
                    CameraScannerActivity cameraScannerActivity = CameraScannerActivity.this;
                    if (participant.getScanType() == 1) {
                        if (participant.getScanRemaining() <= 0) {
                            cameraScannerActivity.showResultDialog("", 0,10, "");
                            return;
                        }
                        realm.executeTransaction(new ScannerCountDecrement(cameraScannerActivity));
                        // Participants with answers get the ParticipantWithQuestions mode, so the
                        // dialog lists their answers under the heading.
                        if (participant.getAnswers().isEmpty()) {
                            cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "Participant");
                        } else {
                            cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "ParticipantWithQuestions");
                        }
                    } else {
                        // Other scan types toggle: a checked-in participant gets
                        // ScannerToggleTransaction and a check-out dialog, and anyone else gets
                        // ScannerFlagToggleTransaction and a check-in dialog.
                        if (participant.getCheckedIn() == 1) {
                            realm.executeTransaction(new ScannerToggleTransaction(cameraScannerActivity));
                            if (participant.getAnswers().isEmpty()) {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 1, "Participant");
                            } else {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 1, "ParticipantWithQuestions");
                            }
                        } else {
                            realm.executeTransaction(new ScannerFlagToggleTransaction(cameraScannerActivity));
                            if (participant.getAnswers().isEmpty()) {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "Participant");
                            } else {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "ParticipantWithQuestions");
                            }
                        }
                    }
                } else if (error instanceof ParseError) {
                    // A successful update arrives as a parse error; the status code tells the outcome
                    CameraScannerActivity cameraScannerActivity = CameraScannerActivity.this;
                    // 210 confirms a check-in: the local record is set to checked in, one
                    // remaining scan is used when getScanningType is 1, and status 0 is shown. 200
                    // and 211 set checkedIn to 0 and reach the check-out dialog below; any other
                    // code shows not found.
                    switch (responseStatusCode) {
                        case 200:
                        case 211:
                            realm.executeTransaction(realm1 -> {
                                participant.setCheckedIn(0);
                            });
                            break;
                        case 210:
                            realm.executeTransaction(realm1 -> {
                                participant.setCheckedIn(1);
                                if (participant.getScanningType() == 1) {
                                    participant.setScanRemaining(participant.getScanRemaining() - 1);
                                }
                            });
                            if (participant.getAnswers().isEmpty()) {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "Participant");
                            } else {
                                cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 0, "ParticipantWithQuestions");
                            }
                            return;
                        default:
                            cameraScannerActivity.showResultDialog("", 0,2, "");
                            return;
                    }
                    if (participant.getAnswers().isEmpty()) {
                        cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 1, "Participant");
                    } else {
                        cameraScannerActivity.showResultDialog(participant.getName(), participant.getParticipantId(), 1, "ParticipantWithQuestions");
                    }
                } else if (error instanceof AuthFailureError) {
                    try {
                        User user = new User();
                        user.showTokenExpiredDialog(context);
                    } catch (Exception ex) {

                    }
                    Toast.makeText(context,"Wrong credentials", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ClientError) {
                    // Client errors by code: 401 shows previously used (6), 470 shows no scans
                    // left (10), and every other code shows not found (2).
                    switch (error.networkResponse.statusCode) {
                        case 401:
                            showResultDialog("", 0,6, "");
                            break;
                        case 470:
                            showResultDialog("", 0,10, "");
                            break;
                        default:
                            showResultDialog("", 0,2, "");
                            break;
                    }
                } else {
                    // Any other failure, such as no connection, shows the connection error and
                    // marks the participant with syncStatus 0.
                    showResultDialog("", 0,9, "");
                    Log.d("sendUpdateStatus", "updateParticipantStatus onErrorResponse: general error");
                    try (Realm realm = Realm.getDefaultInstance()) {
                        realm.executeTransaction(realm1 -> {
                            participant.setSyncStatus(0);
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }) {
            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                responseStatusCode = response.statusCode;
                Log.d("Camera", "parseNetworkResponse status code: " + responseStatusCode);
                return super.parseNetworkResponse(response);
            }
        };
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(context).getRequestQueue();
        // 7000 ms, no retries and a backoff of 0 give one 7 second attempt, after which the
        // TimeoutError branch applies the scan offline.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 0f));
        requestQueue.add(jsonOblect);
    }

    /**
     * Static entry used by the season-pass photo click; it only forwards to takePhoto on the given
     * activity.
     */
    public static void openCamera(CameraScannerActivity mActivity) {
        mActivity.takePhoto();
    }
    /**
     * Clears any photo from an earlier scan, so uploadPhoto sends only one taken for this pass,
     * then shows status 7 with the ticket information as the name button label.
     */
    public void handleSeasonPass() {
        photoBase64 = null;
        showResultDialog(ticket.getTicketInformation(), ticket.getOrderId(), 7, "SeasonPass");
    }
    /**
     * Handles tickets that alternate between in and out on each scan: XOR with 1 turns 0 into 1
     * and 1 into 0. The scan count goes up by one and the current time is stored, then
     * updateTicketStatus reports the change; the dialog comes from that request's result.
     */
    public void processTicketType1() {
        Log.d("Camera", "processTicketType1: called");
        try (Realm realm = Realm.getDefaultInstance()){
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Log.d("Camera", "execute: called");
                    ticket.setCheckedIn(ticket.getCheckedIn() ^ 1);
                    ticket.setUploadStatus(ticket.getUploadStatus() + 1);
                    // Dividing by 1000 turns milliseconds into whole seconds; for example,
                    // 1700000000123 ms stores 1700000000.
                    ticket.setScanCount((int) (System.currentTimeMillis()/1000L));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateTicketStatus(this);
    }
    /**
     * Single-use tickets: a ticket whose valid flag is not 1 is refused with status 2. Otherwise
     * it is checked in and valid is set to 0 in the same transaction, so the next scan of the same
     * code is refused locally before any request.
     */
    public void processTicketType2() {
        if(ticket.getValid() != 1) {
            showResultDialog("",0,2, "");
        } else {
            try (Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        ticket.setCheckedIn(1);
                        ticket.setValid(0);
                        ticket.setUploadStatus(ticket.getUploadStatus() + 1);
                        ticket.setScanCount((int) (System.currentTimeMillis()/1000L));
                    }
                });
            }
            updateTicketStatus(this);
        }
    }
    /**
     * Tickets usable once per day: the day check below either refuses the scan or records today
     * before updateTicketStatus reports it.
     */
    public void processTicketType3() {
        Calendar getCalender = Calendar.getInstance(TimeZone.getDefault());
        // Today as yyyyMMdd, so a later day always gives a larger value: 5 March 2026 is 20260305.
        int currentDay = getCalender.get(Calendar.YEAR) * 10000 + (getCalender.get(Calendar.MONTH) + 1) * 100 + getCalender.get(Calendar.DAY_OF_MONTH);
        // A stored value at or above today's value refuses the scan, and 0 means the ticket was
        // never scanned. Otherwise today's value is stored, so a second scan the same day is
        // refused.
        if (ticket.getScanDay() >= currentDay && ticket.getScanDay() != 0){
            showResultDialog("",0,2, "");
        } else {
            try(Realm realm = Realm.getDefaultInstance()) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        ticket.setCheckedIn(1);
                        ticket.setScanDay(currentDay);
                        ticket.setUploadStatus(ticket.getUploadStatus() + 1);
                        ticket.setScanCount((int) (System.currentTimeMillis()/1000L));
                    }
                });
            }
            updateTicketStatus(this);
        }
    }
    /**
     * Pauses decoding, then looks the scanned text up as a ticketHash. Unknown hashes go to
     * searchTicket, whose TicketScanCallback continues the scan. Known tickets are dispatched on
     * getScanTypeValue: 1 toggles, 2 is single use, 3 once a day, 4 a season pass, and any other
     * value shows invalid (status 5).
     */
    private void scanTicket(String content) {
        barcodeView.pause();
        try (Realm realm = Realm.getDefaultInstance()) {
            if(realm.where(Ticket.class).equalTo("ticketHash", content).findAll().isEmpty()) {
                ticket.searchTicket(getApplicationContext(), eventId, content, realm,
                        new TicketScanCallback(this, realm, content));
            } else {
                // Assigning the Realm record to the ticket field lets the process methods and the
                // request listeners read and change the same object.
                ticket = realm.where(Ticket.class)
                        .equalTo("ticketHash", content, Case.SENSITIVE)
                        .findFirst();
                switch(ticket.getScanTypeValue()) {
                    case 1:
                        Log.d("Camera", "scanTicket: Type 1");
                        processTicketType1();
                        break;
                    case 2:
                        Log.d("Camera", "scanTicket: Type 2");
                        processTicketType2();
                        break;
                    case 3:
                        Log.d("Camera", "scanTicket: Type 3");
                        processTicketType3();
                        break;
                    case 4:
                        Log.d("Camera", "scanTicket: Type 4");
                        handleSeasonPass();
                        break;
                    default:
                        showResultDialog("",0,5, "");
                        break;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Trimmed text longer than six characters is taken as a participant qrID, and anything shorter
     * as a bib number for the participant scanned before. For example, a 10-character code is
     * looked up in Realm, or online through searchForParticipant when missing, then sent by
     * updateParticipantStatus, while "42" goes to checkBibNumber.
     */
    public final void scanParticipants(String content) {
        Log.d("Camera", "scanParticipants: called");
        barcodeView.pause();
        String scannedText = content.trim();
        if (scannedText.length() > 6) {
            try (Realm realm = Realm.getDefaultInstance()) {
                if(realm.where(Participant.class).equalTo("qrID", scannedText).findAll().isEmpty()) {
                    Log.d("Camera", "scanParticipants: no local entry");
                    // When searchForParticipant returns true, the record is read back from Realm,
                    // so it must have been stored there by then.
                    if (!participant.searchForParticipant(getApplicationContext(),eventId, scannedText)) {
                        Log.d("Camera", "scanParticipants: not found online");
                        showResultDialog("",0,2, "");
                    } else {
                        Log.d("Camera", "scanParticipants: found online");
                        participant = realm.where(Participant.class)
                                .equalTo("qrID", scannedText, Case.SENSITIVE)
                                .findFirst();
                        updateParticipantStatus(this);
                    }
                } else {
                    Log.d("Camera", "scanParticipants: local entry found");
                    participant = realm.where(Participant.class)
                            .equalTo("qrID", scannedText, Case.SENSITIVE)
                            .findFirst();
                    updateParticipantStatus(this);
                }
            } catch (Exception ex) {
            }
        } else {
            Log.d("Camera", "its a bib: " + scannedText.length());
            // A bib can only be assigned after a participant with a name has been loaded;
            // otherwise status 4 asks for a participant scan first.
            if(participant.getName() != null) {
                checkBibNumber(this, scannedText);
            } else {
                showResultDialog("", 0,4,"");
            }

        }
    }
    /**
     * The code must be the numeric memberID. A non-numeric scan throws in parseInt and is shown as
     * an invalid code. Unknown members are fetched with Member.requestRefresh before being read back.
     */
    public final void scanMember(String content) {
        Log.d("Camera", "scanMember: called");
        barcodeView.pause();
        String scannedText = content.trim();
        try (Realm realm = Realm.getDefaultInstance()) {
            if(realm.where(Member.class).equalTo("memberID", Integer.parseInt(scannedText)).findAll().isEmpty()) {
                if (!Member.requestRefresh(getApplicationContext(), eventId, scannedText)) {
                    showResultDialog("",0,2, "");
                } else {
                    member = realm.where(Member.class)
                            .equalTo("memberID", Integer.parseInt(scannedText))
                            .findFirst();
                    // Expiration is in Unix seconds and compared with the current second: an
                    // expiry equal to now already counts as expired and gives status 1 with the
                    // expiry message, and a later one gives status 0.
                    if (member.getExpirationDate() <= (System.currentTimeMillis() / 1000L)) {
                        showResultDialog(member.getMemberName(),member.getMemberId(),1,"Membership");
                    } else {
                        Log.d("Camera", "scanMember: member time stamp - " + member.getExpirationDate() + " current time stamp - " + (System.currentTimeMillis()/1000L));
                        showResultDialog(member.getMemberName(),member.getMemberId(),0,"Membership");
                    }
                }
            } else {
                member = realm.where(Member.class)
                        .equalTo("memberID", Integer.parseInt(scannedText))
                        .findFirst();
                if (member.getExpirationDate() <= (System.currentTimeMillis() / 1000L)) {
                    showResultDialog(member.getMemberName(),member.getMemberId(),1,"Membership");
                } else {
                    Log.d("Camera", "scanMember: member time stamp - " + member.getExpirationDate() + " current time stamp - " + (System.currentTimeMillis()/1000L));
                    showResultDialog(member.getMemberName(),member.getMemberId(),0,"Membership");
                }
            }
        } catch (Exception ex) {
            // Any exception in the lookup, not only a failed parseInt, ends in the invalid-code
            // dialog (status 5).
            Log.d("Camera", "Exception " + ex.getLocalizedMessage());
            showResultDialog("", 0,5, "");
        }
    }
    /**
     * Parses the scanned bib into the bibNumber field and asks /participant/check-bib whether it
     * is free for the current participant. A JSON reply carrying participant_name leads to an
     * overwrite question naming that holder, and parse errors carry the result in
     * responseStatusCode.
     */
    public void checkBibNumber(Context cxt, String bibNumber) {
        Realm realm = Realm.getDefaultInstance();
        activityBar.setVisibility(View.VISIBLE);
        try {
            // A non-numeric code such as "A1" closes the Realm, hides the activity bar and shows
            // the invalid-code dialog before any request is made.
            this.bibNumber = Integer.parseInt(bibNumber);
        } catch (Exception ex) {
            realm.close();
            activityBar.setVisibility(View.GONE);
            showResultDialog("", 0,5, "");
            return;
        }
        String URL = cxt.getString(R.string.siteURL)+"/participant/check-bib";
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put("token", realm.where(User.class).findFirst().getToken());
            jsonBody.put("event_year_id", eventId);
            jsonBody.put("id", participant.getParticipantId());
            jsonBody.put("bib_number", this.bibNumber);
        } catch (JSONException ex) {

        }
        realm.close();
        JsonObjectRequest jsonOblect = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                activityBar.setVisibility(View.GONE);
                try {
                    assignBibNumber(2,response.getString("participant_name"));
                } catch (JSONException e) {
                    showResultDialog("", 0,5, "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                activityBar.setVisibility(View.GONE);
                if (error instanceof TimeoutError) {
                    showResultDialog("", 0,9, "");
                } else if (error instanceof ParseError) {
                    // 210 assigns the bib at once, 211 asks whether to replace the participant's
                    // current bib, and any other code shows invalid.
                    switch (responseStatusCode) {
                        case 210:
                            assignBibNumber(0, "");
                            break;
                        case 211:
                            assignBibNumber(1, "");
                            break;
                        default:
                            showResultDialog("", 0,5, "");
                            break;
                    }
                } else if (error instanceof AuthFailureError) {
                    try {
                        User user = new User();
                        user.showTokenExpiredDialog(cxt);
                    } catch (Exception ex) {

                    }
                    Toast.makeText(cxt,"Wrong credentials", Toast.LENGTH_SHORT).show();
                } else if (error instanceof ClientError) {
                    showResultDialog("", 0,5, "");
                } else {
                    // Other failures, such as no connection, set syncStatus 0 on the participant.
                    try (Realm realm1 = Realm.getDefaultInstance()) {
                        realm1.executeTransaction(realm2 -> {
                            participant.setSyncStatus(0);
                        });
                    } catch (Exception ex) {
                    }
                }
            }
        }) {
            @Override
            public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                responseStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }
        };
        RequestQueue requestQueue = RequestQueueSingleton.getInstance(cxt).getRequestQueue();
        // A single 7 second attempt with no retry; after it, a TimeoutError shows the
        // connection-error dialog.
        jsonOblect.setRetryPolicy(new DefaultRetryPolicy(7000, 0, 1f));
        requestQueue.add(jsonOblect);
    }
    /**
     * Turns a check-bib outcome into the next step. 0 writes the bib now and shows status 3, while
     * 1 and 2 show a status 8 Yes/No question in BibNumber mode whose Yes button performs the same
     * writes. Other values do nothing.
     */
    public final void assignBibNumber(int status, String information) {
        switch (status) {
            case 1:
                showResultDialog("Do you want to overwrite " + participant.getName() + "' Bib number with " + bibNumber, participant.getParticipantId(),8, "BibNumber");
                break;
            case 0:
                // The bib and the check-in are written locally through ScannerPositionTransaction
                // first, and then the server is told.
                try(Realm realm =  Realm.getDefaultInstance()) {
                    realm.executeTransaction(new ScannerPositionTransaction(this, bibNumber));
                }
                participant.updateBib(this, bibNumber);
                participant.updateCheckIn(this);
                showResultDialog("Success!\nBib " + bibNumber + " was assign to " + participant.getName(), participant.getParticipantId(),3, "Participant");
                break;
            case 2:
                showResultDialog("Bib number: " + bibNumber + " is already assign to " + information + ". Do you want to overwrite?", participant.getParticipantId(),8, "BibNumber");
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a dialog is open the camera stays paused, and the dialog's buttons resume it.
        // Without the camera permission, starting the camera is left to the permission callback.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        if(resultDialog != null && resultDialog.isShowing()) return;
        resumeScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the camera whenever the activity leaves the foreground, for example when the photo
        // capture app or a detail screen opens; onResume restarts it unless a dialog is showing.
        barcodeView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        barcodeView.pause();
    }

    /**
     * Receives each decoded code while scanning runs. Text equal to lastScanned only shows a
     * toast, which keeps one code held in view from being handled twice. New text goes to the
     * handler for mode and becomes lastScanned, and decoding is paused until a dialog button, the
     * timer or onResume calls resumeScanning.
     */
    public BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            if(result.getText() != null && !result.getText().equals(lastScanned)) {
                switch(mode) {
                    case "Participants":
                        scanParticipants(result.getText());
                        break;
                    case "Orders":
                        scanTicket(result.getText());
                        break;
                    case "Membership":
                        scanMember(result.getText());
                        break;
                    case "Volunteers":
                        break;
                }
                lastScanned = result.getText();
                barcodeView.pause();
            } else {
                Toast.makeText(hostContext, "Previously scanned", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 100 answers the camera request from onCreate: on grant, scanning starts and storage
        // write access is requested with code 200 if it is missing. On denial a toast appears and
        // the activity finishes, since nothing can be scanned. Code 200 restarts scanning on
        // grant, and a denial there changes nothing.
        switch (requestCode) {
            case 100: {
                // An empty grantResults, which Android delivers when the request is interrupted,
                // is treated as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resumeScanning();
                    try {
                        int permissionWriteCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionWriteCheck != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    200);
                        }
                    } catch (SecurityException ex) {

                    }
                } else {
                    Toast.makeText(getApplicationContext(), " No permissions granted", Toast.LENGTH_SHORT)
                            .show();
                    finish();
                }
                break;
            }
            case 200: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    resumeScanning();
                }
                break;
            }
        }
    }
}
