/*
 * Shows the images listed in the launching intent's "content" string array as a vertical list. The
 * toolbar title comes from the "title" extra, and each array entry becomes one row whose image is
 * loaded by position.
 */
package com.fensavex.ncgzzf.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fensavex.ncgzzf.R;
import com.fensavex.ncgzzf.view.BannerViewHolder;

public class BannerContentActivity extends BaseActivity  {

    String []contents;
    RecyclerView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banner_content);
        initToolbar(getIntent().getStringExtra("title"),  - 1,MODE_BACK);

        // Each entry is an image address for Glide, and the array order is the row order.
        contents=getIntent().getStringArrayExtra("content");

        listView=(RecyclerView)findViewById(R.id.banner_list);
        listView.setLayoutManager(new LinearLayoutManager(getApplicationContext(),LinearLayoutManager.VERTICAL,false));
        listView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view=getLayoutInflater().inflate(R.layout.item_banner_content,parent,false);
                return new BannerViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ImageView imag= (ImageView) holder.itemView.findViewById(R.id.item_content_image);

                // The request is tied to this activity, so loading stops with it. The banner_back
                // placeholder shows until the image arrives or if the load fails.
                Glide.with(BannerContentActivity.this)
                    .load(contents[position])
                    .placeholder(R.mipmap.banner_back)
                    .into(imag);
            }

            @Override
            public int getItemCount() {
                // The row count is the array length, so an empty array shows an empty list.
                return contents.length;
            }
        });
    }

}
