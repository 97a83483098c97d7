/*
 * Presents text as a same-length run of the transformation's mask character, so a field shows one
 * symbol per typed character while the text itself is left as it is.
 */
package com.brilevio.paperback;

class MaskedSequence implements CharSequence
{
	final PinMaskTransformation transformation;
	final CharSequence sequence;

	MaskedSequence(PinMaskTransformation transformation, CharSequence sequence)
	{
		this.transformation = transformation;
		this.sequence = sequence;
	}

	@Override
	public char charAt(int index)
	{
		return transformation.maskChar;
	}

	@Override
	public int length()
	{
		return sequence.length();
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		// A part of the field is masked as the whole is.
		return new MaskedSequence(transformation, sequence.subSequence(start, end));
	}
}
