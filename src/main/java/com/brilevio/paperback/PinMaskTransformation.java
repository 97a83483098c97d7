/*
 * Masks the PIN fields by wrapping each field's text in a MaskedSequence, which shows the first
 * character of the img_star string for every typed character.
 */
package com.brilevio.paperback;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

class PinMaskTransformation extends PasswordTransformationMethod
{
	final NotebookLockActivity activity;
	final char maskChar;

	PinMaskTransformation(NotebookLockActivity activity)
	{
		this.activity = activity;
		maskChar = activity.getString(R.string.img_star).charAt(0);
	}

	@Override
	public CharSequence getTransformation(CharSequence source, View view)
	{
		return new MaskedSequence(this, source);
	}
}
