/*
 * Shows a dialog with red, green and blue seek bars, starting from values passed in through its
 * arguments. Each change to any bar sends the combined opaque color to the host activity, if the
 * activity implements PaletteEventListener. The color is reported live while bars move, not on
 * save.
 */
package com.beldeza.smartshine.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.beldeza.smartshine.R;

public class PaletteDialog extends DialogFragment
{
	public static final String KEY_RED = "red";
	public static final String KEY_GREEN = "green";
	public static final String KEY_BLUE = "blue";
	private SeekBar mRedSb;
	private SeekBar mGreenSb;
	private SeekBar mBlueSb;
	private PaletteEventListener mPaletteListener;

	/**
	 * Stores the starting channels in the arguments Bundle, which setupView reads back when the
	 * dialog is built.
	 */
	public static PaletteDialog newInstance(int red, int green, int blue)
	{
		Bundle args = new Bundle();
		args.putInt(KEY_RED, red);
		args.putInt(KEY_GREEN, green);
		args.putInt(KEY_BLUE, blue);
		PaletteDialog fragment = new PaletteDialog();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity)
	{
		// If the host does not implement the listener, color changes are still shown on the bars
		// but reported to no one.
		if (activity instanceof PaletteEventListener)
			mPaletteListener = (PaletteEventListener) activity;
		super.onAttach(activity);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.set_color));

		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_color_selector, null);
		setupView(dialogView);
		builder.setView(dialogView);
		builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
			}
		});
		return builder.create();
	}

	private void setupView(View view)
	{

		mRedSb = (SeekBar) view.findViewById(R.id.sb_color_selector_red);
		mGreenSb = (SeekBar) view.findViewById(R.id.sb_color_selector_green);
		mBlueSb = (SeekBar) view.findViewById(R.id.sb_color_selector_blue);

		// The bars are set before the listener is attached, so these starting values do not
		// trigger a color callback.
		updatePaletteValues(getArguments().getInt(KEY_RED), getArguments().getInt(KEY_GREEN), getArguments().getInt(KEY_BLUE));

		SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// All three bars are read whichever one moved, so one listener serves all of them.
				// For example, red 255, green 128 and blue 0 give argb 0xFFFF8000.
				int red = mRedSb.getProgress();
				int green = mGreenSb.getProgress();
				int blue = mBlueSb.getProgress();

				if (mPaletteListener != null)
					mPaletteListener.onPaletteColorChangeListener(Color.argb(255, red, green, blue));
			}
		};

		mRedSb.setOnSeekBarChangeListener(listener);
		mGreenSb.setOnSeekBarChangeListener(listener);
		mBlueSb.setOnSeekBarChangeListener(listener);

	}

	private void updatePaletteValues(int red, int green, int blue)
	{
		mRedSb.setProgress(red);
		mGreenSb.setProgress(green);
		mBlueSb.setProgress(blue);
	}

	/**
	 * Implemented by the host activity to receive each new color as a packed ARGB int.
	 */
	public interface PaletteEventListener
	{
		public void onPaletteColorChangeListener(int color);
	}
}
