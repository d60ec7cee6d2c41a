/*
 * Shows one member's details from Realm, looked up by the memberID intent extra: expiry date,
 * name, age, free-text info, a photo, and a blurred background image. Glide loads both images with
 * disk caching, a spinning placeholder and an error drawable. Refresh and search are hidden, the
 * QR button shows only when siteURL contains "raceentry", and back finishes the screen. The Realm
 * instance opened at construction keeps the Member readable until onDestroy closes it.
 */
package com.sysatia.refoundation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import com.re_check_in_app_2.R;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.Glide;
import jp.wasabeef.glide.transformations.BlurTransformation;

import app.participant.sync.Member;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MemberInfoActivity extends AppCompatActivity {
    public Button backButton, qrScanButton, refreshButton;
    public TextView expirationView, nameView, ageView, infoView, titleView;
    public int memberId;
    public Member member;
    public SearchView searchView;
    public ImageView photoView, backgroundView;
    /**
     * Replaced by the extra in onCreate, so it can become null when the extra is absent; the load
     * below checks for that.
     */
    public String backgroundImgUrl = "";
    public String photoUrl = "";
    public RequestOptions photoRequest;
    public RequestOptions backgroundRequest;
    public Realm realm = Realm.getDefaultInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_info);

        expirationView = findViewById(R.id.member_expiration);
        nameView = findViewById(R.id.member_name);
        ageView = findViewById(R.id.member_age);
        infoView = findViewById(R.id.member_info);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back_btn);
        qrScanButton = findViewById(R.id.qrscanning_btn);
        refreshButton = findViewById(R.id.refresh_btn);
        searchView = findViewById(R.id.search_view);
        backgroundView = findViewById(R.id.background);
        photoView = findViewById(R.id.member_photo);

        Intent intent = getIntent();
        // A missing memberID reads as 0, and the lookup then finds whichever member has ID 0, if
        // any.
        memberId = intent.getExtras().getInt("memberID");
        backgroundImgUrl = intent.getExtras().getString("backgroundImgUrl");

        // Animated spinner started here so it turns while Glide loads the photo.
        CircularProgressDrawable photoProgress = new CircularProgressDrawable(this);
        photoProgress.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.colorAccent));
        photoProgress.setCenterRadius(30f);
        photoProgress.setStrokeWidth(5f);
        photoProgress.start();

        // DiskCacheStrategy.ALL caches both the source and the decoded result; a failed load shows
        // the default user photo.
        photoRequest = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(photoProgress)
                .error(R.drawable.user_default_photo);

        CircularProgressDrawable backgroundProgress = new CircularProgressDrawable(this);
        backgroundProgress.setColorSchemeColors(ContextCompat.getColor(this, R.color.colorPrimary), ContextCompat.getColor(this, R.color.colorPrimaryDark), ContextCompat.getColor(this, R.color.colorAccent));
        backgroundProgress.setCenterRadius(30f);
        backgroundProgress.setStrokeWidth(5f);
        backgroundProgress.start();

        // bitmapTransform is static, so it starts from fresh options
        backgroundRequest = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new BlurTransformation(25,3))
                .placeholder(backgroundProgress)
                .error(R.drawable.background_blured);


        // findFirst returns null when no member matches, and the field reads below then throw.
        member = realm.where(Member.class).equalTo("memberID", memberId).findFirst();

        photoUrl = member.getMemberPhoto();

        titleView.setText("Info");
        // Seconds are turned into milliseconds with a long literal, because 1,700,000,000 × 1000
        // would overflow int arithmetic. The date is formatted month-day-year in the device time
        // zone.
        expirationView.setText("Expires on "+new SimpleDateFormat("MM-dd-yyyy").format(new Date(member.getExpirationDate()*1000L)));
        nameView.setText("Name: " + member.getMemberName());
        ageView.setText("Age: " + member.getMemberAge());
        // Any occurrence of "null" in the info text blanks the whole field, including text that
        // merely contains that word.
        infoView.setText("Info: \n" + (member.getMemberInfo().contains("null") ? "" : member.getMemberInfo()));

        if (backgroundImgUrl !=null && !backgroundImgUrl.isEmpty()) {
            // The extra holds only a key, which is appended to a fixed storage host before loading
            // with the blur options.
            Glide.with(getApplicationContext()).load("https://s3.us-west-2.amazonaws.com/" + backgroundImgUrl).apply(backgroundRequest).into(backgroundView);
        }

        if (photoUrl!=null && !photoUrl.isEmpty()) {
            Glide.with(getApplicationContext()).load(photoUrl).apply(photoRequest).into(photoView);
        }

        refreshButton.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);

        // The QR button stays visible only when siteURL contains "raceentry".
        if (!getApplicationContext().getString(R.string.siteURL).contains("raceentry")) qrScanButton.setVisibility(View.GONE);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed after super.onDestroy; the Member object cannot be read once this Realm is
        // closed.
        realm.close();
    }
}
