/*
 * Builds the connection-error screen in code. It inflates an error layout and finds the reader
 * details block (image, id and name) and the interaction container. Into the container it adds a
 * two-button row with Cancel and Try again, whose clicks go to the presenter. The reader details
 * start empty. The presenter fills them through setCardReaderId, setCardReaderName and
 * setCardReaderImage right after building the view.
 */
package com.paypal.paypalretailsdk.ui.errors.connect;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.paypal.paypalretailsdk.R;

public class ConnectErrorView extends FrameLayout implements ConnectErrorContract.View {

    public Context mContext;
    public LinearLayout mCardReaderDetailsLayout;
    public ImageView mCardReaderImage;
    public TextView mCardReaderId;
    public TextView mCardReaderName;
    public LinearLayout mButtonsContainer;
    public Button mCancel;
    public Button mConnectAgain;
    public FrameLayout mContainerFrameLayout;
    public LinearLayout mInteractionContainerLayout;

    public ConnectErrorContract.Presenter mPresenter;

    /**
     * The presenter is set before initLayout, so the click listeners added there always have a
     * target.
     */
    public ConnectErrorView(Context context, ConnectErrorPresenter presenter) {
        super(context);
        this.mContext = context;
        setPresenter(presenter);
        initLayout();
    }

    @Override
    public void setPresenter(ConnectErrorContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * The lookups must come before initButtons, which adds the button row to
     * mInteractionContainerLayout.
     */
    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mContainerFrameLayout = (FrameLayout) inflater.inflate(R.layout.layout_scan_connect_error, null);
        mCardReaderDetailsLayout = (LinearLayout) mContainerFrameLayout.findViewById(R.id.card_reader_details);
        // The reader widgets are searched only inside the details block, not the whole layout.
        mCardReaderImage = (ImageView) mCardReaderDetailsLayout.findViewById(R.id.image_card_reader);
        mCardReaderId = (TextView) mCardReaderDetailsLayout.findViewById(R.id.card_reader_id);
        mCardReaderName = (TextView) mCardReaderDetailsLayout.findViewById(R.id.card_reader_name);
        mInteractionContainerLayout = (LinearLayout) mContainerFrameLayout.findViewById(R.id.container_interaction);
        initButtons(inflater);
        addView(mContainerFrameLayout);
        addClickListeners();
    }

    private void initButtons(LayoutInflater inflater) {
        // Inflated with no parent, then attached to the interaction container below.
        mButtonsContainer = (LinearLayout) inflater.inflate(R.layout.layout_buttons_primary_n_tertiary, null);
        mCancel = (Button) mButtonsContainer.findViewById(R.id.button_secondary);
        // The primary button triggers the retry, and the secondary button cancels.
        mConnectAgain = (Button) mButtonsContainer.findViewById(R.id.button_primary);
        mInteractionContainerLayout.addView(mButtonsContainer);
        mCancel.setText(R.string.sdk_cancel);
        mConnectAgain.setText(R.string.sdk_try_again);
    }

    private void addClickListeners() {
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.cancelClicked();
            }
        });

        mConnectAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The presenter either closes the screen with a message when it has no stored
                // options, or switches to the connect-reader screen.
                mPresenter.tryConnectingAgain();
            }
        });
    }

    @Override
    public void setCardReaderId(String cardReaderId) {
        // Shows whatever the presenter read from DEVICE_NAME. A null value shows as empty text.
        mCardReaderId.setText(cardReaderId);
    }

    @Override
    public void setCardReaderName(String cardReaderName) {
        // Filled from the DEVICE_DESCRIPTION argument.
        mCardReaderName.setText(cardReaderName);
    }

    @Override
    public void setCardReaderImage(Drawable cardReaderImg) {
        // Receives the drawable that the activity resolved from DEV_IMAGE_ID. A null drawable
        // leaves the image empty.
        mCardReaderImage.setImageDrawable(cardReaderImg);
    }
}
