/*
 * Lays out one child view per adapter position. Each child gets weight 1 and MATCH_PARENT size, so
 * the tabs share the layout's space equally along its orientation. setAdapter builds the children
 * and links the adapter back to this layout, after which the adapter's notifyDatSetChanged
 * rebuilds them from scratch.
 */
package com.garneren.library.views.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends LinearLayout {
    private List<ImageView> mTabIndicator = new ArrayList<ImageView>();
    private List<ImageView> mBgTabIndicator = new ArrayList<ImageView>();
    private List<TextView> mTvTabIndicator = new ArrayList<TextView>();
    private Adapter adapter;

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(Adapter adapter){
        this.adapter = adapter;
        setView(this.adapter);
        // notifyDatSetChanged uses this back link, so call it only after setAdapter.
        adapter.setTabLayout(this);
    }

    public Adapter getAdapter(){
        return adapter;
    }

    /**
     * Removes every child and clears the three indicator lists, then adds getCount new views.
     * Example: a count of 3 gives three children of weight 1, each taking one third of the space.
     */
    private void setView(Adapter adapter){
        removeAllViews();
        mTabIndicator.clear();
        mBgTabIndicator.clear();
        mTvTabIndicator.clear();
        for(int i = 0 ;i< adapter.getCount();i++){
            View child = adapter.getView(i, this);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            lp.weight = 1;
            child.setLayoutParams(lp);
            addView(child);
        }
    }

    /**
     * Subclasses supply the count and one view per position; the layout sets each view's layout
     * params itself.
     */
    public static abstract class Adapter{
        TabLayout tabLayout;
        public abstract int getCount();
        public abstract Object getItem();
        public abstract View getView(int position,ViewGroup parent);
        public void notifyDatSetChanged(){
            tabLayout.setView(this);
        }

        public TabLayout getTabLayout(){
            return tabLayout;
        }
        private void setTabLayout(TabLayout tabLayout){
            this.tabLayout = tabLayout;
        }
    }

    /**
     * Holder for a tab's label text and its icon, background and text resource ids.
     */
    public static class eTab {
        String tabTxt;// 标签文
        int imageId;// 标签图标
        int bgImageId;// 标签背景图
        int txtId;
    }
}
