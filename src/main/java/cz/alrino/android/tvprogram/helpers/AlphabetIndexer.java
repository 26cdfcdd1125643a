/*
 * Maps letter sections to cursor positions and back, for a list whose cursor is sorted on one
 * column. Each character of the alphabet is one section, and a word matches a section by its first
 * character with accents removed. The comparison uses a primary-strength Collator, which ignores
 * case and accent differences. Positions found by a binary search are cached per letter in
 * mAlphaMap, and the cache is cleared whenever the registered cursor reports a change or
 * invalidation. Both lookups move the cursor and restore its position afterwards.
 */
package cz.alrino.android.tvprogram.helpers;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import cz.alrino.android.util.StringUtil;

import java.text.Collator;

public class AlphabetIndexer extends DataSetObserver implements SectionIndexer {

	/**
	 * Caches the position found for each letter; get with Integer.MIN_VALUE as the default marks a
	 * letter not yet searched.
	 */
	private SparseIntArray mAlphaMap;
	private String[] mAlphabetArray;
	private Collator mCollator;
	private int mAlphabetLength;

	protected Cursor mDataCursor;
	protected CharSequence mAlphabet;
	protected int mColumnIndex;

	public AlphabetIndexer(Cursor cursor, int sortedColumnIndex, CharSequence alphabet) {
		mDataCursor = cursor;
		mColumnIndex = sortedColumnIndex;
		mAlphabet = alphabet;
		mAlphabetLength = mAlphabet.length();
		mAlphabetArray = new String[mAlphabetLength];
		for (int i = 0; i < mAlphabetLength; i++)
			mAlphabetArray[i] = Character.toString(mAlphabet.charAt(i));
		mAlphaMap = new SparseIntArray(mAlphabetLength);
		if (cursor != null)
			cursor.registerDataSetObserver(this);
		mCollator = Collator.getInstance();
		mCollator.setStrength(Collator.PRIMARY);
	}

	public Object[] getSections() {
		return mAlphabetArray;
	}

	protected int compare(String word, String letter) {
		// An empty word is compared as a single space.
		String firstLetter = word.length() == 0 ? " " : StringUtil.removeAccents(word.substring(0, 1));
		return mCollator.compare(firstLetter, letter);
	}

	public int getPositionForSection(int sectionIndex) {
		SparseIntArray alphaMap = mAlphaMap;
		Cursor cursor = mDataCursor;
		if ((cursor != null) && (mAlphabet != null)) {
			if (sectionIndex <= 0)
				return 0;
			// Indices past the end clamp to the last section.
			if (sectionIndex >= mAlphabetLength)
				sectionIndex = mAlphabetLength - 1;

			int savedCursorPos = cursor.getPosition();
			int count = cursor.getCount();
			int start = 0;
			int end = count;

			char letter = mAlphabet.charAt(sectionIndex);
			String letterStr = Character.toString(letter);
			int alphaIndex = alphaMap.get(letter, Integer.MIN_VALUE);
			if (Integer.MIN_VALUE != alphaIndex) {
				if (alphaIndex >= 0)
					return alphaIndex;
				else
					end = -alphaIndex;
			}

			// Because the cursor is sorted, the target section cannot start before the previous
			// letter's cached position, so the search begins there.
			if (sectionIndex > 0) {
				char prevLetter = mAlphabet.charAt(sectionIndex - 1);
				int prevLetterPos = alphaMap.get(prevLetter, Integer.MIN_VALUE);
				if (prevLetterPos != Integer.MIN_VALUE)
					start = Math.abs(prevLetterPos);
			}

			// Binary search for the first row whose first letter is not below the target. For rows
			// A, B, B, C and target B, it tries pos 2 (B, end=2), then pos 1 (B, end=1), then pos
			// 0 (A, start=1), and stops at 1.
			int pos = (start + end) / 2;
			while (pos < end) {
				cursor.moveToPosition(pos);
				String curName = cursor.getString(mColumnIndex);
				if (curName != null) {
					// May entail a disk read per iteration
					int curLetterCompare = compare(curName, letterStr);
					if (curLetterCompare != 0) {
						if (curLetterCompare < 0) {
							// If stepping right passes the last row, the loop stops with pos equal
							// to count, meaning every row sorts before the letter.
							if (++pos < count)
								start = pos;
							else
								break;
						} else
							end = pos;
					} else {
						// A match at start is the first row of the section; a match further right
						// shrinks end to keep searching left.
						if (start == pos)
							break;
						else
							end = pos;
					}
				} else {
					// If we got a null, we move to the left, there could be
					// some valid data there
					if (pos != 0) {
						// A null value steps one row left and retries without recomputing the
						// midpoint.
						pos--;
						continue;
					} else {
						break;
					}
				}
				pos = (start + end) / 2;
			}
			// Also cached when no row starts with the letter; pos is then where such rows would
			// be.
			alphaMap.put(letter, pos);
			cursor.moveToPosition(savedCursorPos);

			return pos;
		}
		return 0;
	}

	/**
	 * Falls back to section 0 when no letter matches or the value is null. The cursor position is
	 * restored afterwards.
	 */
	public int getSectionForPosition(int position) {
		int savedCursorPos = mDataCursor.getPosition();
		mDataCursor.moveToPosition(position);
		String curWord = mDataCursor.getString(mColumnIndex);
		mDataCursor.moveToPosition(savedCursorPos);
		// Returns the first section whose letter matches the word's first character.
		for (int i = 0; i < mAlphabetLength; i++) {
			String letter = Character.toString(mAlphabet.charAt(i));
			if (curWord != null && compare(curWord, letter) == 0)
				return i;
		}
		return 0;
	}

	@Override
	public void onChanged() {
		super.onChanged();
		// The cursor's data changed, so cached positions may be stale.
		mAlphaMap.clear();
	}

	@Override
	public void onInvalidated() {
		super.onInvalidated();
		mAlphaMap.clear();
	}
}
