/*
 * Keeps the intent's data Uri in imageUri during onCreate and shows it in the preview. The share
 * button then sends that same Uri as an ACTION_SEND stream.
 */
package com.bramerel.sharekit;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvorix.photoeditor.R;

/**
 * Share screen: shows the saved image whose Uri is the intent's data and sends it on through the
 * system's chooser.
 */
public class Photoshare extends AppCompatActivity {
    public Uri imageUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photoshare);
        imageUri = getIntent().getData();
        ImageView imageView = findViewById(R.id.photoshare_image);
        imageView.setImageURI(imageUri);
        findViewById(R.id.photoshare_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareImage();
            }
        });
    }

    public void shareImage() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type is always image/png, whatever the Uri holds.
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Lets the chosen app read the Uri even when it has no access of its own, as with a
        // content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.photoshare_share)));
    }
}
