/*
 * Lists recently viewed stations or trains in a RecyclerView, each row labelled with how long ago
 * it was viewed and coloured by that age. onResume reloads both lists from WritableDbHelper with
 * the history flag and installs a new adapter. The shared stnMode flag decides which list is
 * counted, bound and clicked. Binding turns each item's stored millisecond timestamp into a label
 * and a colour group through getAgo, and picks the icon and colours from that group. Tapping a row
 * requests live data through LiveStatus, following the same station and train paths as the
 * favourites screen.
 */
package com.ellalin.indiasmarttrain.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ellalin.indiasmarttrain.LiveSearchActivity;
import com.ellalin.indiasmarttrain.R;
import com.ellalin.indiasmarttrain.common.App;
import com.ellalin.indiasmarttrain.common.Debug;
import com.ellalin.indiasmarttrain.common.LiveStatus;
import com.ellalin.indiasmarttrain.common.SpacesItemDecoration;
import com.ellalin.indiasmarttrain.db.DbHelper;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;

import java.util.ArrayList;

/**
 * Host must be a LiveSearchActivity, because onViewCreated and the row click handler both cast
 * getActivity() to it.
 */
public class LiveHistoryFragment extends BaseFragment {
    private RecyclerView mRecyclerView;

    private HistoryAdapter mAdapter;

    /**
     * Both lists stay loaded, and stnMode picks the one the adapter uses.
     */
    private ArrayList<StationItem> mStnItems;
    private ArrayList<TrainItem> mTrainItems;

    private LiveSearchActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mActivity = (LiveSearchActivity) getActivity();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.item_live_space);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode is restored from preferences on each resume, defaulting to train mode.
        stnMode = App.get().getPrefBool("pref_is_station", false);

        // Passing true fetches the history lists; the favourites fragment passes false.
        mStnItems = WritableDbHelper.get(getActivity()).getStn(true);
        mTrainItems = WritableDbHelper.get(getActivity()).getTrain(true);

        // A fresh adapter on each resume picks up entries added while the fragment was hidden.
        mAdapter = new HistoryAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void changeMode(boolean stnMode) {
        super.changeMode(stnMode);

        // The adapter is null until the first onResume.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTxtMainInfo;
            TextView mTxtSubInfo;
            TextView mTxtAgo;
            ImageView mImgTrain;
            LinearLayout mLayoutParent;

            ViewHolder(View itemView) {
                super(itemView);

                mTxtMainInfo = (TextView) itemView.findViewById(R.id.text_list_main_info);
                mTxtSubInfo = (TextView) itemView.findViewById(R.id.text_list_sub_info);
                mTxtAgo = (TextView) itemView.findViewById(R.id.text_ago);
                mImgTrain = (ImageView) itemView.findViewById(R.id.image_train);
                mLayoutParent = (LinearLayout) itemView.findViewById(R.id.item_live_history);
            }
        }

        /**
         * Colour groups returned by getAgo, ordered from newest to oldest; onBindViewHolder maps
         * each one to an icon and a colour resource.
         */
        private final int CLR_BLUE     = 1;
        private final int CLR_GRN      = 2;
        private final int CLR_RED      = 3;
        private final int CLR_PNK      = 4;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_history, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Layout position of the tapped row indexes the list for the current mode.
                    int position = mRecyclerView.getChildLayoutPosition(v);
                    if (stnMode) {
                        // The item is stored both in LiveStatus.sStationItem and in the activity's
                        // stnItem field before the request is made.
                        LiveStatus.sStationItem = mStnItems.get(position);
                        ((LiveSearchActivity) getActivity()).stnItem = mStnItems.get(position);
                        mActivity.showProgress();
                        // Unlike the favourites screen, the station code is read straight from the
                        // item.
                        LiveStatus.get().requestStn(mStnItems.get(position).getCode());
                    } else {
                        mActivity.showProgress();
                        TrainItem trainItem = mTrainItems.get(position);
                        // The run-day string derived from the train filters which station indices
                        // DbHelper returns.
                        ArrayList<Integer> days = getNow(trainItem);
                        String runDays = getRunDayString(days);
                        ArrayList<Integer> directStnList = DbHelper.get(getActivity()).getStnItemByTrainIdx(trainItem.getId(), runDays);
                        // With no matching stations the activity is told the train could not be
                        // found and no request is sent.
                        if (directStnList.size() == 0) {
                            mActivity.failFindTrain();
                        } else {
                            mActivity.setLiveTrain(trainItem, directStnList);
                            // The first matching station's code is sent together with the train
                            // number.
                            String stnCode = DbHelper.get(getActivity()).getStationCode(directStnList.get(0));
                            Debug.HooLog(this.getClass(), "stnCode", stnCode);
                            LiveStatus.get().requestTrainDirect(stnCode, trainItem.getTrainNo());
                        }
                    }
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            String mainInfo;
            String subInfo;
            long time;
            if (stnMode) {
                mainInfo = mStnItems.get(position).getName();
                subInfo = mStnItems.get(position).getCode();
                // time is the stored view time in milliseconds, the same unit
                // System.currentTimeMillis uses in getAgo.
                time = mStnItems.get(position).time;
            } else {
                mainInfo = mTrainItems.get(position).getName();
                subInfo = mTrainItems.get(position).getTrainNo();
                time = mTrainItems.get(position).time;
            }
            HistoryItem item = getAgo(time);
            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);
            holder.mTxtAgo.setText(item.timeTxt);

            // Any value other than the first three groups falls into the last branch, which covers
            // CLR_PNK.
            if (item.color == CLR_BLUE) {
                holder.mImgTrain.setImageResource(R.drawable.lately_train_icon1);
                holder.mTxtAgo.setTextColor(getResources().getColor(R.color.under10Min));
                holder.mLayoutParent.setBackgroundColor(getResources().getColor(R.color.under10Min));
            } else if (item.color == CLR_GRN) {
                holder.mImgTrain.setImageResource(R.drawable.lately_train_icon2);
                holder.mTxtAgo.setTextColor(getResources().getColor(R.color.under1Hour));
                holder.mLayoutParent.setBackgroundColor(getResources().getColor(R.color.under1Hour));
            } else if (item.color == CLR_RED) {
                holder.mImgTrain.setImageResource(R.drawable.lately_train_icon3);
                holder.mTxtAgo.setTextColor(getResources().getColor(R.color.under1Day));
                holder.mLayoutParent.setBackgroundColor(getResources().getColor(R.color.under1Day));
            } else {
                holder.mImgTrain.setImageResource(R.drawable.lately_train_icon4);
                holder.mTxtAgo.setTextColor(getResources().getColor(R.color.over1Day));
                holder.mLayoutParent.setBackgroundColor(getResources().getColor(R.color.over1Day));
            }
        }

        @Override
        public int getItemCount() {
            // The count follows stnMode, so changeMode only has to call notifyDataSetChanged.
            return stnMode ? mStnItems.size() : mTrainItems.size();
        }

        // Builds the "time ago" label and colour group for a timestamp in milliseconds
        private HistoryItem getAgo(long atTime) {
            // The elapsed milliseconds are turned into whole seconds and narrowed to int before
            // being split into days, hours and minutes.
            int timeDiff = (int)((System.currentTimeMillis() - atTime) / 1000);
            int ago = timeDiff / (60*60*24);
            // Hours and minutes are remainders within the current day; for 5400 seconds, ago is 0,
            // agoHour is 1 and agoMin is 30.
            int agoHour = (timeDiff % (60*60*24)) / (60*60);
            int agoMin = ((timeDiff % (60*60*24)) % (60*60)) / 60;

            String timeAgo;
            int colorType;
            // Any age of a day or more is grouped as CLR_PNK; above 30 days the label stops
            // counting and reads "30day+ ago".
            if (ago > 0) {
                if (ago > 30) {
                    timeAgo = "30day+ ago";
                } else {
                    timeAgo = ago + "day ago";
                }
                colorType = CLR_PNK;
            } else if (agoHour > 0) {
                // The label includes a line break, so an age such as 5400 seconds shows "1hour"
                // over "30min ago" in red.
                timeAgo = agoHour + "hour\n" + agoMin + "min ago";
                colorType = CLR_RED;
            } else {
                timeAgo = agoMin + "min ago";
                // Past 30 minutes the group turns green; exactly 30 minutes (1800 seconds) still
                // counts as blue, and 1860 seconds gives "31min ago" in green.
                if (agoMin > 30) {
                    colorType = CLR_GRN;
                } else {
                    colorType = CLR_BLUE;
                }
            }

            return new HistoryItem(timeAgo, colorType);
        }

        /**
         * Pairs the label text with its colour group so getAgo can return both at once.
         */
        private class HistoryItem {
            String timeTxt;
            int color;

            HistoryItem(String timeTxt, int color) {
                this.timeTxt = timeTxt;
                this.color = color;
            }
        }
    }
}
