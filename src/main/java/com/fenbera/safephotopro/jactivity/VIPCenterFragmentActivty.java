/*
 * Hosts a two-tab VIP centre: a hand-built tab strip above a ViewPager that holds one
 * VipCenterFragment per tab. onCreate reads intent_buy_type (default 1) and fills the tabs array
 * with label and type pairs. It builds the tab views and then the fragments from that same array,
 * so tab index and page index line up. Tab clicks move the pager, and onPageSelected restyles the
 * strip, so selection state flows from the pager back to the tabs. Swiping and the strip stay off
 * until setTabsEnabled(1) is called.
 */
package com.fenbera.safephotopro.jactivity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jutil.AppUtils;
import com.fenbera.safephotopro.jview.CanScrollViewPager;

import java.util.ArrayList;

public class VIPCenterFragmentActivty extends BaseActivityForPrivacy {
    private int buyType;
    private LinearLayout tabLayout;
    private CanScrollViewPager viewPager;
    /**
     * Each row is {label, type}; the type string is parsed to an int and passed to the fragment as
     * intent_type, so it must stay numeric.
     */
    private String[][] tabs;
    public ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Index of the selected page; buildTabs uses it to highlight the first tab shown and
     * onPageSelected keeps it current.
     */
    private int currentPage = 0;
    private static VIPCenterFragmentActivty instance;

    public static VIPCenterFragmentActivty getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragmentactivtiy_vip_center);
        setToolBar();
        instance = this;
        buyType = getIntent().getIntExtra("intent_buy_type", 1);
        tabs = new String[][]{{getResources().getString(R.string.vip), "0"}, {getResources().getString(R.string.s_vip), "1"}};
        initViews();
        buildTabs();
        setupPager();
        setupListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    /**
     * vipType 0 hides the tab strip and locks swiping, and 1 shows it and unlocks swiping; any
     * other value changes nothing.
     */
    public void setTabsEnabled(int vipType) {
        if (vipType == 0) {
            tabLayout.setVisibility(View.GONE);
            viewPager.setCanScroll(false);
        } else if (vipType == 1) {
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setCanScroll(true);
        }
    }

    private void initViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_title.setText(R.string.vip_center);
        tabLayout = (LinearLayout) findViewById(R.id.tab_layout);
        viewPager = (CanScrollViewPager) findViewById(R.id.vp_vip_center);
        // Paging starts locked, matching the vipType 0 state of setTabsEnabled.
        viewPager.setCanScroll(false);
    }

    private void buildTabs() {
        // Clears existing tab views so a rebuild does not add duplicates.
        tabLayout.removeAllViews();
        // Width 0 with weight 1 and height -1 (MATCH_PARENT) gives each tab an equal share of the
        // strip; all tabs share this params object.
        LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(0, -1, 1f);
        RelativeLayout.LayoutParams rParams1 = new RelativeLayout.LayoutParams(-1, -1);
        for (int i = 0; i < tabs.length; i++) {
            RelativeLayout subLayout = new RelativeLayout(this);
            subLayout.setLayoutParams(lParams1);
            TextView title = new TextView(this);
            title.setText(tabs[i][0]);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(getResources().getColorStateList(R.color.fragment_vip_text_selector));
            // Every tab reuses the same ids, so onPageSelected looks them up inside each tab
            // layout rather than on the activity.
            title.setId(R.id.tv_vip_tab_title);
            title.setGravity(Gravity.CENTER);
            title.setLayoutParams(rParams1);
            RelativeLayout.LayoutParams rParams2 = new RelativeLayout.LayoutParams(-1,
                    AppUtils.dpToPx(mContext, 1.0F));
            rParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            TextView underline = new TextView(mContext);
            underline.setId(R.id.tv_vip_underline);
            underline.setBackgroundResource(R.drawable.fragment_vip_underline_selector);
            // The current tab gets a 2 dp underline and the others 1 dp; the selected state also
            // drives the title's colour selector and the underline's background selector.
            if (currentPage == i) {
                subLayout.setSelected(true);
                title.setSelected(true);
                underline.setSelected(true);
                rParams2 = new RelativeLayout.LayoutParams(-1,
                        AppUtils.dpToPx(mContext, 2.0F));
                rParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            underline.setLayoutParams(rParams2);
            subLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Finds the clicked tab's index by comparing each child with v; this i is the
                    // child index. Moving the pager fires onPageSelected, which resizes the
                    // underlines.
                    for (int i = 0; i < tabLayout.getChildCount(); i++) {
                        View layout = tabLayout.getChildAt(i);
                        if (layout != v) {
                            layout.setSelected(false);
                        } else {
                            layout.setSelected(true);
                            viewPager.setCurrentItem(i, true);
                        }
                    }
                }
            });
            subLayout.addView(title);
            subLayout.addView(underline);
            tabLayout.addView(subLayout);
        }
    }

    private void setupPager() {
        for (int i = 0; i < tabs.length; i++) {
            VipCenterFragment fragment = new VipCenterFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("intent_buy_type", buyType);
            // For example, the row {s_vip, "1"} yields a fragment with intent_type 1 and the
            // shared buyType.
            bundle.putInt("intent_type", Integer.parseInt(tabs[i][1]));
            fragment.setArguments(bundle);
            fragments.add(fragment);
        }
        viewPager.setAdapter(new PageAdapter(getSupportFragmentManager(), fragments));
        // With only two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(currentPage, true);
    }

    private void setupListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);

            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Restyles every tab from position: selecting page 1 gives tab 1 a 2 dp underline
                // and selected state and sets tab 0 back to 1 dp and unselected. Calling
                // setSelected on a tab layout also passes the state to its title and underline.
                currentPage = position;
                boolean selected = false;
                RelativeLayout.LayoutParams rParams2 = null;
                for (int i = 0; i < tabLayout.getChildCount(); i++) {
                    View layout = tabLayout.getChildAt(i);
                    TextView title = (TextView) layout.findViewById(R.id.tv_vip_tab_title);
                    TextView underline = (TextView) layout.findViewById(R.id.tv_vip_underline);
                    if (i == position) {
                        selected = true;
                        rParams2 = new RelativeLayout.LayoutParams(-1,
                                AppUtils.dpToPx(mContext, 2.0F));
                        rParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    } else {
                        selected = false;
                        rParams2 = new RelativeLayout.LayoutParams(-1,
                                AppUtils.dpToPx(mContext, 1.0F));
                        rParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    underline.setLayoutParams(rParams2);
                    layout.setSelected(selected);
                }
            }
        });
    }

    /**
     * Serves pages straight from the list passed in, which is the activity's own fragments list,
     * so the page count equals tabs.length.
     */
    public class PageAdapter extends FragmentPagerAdapter {
        private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

        public PageAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }
}
