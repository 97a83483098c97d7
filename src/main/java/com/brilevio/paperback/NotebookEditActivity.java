/*
 * Creates a notebook or edits an existing one: its title, one of eight colors and an optional PIN,
 * then saves it and returns to the caller. onCreate loads the Folder from the "edit" extra or the
 * saved "id" and reapplies a saved color and pin. Only then does it build the views, since
 * setupViews reads the notebook's name, color and pin. Color taps go to selectColor, which tints
 * the frame with an animation, while the starting color is applied at once by
 * highlightColorChoice. The lock buttons open NotebookLockActivity with request code 100, and
 * onActivityResult stores the PIN it returns.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.brilevio.paperback.cloud.PaperbackSyncService;
import com.brilevio.paperback.common.AnalyticsTracker;
import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.effect.FrameColorizer;
import com.brilevio.paperback.model.Folder;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.billing.BackgroundTask;
import com.brilevio.paperback.view.ColorPickerToggle;
import com.brilevio.paperback.view.PaperbackEditText;
import com.brilevio.paperback.view.RateCard;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class NotebookEditActivity extends Activity
{
	private Folder mNotebook;
	/**
	 * A picker's position in this list is the color number stored on the notebook and passed to
	 * NotebookColor.getColorResId, so the add order in setupViews fixes that numbering.
	 */
	private ArrayList<ColorPickerToggle> mColorPickers = new ArrayList<ColorPickerToggle>();
	private LinearLayout mColorFrame;
	private BackgroundTask mBillingListener;

	/**
	 * Moves the rate state from 0 to 1 once at least three folders exist; any other state is left
	 * as is, so the change happens at most once.
	 */
	private void maybeShowRatePrompt()
	{
		int rateState = RateCard.getRateState();
		if(rateState == 0 && Folder.countFolders(this) >= 3)
			RateCard.saveRateState(1);
	}

	private void setupViews(Bundle inState)
	{
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_magenta) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_yellow) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_blue) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_red) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_pink) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_orange) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_sea_green) );
		mColorPickers.add( (ColorPickerToggle)findViewById(R.id.color_picker_green) );

		mColorFrame = (LinearLayout)findViewById(R.id.create_notebook_colored_frame);
		final PaperbackEditText etTitle = ((PaperbackEditText)findViewById(R.id.create_notebook_title)).applyTypeface(0, Typeface.BOLD);
		etTitle.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// Hides the soft keyboard as soon as the title loses focus, for example when a
				// color is tapped.
				if (v.getId() == R.id.create_notebook_title && !hasFocus)
				{
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
			}
		});

		LayerCompat.setSoftwareLayer(findViewById(R.id.create_notebook_separator_0));
		// Only when this call returns true does the title wrap onto up to three lines instead of
		// scrolling sideways.
		if(LayerCompat.setSoftwareLayer(findViewById(R.id.create_notebook_separator_1)))
		{
			etTitle.setHorizontallyScrolling(false);
			etTitle.setMaxLines(3);
		}
		LayerCompat.setSoftwareLayer(findViewById(R.id.create_notebook_separator_2));

		// The title is filled in only on a fresh start for a saved notebook; after recreation the
		// field keeps its own restored text, and a new notebook starts empty.
		if(inState == null && mNotebook.getRowId() > 0)
		{
			etTitle.setText(mNotebook.getName().toUpperCase());
			etTitle.setSelection(etTitle.length());
		}

		// The stored color number indexes the picker list directly, so it must lie between 0 and
		// 7.
		highlightColorChoice(mColorPickers.get(mNotebook.getColor()));
		updateLockState(mNotebook.getPin());

		OnClickListener clickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				etTitle.clearFocus();
				selectColor(v);
			}
		};

		for(int i=0;i<mColorPickers.size();i++)
			mColorPickers.get(i).setOnClickListener(clickListener);

		findViewById(R.id.cs_activity_cancel_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		OnClickListener lockClickListener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Input mode 0 makes the lock screen ask for a new PIN and then a confirmation;
				// 100 is the only request code onActivityResult accepts.
				Intent intent = new Intent( NotebookEditActivity.this, NotebookLockActivity.class );
				intent.putExtra("color", mNotebook.getColor());
				intent.putExtra("input", 0);
				startActivityForResult(intent, 100);
			}
		};
		findViewById(R.id.create_notebook_lock_button).setOnClickListener(lockClickListener);
		findViewById(R.id.create_notebook_change_lock).setOnClickListener(lockClickListener);

		findViewById(R.id.create_notebook_delete_lock).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNotebook.clearPin();
				updateLockState( mNotebook.getPin() );
			}
		});

		findViewById(R.id.cs_activity_save_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mNotebook.setName( etTitle.getText().toString().toUpperCase() );
				Intent result = new Intent();
				// Read before saving, so the branch below reflects whether the notebook already
				// had a row id; a new notebook gets result code 200 instead of RESULT_OK.
				boolean isExisting = mNotebook.getRowId() > 0;
				mNotebook.saveWithoutVersion(NotebookEditActivity.this);
				String action;
				if(isExisting)
				{
					setResult(RESULT_OK, result);
					action = "Notebook Parameters Edit";
				}
				else
				{
					setResult(200, result);
					maybeShowRatePrompt();
					action = "New Notebook Parameters";
				}
				AnalyticsTracker.trackEvent(NotebookEditActivity.this, action, "Colorized", NotebookColor.getDisplayName(mNotebook.getColor()), 1L);
				// Counts as locked only for a non-null, non-empty PIN; the next event reports the
				// saved name's length as its value.
				AnalyticsTracker.trackEvent(NotebookEditActivity.this, action, "Locked", "IS_LOCKED", (mNotebook.getPin() != null && !mNotebook.getPin().isEmpty()) ? 1L : 0L);
				AnalyticsTracker.trackEvent(NotebookEditActivity.this, action, "Titled", "TITLE_LENGTH", mNotebook.getName().length());
				result.putExtra("id", mNotebook.getRowId());
				finish();
			}
		});
	}

	/**
	 * Matches the tapped view by id, checks it and unchecks the rest, animates the frame to the
	 * new color and stores the picker's index as the notebook color.
	 */
	private void selectColor(View colorPicker)
	{
		for(int i=0;i<mColorPickers.size();i++)
		{
			if(mColorPickers.get(i).getId() == colorPicker.getId())
			{
				mColorPickers.get(i).setChecked(true);
				int color = ResourceCompat.getColor(this, NotebookColor.getColorResId(i));
				tintFrame(mColorFrame, color);
				mNotebook.setColor(i);
			}
			else
				mColorPickers.get(i).setChecked(false);

			mColorPickers.get(i).requestLayout();
		}
	}

	private void tintFrame(LinearLayout target, int color)
	{
		new FrameColorizer(target, color).start();
	}

	/**
	 * A null PIN shows the button for adding a lock; any non-null value shows the controls for an
	 * existing lock instead.
	 */
	private void updateLockState(String pin)
	{
		if(pin != null)
		{
			findViewById(R.id.create_notebook_lock_button).setVisibility(View.GONE);
			findViewById(R.id.create_notebook_lock_exists).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.create_notebook_lock_button).setVisibility(View.VISIBLE);
			findViewById(R.id.create_notebook_lock_exists).setVisibility(View.GONE);
		}
	}

	private void setupContent(Bundle inState)
	{
		// The layout must be in place before setupViews, which looks up every view by id.
		setContentView(R.layout.notebook_edit_activity);
		setupViews(inState);
	}

	/**
	 * Makes the same selection as selectColor, but sets the frame color directly without the
	 * FrameColorizer animation; used for the color shown on opening.
	 */
	private void highlightColorChoice(View colorPicker)
	{
		for(int i=0;i<mColorPickers.size();i++)
		{
			if(mColorPickers.get(i).getId() == colorPicker.getId())
			{
				mColorPickers.get(i).setChecked(true);
				mColorFrame.setBackgroundColor( ResourceCompat.getColor(this, NotebookColor.getColorResId(i)) );
				mNotebook.setColor(i);
			}
			else
				mColorPickers.get(i).setChecked(false);

			mColorPickers.get(i).requestLayout();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == RESULT_OK && requestCode == 100)
		{
			mNotebook.setPin( data.getStringExtra("pin") );
			updateLockState( mNotebook.getPin() );
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Paperback.applyLanguage(this);
		int modelId = -1;

		// The launching intent's "edit" extra names the notebook, defaulting to -1; after
		// recreation the saved row id is used, and any id of 0 or less yields a new, unsaved
		// Folder.
		if(savedInstanceState == null)
			modelId = getIntent().getIntExtra("edit", -1);
		else
			modelId = savedInstanceState.getInt("id");

		if(modelId > 0)
			mNotebook = new Folder(this, modelId);
		else
			mNotebook = new Folder();

		// Color and PIN may have been changed without being saved, so the saved values replace
		// those just loaded.
		if(savedInstanceState != null)
		{
			mNotebook.setColor( savedInstanceState.getInt("color") );
			mNotebook.setPin( savedInstanceState.getString("pin", "") );
		}

		setupContent(savedInstanceState);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mBillingListener != null)
			mBillingListener.cancel();
		mBillingListener = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("id", mNotebook.getRowId());
		outState.putInt("color", mNotebook.getColor());
		outState.putString("pin", mNotebook.getPin());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop()
	{
		// A sync is started every time this screen stops, whether or not anything was saved.
		PaperbackSyncService.startSync(this);
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
