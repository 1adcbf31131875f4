package com.ixderia.sgsdk.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;

/**
 * Shows the host's own ad: the cached image that TGSDKADTgcpad.show names in "file", full-screen,
 * with a close button. A tap on the image opens "link"; either way the result goes back through
 * TGSDKADTgcpad's static callbacks, since the adapter starts this screen and is not its caller.
 */
public class TGCPADActivity extends Activity {

    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        link = intent.getStringExtra("link");

        // Views are built in code, as the library ships no layouts.
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);

        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("file")));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onImageClick();
            }
        });
        root.addView(image, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCloseClick();
            }
        });
        RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.addView(close, closeLayout);

        setContentView(root);
        // configChanges keeps this screen across rotation, so onCreate runs once per showing.
        TGSDKADTgcpad.onTGCPADActivityShowSuccess();
    }

    /**
     * Opens the ad's link and reports the click. A device with no app for the link still counts
     * the click, since the player did tap the ad.
     */
    private void onImageClick() {
        Intent intent = getIntent();
        TGSDKUtil.debug("TGCPAD click scene " + intent.getStringExtra("scene") + " cpid "
                + intent.getStringExtra("cpid") + " platform " + intent.getStringExtra("platform")
                + " adtype " + intent.getStringExtra("adtype"));
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            TGSDKUtil.warning("TGCPAD no app opens " + link);
        }
        TGSDKADTgcpad.returnToTGSDKADTgcpad(true);
        finish();
    }

    /** The back key closes the ad as the close button does. */
    @Override
    public void onBackPressed() {
        onCloseClick();
    }

    /** Reports that the player closed the ad without a tap on it. */
    private void onCloseClick() {
        TGSDKADTgcpad.returnToTGSDKADTgcpad(false);
        finish();
    }
}
