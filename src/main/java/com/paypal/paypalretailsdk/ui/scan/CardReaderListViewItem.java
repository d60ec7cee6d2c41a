/*
 * A single row in the card reader list. It inflates one row layout, keeps references to its image,
 * text and spinner views, and lets callers set the reader's id, name and image or toggle its
 * connection state.
 */
package com.paypal.paypalretailsdk.ui.scan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paypal.paypalretailsdk.R;

public class CardReaderListViewItem extends LinearLayout {

    /**
     * Set once in the constructor; initLayout inflates through it, so it must be assigned before
     * initLayout runs.
     */
    public Context mContext;
    public ImageView mImageView;
    public TextView mCardReaderID;
    public TextView mCardReaderName;
    public ProgressBar mProgressSpinner;
    public View mContainerView;
    public TextView mCardReaderConnectingStatus;
    public TextView mCardReaderInUse;

    public CardReaderListViewItem(final Context context) {
        super(context);
        mContext = context;
        initLayout();
    }

    private void initLayout() {
        // Inflating with a null parent means the layout root's own layout params are not applied;
        // addView below wraps the inflated tree inside this LinearLayout.
        mContainerView = LayoutInflater.from(mContext).inflate(R.layout.layout_listitem_card_reader, null);
        mImageView = mContainerView.findViewById(R.id.image_card_reader);
        mCardReaderID = mContainerView.findViewById(R.id.card_reader_id);
        mCardReaderName = mContainerView.findViewById(R.id.card_reader_name);
        mProgressSpinner = mContainerView.findViewById(R.id.progress_spinner);
        mCardReaderConnectingStatus = mContainerView.findViewById(R.id.card_reader_connecting);
        mCardReaderInUse = mContainerView.findViewById(R.id.card_reader_in_use);
        addView(mContainerView);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the line takes no space in the row.
     */
    public void hideReaderInUseText() {
        mCardReaderInUse.setVisibility(GONE);
    }

    public void setCardReaderID(String id) {
        mCardReaderID.setText(id);
    }

    public void setCardReaderImage(Drawable drawable) {
        mImageView.setImageDrawable(drawable);
    }

    public void setCardReaderName(String name) {
        mCardReaderName.setText(name);
    }

    public void showConnectingStatusText() {
        mCardReaderConnectingStatus.setVisibility(VISIBLE);
        // Hiding the in-use line keeps it from showing at the same time as the connecting line
        // once a connection starts.
        hideReaderInUseText();
    }

    public void showReaderInUseText() {
        mCardReaderInUse.setVisibility(VISIBLE);
    }

    //false shows the image and true shows the progress spinner
    public void switchConnectionProgressBar(boolean show) {
        mImageView.setVisibility(show ? GONE : VISIBLE);
        mProgressSpinner.setVisibility(show ? VISIBLE : GONE);
    }
}
