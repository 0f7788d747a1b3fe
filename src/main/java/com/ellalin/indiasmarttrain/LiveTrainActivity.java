/*
 * Shows the live running status of one train as a list of its stations with actual times and
 * delays, and lets the user open the live board of any station on the route. The LiveTrain and its
 * timetable TrainItem come from the intent; running-day names come from the timetable database,
 * and the train's favorite state is kept in the writable database. Tapping a station looks it up
 * by code, keeps it in this screen and in LiveStatus, shows the progress overlay and calls
 * LiveStatus.get().requestStn. The listener registered in onResume opens LiveStationActivity with
 * the returned trains and that station, so the two screens lead into each other.
 */
package com.ellalin.indiasmarttrain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.common.LiveStatus;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.etc.LiveTrain;
import com.ellalin.indiasmarttrain.item.LiveTrainItem;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.util.ArrayList;

public class LiveTrainActivity extends Activity {
    /**
     * Live data for the train; the adapter and the scroll target index its stations list, and
     * curStn names the current station.
     */
    private LiveTrain mLiveTrain;
    private TrainItem mTrainItem;
    /**
     * Station chosen by the latest row tap; onSuccess passes it on, so it is set before
     * requestStn.
     */
    private StationItem mStnItem;

    private LiveTrainAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageView mImgFavorite;
    /**
     * Progress overlay shown while a station request is pending.
     */
    private RelativeLayout mLayoutProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Station taps report back here while this screen is in front.
        initLiveStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides a pending overlay when the screen leaves view, so it is not still showing on
        // return.
        if(mLayoutProgress != null)
            mLayoutProgress.setVisibility(View.GONE);
    }

    private void init() {
        // Both extras are required: a null here fails when the header or the running days are
        // built.
        mLiveTrain = (LiveTrain)getIntent().getExtras().getSerializable("live_train");
        mTrainItem = (TrainItem)getIntent().getExtras().getSerializable("train");

        String trainInfo = mLiveTrain.trainNo + " - " + mLiveTrain.trainName;
        TextView txtTrainInfo = (TextView)findViewById(R.id.text_info);
        txtTrainInfo.setText(trainInfo);

        //Running Days
        String days = "";
        // Each running-day entry is turned into a name by DbHelper and joined with ", ", so
        // entries named A and B give "Running Days : A, B"; with no entries the line stays empty
        // and gets no label.
        for(int i=0; i < mTrainItem.getRunningDaysArray().size(); i++) {
            if(i != 0)
                days += ", ";
            days += DbHelper.get(getApplicationContext()).getRunningDays(mTrainItem.getRunningDaysArray().get(i));
        }
        if(!days.equals(""))
            days = "Running Days : " + days;

        Debug.HooLog(getClass(), "days", days);
        TextView txtDays = (TextView)findViewById(R.id.text_days);
        txtDays.setText(days);

        //Favorite
        mImgFavorite = (ImageView)findViewById(R.id.image_favorite);
        // The icon starts from the stored favorite state of this train id.
        boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteTrain(mTrainItem.getId());
        if(favorite)
            mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
        else
            mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);

        LinearLayout layoutFavorite = (LinearLayout)findViewById(R.id.layout_favorite);
        layoutFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again on each tap, so the toggle follows the database rather
                // than the icon; the icon changes before the write.
                boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteTrain(mTrainItem.getId());
                if(favorite) {
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                    WritableDbHelper.get(getApplicationContext()).deleteFavoriteTrain(mTrainItem);
                }
                else {
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                    WritableDbHelper.get(getApplicationContext()).insertTrain(mTrainItem, false);
                }
            }
        });

        mAdapter = new LiveTrainAdapter();
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        //Scroll to current station
        int curPosition = 0;
        // There is no break, so the last station whose code equals curStn wins; with no match or
        // no stations the list stays at 0.
        for(int i=0; i < mLiveTrain.stations.size(); i++) {
            if(mLiveTrain.stations.get(i).stnCode.equals(mLiveTrain.curStn))
                curPosition = i;
        }
        mRecyclerView.scrollToPosition(curPosition);

        mLayoutProgress = (RelativeLayout)findViewById(R.id.layout_progress);
    }

    private class LiveTrainAdapter extends RecyclerView.Adapter<LiveTrainAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_common_list, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown before the lookup; every path below hides it again, directly or
                    // through the listener.
                    mLayoutProgress.setVisibility(View.VISIBLE);

                    // The tapped row's code is used both for the timetable lookup and for the
                    // request.
                    String stnCode = mLiveTrain.stations.get(mRecyclerView.getChildLayoutPosition(v)).stnCode;
                    // The station is looked up and stored, also in a static field, before the
                    // request, so it is ready when the result arrives. A station missing from the
                    // timetable can't be shown.
                    mStnItem = DbHelper.get(getApplicationContext()).getStnByCode(stnCode);
                    LiveStatus.sStationItem = mStnItem;
                    if(mStnItem == null) {
                        mLayoutProgress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Station is not available yet", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the code is sent; the trains come back through the
                    // OnLiveStationListener set in initLiveStatus.
                    LiveStatus.get().requestStn(stnCode);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String stnCode = mLiveTrain.stations.get(position).stnCode;
            // An unknown code gives an empty name, so the main line reads " / CODE".
            String stnName = DbHelper.get(getApplicationContext()).getStationName(stnCode);
            if(stnName == null)
                stnName = "";
            String mainInfo = stnName + " / " + stnCode;
            String arrTime = mLiveTrain.stations.get(position).actArr;
            String depTime = mLiveTrain.stations.get(position).actDep;
            int day = mLiveTrain.stations.get(position).dayCnt;
            // Departure and run day (dayCnt) come first; later rows get the arrival put in front
            // and are trimmed, while the first row keeps its leading spaces.
            String subInfo = "    Dep." + depTime + "    Day " + day;

            if(position != 0) {
                subInfo = ("Arr."+arrTime + subInfo).trim();
                // Arrival delay as "+ " plus the value plus "min", e.g. 5 gives "+ 5min".
                String delay = "+ " + mLiveTrain.stations.get(position).delayArr + "min";
                holder.mTxtDelayTime.setText(delay);
            }
            else { //First station: departure delay only
                String delay = "+ " + mLiveTrain.stations.get(position).delayDep + "min";
                holder.mTxtDelayTime.setText(delay);
            }

            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);

            holder.mLayoutItem.setBackgroundResource(getItemBg(position));
        }

        @Override
        public int getItemCount() {
            return mLiveTrain.stations.size();
        }

        /**
         * Cycles six backgrounds by position mod 6, e.g. position 13 gives 13 % 6 = 1 and
         * timetable_bg2.
         */
        private int getItemBg(int position) {
            int id = 0;
            switch (position % 6) {
                case 0:
                    id = R.drawable.timetable_bg1;
                    break;
                case 1:
                    id = R.drawable.timetable_bg2;
                    break;
                case 2:
                    id = R.drawable.timetable_bg3;
                    break;
                case 3:
                    id = R.drawable.timetable_bg4;
                    break;
                case 4:
                    id = R.drawable.timetable_bg5;
                    break;
                case 5:
                    id = R.drawable.timetable_bg6;
                    break;
            }
            return id;
        }

        /**
         * Looks up the row's four views once, when the row is inflated, so binding reuses them.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout mLayoutItem;
            TextView mTxtMainInfo;
            TextView mTxtSubInfo;
            TextView mTxtDelayTime;

            ViewHolder(View itemView) {
                super(itemView);

                mLayoutItem = (RelativeLayout)itemView.findViewById(R.id.item_live);
                mTxtMainInfo = (TextView)itemView.findViewById(R.id.text_item_main);
                mTxtSubInfo = (TextView)itemView.findViewById(R.id.text_item_sub);
                mTxtDelayTime = (TextView)itemView.findViewById(R.id.text_delay);
            }
        }
    }

    /**
     * This listener is set on LiveStatus.get(), the instance that the row clicks use.
     */
    private void initLiveStatus() {
        LiveStatus liveStatus = LiveStatus.get();
        liveStatus.setOnLiveStationListener(new LiveStatus.OnLiveStationListener() {
            @Override
            public void onSuccess(ArrayList<LiveTrainItem> liveTrainItems) {
                Debug.HooLog(getClass(), "LiveTrain onSuccess");

                //Move LiveStationActivity
                Intent intent = new Intent(LiveTrainActivity.this, LiveStationActivity.class);
                intent.putExtra("live_train_array", liveTrainItems);
                intent.putExtra("station", mStnItem);
                startActivity(intent);
                mLayoutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFail(String message) {
                Debug.HooLog(getClass(), message);
                mLayoutProgress.setVisibility(View.GONE);
                // The failure message from LiveStatus is shown to the user as it is.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
