/*
 * Lists the user's favorite trains or stations, chosen by the pager tab the fragment sits in, and
 * opens the matching timetable screen when a row is tapped. Each onResume reloads the list for the
 * current mode from WritableDbHelper and attaches a new adapter, so changes made on other screens
 * show up on return. The star on each row toggles the item in the favorite table and flips its
 * in-memory flag, and the row stays listed with an empty star until the next reload.
 */
package com.ellalin.indiasmarttrain.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellalin.indiasmarttrain.R;
import com.ellalin.indiasmarttrain.TimeTableStationActivity;
import com.ellalin.indiasmarttrain.TimeTableTrainActivity;
import com.ellalin.indiasmarttrain.common.SpacesItemDecoration;
import com.ellalin.indiasmarttrain.db.WritableDbHelper;
import com.ellalin.indiasmarttrain.item.StationItem;
import com.ellalin.indiasmarttrain.item.TrainItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;

import java.util.ArrayList;

public class FavoriteFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private FavoriteAdapter mAdapter;

    private ArrayList<TrainItem> mTrainItems;
    private ArrayList<StationItem> mStnItems;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.item_live_space);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Tab 0 shows trains and any other tab shows stations. Only the list for this mode is
        // loaded, and the adapter reads whichever list stnMode picks, so the flag and the loaded
        // list must stay in step.
        stnMode = FragmentPagerItem.getPosition(getArguments()) != 0;
        if (stnMode) mStnItems = WritableDbHelper.get(getActivity()).getStn(false);
        else mTrainItems = WritableDbHelper.get(getActivity()).getTrain(false);

        // A new adapter on each resume makes the view show the freshly loaded list.
        mAdapter = new FavoriteAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {

        @Override
        public FavoriteAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);

            // One listener is set per created view, and it finds the item from the view's layout
            // position at click time, because a recycled view is rebound to other rows.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent;

                    if (stnMode) {
                        intent = new Intent(getActivity(), TimeTableStationActivity.class);
                        // Only the id is passed, under the key station_id or train_id.
                        intent.putExtra("station_id", mStnItems.get(mRecyclerView.getChildLayoutPosition(v)).getId());
                    } else {
                        intent = new Intent(getActivity(), TimeTableTrainActivity.class);
                        intent.putExtra("train_id", mTrainItems.get(mRecyclerView.getChildLayoutPosition(v)).getId());
                    }
                    startActivity(intent);
                }
            });
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            String mainInfo, subInfo;

            if (stnMode) {
                mainInfo = mStnItems.get(position).getName();
                subInfo = mStnItems.get(position).getCode();

                if (mStnItems.get(position).favorite) holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                else holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
            } else {
                mainInfo = mTrainItems.get(position).getName();
                subInfo = mTrainItems.get(position).getTrainNo();

                if (mTrainItems.get(position).favorite) holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                else holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
            }
            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);

            // Reads the position from the holder at click time instead of using the bind argument,
            // which can be stale after the list changes.
            holder.mImgFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stnMode) {
                        // The current flag decides whether to delete or insert, so it must match
                        // the favorite table, and it is flipped only after the database call.
                        // Adding an item again inserts a new row with a higher _id, so it moves to
                        // the top on the next reload.
                        if (mStnItems.get(holder.getAdapterPosition()).favorite)
                            WritableDbHelper.get(getActivity()).deleteFavoriteStation(mStnItems.get(holder.getAdapterPosition()));
                        else
                            WritableDbHelper.get(getActivity()).insertStn(mStnItems.get(holder.getAdapterPosition()), false);

                        mStnItems.get(holder.getAdapterPosition()).favorite = !mStnItems.get(holder.getAdapterPosition()).favorite;
                    } else {
                        if (mTrainItems.get(holder.getAdapterPosition()).favorite)
                            WritableDbHelper.get(getActivity()).deleteFavoriteTrain(mTrainItems.get(holder.getAdapterPosition()));
                        else
                            WritableDbHelper.get(getActivity()).insertTrain(mTrainItems.get(holder.getAdapterPosition()), false);

                        mTrainItems.get(holder.getAdapterPosition()).favorite = !mTrainItems.get(holder.getAdapterPosition()).favorite;
                    }
                    // Rebinds every row so the star shows the new flag; the list itself is not
                    // reloaded.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reads only the list for the current mode; the other list stays null if it was never
            // loaded.
            return stnMode ? mStnItems.size() : mTrainItems.size();
        }

        protected class ViewHolder extends RecyclerView.ViewHolder {

            TextView mTxtMainInfo, mTxtSubInfo;
            ImageView mImgFavorite;

            ViewHolder(View itemView) {
                super(itemView);

                mTxtMainInfo = itemView.findViewById(R.id.text_list_main_info);
                mTxtSubInfo = itemView.findViewById(R.id.text_list_sub_info);
                mImgFavorite = itemView.findViewById(R.id.image_favorite);
            }
        }
    }

}
