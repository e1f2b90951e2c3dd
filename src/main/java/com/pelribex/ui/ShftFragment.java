/*
 * Shows one advertisement full screen. On view creation it reads the current advertisement JSON
 * from ShftData, places the close and install controls from its "layout" object, then loads its
 * image assets. Each control comes as a text button and an image button. The style methods make
 * one of each pair visible, depending on whether an asset URL is given. Taps are forwarded to
 * ShftUi: install for the install controls and the ad image, close for the close controls. A
 * static field holds the shared fragment; the constructor sets it and onDestroy clears it.
 */
package com.pelribex.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelribex.sdk.Data.ShftData;
import com.pelribex.sdk.R;
import com.pelribex.sdk.Utils.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShftFragment extends Fragment {
    private final static String TAG = ShftFragment.class.getSimpleName();

    /**
     * Margin for the edge side of an edge-anchored button. LayoutParams margins are in pixels, so
     * this is 25 px on every screen density.
     */
    private static final int DEFAULT_MARGIN = 25;

    private Button mInstallButton;
    private ImageButton mInstallButtonImage;

    private Button mCloseButton;
    private ImageButton mCloseButtonImage;
    private ProgressBar mLoadingSpinner;

    private ImageView mImageView;

    /**
     * Shared instance. Every constructor call overwrites it, so it tracks the most recently
     * created fragment, and getInstance creates one only when none is held.
     */
    private static ShftFragment mInstance;

    public static ShftFragment getInstance() {
        if (mInstance == null) mInstance = new ShftFragment();
        return mInstance;
    }

    /**
     * Public no-arg constructor, as the framework needs for re-creation. It also registers the new
     * object as the shared instance.
     */
    public ShftFragment() {
        mInstance = this;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach");
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        // Retaining keeps this object across activity recreation. onCreate and onDestroy are
        // skipped then, while onCreateView runs again and rebinds the view fields.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    // fragment is rendered here, layout should be inflated and returned
    // advertisements should be rendered and retrieved here
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // attachToRoot is false because the framework attaches the returned view to the container
        // itself.
        View view = inflater.inflate(R.layout.activity_content, container, false);

        mInstallButton = (Button) view.findViewById(R.id.installButtonDefault);
        // The text and image install buttons call the same handler. setInstallButtonStyle decides
        // which one is shown.
        mInstallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mInstallButton onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        mInstallButtonImage = (ImageButton) view.findViewById(R.id.installButtonImage);
        mInstallButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mInstallButton onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        mCloseButton = (Button) view.findViewById(R.id.closeButtonDefault);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mCloseButton onClick");
                ShftUi.getInstance().onCloseClicked(getActivity(), getInstance());
            }
        });

        mCloseButtonImage = (ImageButton) view.findViewById(R.id.closeButtonImage);
        mCloseButtonImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "mCloseButtonImage onClick");
                ShftUi.getInstance().onCloseClicked(getActivity(), getInstance());
            }
        });

        mLoadingSpinner = (ProgressBar) view.findViewById(R.id.loadingSpinner);

        mImageView = (ImageView) view.findViewById(R.id.imageView);
        // A tap on the ad image counts as an install tap.
        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "mImageView onClick");
                ShftUi.getInstance().onInstallClicked(getActivity(), getInstance());
            }
        });

        // Order matters here. The style methods and showImage use the view fields assigned above,
        // and both steps read whatever ShftData reports as the current advertisement at this
        // moment.
        alignLayout();
        renderAdvertisements();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
    }

    @Override
    public void onDestroy() {
        // The shared instance lets go of this fragment, so it no longer keeps its views and the
        // finished activity.
        if (mInstance == this) mInstance = null;

        super.onDestroy();
    }

    /**
     * Joins the asset's "baseUrl" and "bucketUrl" with a slash, so "a" and "b/c.png" give
     * "a/b/c.png". If either key is missing the method returns null, and renderAdvertisements
     * passes that null on.
     */
    private String getAssetUrl(JSONObject asset) {
        String assetUrl = null;

        try {
            assetUrl = String.format(
                    "%1$s/%2$s",
                    asset.get("baseUrl"),
                    asset.get("bucketUrl")
            );
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        return assetUrl;
    }

    private void setInstallButtonStyle(JSONObject layout) {
        String position = "", assetUrl = "";
        int width = 0, height = 0;

        // Keys are read in order, and the first missing one aborts the rest and leaves the
        // defaults. With no "position", assetUrl also stays empty, so the text button is centred
        // vertically even when "assetUrl" exists.
        try {
            position = layout.getString("position");
            assetUrl = layout.getString("assetUrl");
            width = layout.getInt("width");
            height = layout.getInt("height");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        int marginTop = 0, marginBottom = 0;
        RelativeLayout.LayoutParams installButtonLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        // Horizontal centring holds for every position. The switch only picks the vertical anchor
        // and which side gets DEFAULT_MARGIN.
        installButtonLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        switch (position) {
            case "top-center":
                marginTop = DEFAULT_MARGIN;
                installButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;

            case "bottom-center":
                marginBottom = DEFAULT_MARGIN;
                installButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;

            case "middle-center":
            // An unknown or empty position, including the empty default after a failed read, lands
            // here: vertical centring with both margins at 0.
            default:
                installButtonLayout.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
        }

        installButtonLayout.setMargins(0, marginTop, 0, marginBottom);

        // assetUrl not found, use default style
        if (assetUrl.length() == 0) {
            String buttonText = getResources().getString(R.string.button_install);

            mInstallButton.setText(buttonText);
            mInstallButton.setLayoutParams(installButtonLayout);
            mInstallButton.setVisibility(View.VISIBLE);
        }
        // grab asset, then apply image style
        else {
            mInstallButtonImage.setLayoutParams(installButtonLayout);
            mInstallButtonImage.setVisibility(View.VISIBLE);

            UiUtils.setButtonImageFromRemoteUrl(assetUrl, mInstallButtonImage, this.getActivity());
        }
    }

    private void setCloseButtonStyle(JSONObject layout) {
        String position = "", assetUrl = "";
        int width = 0, height = 0;

        // As with the install button, a failed read stops the later reads. An empty object
        // therefore yields the text close button in the top-right corner.
        try {
            position = layout.getString("position");
            assetUrl = layout.getString("assetUrl");
            width = layout.getInt("width");
            height = layout.getInt("height");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        int marginLeft = 0, marginTop = 0;
        int marginRight = 0, marginBottom = 0;
        RelativeLayout.LayoutParams closeButtonLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        switch (position) {
            case "bottom-left":
                marginLeft = DEFAULT_MARGIN;
                marginBottom = DEFAULT_MARGIN;

                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case "bottom-right":
                marginRight = DEFAULT_MARGIN;
                marginBottom = DEFAULT_MARGIN;

                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case "top-left":
                marginLeft = DEFAULT_MARGIN;
                marginTop = DEFAULT_MARGIN;

                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case "top-right":
            // Top-right is also the fallback for unknown or unread positions. For example,
            // "middle" gets 25 px right and top margins.
            default:
                marginRight = DEFAULT_MARGIN;
                marginTop = DEFAULT_MARGIN;

                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeButtonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }

        closeButtonLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom);

        // assetUrl not found, use default style
        if (assetUrl.length() == 0) {
            String buttonText = getResources().getString(R.string.button_close);

            mCloseButton.setText(buttonText);
            mCloseButton.setLayoutParams(closeButtonLayout);
            mCloseButton.setVisibility(View.VISIBLE);
        }
        // grab asset, then apply image style
        else {
            mCloseButtonImage.setLayoutParams(closeButtonLayout);
            mCloseButtonImage.setVisibility(View.VISIBLE);

            UiUtils.setButtonImageFromRemoteUrl(assetUrl, mCloseButtonImage, this.getActivity());
        }
    }

    private void alignLayout() {
        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();
        // Empty objects are the defaults when "layout" or a button entry is missing, so both style
        // methods still run and fall back to text buttons. If only "installButton" is missing, the
        // close button keeps its parsed layout, because it was read first.
        JSONObject closeButtonLayout = new JSONObject(), installButtonLayout = new JSONObject();

        try {
            JSONObject layout = advertisement.getJSONObject("layout");

            closeButtonLayout = layout.getJSONObject("closeButton");
            installButtonLayout = layout.getJSONObject("installButton");
        } catch(JSONException ex) {
            ex.printStackTrace();
        }

        setCloseButtonStyle(closeButtonLayout);
        setInstallButtonStyle(installButtonLayout);
    }

    /**
     * Walks the "assets" array and sends each asset's joined URL to the handler for its "type".
     * Other types are ignored. A JSON error ends the walk, so assets before the bad one are
     * already handled and the later ones are skipped.
     */
    public void renderAdvertisements() {
        Log.d(TAG, "renderAdvertisements");

        JSONObject advertisement = ShftData.getInstance().getCurrentAdvertisement();

        try {
            JSONArray assets = advertisement.getJSONArray("assets");

            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);

                String assetType = asset.getString("type");
                String assetUrl = getAssetUrl(asset);

                switch (assetType) {
                    case "video":
                        showVideo(assetUrl);
                        break;

                    case "image":
                        showImage(assetUrl);
                        break;

                    default:
                        break;
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private void showVideo(String assetUrl) {
        Log.d(TAG, "showVideo=" + assetUrl);
    }

    private void showImage(String assetUrl) {
        Log.d(TAG, "showImage=" + assetUrl);

        // Passes the URL with the ad image view and the loading spinner to UiUtils. Every image
        // asset targets these same two views.
        UiUtils.setStaticAdFromRemoteUrl(assetUrl, mImageView, mLoadingSpinner);
    }
}
