/*
 * Builds the connect-reader dialog as a custom FrameLayout. It inflates a dialog layout, hides its
 * title, adds a progress-with-label layout to the interaction container, and wires the X image to
 * cancel. The presenter is set before layout so that the click listener has it. The setters only
 * write into the inflated widgets, so initLayout must have run first, which the constructor
 * ensures.
 */
package com.paypal.paypalretailsdk.ui.connection.retryAfterScan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.paypalretailsdk.R;

public class ConnectRetryReaderView extends FrameLayout implements ConnectRetryReaderContract.View {
    public ImageView mCancelDialogImage, mCardReaderImage;
    public FrameLayout mContainerFrameLayout;
    public LinearLayout mInteractionContainerLayout;
    public LinearLayout mProgressWithDialog;
    public ConnectRetryReaderContract.Presenter mPresenter;
    public TextView mCardReaderId, mCardReaderName;
    public TextView mTitleView;
    public Context mContext;

    public ConnectRetryReaderView(Context context, ConnectRetryReaderContract.Presenter presenter) {
        super(context);
        mContext = context;
        setPresenter(presenter);
        initLayout();
    }

    /**
     * Clicking the X passes cancel to the presenter; ConnectRetryReaderPresenter reports it to its
     * callback and then finishes the activity.
     */
    private void initButtons() {

        mCancelDialogImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.dismissActivity(ConnectRetryReaderContract.Presenter.DismissMode.cancel);
            }
        });
    }

    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Inflated with a null parent, so the root's XML layout params are not applied; the root
        // is attached to this view at the end of initLayout.
        mContainerFrameLayout = (FrameLayout) inflater.inflate(R.layout.layout_dialog_connect_reader, null);

        mTitleView = (TextView) mContainerFrameLayout.findViewById(R.id.dialog_title);
        mCardReaderId = (TextView) mContainerFrameLayout.findViewById(R.id.device_id);
        mCardReaderName = (TextView) mContainerFrameLayout.findViewById(R.id.device_name);
        mCardReaderImage = (ImageView) mContainerFrameLayout.findViewById(R.id.image_reader);
        mCancelDialogImage = (ImageView) mContainerFrameLayout.findViewById(R.id.image_x);

        mInteractionContainerLayout = (LinearLayout) mContainerFrameLayout.findViewById(R.id.container_interaction);

        // The dialog title is hidden on this screen.
        mTitleView.setVisibility(GONE);

        initProgressView(inflater);
        initButtons();

        this.addView(mContainerFrameLayout);
    }

    /**
     * Must run after mInteractionContainerLayout is found, because the progress layout is appended
     * to it.
     */
    private void initProgressView(LayoutInflater inflater) {
        mProgressWithDialog = (LinearLayout) inflater.inflate(R.layout.layout_progress_with_label, null);
        mInteractionContainerLayout.addView(mProgressWithDialog);
    }

    @Override
    public void setCardReaderId(String cardReaderId) {
        mCardReaderId.setText(cardReaderId);
    }

    @Override
    public void setCardReaderImage(Drawable image) {
        mCardReaderImage.setImageDrawable(image);
    }

    @Override
    public void setCardReaderName(String cardReaderName) {
        mCardReaderName.setText(cardReaderName);
    }

    @Override
    public void setPresenter(ConnectRetryReaderContract.Presenter presenter) {
        mPresenter = presenter;
    }
}
