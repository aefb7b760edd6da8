/*
 * Accumulates per-book listening seconds in a small SQLite table and sends them to the server
 * every 15 seconds. A caller feeds playback ticks into listenedSeconds, which turns the wall-clock
 * time since the previous counted moment into speed-corrected seconds and upserts them by bookId.
 * open() starts a Handler loop whose runnable calls submitStats. That method moves every row above
 * one second into an upload list and subtracts those amounts before the network call; if the call
 * fails or the server reports failure, restoreRecords adds them back. close() stops the loop and
 * drops the database handle.
 */
package com.zenvivex.patephone.infrastructure.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;
import com.zenvivex.patephone.infrastructure.utils.Logger;
import com.zenvivex.patephone.infrastructure.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Collects listening stats: aggregates data in sqlite table and periodically submits it to the server<br/>
 * Restores data in case of failed upload
 * */
class StatsManager extends SQLiteOpenHelper {

    /**
     * Chooses the database file and table. ADS gets its own pair, while SUBSCRIPTION and NONE both
     * use the subscription ones.
     */
    enum StatsMode {
        SUBSCRIPTION,
        ADS,
        NONE
    }
	
	private static final String SUBS_DATABASE_NAME = "stats.db";
    private static final String ADS_DATABASE_NAME = "stats_ad.db";
	/**
	 * Schema version 1 lacked the downloaded column; onUpgrade adds it when moving up from this
	 * version.
	 */
	private static final int DATABASE_VERSION_OLD = 1;
    private static final int DATABASE_VERSION = 2;

	/**
	 * Delay in milliseconds between upload attempts; the runnable re-posts itself with it after
	 * each submission.
	 */
	private static final int UPLOAD_INTERVAL = 15000; //15s;
	
	private static final String SUBS_TABLE_NAME = "stats";
	private static final String ADS_TABLE_NAME = "stats_ad";

    private final StatsMode mMode;
    private final String mTableName;
	private SQLiteDatabase mDatabase;
	/**
	 * Unix time in whole seconds of the last counted moment. 0 means nothing has been counted yet,
	 * so the first tick only starts the clock.
	 */
	private long mPreviousTimestamp;
	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * instance.
	 */
	private final Handler mHandler;
	private final Runnable mStatsUploader = new Runnable() {

		@Override
		public void run() {
			submitStats();
			// Rescheduling after the work keeps the loop running until close() removes the
			// callback; an early return inside submitStats still leads here.
			mHandler.postDelayed(mStatsUploader, UPLOAD_INTERVAL);
		}
		
	};

    private StatsManager(String name, int version, StatsMode mode, Context context) {
        super(context, name, null, version);
        mMode = mode;
        if (mMode == StatsMode.ADS) {
            mTableName = ADS_TABLE_NAME;
        } else {
            mTableName = SUBS_TABLE_NAME;
        }
        mHandler = new Handler();
        mPreviousTimestamp = 0;
    }

    /**
     * Only ADS maps to stats_ad.db; any other mode, including NONE, opens stats.db.
     */
    static StatsManager createInstance(StatsMode mode, Context c) {
        if (mode == StatsMode.ADS) {
            return new StatsManager(ADS_DATABASE_NAME, DATABASE_VERSION, mode, c);
        } else {
            return new StatsManager(SUBS_DATABASE_NAME, DATABASE_VERSION, mode, c);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {		
		// bookId is the primary key, which is what lets the INSERT OR IGNORE in listenedSeconds
		// act as the second half of an upsert.
		db.execSQL("CREATE TABLE " + mTableName + " (bookId INTEGER PRIMARY KEY, progress REAL DEFAULT 0, "
				+ "downloaded INTEGER DEFAULT 0)");
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//do nothing
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the step from version 1 changes the schema; any other old version is left as it is.
		if (oldVersion == DATABASE_VERSION_OLD) {
			db.execSQL("ALTER TABLE " + mTableName + " ADD COLUMN downloaded INTEGER DEFAULT 0");
		}
	}

    StatsMode getMode() {
        return mMode;
    }

	/**
	 * Must run before counting or uploading; listenedSeconds and submitStats both call it
	 * themselves when the handle is null.
	 */
	void open() {		
		mDatabase = getWritableDatabase();
		mHandler.postDelayed(mStatsUploader, UPLOAD_INTERVAL);
	}
	
	/**
	 * Adds some seconds to previous position of current bookId<br/>
	 * Resets previous position if playback is paused
	 * @param isPaused
	 * @param bookId
	 * @param isDownloaded
	 * @param speedCorrection
	 * @return number of added seconds which equals to difference between previous time moment and current, recalculated by
	 * speed correction
	 * */
	int listenedSeconds(boolean isPaused, int bookId, boolean isDownloaded, float speedCorrection) {
		long addedSeconds;
		// Paused playback, a non-positive bookId or a first call all take the else branch, which
		// only moves the clock to now and counts nothing.
		if (!isPaused && bookId > 0 && mPreviousTimestamp > 0) {
			if (mDatabase == null)
				open();
			long current = System.currentTimeMillis() / 1000;
			// Whole seconds since the last counted moment, scaled and then truncated: 10 s at
			// speed 1.5 gives 15, and 3 s at 0.5 gives 1.
			addedSeconds = (long) ((current - mPreviousTimestamp) * speedCorrection);
			// When less than a second has passed, the timestamp is not advanced, so short gaps add
			// up until a full second is reached.
			if (addedSeconds > 0) {
				mPreviousTimestamp = current;
				// Adds to an existing row; for a new book it changes nothing and the insert below
				// creates the row. For an existing book the insert hits the primary key and is
				// ignored. The downloaded flag is overwritten with the latest value.
				mDatabase.execSQL("UPDATE OR IGNORE " + mTableName + " SET progress=progress+" + addedSeconds + 
						",downloaded=" + (isDownloaded ? 1 : 0) + " WHERE bookId=" + bookId);
				mDatabase.execSQL("INSERT OR IGNORE INTO " + mTableName + " (bookId, progress, downloaded) "
						+ "VALUES (" + bookId +"," + addedSeconds + "," + (isDownloaded ? 1 : 0) +")");
			}

		} else {
			addedSeconds = 0;
			mPreviousTimestamp = System.currentTimeMillis() / 1000;
		}
		return (int) addedSeconds;
	}

	/**
	 * Pulls all records from DB where progress > 1 sec and submits these to the server<br/>
	 * Keeps all records with progress <= 1 sec
	 * */
	private void submitStats() {
		synchronized (this) {
			// Without network the rows stay untouched and are picked up on a later tick.
			if (!Utils.isNetworkAvailable(false, null)) return;
			
			if (mDatabase == null)
				open();
			
			// Rows at or below one second are left to grow until a later pass.
			Cursor c = mDatabase.rawQuery("SELECT bookId,progress,downloaded FROM " + mTableName + " WHERE progress>1", null);
			final List<ApiService.StatsRecord> progresses = new ArrayList<>();
			while (c.moveToNext()) {
				int bookId = c.getInt(c.getColumnIndexOrThrow("bookId"));
				// progress is REAL but read as int, so any fraction stays behind in the row after
				// the subtraction.
				int duration = c.getInt(c.getColumnIndexOrThrow("progress"));
				boolean isDownloaded = (c.getInt(c.getColumnIndexOrThrow("downloaded")) == 1);
				// The third argument is the negation of the stored flag: a row with downloaded=1
				// is sent with false.
				progresses.add(new ApiService.StatsRecord(bookId, duration, !isDownloaded));
			}
			c.close();
			
			if (progresses.size() > 0) {
				// The sent amounts come out of the table before the request. Seconds listened
				// while it is in flight then pile up separately and are not sent again next tick.
				// A failed request puts the amounts back through restoreRecords.
				mDatabase.beginTransaction();
				try {
					for (ApiService.StatsRecord progress: progresses) {
						mDatabase.execSQL("UPDATE " + mTableName + " SET progress=progress-" + progress.duration
								+ " WHERE bookId=" + progress.product_id);
					}
					mDatabase.setTransactionSuccessful();
				} finally {
					mDatabase.endTransaction();
					// VACUUM runs after endTransaction because SQLite refuses it inside a
					// transaction.
					mDatabase.execSQL("VACUUM");
				}

				// The request is asynchronous, so the lock is released before its callback runs.
				submitStats(progresses);
			}
		}
	}

	/**
	 * Both branches send the same list and react the same way; only the endpoint differs by mode.
	 * A response whose isSuccess() is false is treated like a transport failure.
	 */
	private void submitStats(final List<ApiService.StatsRecord> progresses) {
        if (mMode == StatsMode.ADS) {
            ApiManager.getInstance().getService().sendAdStats(progresses, new Callback<RemoteResponse>() {
                @Override
                public void success(RemoteResponse remoteResponse, Response response) {
                    Logger.infoLog(this, "Submitted stats: " + remoteResponse.isSuccess());
                    if (!remoteResponse.isSuccess()) {
                        restoreRecords(progresses);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.infoLog(this, "Failed to submit stats: " + error.toString());
                    restoreRecords(progresses);
                }
            });
        } else {
            ApiManager.getInstance().getService().sendStats(progresses, new Callback<RemoteResponse>() {
                @Override
                public void success(RemoteResponse remoteResponse, Response response) {
                    Logger.infoLog(this, "Submitted stats: " + remoteResponse.isSuccess());
                    if (!remoteResponse.isSuccess()) {
                        restoreRecords(progresses);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    Logger.infoLog(this, "Failed to submit stats: " + error.toString());
                    restoreRecords(progresses);
                }
            });
        }
	}

	/**
	 * Adds each sent duration back to its book's row in one transaction, undoing the subtraction
	 * made in submitStats. For example, a row at 3 after 20 seconds were sent goes back to 23.
	 */
	private void restoreRecords(List<ApiService.StatsRecord> progresses) {
		// After close() the seconds still go back into the table, but the uploader stays stopped.
		boolean closed = mDatabase == null;
		if (closed) {
			mDatabase = getWritableDatabase();
		}

		mDatabase.beginTransaction();
		try {
			for (ApiService.StatsRecord progress: progresses) {
				mDatabase.execSQL("UPDATE " + mTableName + " SET progress=progress+" + progress.duration
						+ " WHERE bookId=" + progress.product_id);
			}
			mDatabase.setTransactionSuccessful();
		} finally {
			mDatabase.endTransaction();
		}
		if (closed) {
			close();
		}
	}
	
	@Override
	public void close() {		
		// Stops the upload loop first so no tick runs against a closed handle. The null handle
		// left afterwards makes the next count or upload reopen it.
		mHandler.removeCallbacks(mStatsUploader);
		if (mDatabase != null) {
			mDatabase.close();
		}
		mDatabase = null;
	}

}
