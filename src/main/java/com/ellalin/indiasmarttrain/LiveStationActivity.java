/*
 * Shows the live list of trains at one station, received in the starting intent, and lets the user
 * open the live running status of any train in it. The favorite toggle reads the station's stored
 * state from the writable database on every tap, so the icon follows what is saved. Tapping a row
 * looks the train up in the timetable, keeps it in this screen and in LiveStatus, shows the
 * progress overlay and asks LiveStatus.get() for the live train. The listener set in onResume then
 * opens LiveTrainActivity with that result and the kept train, or shows the failure message. The
 * overlay is hidden on success, on failure, for an unknown train and when the screen stops.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LiveStationActivity extends Activity {
    /**
     * Trains in the order received; the adapter and the scroll target both index into this list,
     * so row positions are list indexes.
     */
    private ArrayList<LiveTrainItem> mLiveTrainItems;
    /**
     * Train chosen by the latest row tap; onSuccess sends it on with the live result, so it is set
     * before the request is made.
     */
    private TrainItem mTrainItem;
    private StationItem mStnItem;

    private LiveStnAdapter mAdapter;
    private RecyclerView mRecyclerView;

    private ImageView mImgFavorite;

    /**
     * Progress overlay shown while a live request is pending.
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

        // Row taps report back here while this screen is in front.
        initLiveStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides a pending overlay when the screen leaves view, so it is not still showing when the
        // user comes back.
        if(mLayoutProgress != null)
            mLayoutProgress.setVisibility(View.GONE);
    }

    private void init() {
        // Both extras are required: a missing bundle or key leaves a null that fails at the first
        // use below.
        mLiveTrainItems = (ArrayList<LiveTrainItem>)getIntent().getExtras().getSerializable("live_train_array");
        mStnItem = (StationItem)getIntent().getExtras().getSerializable("station");

        String stnInfo = mStnItem.getCode() + " - " + mStnItem.getName();
        TextView txtInfo = (TextView)findViewById(R.id.text_info);
        txtInfo.setText(stnInfo);
        txtInfo.getLayoutParams().height = (int)getResources().getDimension(R.dimen.text_title_height);
        txtInfo.setHeight((int)getResources().getDimension(R.dimen.text_title_height));

        //Favorite
        mImgFavorite = (ImageView)findViewById(R.id.image_favorite);
        // The icon starts from the stored favorite state of this station id.
        boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteStation(mStnItem.getId());
        if(favorite)
            mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
        else
            mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);

        LinearLayout layoutFavorite = (LinearLayout)findViewById(R.id.layout_favorite);
        layoutFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again here instead of reusing the value from init, so each tap
                // toggles against what the database holds; the icon changes before the write.
                boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteStation(mStnItem.getId());
                if(favorite) {
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                    WritableDbHelper.get(getApplicationContext()).deleteFavoriteStation(mStnItem);
                }
                else {
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                    WritableDbHelper.get(getApplicationContext()).insertStn(mStnItem, false);
                }
            }
        });

        mAdapter = new LiveStnAdapter();
        mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        //Scroll to the first train arriving from now on (or the last one)
        int curPosition = 0;
        // Zero-padded 24-hour "HH:mm" strings order the same way as the times, so a plain string
        // comparison is enough, e.g. "09:15" < "14:05" < "14:20".
        SimpleDateFormat toFormat = new SimpleDateFormat("HH:mm", Locale.US);
        String curTime = toFormat.format(new Date());
        String arrTime = "";
        for(int i=0; i < mLiveTrainItems.size(); i++) {
            // Only the text before the first comma is used as the arrival time.
            arrTime = mLiveTrainItems.get(i).getActArr().split(",")[0];
            // At 14:05 with arrivals 13:50, 14:20 and 15:00, index 1 matches and the loop stops;
            // if every arrival is earlier, the last index is kept; an empty list leaves position
            // 0.
            if (arrTime.compareTo(curTime) >= 0) {
                curPosition = i;
                break;
            }
            else if(i == mLiveTrainItems.size()-1) {
                curPosition = i;
            }
        }
        mRecyclerView.scrollToPosition(curPosition);

        mLayoutProgress = (RelativeLayout)findViewById(R.id.layout_progress);
    }

    private class LiveStnAdapter extends RecyclerView.Adapter<LiveStnAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_common_list, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shown before the lookup; every path below hides it again, directly or
                    // through the listener.
                    mLayoutProgress.setVisibility(View.VISIBLE);

                    // The tapped view's layout position picks the train; the same index supplies
                    // the item sent in the request.
                    String trainNo = mLiveTrainItems.get(mRecyclerView.getChildLayoutPosition(v)).getTrainNo();
                    // The train is looked up by number and stored, also in a static field, before
                    // the request is made, so it is in place when the result comes back. A train
                    // missing from the timetable can't be shown.
                    mTrainItem = DbHelper.get(getApplicationContext()).getTrainByNo(trainNo);
                    LiveStatus.sTrainItem = mTrainItem;
                    if(mTrainItem == null) {
                        mLayoutProgress.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), "Train is not available yet", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The whole LiveTrainItem is passed, not just the number; the answer comes
                    // back through the listener set in initLiveStatus.
                    LiveStatus.get().requestTrain(mLiveTrainItems.get(mRecyclerView.getChildLayoutPosition(v)));
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String trainNo = mLiveTrainItems.get(position).getTrainNo();
            String trainName = mLiveTrainItems.get(position).getTrainName();
            // When the number contains a space, only the first word of the name is kept, so "Abc
            // Def" shows as "Abc".
            if(trainNo.contains(" "))
                trainName = trainName.split(" ")[0];
            String mainInfo = trainNo + " / " + trainName;
            String arrTime = mLiveTrainItems.get(position).getActArr().split(",")[0];
            String depTime = mLiveTrainItems.get(position).getActDep().split(",")[0];
            // Departure text starts with four spaces; for later rows the arrival is put in front
            // and trim only removes spaces at the ends, so the gap between the two stays, while
            // the first row keeps its leading spaces and shows departure only.
            String subInfo = "    Dep." + depTime;

            if(position != 0) {
                subInfo = ("Arr."+arrTime + subInfo).trim();
                // The rt text is shown as it is when the arrival delay equals it; any other delay
                // gets a "+ " prefix.
                String delay = getString(R.string.rt);
                if(!mLiveTrainItems.get(position).getDelayArr().equals(delay))
                    delay = "+ " + mLiveTrainItems.get(position).getDelayArr();
                holder.mTxtDelayTime.setText(delay);
            }
            else {
                // First row: rt_line_change is the default, and when the arrival delay is not the
                // rt text, the departure delay is shown with a "+ " prefix.
                String delay = getString(R.string.rt_line_change);
                if(!mLiveTrainItems.get(position).getDelayArr().equals(getString(R.string.rt)))
                    delay = "+ " + mLiveTrainItems.get(position).getDelayDep();
                holder.mTxtDelayTime.setText(delay);
            }

            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);

            holder.mLayoutItem.setBackgroundResource(getItemBg(position));
        }

        @Override
        public int getItemCount() {
            return mLiveTrainItems.size();
        }

        /**
         * Cycles six backgrounds by position mod 6, e.g. position 7 gives 7 % 6 = 1 and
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
     * This listener is attached to LiveStatus.get(), the instance that row clicks use.
     */
    private void initLiveStatus() {
        LiveStatus liveStatus = LiveStatus.get();
        liveStatus.setOnLiveTrainListener(new LiveStatus.OnLiveTrainListener() {
            @Override
            public void onSuccess(LiveTrain liveTrain) {
                Debug.HooLog(getClass(), "train onSuccess");

                //Move LiveTrainActivity
                Intent intent = new Intent(LiveStationActivity.this, LiveTrainActivity.class);
                intent.putExtra("live_train", liveTrain);
                intent.putExtra("train", mTrainItem);
                startActivity(intent);
                mLayoutProgress.setVisibility(View.GONE);
            }

            @Override
            public void onFail(String message) {
                Debug.HooLog(getClass(), "onFail", message);
                mLayoutProgress.setVisibility(View.GONE);
                // The failure message from LiveStatus is shown to the user as it is.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
