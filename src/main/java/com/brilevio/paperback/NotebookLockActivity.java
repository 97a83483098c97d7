/*
 * Takes a four-digit PIN through four one-character fields, either to set a new PIN or to check
 * one. Modes 0 and 2 collect a PIN, and mode 1 compares a second entry with it and returns it as
 * the "pin" extra. Mode 3 checks the entry against the "pin" extra it was given and returns the
 * "edit" extra on a match. One shared TextWatcher drives entry: each field keeps one character,
 * and a second character is pushed into the next field while mDigitPosition advances. The mode,
 * digit position, PIN and ids are saved and restored across recreation.
 */
package com.brilevio.paperback;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.brilevio.paperback.compat.LayerCompat;
import com.brilevio.paperback.compat.ResourceCompat;
import com.brilevio.paperback.notif.PaperbackNotificationService;
import com.brilevio.paperback.q.NotebookColor;
import com.brilevio.paperback.view.FontLoader;
import com.brilevio.paperback.view.PaperbackEditText;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class NotebookLockActivity extends Activity
{
	private ArrayList<PaperbackEditText> mPinFields = new ArrayList<PaperbackEditText>();
	private String mPinString;
	private int mDigitPosition = 0;
	private int mColorId = 0;
	// 0 = type a new pin, 1 = confirm it, 2 = retype after a mismatch, otherwise check against the stored pin
	private int mInputMode;
	private String[] mHintStrings;
	private int mEditId;
	private int mNotificationId = 0;

	/**
	 * Shows the hint for the current mode and empties all fields; the entered PIN is cleared only
	 * in modes 0 and 2, so in mode 1 it survives for the comparison.
	 */
	private void resetPinEntry()
	{
		TextSwitcher ts = (TextSwitcher)findViewById(R.id.lock_title_switcher);
		ts.setText(mHintStrings[mInputMode]);

		if(mInputMode == 0 || mInputMode == 2)
			mPinString = "";
		// Clearing from the last field backwards lets afterTextChanged step focus back each time;
		// the position is then set to 0, whatever those steps did.
		for(int i=mPinFields.size() - 1;i>=0;i--)
			mPinFields.get(i).setText("");

		mDigitPosition = 0;
	}

	private void setupPinFields()
	{
		mPinFields.add( ((PaperbackEditText)findViewById(R.id.pin_0)).applyTypeface(0, Typeface.BOLD) );
		mPinFields.add( ((PaperbackEditText)findViewById(R.id.pin_1)).applyTypeface(0, Typeface.BOLD) );
		mPinFields.add( ((PaperbackEditText)findViewById(R.id.pin_2)).applyTypeface(0, Typeface.BOLD) );
		mPinFields.add( ((PaperbackEditText)findViewById(R.id.pin_3)).applyTypeface(0, Typeface.BOLD) );

		findViewById(R.id.lock_colored_frame).setBackgroundResource( NotebookColor.getColorResId(mColorId) );

		// Indexed by input mode, so modes 0 to 3 each have their own hint.
		mHintStrings = new String[]
			{
					getString(R.string.hint_type_your_pin).toUpperCase(),
					getString(R.string.hint_confirm_your_pin).toUpperCase(),
					getString(R.string.hint_retype_your_pin).toUpperCase(),
					getString(R.string.hint_enter_your_pin).toUpperCase()
			};

		TextSwitcher ts = (TextSwitcher)findViewById(R.id.lock_title_switcher);
		ts.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
		ts.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right));

		// The factory creates the switcher's text views, so it must be set before the first
		// setText below.
		ts.setFactory(new ViewSwitcher.ViewFactory()
		{
			@Override
			public View makeView()
			{
				TextView tv = new TextView(NotebookLockActivity.this);
				tv.setGravity(Gravity.CENTER);
				ResourceCompat.applyTextAppearance(tv, NotebookLockActivity.this, android.R.style.TextAppearance_DeviceDefault_Large);
				tv.setTypeface(FontLoader.getTypeface(0, Typeface.BOLD));
				tv.setTextColor(Color.BLACK);
				return tv;
			}
		});

		ts.setText(mHintStrings[mInputMode]);
		LayerCompat.setSoftwareLayer(findViewById(R.id.lock_notebook_separator_0));

		// Any touch sends focus to the field at mDigitPosition and shows the keyboard there;
		// returning true consumes the touch, so a digit cannot be typed into another field.
		OnTouchListener pinFieldTouchListener = new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mPinFields.get(mDigitPosition).requestFocus();
				mPinFields.get(mDigitPosition).setSelection( mPinFields.get(mDigitPosition).length() );
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mPinFields.get(mDigitPosition), 0);
				return true;
			}
		};

		TextWatcher pinFieldWatcher = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// A second character in a field: keep the first, move the second on to the next field
				if(start + count == 2)
				{
					// Example, typing 1 2 3 4: 1 stays in field 0; 2 gives field 0 two characters,
					// so they are split into fields 0 and 1 and the position becomes 1; 3 splits
					// into fields 1 and 2, position 2; 4 splits into fields 2 and 3 in the other
					// branch, which then reads the full PIN.
					if(mDigitPosition < 2)
					{
						mPinFields.get(mDigitPosition).setText( String.valueOf(s.charAt(0)) );
						mPinFields.get(mDigitPosition + 1).setText( String.valueOf(s.charAt(1)) );
						mDigitPosition++;
						mPinFields.get(mDigitPosition).requestFocus();
						mPinFields.get(mDigitPosition).setSelection(1);
					}
					else
					{
						mPinFields.get(mDigitPosition).setText( String.valueOf(s.charAt(0)) );
						mPinFields.get(mDigitPosition + 1).setText( String.valueOf(s.charAt(1)) );
						String pin = "";
						for(int i=0;i<mPinFields.size();i++)
							pin += mPinFields.get(i).getText().toString();

						if(mInputMode == 0 || mInputMode == 2)
						{
							mPinString = pin;
							mInputMode = 1;
						}
						else if(mInputMode == 1)
						{
							// On a match the PIN goes back in the result; on a mismatch mode 2
							// asks for a fresh entry.
							if(pin.equals(mPinString))
							{
								setResult(RESULT_OK, (new Intent()).putExtra("pin", pin));
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow( mPinFields.get(mDigitPosition).getWindowToken(), 0 );
								finish();
								return;
							}
							else
								mInputMode = 2;
						}
						else
						{
							// Check mode: a wrong PIN cancels and a right one returns the "edit"
							// id, and either way the screen closes.
							if(!pin.equals(mPinString))
								setResult(RESULT_CANCELED);
							else
							{
								// When a notification id was given, that note's pending intent is
								// sent before finishing; a cancelled intent is only logged.
								if(mNotificationId > 0)
								{
									try
									{
										PendingIntent op = PaperbackNotificationService.buildPendingIntentForNote(NotebookLockActivity.this, mNotificationId, true);
										op.send();
									}
									catch(CanceledException e) {e.printStackTrace();}
								}
								setResult(RESULT_OK, (new Intent()).putExtra("edit", mEditId));
							}
							InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow( mPinFields.get(mDigitPosition).getWindowToken(), 0 );
							finish();
							return;
						}

						// Reached after a first entry or a failed confirmation, to show the new
						// hint and start over on empty fields.
						resetPinEntry();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// When any field is emptied, for example by deleting its digit, focus steps back
				// to the previous field with the cursor after its digit.
				if(s.length() == 0 && mDigitPosition > 0)
				{
					mDigitPosition--;
					mPinFields.get(mDigitPosition).requestFocus();
					mPinFields.get(mDigitPosition).setSelection(1);
				}
			}
		};

		TransformationMethod maskTransform = new PinMaskTransformation(this);

		for(EditText field : mPinFields)
		{
			field.addTextChangedListener(pinFieldWatcher);
			field.setTransformationMethod(maskTransform);
			field.setOnTouchListener(pinFieldTouchListener);
		}

		findViewById(R.id.lock_cancel_button).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		mPinFields.get(0).requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Paperback.applyLanguage(this);
		setContentView(R.layout.notebook_lock_activity);

		// After recreation every value comes from the saved bundle; otherwise from the intent,
		// where "input" and "edit" default to -1 and "color" and "notification" default to 0.
		if(savedInstanceState != null)
		{
			mPinString = savedInstanceState.getString("pin");
			mDigitPosition = savedInstanceState.getInt("digit");
			mColorId = savedInstanceState.getInt("color");
			mInputMode = savedInstanceState.getInt("input");
			mEditId = savedInstanceState.getInt("edit");
			mNotificationId = savedInstanceState.getInt("notification");
		}
		else
		{
			// Only the check mode needs a "pin" extra; when a new PIN is being set it stays null
			// until the first entry is stored.
			mPinString = getIntent().getStringExtra("pin");
			mInputMode = getIntent().getIntExtra("input", -1);
			mEditId = getIntent().getIntExtra("edit", -1);
			mColorId = getIntent().getIntExtra("color", 0);
			mNotificationId = getIntent().getIntExtra("notification", 0);
		}

		setupPinFields();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putString("pin", mPinString);
		outState.putInt("digit", mDigitPosition);
		outState.putInt("color", mColorId);
		outState.putInt("input", mInputMode);
		outState.putInt("edit", mEditId);
		outState.putInt("notification", mNotificationId);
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
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}
}
