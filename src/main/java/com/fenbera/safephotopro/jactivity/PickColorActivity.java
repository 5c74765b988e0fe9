/*
 * Lets the user edit a row of five colour slots stored in SharedPreferences and mark one of them
 * as the active custom colour. At start the active slot is the first one whose stored colour
 * equals the saved custom colour, or slot 0 when none matches. Moving the ColorPickView rewrites
 * the active slot's colour in memory. The done button and the back key both save only the active
 * slot and the custom colour, then finish with RESULT_OK.
 */
package com.fenbera.safephotopro.jactivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbera.safephotopro.R;
import com.fenbera.safephotopro.jview.ColorPickView;

public class PickColorActivity extends BaseActivityForPrivacy {

    private ColorPickView colorPickView;
    private TextView[] colorTextViews;
    private ImageView[] colorBgViews;
    /**
     * In-memory colours of the five slots, indexed the same as prefKeys and the view arrays.
     */
    private int[] colors;
    /**
     * Saved active colour, read only to pick the starting slot.
     */
    private int customColor;
    /**
     * Index, 0 to 4, of the slot shown as active and edited by the picker.
     */
    private int selectedIndex = 0;
    private String[] prefKeys;

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickcolor);
        setToolBar();
        prefKeys = new String[]{
                "skinPickColor1", "skinPickColor2", "skinPickColor3", "skinPickColor4", "skinPickColor5"
        };

        prefs = getSharedPreferences("pre_calc", MODE_PRIVATE);
        // When nothing has been saved, the custom colour and slot 1 share the same default, so
        // slot 0 starts as the active one.
        customColor = prefs.getInt("skinCustomColor", getResources().getColor(R.color.skin_pick_color1));
        colors = new int[]{
                prefs.getInt(prefKeys[0], getResources().getColor(R.color.skin_pick_color1)),
                prefs.getInt(prefKeys[1], getResources().getColor(R.color.skin_pick_color2)),
                prefs.getInt(prefKeys[2], getResources().getColor(R.color.skin_pick_color3)),
                prefs.getInt(prefKeys[3], getResources().getColor(R.color.skin_pick_color4)),
                prefs.getInt(prefKeys[4], getResources().getColor(R.color.skin_pick_color5)),
        };
        initViews();
        setListeners();
    }

    private void initViews() {
        toolbar_title.setText(R.string.pick_color);
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.done);
        toolbar_tv_right.setVisibility(View.VISIBLE);

        colorPickView = (ColorPickView) findViewById(R.id.cpv_pick_color);
        colorTextViews = new TextView[]{
                (TextView) findViewById(R.id.tv_pick_color1),
                (TextView) findViewById(R.id.tv_pick_color2),
                (TextView) findViewById(R.id.tv_pick_color3),
                (TextView) findViewById(R.id.tv_pick_color4),
                (TextView) findViewById(R.id.tv_pick_color5)
        };
        colorBgViews = new ImageView[] {
                (ImageView) findViewById(R.id.iv_pick_color_bg1),
                (ImageView) findViewById(R.id.iv_pick_color_bg2),
                (ImageView) findViewById(R.id.iv_pick_color_bg3),
                (ImageView) findViewById(R.id.iv_pick_color_bg4),
                (ImageView) findViewById(R.id.iv_pick_color_bg5)
        };

        // Takes the first match, so if two slots hold the custom colour, the lower index wins.
        for (int i=0; i<colors.length; i++) {
            if (customColor == colors[i]) {
                selectedIndex = i;
                break;
            }
        }
        refreshColorViews();
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a back key press with repeat count 0 so the icon goes through the same
                // save-and-finish path in onKeyDown.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the active slot is saved, so colours picked for other slots earlier in this
                // session are lost when the screen closes.
                prefs.edit().putInt(prefKeys[selectedIndex], colors[selectedIndex]).commit();
                prefs.edit().putInt("skinCustomColor", colors[selectedIndex]).commit();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        for (int i=0; i<colorTextViews.length; i++) {
            final TextView textView = colorTextViews[i];
            // The slot index is stored as an Integer tag and unboxed in the click handler to
            // select that slot.
            textView.setTag(i);
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int tag = (int) textView.getTag();
                    // Clicking the slot that is already active redraws nothing.
                    if (selectedIndex != tag) {
                        selectedIndex = tag;
                        refreshColorViews();
                    }
                }
            });
        }

        colorPickView.setOnColorChangedListener(new ColorPickView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // Paints only the active swatch, since the other swatches are unchanged.
                colors[selectedIndex] = color;
                colorTextViews[selectedIndex].setBackgroundColor(color);
            }
        });
    }

    /**
     * Paints every swatch with its colour and marks only the active one with "=" and its visible
     * background image.
     */
    private void refreshColorViews() {
        for (int i=0; i<colorTextViews.length; i++) {
            colorTextViews[i].setBackgroundColor(colors[i]);
            if (selectedIndex == i) {
                colorTextViews[i].setText("=");
                colorBgViews[i].setVisibility(View.VISIBLE);
            } else {
                colorTextViews[i].setText("");
                colorBgViews[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key saves and finishes; repeats and other keys go to
        // the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            prefs.edit().putInt(prefKeys[selectedIndex], colors[selectedIndex]).commit();
            prefs.edit().putInt("skinCustomColor", colors[selectedIndex]).commit();
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
