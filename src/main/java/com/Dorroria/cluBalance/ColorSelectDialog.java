/*
 * Lets the user pick an opaque colour with three RGB seek bars and returns it to the caller as the
 * int extra "color". The caller passes start_color and, optionally, default_color. currentColor
 * holds the live value: each bar change rewrites one channel of it, and updatePreview repaints the
 * swatch.
 */
package com.Dorroria.cluBalance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

public class ColorSelectDialog extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private int currentColor;
	private int defaultColor;

	/**
	 * The preview forces full alpha, so a start_color with alpha 0, such as the default 0, still
	 * shows its RGB.
	 */
	private void updatePreview() {
		ImageView colorPreview = (ImageView) findViewById(R.id.ImageViewColor);
		colorPreview.setBackgroundColor(currentColor | 0xFF000000);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		SeekBar red, green, blue;
		switch (v.getId()) {
		case R.id.ButtonColorCancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.ButtonColorOk:
			// ORing with 0xFF000000 makes the result opaque even when no bar moved and
			// currentColor still carries start_color's own alpha.
			intent.putExtra("color", currentColor | 0xFF000000);
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.ButtonColorDefault:
			red = (SeekBar) findViewById(R.id.SeekBarRed);
			green = (SeekBar) findViewById(R.id.SeekBarGreen);
			blue = (SeekBar) findViewById(R.id.SeekBarBlue);
			
			// Each bar whose value changes fires onProgressChanged, which is what updates
			// currentColor and the preview; Cancel or OK still decides whether the colour is kept.
			red.setProgress(Color.red(defaultColor));
			green.setProgress(Color.green(defaultColor));
			blue.setProgress(Color.blue(defaultColor));			
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color_select);

		currentColor = getIntent().getIntExtra("start_color", 0);
		defaultColor = getIntent().getIntExtra("default_color", 0xFFFFFFFF);

		SeekBar red = (SeekBar) findViewById(R.id.SeekBarRed);
		SeekBar green = (SeekBar) findViewById(R.id.SeekBarGreen);
		SeekBar blue = (SeekBar) findViewById(R.id.SeekBarBlue);

		// Each bar is set before its listener is attached, so these calls leave currentColor
		// unchanged.
		red.setProgress(Color.red(currentColor));
		red.setOnSeekBarChangeListener(this);

		green.setProgress(Color.green(currentColor));
		green.setOnSeekBarChangeListener(this);

		blue.setProgress(Color.blue(currentColor));
		blue.setOnSeekBarChangeListener(this);

		updatePreview();

		Button defaultbtn = (Button) findViewById(R.id.ButtonColorDefault);
		// Without a default_color extra there is nothing to reset to, so the Default button is
		// hidden.
		if (!getIntent().hasExtra("default_color"))
		{
			defaultbtn.setVisibility(View.GONE);
		} else {
			defaultbtn.setOnClickListener(this);
		}
		
		findViewById(R.id.ButtonColorOk).setOnClickListener(this);
		findViewById(R.id.ButtonColorCancel).setOnClickListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Color.rgb rebuilds the colour with full alpha and replaces one channel: from 0xFF336699,
		// moving red to 255 gives 0xFFFF6699.
		switch (seekBar.getId()) {
		case R.id.SeekBarRed:
			currentColor = Color.rgb(progress, Color.green(currentColor),
					Color.blue(currentColor));
			break;
		case R.id.SeekBarGreen:
			currentColor = Color.rgb(Color.red(currentColor), progress,
					Color.blue(currentColor));
			break;
		case R.id.SeekBarBlue:
			currentColor = Color.rgb(Color.red(currentColor),
					Color.green(currentColor), progress);
			break;
		default:
			break;
		}
		updatePreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
