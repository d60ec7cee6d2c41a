/*
 * Builds the scanner dialog. It inflates the dialog layout, backs a ListView with an ArrayAdapter
 * over an in-memory list of discovered readers, and forwards close, reader taps and refresh to the
 * presenter. The presenter pushes each discovery through onPaymentDeviceFound, which appends it,
 * refreshes the adapter and updates the title count. The inner adapter renders each reader as a
 * CardReaderListViewItem, tinting connected readers and asking the presenter for their images.
 */
package com.paypal.paypalretailsdk.ui.scan;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.paypal.paypalretailsdk.DiscoveredCardReader;
import com.paypal.paypalretailsdk.R;
import com.paypal.paypalretailsdk.RetailSDK;


import java.util.ArrayList;
import java.util.List;

public class ScanReadersView extends FrameLayout implements ScanReadersContract.View {
    public CardReaderListAdapter mCardReaderListAdapter;
    public ScanReadersContract.Presenter mPresenter;
    /**
     * The same list instance backs the adapter, so adding to it and calling notifyDataSetChanged
     * keeps the list in sync.
     */
    public ArrayList<DiscoveredCardReader> mCardReaders;
    public Context mContext;
    public FrameLayout mContainerFrameLayout;
    public ImageView mCancelDialogImage;
    public ImageView mRefreshImage;
    public ListView mCardReaderListView;
    public ProgressBar mProgressBar;
    public TextView mTitleView;

    public ArrayList<String> mStaticList;


    public ScanReadersView(Context context, ScanReadersPresenter presenter) {
        super(context);
        mContext = context;
        // The presenter is set before initLayout because the listeners and the adapter's getView
        // call through it.
        setPresenter(presenter);
        initLayout();
    }

    private void cardReaderListItemSelected(DiscoveredCardReader discoveredDevice, final View clickedView) {
        // Hides refresh, swaps the tapped row's image for a spinner with connecting text, then
        // asks the presenter to connect.
        deactiveRefresh();
        ((CardReaderListViewItem) clickedView).switchConnectionProgressBar(true);
        ((CardReaderListViewItem) clickedView).showConnectingStatusText();
        mPresenter.connectToReader(discoveredDevice);
    }

    private void initCardReaderList() {
        mCardReaders = new ArrayList<>();

        mCardReaderListAdapter = new CardReaderListAdapter(mContext, mCardReaders);
        mCardReaderListView.setAdapter(mCardReaderListAdapter);
        mCardReaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int index, long arg3) {
                // The listener clears itself before handling the tap, so only the first tap starts
                // a connection and later taps do nothing.
                mCardReaderListView.setOnItemClickListener(null);
                cardReaderListItemSelected(mCardReaderListAdapter.getItem(index), view);
            }
        });
        // The title starts with no count.
        updateTitleForCardReadersFound(0);
    }


    private void initLayout() {

        mContainerFrameLayout = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_card_reader_scanner, null);
        mCancelDialogImage = mContainerFrameLayout.findViewById(R.id.image_x);
        mTitleView = mContainerFrameLayout.findViewById(R.id.dialog_title);
        mProgressBar = mContainerFrameLayout.findViewById(R.id.progress_spinner);
        mCardReaderListView = mContainerFrameLayout.findViewById(R.id.listview_card_readers);
        mRefreshImage = mContainerFrameLayout.findViewById(R.id.scan_again);

        mCancelDialogImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //closed dialog
                RetailSDK.getTrackingRouter().logEvent(getResources().getString(R.string.READER_FIND_CLOSED), null);

                // cancel sends "cancel" to the callback, then the activity finishes.
                mPresenter.dismissActivity(ScanReadersContract.Presenter.ScanMode.cancel);
            }
        });

        addView(mContainerFrameLayout);
        initCardReaderList();
    }


    private void updateTitleForCardReadersFound(final int paymentDeviceCount) {
        // 0 gives " " and 3 gives " 3", which fills the placeholder in the title string.
        final String repeated = paymentDeviceCount != 0 ? " " + paymentDeviceCount : " ";
        mTitleView.setText(String.format(mContext.getString(R.string.sdk_dialog_title_card_reader_found), repeated));
    }

    @Override
    public void activateRefresh() {
        mRefreshImage.setVisibility(VISIBLE);
        // Each call installs a fresh listener. A tap shows the spinner and hides refresh, then
        // redoScan finishes the activity and reports "scan".
        mRefreshImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.scanForDevices();
                mRefreshImage.setVisibility(GONE);
                mPresenter.redoScan();
            }
        });
    }

    @Override
    public void deactiveRefresh() {
        mRefreshImage.setVisibility(GONE);
    }

    /**
     * Sets presenter user interface
     */
    @Override
    public void setPresenter(ScanReadersContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public void showScanInProgress() {
        mProgressBar.setVisibility(VISIBLE);
    }

    @Override
    public void showScanComplete() {
        mProgressBar.setVisibility(GONE);
    }

    @Override
    public void showScanFailed() {
    }

    @Override
    public void onPaymentDeviceFound(DiscoveredCardReader reader) {
        mCardReaders.add(reader);
        mCardReaderListAdapter.notifyDataSetChanged();
        updateTitleForCardReadersFound(mCardReaders.size());
    }

    /**
     * Non-static inner class, so getView can reach the outer view's mPresenter and getResources.
     */
    public class CardReaderListAdapter extends ArrayAdapter<DiscoveredCardReader> {
        public Context mContext;
        public List<DiscoveredCardReader> mDiscoveredCardReaderList;

        public CardReaderListAdapter(final Context context, final ArrayList<DiscoveredCardReader> devices) {
            // Passing 0 as the resource id works here because getView builds its own row views
            // instead of inflating one.
            super(context, 0, devices);
            mContext = context;
            mDiscoveredCardReaderList = devices;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DiscoveredCardReader cardReaderObj = getItem(position);
            boolean isReaderConnected = false;
            if (cardReaderObj != null) {
                isReaderConnected = cardReaderObj.getIsConnected();
            }
            // Rows are recycled, so both branches below reset the background and in-use text to
            // clear the previous reader's state.
            if (convertView == null) {
                convertView = new CardReaderListViewItem(mContext);
            }
            if (cardReaderObj != null) {
                ((CardReaderListViewItem)convertView).setCardReaderID(cardReaderObj.getReaderId());
                ((CardReaderListViewItem)convertView).setCardReaderName(cardReaderObj.getReaderDescription());
                ((CardReaderListViewItem)convertView).setCardReaderImage(mPresenter.getDrawableForImage(cardReaderObj.getReaderImgId()));
                Resources res = getResources();
                if (isReaderConnected) {
                    convertView.setBackgroundColor(res.getColor(R.color.sdk_blue_connected_reader));
                    ((CardReaderListViewItem) convertView).showReaderInUseText();
                } else {
                    convertView.setBackgroundColor(res.getColor(R.color.sdk_white));
                    ((CardReaderListViewItem) convertView).hideReaderInUseText();
                }
            }
            return convertView;
        }
    }
}
