/*
 * Search screen for live train or station status. A toggle picks station or train mode and is
 * saved in a preference. Typing queries the local databases into a list whose rows colour the
 * matched text. Empty text shows the history and favorite pager instead. Tapping a row shows the
 * progress layer and sends a request through the shared LiveStatus singleton. Its listeners, built
 * in initLiveStatus and registered again in onResume, save the item and open the live station or
 * live train screen. In train mode a failed reply moves on to the next station listed for that
 * train. finish hands the current mode back to the caller.
 */
package com.ellalin.indiasmarttrain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.ellalin.indiasmarttrain.common.App;
import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.common.LiveStatus;
import com.ellalin.indiasmarttrain.common.SpacesItemDecoration;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.etc.LiveTrain;
import com.ellalin.indiasmarttrain.fragment.BaseFragment;
import com.ellalin.indiasmarttrain.fragment.LiveFavoriteFragment;
import com.ellalin.indiasmarttrain.fragment.LiveHistoryFragment;
import com.ellalin.indiasmarttrain.item.LiveTrainItem;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;

import java.util.ArrayList;
import java.util.Calendar;

public class LiveSearchActivity extends FragmentActivity {

	/* Views */
	private LinearLayout mLayoutViewPager;
	/**
	 * mLayoutProgress covers the screen while the key or a live request is pending, and the
	 * listeners hide it when a reply arrives.
	 */
	private RelativeLayout mLayoutRecycler, mLayoutNoResult, mLayoutProgress;
	private EditText mEditText;

	private ViewPager mViewPager;
	private FragmentPagerItemAdapter mPagerItemAdapter;

	private ToggleButton mToggle;
	private ImageView mImgToggle;
	private RecyclerView mRecyclerView;
	private SearchAdapter mAdapter;

	/* Variables */
	public StationItem stnItem;
	private String stationCode;

	/**
	 * The train being looked up, kept so a failed reply can retry the same train number at the
	 * next station.
	 */
	private TrainItem mTrainItem;
	/**
	 * Filled by the text watcher for the current mode; the adapter reads only the list that
	 * matches the toggle.
	 */
	private ArrayList<StationItem> mStnItems;
	private ArrayList<TrainItem> mTrainItems;
	/**
	 * Station ids for the tapped train, tried in order; mDirectStnListIdx points at the one
	 * currently requested.
	 */
	private ArrayList<Integer> mDirectStnList;
	private int mDirectStnListIdx;

	/**
	 * Kept in fields so onResume can register them again.
	 */
	private LiveStatus.OnLiveStationListener mOnLiveStationListener;
	private LiveStatus.OnLiveTrainListener mOnLiveTrainListener;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_live_search);

		initLiveStatus();

		initLayout();
		initViewPager();
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// The caller gets the mode under "station_mode" with RESULT_OK, also when a failure
		// listener is the one calling finish.
		intent.putExtra("station_mode", mToggle.isChecked());
		setResult(RESULT_OK, intent);

		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The live screens opened from here set their own listeners on the shared LiveStatus, so
		// this screen's are set again whenever it comes back to the front.
		LiveStatus.get().setOnLiveStationListener(mOnLiveStationListener);
		LiveStatus.get().setOnLiveTrainListener(mOnLiveTrainListener);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The shared LiveStatus outlives this screen, so late replies must not reach it.
		LiveStatus.get().setOnLiveKeyListener(null);
		LiveStatus.get().setOnLiveStationListener(null);
		LiveStatus.get().setOnLiveTrainListener(null);
	}

	private void initLiveStatus() {
		// The key request starts at once; a failed key shows a toast and closes the screen, and
		// any reply hides the progress layer.
		LiveStatus.get().setOnLiveKeyListener(new LiveStatus.OnLiveKeyListener() {
			@Override
			public void isSuccess(boolean success) {
				Debug.HooLog(this.getClass(), "Key Success", success);
				mLayoutProgress.setVisibility(View.GONE);
				if (!success) {
					Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		LiveStatus.get().getKey(getApplicationContext());

		// The listeners are only built here, and onResume registers them.
		mOnLiveStationListener = new LiveStatus.OnLiveStationListener() {
			@Override
			public void onSuccess(ArrayList<LiveTrainItem> liveTrainItems) {
				Debug.HooLog(this.getClass(), "Live Station onSuccess");
				// LiveStatus.sStationItem is set by the row click just before the request, so it
				// is the station this reply belongs to.
				WritableDbHelper.get(getApplicationContext()).insertStn(LiveStatus.sStationItem, true);

				disappearProgress();

				Intent intent = new Intent(LiveSearchActivity.this, LiveStationActivity.class);
				intent.putExtra("live_train_array", liveTrainItems);
				intent.putExtra("station", LiveStatus.sStationItem);
				startActivity(intent);

				// Clearing the text makes the watcher return to the pager view.
				if (mEditText != null) {
					mEditText.setText("");
				}

			}

			@Override
			public void onFail(String message) {
				Debug.HooLog(this.getClass(), message);
				disappearProgress();

				// A message containing "volley" ends the screen; any other message is only shown,
				// so the user can try again.
				if (message.contains("volley")) {
					Toast.makeText(getApplicationContext(), "Service Unavailable", Toast.LENGTH_LONG).show();
					finish();
				} else {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		};

		mOnLiveTrainListener = new LiveStatus.OnLiveTrainListener() {
			@Override
			public void onSuccess(LiveTrain liveTrain) {
				Debug.HooLog(this.getClass(), "Live Train onSuccess");
				WritableDbHelper.get(getApplicationContext()).insertTrain(LiveStatus.sTrainItem, true);

				disappearProgress();

				Intent intent = new Intent(LiveSearchActivity.this, LiveTrainActivity.class);
				intent.putExtra("live_train", liveTrain);
				intent.putExtra("train", LiveStatus.sTrainItem);
				startActivity(intent);

				if (mEditText != null) {
					mEditText.setText("");
				}
			}

			@Override
			public void onFail(String message) {
				Debug.HooLog(this.getClass(), "onFail", message);
				// With three stations, the first failure sets the index to 1 and requests station
				// 1. The third failure makes it 3, equal to the size, and shows the last message.
				mDirectStnListIdx++;
				if (mDirectStnListIdx == mDirectStnList.size()) {
					disappearProgress();
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				} else {
					String stnCode = DbHelper.get(getApplicationContext()).getStationCode(mDirectStnList.get(mDirectStnListIdx));
					Debug.HooLog(this.getClass(), "stnCode", stnCode);
					LiveStatus.get().requestTrainDirect(stnCode, mTrainItem.getTrainNo());
				}
			}
		};
	}

	/**
	 * Must run before requestTrainDirect so the fail listener has the list and a zeroed index to
	 * retry with. It also sets the static LiveStatus.sTrainItem that the success listener saves
	 * and passes on.
	 */
	public void setLiveTrain(TrainItem trainItem, ArrayList<Integer> directStnList){
		mDirectStnListIdx = 0;
		mTrainItem = trainItem;
		LiveStatus.sTrainItem = trainItem;
		mDirectStnList = directStnList;
	}

	private void initLayout() {

		mLayoutViewPager = (LinearLayout) findViewById(R.id.layout_viewpager);
		mLayoutRecycler = (RelativeLayout) findViewById(R.id.layout_recycler);
		mLayoutNoResult = (RelativeLayout) findViewById(R.id.layout_no_result);
		mLayoutProgress = (RelativeLayout) findViewById(R.id.layout_progress);

		mEditText = (EditText) findViewById(R.id.edit);

		mToggle = (ToggleButton) findViewById(R.id.toggle);
		mImgToggle = (ImageView) findViewById(R.id.image_toggle);
		// Restores the last mode from the preference that the check listener writes.
		mToggle.setChecked(App.get().getPrefBool("pref_is_station", false));
		// Mirrors the toggle's pressed state onto the image. Returning false lets the toggle still
		// handle the touch and switch.
		mToggle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					mImgToggle.setPressed(true);
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					mImgToggle.setPressed(false);
				}
				return false;
			}
		});
		// Switching mode updates the hint and both pager pages. It also clears the text so the
		// list is rebuilt for the new mode.
		mToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mEditText.setHint(R.string.hint_stn);
					((BaseFragment)mPagerItemAdapter.getPage(0)).changeMode(true);
					((BaseFragment)mPagerItemAdapter.getPage(1)).changeMode(true);
				} else {
					mEditText.setHint(R.string.hint_train);
					((BaseFragment)mPagerItemAdapter.getPage(0)).changeMode(false);
					((BaseFragment)mPagerItemAdapter.getPage(1)).changeMode(false);
				}
				mEditText.setText("");
				App.get().setPrefBool("pref_is_station", isChecked);
			}
		});
		// The restored state was set before the check listener was attached, so the hint for it is
		// set here.
		if (mToggle.isChecked()) {
			mEditText.setHint(R.string.hint_stn);
		} else {
			mEditText.setHint(R.string.hint_train);
		}

		mAdapter = new SearchAdapter();
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setAdapter(mAdapter);

		int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.item_space);
		mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Any text swaps the pager for the result list; empty text swaps back.
				if (s.length() == 0) {
					mLayoutRecycler.setVisibility(View.GONE);
					mLayoutViewPager.setVisibility(View.VISIBLE);
				} else {
					mLayoutRecycler.setVisibility(View.VISIBLE);
					mLayoutViewPager.setVisibility(View.GONE);
				}

				if (mToggle.isChecked()) {
					/* STATION MODE */
					if (s.length() == 0) {
						mLayoutNoResult.setVisibility(View.GONE);
						// With no text, the list is filled from the writable database rather than
						// by a search.
						mStnItems = WritableDbHelper.get(getApplicationContext()).getStn(true);
					} else {
						mStnItems = DbHelper.get(getApplicationContext()).getStnInfo(s.toString());
						// An empty search result shows the no-result layout; every other branch
						// hides it.
						if (mStnItems.size() == 0) {
							mLayoutNoResult.setVisibility(View.VISIBLE);
						} else {
							mLayoutNoResult.setVisibility(View.GONE);
						}
					}
				} else {
					/* TRAIN MODE */
					if (s.length() == 0) {
						mLayoutNoResult.setVisibility(View.GONE);
						mTrainItems = WritableDbHelper.get(getApplicationContext()).getTrain(true);
					} else {
						mTrainItems = DbHelper.get(getApplicationContext()).getTrainInfo(s.toString());
						if (mTrainItems.size() == 0) {
							mLayoutNoResult.setVisibility(View.VISIBLE);
						} else {
							mLayoutNoResult.setVisibility(View.GONE);
						}
					}
				}

				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Page 0 is history and page 1 is favorite; the toggle listener reaches them by these indexes.
	 */
	public void initViewPager() {
		mPagerItemAdapter = new FragmentPagerItemAdapter(
				getSupportFragmentManager(),
				FragmentPagerItems.with(this)
						.add(R.string.history, LiveHistoryFragment.class)
						.add(R.string.favorite, LiveFavoriteFragment.class)
						.create());

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mViewPager.setAdapter(mPagerItemAdapter);

		SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.layout_tab);
		viewPagerTab.setViewPager(mViewPager);
	}

	public void showProgress() {
		if (mLayoutProgress != null) {
			mLayoutProgress.setVisibility(View.VISIBLE);
		}
	}

	public void disappearProgress() {
		if (mLayoutProgress != null) {
			mLayoutProgress.setVisibility(View.GONE);
		}
	}

	public void failFindTrain() {
		if (mLayoutProgress != null) {
			mLayoutProgress.setVisibility(View.GONE);
		}
		Toast.makeText(getApplicationContext(), "Train is not available yet", Toast.LENGTH_LONG).show();

	}


	/**
	 * Rows come from mStnItems or mTrainItems according to the toggle, and a row click starts a
	 * live request for that item.
	 */
	private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.item_search, parent, false);

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgress();
					// The row's layout position indexes the current mode's list.
					int position = mRecyclerView.getChildLayoutPosition(v);

					if (mToggle.isChecked()) {
						/* Click in Station Mode */
						int index = mStnItems.get(position).getId();
						Debug.HooLog(this.getClass(), "index", index);
						// The row's id is turned into a station code. sStationItem is set before
						// the request because the success listener reads it.
						String stnCode = DbHelper.get(getApplicationContext()).getStationCode(index);
						Debug.HooLog(this.getClass(), "stnCode", stnCode);
						LiveStatus.sStationItem = mStnItems.get(position);
						LiveStatus.get().requestStn(stnCode);
					} else {
						/* Click in Train Mode */
						TrainItem trainItem = mTrainItems.get(position);
						// Finds the run days that fit today and turns them into a query fragment,
						// then asks for the train's stations. With none, the train is reported as
						// not available.
						ArrayList<Integer> days = getNow(trainItem);
						String runDays = getRunDayString(days);
						ArrayList<Integer> directStnList = DbHelper.get(getApplicationContext()).getStnItemByTrainIdx(trainItem.getId(), runDays);
						if(directStnList.size() == 0){
							failFindTrain();
						}else{
							setLiveTrain(trainItem, directStnList);
							String stnCode = DbHelper.get(getApplicationContext()).getStationCode(directStnList.get(0));
							// Only the first station is requested here; the fail listener walks
							// the rest.
							LiveStatus.get().requestTrainDirect(stnCode, trainItem.getTrainNo());
						}
					}
				}
			});
			return new ViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The typed text is trimmed before matching, so leading and trailing spaces never need
			// to match.
			String typedTxt = mEditText.getText().toString().trim();
			String mainInfo, subInfo;
			if (mToggle.isChecked()) {
				/* STATION MODE */
				mainInfo = mStnItems.get(position).getName();
				subInfo = mStnItems.get(position).getCode();
			} else {
				/* TRAIN MODE */
				mainInfo = mTrainItems.get(position).getName();
				subInfo = mTrainItems.get(position).getTrainNo();
			}

			// Matching is done on the lowercased text with the trimmed, lowercased input. An empty
			// input matches at index 0 and wraps an empty span.
			int idx = mainInfo.toLowerCase().indexOf(typedTxt.toLowerCase());
			if (idx != -1) {
				// For "Delhi Mail" and input "mai", idx is 6 and lastIdx is 9, giving "Delhi " +
				// coloured "Mai" + "l". The shown text keeps its own case.
				int lastIdx = idx + typedTxt.length();
				mainInfo = String.format("%s<font color=\"%s\">%s</font>%s",
						mainInfo.substring(0, idx),
						getString(R.string.color_matched),
						mainInfo.substring(idx, lastIdx),
						mainInfo.substring(lastIdx));
				holder.mTxtMainInfo.setText(Html.fromHtml(mainInfo));
			} else {
				holder.mTxtMainInfo.setText(mainInfo);
			}

			// The same highlighting is applied to the station code or train number.
			idx = subInfo.toLowerCase().indexOf(typedTxt.toLowerCase());
			if (idx != -1) {
				int lastIdx = idx + typedTxt.length();
				subInfo = String.format("%s<font color=\"%s\">%s</font>%s",
						subInfo.substring(0, idx),
						getString(R.string.color_matched),
						subInfo.substring(idx, lastIdx),
						subInfo.substring(lastIdx));
				holder.mTxtSubInfo.setText(Html.fromHtml(subInfo));
			} else {
				holder.mTxtSubInfo.setText(subInfo);
			}
		}

		@Override
		public int getItemCount() {
			// The count follows the toggle, so the current mode's list must already be set when
			// the adapter is asked.
			return mToggle.isChecked() ? mStnItems.size() : mTrainItems.size();
		}

		class ViewHolder extends RecyclerView.ViewHolder {
			TextView mTxtMainInfo, mTxtSubInfo;

			ViewHolder(View itemView) {
				super(itemView);
				mTxtMainInfo = (TextView) itemView.findViewById(R.id.text_main_info);
				mTxtSubInfo = (TextView) itemView.findViewById(R.id.text_sub_info);
			}
		}

		String getRunDayString(ArrayList<Integer> days){
			// Builds the parenthesised OR of runDays tests passed to the station query; [1, 3]
			// gives "(runDays = 1 OR runDays = 3)". days.get(0) is read without a check, so the
			// list must not be empty.
			String str = "(runDays = " + String.valueOf(days.get(0));
			for(int i = 1; i < days.size(); i++){
				str += " OR runDays = " +  String.valueOf(days.get(i));
			}
			return str + ")";
		}

		//get now operation day
		ArrayList<Integer> getNow(TrainItem item){
			// DAY_OF_WEEK counts Sunday as 1 through Saturday as 7.
			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			ArrayList<Integer> possibleDays = new ArrayList<>();

			Debug.HooLog(this.getClass(),"train idx", item.getId());
			Debug.HooLog(this.getClass(),"trainNo", item.getTrainNo());
			// A running-days value of "1" yields only day 1, with no weekday arithmetic.
			if(item.getRunningDays().equals("1")){
				possibleDays.add(1);
			}else{
				for(int i = 0; i < item.getRunningDaysArray().size(); i++){
					int dbDay = changeDay(item.getRunningDaysArray().get(i));
					// runDay is the days since that weekday plus one, wrapped into 1 to 7. If
					// today is Wednesday (4) and the mapped day is Tuesday (3), it is 2; for
					// Thursday (5) it is 0, so 7. An unmapped code gives 0, so today plus one, up
					// to 8.
					int runDay = day - dbDay + 1;
					if(runDay <= 0) runDay += 7;
					possibleDays.add(runDay);
					Debug.HooLog(this.getClass(),"runDay", runDay);
				}
			}
			return possibleDays;
		}

		/**
		 * Maps the database's day codes 2 through 8 to Calendar weekday constants by the table
		 * below; any other code returns 0.
		 */
		int changeDay(int dbDay){
			int calendarDay = 0;
			switch (dbDay){
				case 2 :
					calendarDay = Calendar.TUESDAY;
					break;
				case 3 :
					calendarDay = Calendar.WEDNESDAY;
					break;
				case 4 :
					calendarDay = Calendar.FRIDAY;
					break;
				case 5 :
					calendarDay = Calendar.SUNDAY;
					break;
				case 6 :
					calendarDay = Calendar.THURSDAY;
					break;
				case 7 :
					calendarDay = Calendar.SATURDAY;
					break;
				case 8 :
					calendarDay = Calendar.MONDAY;
					break;
			}
			return calendarDay;
		}
	}

}
