/*
 * Shows one station's timetable. onCreate reads the "station_id" extra and closes the screen when
 * it is 0; otherwise it loads the station and its timetable rows from DbHelper, then calls
 * initLayout. initLayout fills the header, wires a favorite toggle stored through
 * WritableDbHelper, attaches StnAdapter and scrolls toward the current time. StnAdapter reads the
 * shared mTimeTableItems list both to bind rows and to resolve clicks, so the list must be loaded
 * before initLayout runs. Tapping a row opens TimeTableTrainActivity for that row's trainId.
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

import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainTimeTableItem;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeTableStationActivity extends Activity {
    /**
     * Set only when a nonzero station id arrives; initLayout reads it for the header and favorite
     * calls.
     */
    private StationItem     mStationItem;
    /**
     * Shared by the scroll search, the empty-state check and the adapter; it is never reassigned
     * after onCreate.
     */
    private ArrayList<TrainTimeTableItem> mTimeTableItems;

    private ImageView       mImgFavorite;

    private RecyclerView    mRecyclerView;
    private TextView        mNotTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        // 0 is both the default for a missing extra and the signal to give up.
        int stationId  = getIntent().getIntExtra("station_id", 0);
        // finish() does not end onCreate early, so the else branch is what keeps the loading and
        // layout code from running.
        if(stationId   == 0)    finish();
        else{
            mStationItem = DbHelper.get(getApplicationContext()).getStnByIdx(stationId);
            mTimeTableItems = DbHelper.get(getApplicationContext()).getStationTimeTable(stationId);
            initLayout();
        }
    }

    private void initLayout(){
        mNotTxt = (TextView)findViewById(R.id.nothing);
        TextView txtTitle   = (TextView)findViewById(R.id.text_title);
        txtTitle.setText(getString(R.string.timetable_station_title));

        String stnInfo = mStationItem.getCode() + " - " +mStationItem.getName();
        TextView txtStnInfo = (TextView)findViewById(R.id.text_info);
        txtStnInfo.setText(stnInfo);
        // The height is set twice, on the layout params and through setHeight, both from the same
        // dimension resource.
        txtStnInfo.getLayoutParams().height = (int)getResources().getDimension(R.dimen.text_title_height);
        txtStnInfo.setHeight((int)getResources().getDimension(R.dimen.text_title_height));

        mImgFavorite = (ImageView)findViewById(R.id.image_favorite);
        // The icon's first state comes from stored favorites, not from anything passed in the
        // intent.
        boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteStation(mStationItem.getId());
        if(favorite)    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
        else            mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);

        LinearLayout layoutFavorite = (LinearLayout)findViewById(R.id.layout_favorite);
        layoutFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is re-read from the database on every click, so the toggle follows
                // what is stored rather than a cached flag.
                boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteStation(mStationItem.getId());
                if(favorite){
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                    WritableDbHelper.get(getApplicationContext()).deleteFavoriteStation(mStationItem);
                }
                else{
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                    WritableDbHelper.get(getApplicationContext()).insertStn(mStationItem, false);
                }
            }
        });

        StnAdapter stnAdapter   = new StnAdapter();
        mRecyclerView           = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size fits here because the list never changes once the adapter is attached.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(stnAdapter);

        Calendar calendar = Calendar.getInstance();
        int hour    = calendar.get(Calendar.HOUR_OF_DAY);
        int minute  = calendar.get(Calendar.MINUTE);
        // Minutes since midnight, the same unit as arrTime; for example 14:05 gives 14 * 60 + 5 =
        // 845.
        int curTime = hour * 60 + minute;

        // scroll to the first entry arriving now or later, else to the last one
        int curPosition  = 0;
        // With arrTimes [600, 900, 1200] and curTime 845, row 1 is chosen. With curTime 1300 no
        // row qualifies, so the last index, 2, is kept. An empty list skips the loop and leaves
        // position 0.
        for(int i=0; i<mTimeTableItems.size(); i++){
            int arrTime = mTimeTableItems.get(i).arrTime;
            if(arrTime >= curTime){
                curPosition = i;
                break;
            }
            else if(i == (mTimeTableItems.size()-1))      curPosition = i;
        }
        mRecyclerView.scrollToPosition(curPosition);

        // The "nothing" text is the only feedback when the station has no rows; the RecyclerView
        // is then simply empty.
        if(mTimeTableItems.size() == 0)     mNotTxt.setVisibility(View.VISIBLE);
        else                                mNotTxt.setVisibility(View.GONE);
    }

    class StnAdapter extends RecyclerView.Adapter<StnAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder{
            RelativeLayout mLayoutItem;
            TextView        mTxtMainInfo;
            TextView        mTxtSubInfo;
            TextView        mTxtDelayTime;

            LinearLayout    mLayoutDelay;

            ViewHolder(View itemView){
                super(itemView);
                mLayoutItem     = (RelativeLayout)itemView.findViewById(R.id.item_live);
                mTxtMainInfo    = (TextView)itemView.findViewById(R.id.text_item_main);
                mTxtSubInfo     = (TextView)itemView.findViewById(R.id.text_item_sub);
                mTxtDelayTime   = (TextView)itemView.findViewById(R.id.text_delay);
                mLayoutDelay    = (LinearLayout)itemView.findViewById(R.id.layout_delay);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing false lets the RecyclerView attach the row itself instead of the inflater
            // adding it to parent.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_common_list, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TimeTableStationActivity.this, TimeTableTrainActivity.class);
                    // Rows are recycled across positions, so the index is looked up from the
                    // clicked view at click time rather than captured when the view is created.
                    intent.putExtra("train_id", mTimeTableItems.get(mRecyclerView.getChildLayoutPosition(v)).trainId);
                    startActivity(intent);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Number and name come from two separate DbHelper lookups on every bind, keyed by the
            // row's trainId.
            String trainNo      = DbHelper.get(getApplicationContext()).getTrainNo(mTimeTableItems.get(position).trainId);
            String trainName    = DbHelper.get(getApplicationContext()).getTrainName(mTimeTableItems.get(position).trainId);
            String mainInfo     = trainName + " / " + trainNo;

            String arrTime  = setTime(mTimeTableItems.get(position).arrTime);
            String depTime  = setTime(mTimeTableItems.get(position).depTime);
            String subInfo  = "    Dep." + depTime;
            // Every row shows the arrival; the leading spaces in subInfo space it from "Arr.".
            subInfo = "Arr." + arrTime + subInfo;

            // The delay area of the shared row layout is always hidden here; timetable rows carry
            // no delay data.
            holder.mLayoutDelay.setVisibility(View.GONE);
            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);
            holder.mLayoutItem.setBackgroundResource(getItemBg(position));
        }

        @Override
        public int getItemCount() {
            return mTimeTableItems.size();
        }

        // minutes of the day -> "HH:mm"
        private String setTime(int time){
            // For example, 845 splits into 14 and 5 and gives "14:05". Hours are not wrapped, so
            // 1500 gives "25:00".
            int arrHour = time / 60;
            int arrMin  = time % 60;
            return (arrHour < 10 ? "0" + arrHour : arrHour) + ":" + (arrMin < 10 ? "0" + arrMin : arrMin);
        }

        /**
         * The six backgrounds cycle with the row index; position 7 gives 7 % 6 = 1, so it uses
         * timetable_bg2. Non-negative positions always hit a case, so the 0 default is not
         * returned for them.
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
    }
}
