/*
 * Shows one train's stops in order. onCreate reads the "train_id" extra and closes the screen when
 * it is 0; otherwise it loads the train and its stop list from DbHelper, then calls initLayout.
 * initLayout builds the header with running days, wires a favorite toggle stored through
 * WritableDbHelper, attaches TrainAdapter and scrolls toward the current time. TrainAdapter shares
 * mTimeTableItems for binding and clicks. Tapping a stop opens TimeTableStationActivity with that
 * stop's stationId, and that screen links back here through a trainId, so users can move between
 * the two views.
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

import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.item.StationTimeTableItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.util.ArrayList;
import java.util.Calendar;

public class TimeTableTrainActivity extends Activity {
    private TrainItem       mTrainItem;
    /**
     * Stops in the order DbHelper returns them; row 0 is treated as the origin when the row text
     * is built.
     */
    private ArrayList<StationTimeTableItem> mTimeTableItems;

    private ImageView       mImgFavorite;

    private RecyclerView    mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_list);
        int trainId    = getIntent().getIntExtra("train_id", 0);
        // A missing extra yields 0, and the else branch keeps initLayout from running on a screen
        // that is finishing.
        if(trainId     == 0)    finish();
        else{
            mTrainItem  = DbHelper.get(getApplicationContext()).getTrainByIdx(trainId);
            mTimeTableItems = DbHelper.get(getApplicationContext()).getTrainTimeTable(trainId);
            initLayout();
        }
    }

    private void initLayout(){
        TextView txtTitle   = (TextView)findViewById(R.id.text_title);
        txtTitle.setText(getString(R.string.timetable_train_title));

        String days = "";
        // Each running-day code is turned into a label by getRunningDays and joined with ", ", for
        // example "Mon, Wed".
        for(int i=0; i<mTrainItem.getRunningDaysArray().size(); i++) {
            if (i != 0) days += ", ";
            days += DbHelper.get(getApplicationContext()).getRunningDays(mTrainItem.getRunningDaysArray().get(i));
        }
        // The prefix is added only when there is at least one label, so a train with no running
        // days leaves the text blank.
        if(!days.equals(""))    days = "Running Days : " + days;
        Debug.HooLog(getClass(), "days", days);
        TextView txtDays = (TextView)findViewById(R.id.text_days);
        txtDays.setText(days);

        String trainInfo = mTrainItem.getTrainNo() + " - " +mTrainItem.getName();
        TextView txtTrainInfo = (TextView)findViewById(R.id.text_info);
        txtTrainInfo.setText(trainInfo);

        mImgFavorite = (ImageView)findViewById(R.id.image_favorite);
        boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteTrain(mTrainItem.getId());
        if(favorite)    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
        else            mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);

        LinearLayout layoutFavorite = (LinearLayout)findViewById(R.id.layout_favorite);
        layoutFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored state is checked again on each click, so repeated taps alternate
                // between insertTrain and deleteFavoriteTrain.
                boolean favorite = WritableDbHelper.get(getApplicationContext()).isFavoriteTrain(mTrainItem.getId());
                if(favorite){
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                    WritableDbHelper.get(getApplicationContext()).deleteFavoriteTrain(mTrainItem);
                }
                else{
                    mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                    WritableDbHelper.get(getApplicationContext()).insertTrain(mTrainItem, false);
                }
            }
        });

        TrainAdapter trainAdapter   = new TrainAdapter();
        mRecyclerView               = (RecyclerView)findViewById(R.id.recycler);
        // The stop list never changes after the adapter is attached.
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(trainAdapter);

        Calendar calendar = Calendar.getInstance();
        int hour    = calendar.get(Calendar.HOUR_OF_DAY);
        int minute  = calendar.get(Calendar.MINUTE);
        // Minutes since midnight, the same unit as arrTime; 07:30 gives 450.
        int curTime = hour * 60 + minute;

        // scroll to the first stop arriving now or later, else to the last one
        int curPosition  = 0;
        // With arrTimes [0, 420, 480] and curTime 450, the scroll goes to stop 2. Past the last
        // arrival it stays on the last stop. There is no empty-state text here, unlike the station
        // screen.
        for(int i=0; i<mTimeTableItems.size(); i++){
            int arrTime = mTimeTableItems.get(i).arrTime;
            if(arrTime >= curTime){
                curPosition = i;
                break;
            }
            else if(i == (mTimeTableItems.size()-1))      curPosition = i;
        }
        mRecyclerView.scrollToPosition(curPosition);
    }

    class TrainAdapter extends RecyclerView.Adapter<TrainAdapter.ViewHolder> {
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
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_common_list, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TimeTableTrainActivity.this, TimeTableStationActivity.class);
                    // Unlike the header toggle, the row click passes only the id; the station
                    // screen reloads everything from the database.
                    intent.putExtra("station_id", mTimeTableItems.get(mRecyclerView.getChildLayoutPosition(v)).stationId);
                    startActivity(intent);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Code and name are fetched with two DbHelper lookups per bind, keyed by stationId.
            String stnCode  = DbHelper.get(getApplicationContext()).getStationCode(mTimeTableItems.get(position).stationId);
            String stnName    = DbHelper.get(getApplicationContext()).getStationName(mTimeTableItems.get(position).stationId);
            String mainInfo = stnName + " / " + stnCode;

            String arrTime  = setTime(mTimeTableItems.get(position).arrTime);
            String depTime  = setTime(mTimeTableItems.get(position).depTime);

            // runDays is shown as the stop's "Day N" counter.
            int day         = mTimeTableItems.get(position).runDays;
            // For the first stop the arrival is left out, and trim() strips the leading spaces,
            // giving "Dep.06:10    Day 1". Later stops read "Arr.06:05    Dep.06:10    Day 1".
            String subInfo  = "    Dep." + depTime + "    Day " + day;
            if(position    != 0)    subInfo = "Arr." + arrTime + subInfo;
            subInfo = subInfo.trim();

            // The delay area of the shared row layout is always hidden for timetable rows.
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
            // For example, 450 becomes 7 and 30 and gives "07:30". Values of 1440 or more print
            // hours past 23.
            int arrHour = time / 60;
            int arrMin  = time % 60;
            return (arrHour < 10 ? "0" + arrHour : arrHour) + ":" + (arrMin < 10 ? "0" + arrMin : arrMin);
        }

        /**
         * Backgrounds repeat every six rows; position 12 gives 12 % 6 = 0, so it uses
         * timetable_bg1.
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
