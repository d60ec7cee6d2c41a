/*
 * Builds the connection error screen: a reader details block with image, id and name, plus a row
 * of Cancel and Try Again buttons. The presenter fills the details through the setters and
 * receives the two clicks through cancelClicked and retryConnection. The constructor stores the
 * presenter before inflating, so the view is wired up as soon as it exists.
 */
package com.paypal.paypalretailsdk.ui.errors.connectafterscan;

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

public class ScanConnectErrorView extends FrameLayout implements ScanConnectErrorContract.View {
    public ScanConnectErrorContract.Presenter mPresenter;
    public Context mContext;
    public FrameLayout mContainerFrameLayout;

    public LinearLayout mButtonsContainer;
    public LinearLayout mInteractionContainerLayout;
    public LinearLayout mCardReaderDetailsLayout;

    public TextView mCardReaderId;
    public TextView mCardReaderName;
    public ImageView mCardReaderImage;

    public Button mCancel;
    public Button mConnectAgain;

    public ScanConnectErrorView(Context context, ScanConnectErrorPresenter presenter) {
        super(context);
        mContext = context;
        setPresenter(presenter);
        initLayout();
    }


    private void initLayout() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);

        // Inflating with a null parent means the root's layout_ attributes are not applied before
        // addView attaches it to this FrameLayout.
        mContainerFrameLayout = (FrameLayout) layoutInflater.inflate(R.layout.layout_scan_connect_error, null);

        // Each findViewById depends on the ids being in the inflated layout; a missing id leaves a
        // null field, and the setters or listeners then fail.
        mCardReaderDetailsLayout = mContainerFrameLayout.findViewById(R.id.card_reader_details);
        mCardReaderImage = mCardReaderDetailsLayout.findViewById(R.id.image_card_reader);
        mCardReaderId = mCardReaderDetailsLayout.findViewById(R.id.card_reader_id);
        mCardReaderName = mCardReaderDetailsLayout.findViewById(R.id.card_reader_name);

        mInteractionContainerLayout = mContainerFrameLayout.findViewById(R.id.container_interaction);

        // The order matters. initButtons needs mInteractionContainerLayout already found, and
        // addClickListeners needs the buttons that initButtons creates.
        initButtons(layoutInflater);
        addView(mContainerFrameLayout);
        addClickListeners();
    }

    private void initButtons(LayoutInflater layoutInflater) {
        mButtonsContainer = (LinearLayout) layoutInflater.inflate(R.layout.layout_buttons_primary_n_tertiary, null);
        // The shared button layout is reused here: the secondary button becomes Cancel and the
        // primary becomes Try Again, with both labels replaced below.
        mCancel = mButtonsContainer.findViewById(R.id.button_secondary);
        mConnectAgain = mButtonsContainer.findViewById(R.id.button_primary);
        mInteractionContainerLayout.addView(mButtonsContainer);
        mCancel.setText(R.string.sdk_cancel);
        mConnectAgain.setText(R.string.sdk_try_again);

    }

    /**
     * Each listener reads mPresenter when clicked, so a later setPresenter call changes where the
     * clicks go.
     */
    private void addClickListeners() {
        mCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.cancelClicked();
            }
        });

        mConnectAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.retryConnection();
            }
        });
    }

    @Override
    public void setPresenter(ScanConnectErrorContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * The text and image setters work only after the constructor's initLayout; the presenter calls
     * them from onCreateView.
     */
    @Override
    public void setCardReaderId(String cardReaderId) {
        mCardReaderId.setText(cardReaderId);
    }

    @Override
    public void setCardReaderName(String cardReaderName) {
        mCardReaderName.setText(cardReaderName);
    }

    @Override
    public void setCardReaderImage(Drawable cardReaderImage) {
        mCardReaderImage.setImageDrawable(cardReaderImage);
    }
}
