/*
 * Shows the app version and a button that uploads the app log, reporting progress on a loading
 * screen. onCreate fetches the settings and CloudManager singletons, and onViewCreated wires the
 * toolbar close button, the version text and the send button. The send action resets the
 * activity-scoped LoadingModel, navigates to UILoading and starts the upload. A
 * CloudEventListener, registered in onResume and removed in onDestroy, writes the upload's
 * progress, success and failure into that same model.
 */
package com.lanvalio.bic.panelist;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.appkit.UIBase;
import com.lanvalio.appkit.UIUtils;
import com.lanvalio.bic.panelist.cloud.CloudEventListener;
import com.lanvalio.bic.panelist.cloud.CloudManager;
import com.lanvalio.bic.panelist.model.LoadingModel;

import javax.annotation.Nonnull;

public class UISettingsMain extends UIBase {

    private final static String DTAG = "UISettingsMain";

    private APPSettings mSettings = null;
    private CloudManager mCloudManager = null;

    private View mView = null;

    private LoadingModel mLoadingModel = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        final Context context = requireContext();

        // Both singletons are fetched once per fragment instance and reused for the version text
        // and the upload.
        mSettings = APPSettingsManager.getInstance(context).getSettings();
        mCloudManager = CloudManager.getInstance(context);

    }
    @Override
    public View onCreateView(
            @Nonnull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        Log.i(DTAG, "onCreateView()");

        // The cached view is returned as is, so the toolbar margin offset is not applied twice.
        if (mView != null)
            return mView;

        mView = inflater.inflate(R.layout.settings_main, container, false);

        // Offset toolbar to match parent status bar margin
        final View toolbarContainer = mView.findViewById(R.id.toolbar);
        // The status bar height is added to the toolbar's top margin, so the toolbar sits below
        // the status bar.
        final int statusBarHeight = UIUtils.getStatusBarHeight(container.getContext());
        UIUtils.offsetMarginTop(toolbarContainer, statusBarHeight);

        return mView;
    }

    @Override
    public void onViewCreated(@Nonnull View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        Log.i(DTAG, "onViewCreated()");

        final Context context = view.getContext();

        // Activity scope lets the loading destination share this LoadingModel instance.
        mLoadingModel = new ViewModelProvider(requireActivity()).get(LoadingModel.class);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The appkit menu resource named empty is inflated into the toolbar.
        toolbar.inflateMenu(com.lanvalio.appkit.R.menu.empty);
        toolbar.setNavigationContentDescription(R.string.dismiss);
        toolbar.setNavigationIcon(R.drawable.ic_close_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The close button pops the back stack instead of navigating to a fixed
                // destination.
                Navigation.findNavController(view).popBackStack();
            }

        });

        final TextView version = view.findViewById(R.id.settings_main_app_version);
        // The version string is built from the settings' version name and version code.
        version.setText(formatAppVersion(context));

        final TextView send = view.findViewById(R.id.settings_main_send_log);
        send.setOnClickListener(mOnClickListener);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(DTAG, "onResume()");

        // The listener is removed only in onDestroy, so it keeps receiving upload events while the
        // fragment is paused or off screen.
        CloudManager.register(mCloudEventListener);

    }

    @Override
    public void onDestroy() {

        Log.i(DTAG, "onDestroy()");

        CloudManager.unregister(mCloudEventListener);

        super.onDestroy();
    }

    // Internals

    private void onSendAppLog() {

        // Mutate loading model to start app log upload
        mLoadingModel.reset()
                .withTitle(R.string.SEND_APP_LOG_TITLE)
                .setState(LoadingModel.State.STARTED);

        // Display upload progress
        Navigation.findNavController(mView).navigate(R.id.UILoading);

        // Do upload
        mCloudManager.uploadAppLog();

    }

    /**
     * Both values are HTML-escaped before being inserted into a format string that Html.fromHtml
     * parses, so markup characters in the version show as text.
     */
    private CharSequence formatAppVersion(Context context) {

        final String version = mSettings.getVersion();
        final String versionCode = String.valueOf(mSettings.getVersionCode());

        return Html.fromHtml(context.getString(
                R.string.APP_VERSION_FMT,
                TextUtils.htmlEncode(version),
                TextUtils.htmlEncode(versionCode)));

    }

    // Business logic...

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            final int id = v.getId();

            // The send log button is the only id handled here.
            if (id == R.id.settings_main_send_log) {

                onSendAppLog();

            }

        }

    };

    // Cloud listener

    private final CloudEventListener mCloudEventListener = new CloudEventListener() {

        @Override
        public void onAppLogUploadProgress(float progress) {
            // Upload progress is written straight into the shared model.
            mLoadingModel.setProgress(progress);
        }

        @Override
        public void onAppLogUploadSuccess() {
            // Success and failure are signalled only through the model's state.
            mLoadingModel.setState(LoadingModel.State.SUCCEEDED);
        }

        @Override
        public void onAppLogUploadFailed() {
            mLoadingModel.setState(LoadingModel.State.FAILED);
        }

    };

}
