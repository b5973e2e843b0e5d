// Replacement for the multi-image-selector library's MultiImageSelectorActivity (not served):
// lists the device's images newest first, lets the user tick up to "max_select_count" of them
// ("select_count_mode" 0 allows one), and "完成" returns their paths in "select_result".
package me.nereo.multi_image_selector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class MultiImageSelectorActivity extends Activity {
    private static final int MODE_MULTI = 1;
    private static final String READ_IMAGES = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    private final ArrayList<String> mSelected = new ArrayList<>();
    private int mMaxCount;
    private LinearLayout mList;
    private Button mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Single mode here only caps the choice at one image and still waits for the 完成 button,
        // whereas the library's single mode returns as soon as an image is tapped.
        mMaxCount = getIntent().getIntExtra("select_count_mode", MODE_MULTI) == MODE_MULTI
                ? getIntent().getIntExtra("max_select_count", 9) : 1;
        ArrayList<String> defaults = getIntent().getStringArrayListExtra("default_list");
        if (defaults != null) {
            mSelected.addAll(defaults.subList(0, Math.min(defaults.size(), mMaxCount)));
        }
        // No camera entry is offered, and the library's "show_camera" extra is never read.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mDone = new Button(this);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("select_result", mSelected));
                finish();
            }
        });
        root.addView(mDone);
        ScrollView scroll = new ScrollView(this);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(mList);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        updateDone();
        if (checkSelfPermission(READ_IMAGES) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            requestPermissions(new String[]{READ_IMAGES}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                addRow(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Each image appears as a checkbox row labelled with its file name, not as a thumbnail in a
     * grid as in the library.
     */
    private void addRow(final String path) {
        CheckBox box = new CheckBox(this);
        box.setText(new File(path).getName());
        box.setChecked(mSelected.contains(path));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!checked) {
                    mSelected.remove(path);
                } else if (mSelected.size() >= mMaxCount) {
                    button.setChecked(false);
                    Toast.makeText(MultiImageSelectorActivity.this, "最多选择" + mMaxCount + "张图片",
                            Toast.LENGTH_SHORT).show();
                } else if (!mSelected.contains(path)) {
                    mSelected.add(path);
                }
                updateDone();
            }
        });
        mList.addView(box);
    }

    private void updateDone() {
        mDone.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
    }
}
