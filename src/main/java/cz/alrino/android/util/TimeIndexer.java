/*
 * Implements SectionIndexer for an array of Program items ordered by start time, with one section
 * per clock hour. The sections run from the first item's hour to one hour past the last item's
 * hour. init derives that hour range and builds three lookups: a label per section (hour of day),
 * section to relative hour, and relative hour to section. getPositionForSection binary-searches
 * the items by relative hour and caches each result per section in mTimeMap. getSectionForPosition
 * maps an item's relative hour back through mSectionMapping. Start times are in seconds and are
 * measured against the first item's local day, using one Calendar shared under a lock.
 */
package cz.alrino.android.util;

import android.text.format.Time;
import android.util.SparseIntArray;
import android.widget.SectionIndexer;

import cz.alrino.android.fw.DebugLog;
import cz.alrino.android.tvprogram.model.Program;

import java.util.Calendar;

public class TimeIndexer implements SectionIndexer {

	protected Program[] mData;
	private Object[] mSectionsArray = new Object[0];
	/**
	 * Indexed by section; the value is the hour counted from midnight of the first item's day, so
	 * values above 23 fall on later days.
	 */
	private int[] mSectionsToHourMapping = new int[0];
	/**
	 * Inverse of mSectionsToHourMapping: it maps a relative hour to its section index.
	 */
	private SparseIntArray mSectionMapping = new SparseIntArray();
	
	private int listStartHour = 0;
	private int listEndHourRelative = 0;
	private int sectionsCount = 0;

	private long mlistStartTime;
	/**
	 * Recreated on each init, so cached positions never outlive the data they were computed from.
	 */
	private SparseIntArray mTimeMap;
    private boolean mIsInitialized = false;

	private static final Calendar mCalendar = Calendar.getInstance();
	
	public TimeIndexer(Program[] data) {
		mData = data;
		init();
	}

	private void init() {
		try {
			if (mData == null) {
				return;
			}
            
			if (mData.length > 0) {
				// The first item's start becomes the reference instant for every relative hour.
				listStartHour = getStartHour(mlistStartTime = mData[0].getStartSql());
				listEndHourRelative = getStartHourRelatedToAnotherOne(mData[mData.length-1].getStartSql(),mlistStartTime);
			} else {
				listStartHour = listEndHourRelative = 0;
			}
			
			// The range is inclusive and gets one extra trailing hour. For example, items from
			// 22:30 to 01:15 the next day give 22 and 25, so 25 - 22 + 2 = 5 sections labelled 22,
			// 23, 0, 1, 2. Empty data gives two sections, labelled 0 and 1.
			sectionsCount = listEndHourRelative - listStartHour + 2;
			mSectionsArray = new String[sectionsCount];
			mSectionsToHourMapping = new int[sectionsCount];
			mSectionMapping.clear();
			
	        for (int i=0; i<sectionsCount; i++) {
	            final int mSectionHour = i+0+listStartHour;
	            // Labels wrap to the hour of day; intern shares identical label strings.
	            mSectionsArray[i] = (""+(mSectionHour%24)).intern();
	            mSectionMapping.put(mSectionHour, i);
	            mSectionsToHourMapping[i] = mSectionHour;
	        }
	        mTimeMap = new SparseIntArray(sectionsCount);
            // Set only after every lookup is built; if init throws, the flag stays false and both
            // lookups return 0.
            mIsInitialized = true;
		} catch ( Exception e ) {
			DebugLog.wtf("TimeIndexer.init() failed", e);
		}
	}
	
	@Override
	public Object[] getSections() {
		return mSectionsArray;
	}

	public void setNewData(Program[] data) {
		mData = data;
        mIsInitialized = false;
		init();
	}
	
	@Override
	public int getPositionForSection(int section) {
        if (!mIsInitialized) {
            // mTimeMap isn't initialized yet
            return 0;
        }
        
		final Program[] data = mData; 
		final SparseIntArray timeMap = mTimeMap;
		int count = data == null ? 0 : data.length;
		if (count == 0) {
			return 0;
		}
		
		if (section <= 0) {
			return 0;
		}
		
		// A section past the end is clamped to the last one.
		if (section >= mSectionsToHourMapping.length) {
			section = mSectionsToHourMapping.length - 1;
		}
		
		final int hour = mSectionsToHourMapping[section];
		
        int start = 0;
        int end = count;
        // cached positions: non-negative is final, negative is an upper bound for the search
        int pos = timeMap.get(section, Integer.MIN_VALUE);
        if (Integer.MIN_VALUE != pos) {
            if (pos >= 0) {
                return pos;
            }
            end = -pos;
        }
        if (section > 0) {
            int prevPos = timeMap.get(section - 1, Integer.MIN_VALUE);
            if (prevPos != Integer.MIN_VALUE) {
                // Items are in time order, so the previous section's cached position is a lower
                // bound for this search.
                start = Math.abs(prevPos);
            }
        }
        pos = (start + end) / 2;
		while (pos < end) {
			final Program prg = data[pos];
			final long time = prg.getStartSql();
			final int progH = getStartHourRelatedToAnotherOne(time,this.mlistStartTime);
			
			// A start time of 0 marks an item with no time; the search steps back over such items
			// and gives up at index 0.
			if (time == 0) {
				if ( pos != 0 ) {
					pos--;
					continue;
				} else {
					break;
				}
			}
			// Narrows toward the first item whose hour is not below the target: an earlier hour
			// moves start up, and a later hour, or an equal one not at start, moves end down.
			if (progH != hour) {
				if (progH < hour) {
					start = pos + 1;
					if (start >= count) {
						pos = count;
						break;
					}
				} else {
					end = pos;
				}
			} else if (start != pos) {
				end = pos;
			} else {
				break;				
			}
			pos = (start + end) / 2;
		}
		// Caches the result, which is count when every item starts before this hour.
		timeMap.put(section, pos);
		return pos;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (!mIsInitialized) {
            return 0;
        }
		
		final Program[] data = mData;
		int count = data == null ? 0 : data.length;
		if (count == 0) {
			return 0;
		}
		
    	int srcTime = 0;
    	// An out-of-range position keeps srcTime 0, which maps to the section stored for relative
    	// hour 0, or to 0 if none is stored.
    	if ( position < count ) {
    		try {
    			srcTime = getStartHourRelatedToAnotherOne(data[position].getStartSql(), mlistStartTime);
    		} catch ( Exception e ) {
    			DebugLog.i("TimeIndexer.getSectionForPosition() failed - " + data[position].getStartSql() + "," + mlistStartTime);
    			DebugLog.wtf("TimeIndexer.getSectionForPosition() failed - " + data[position].getStartSql() + "," + mlistStartTime,e);
    			// Falls back to the highest mapped hour, which is the last section.
    			srcTime = mSectionMapping.keyAt(mSectionMapping.size()-1);
    		}
    	} else {
    		DebugLog.e("TimeIndexer: no item with index " + position+ ", items count:" + count);
    	}

		// An unmapped hour gives 0, the first section.
		return mSectionMapping.get(srcTime);
	}
	
	public int getSectionNumberForHour(int globalHour) {
		return mSectionMapping.get(globalHour);
	}
	
	public int getStartHourRelatedToAnotherOne(long thisDate, long anotherDate) {
    	// The Calendar is static and shared by every instance, so each use holds its lock.
    	synchronized (TimeIndexer.mCalendar) {
    		final long thisMs = thisDate*1000;
    		final long anotherMs = anotherDate*1000;
        	TimeIndexer.mCalendar.setTimeInMillis(thisMs);
        	// Julian day numbers of both instants in local time. 24 times their difference plus
        	// this instant's hour of day gives the hours since midnight of anotherDate's day;
        	// Monday 22:00 against Tuesday 01:00 gives 24 * 1 + 1 = 25.
        	int anotherJD = Time.getJulianDay(anotherMs, TimeIndexer.mCalendar.getTimeZone().getOffset(anotherMs) / 1000); 
	    	int thisJD = Time.getJulianDay(thisMs, TimeIndexer.mCalendar.getTimeZone().getOffset(thisMs) / 1000);
	    	int hour =  TimeIndexer.mCalendar.get(Calendar.HOUR_OF_DAY);
	    	final int relativeHour = 24 * (thisJD - anotherJD) + hour;
	    	return relativeHour;
		}		
	}
	
	private int getStartHour(long date) {
    	synchronized (TimeIndexer.mCalendar) {
    		final long thisMs = date*1000;
        	TimeIndexer.mCalendar.setTimeInMillis(thisMs);
        	return TimeIndexer.mCalendar.get(Calendar.HOUR_OF_DAY);
		}		
	}
}
