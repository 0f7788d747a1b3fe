/*
 * Shows the user's saved stations or trains in a RecyclerView, with a star on each row to add or
 * remove it from favourites. onResume reloads both lists from WritableDbHelper and installs a
 * fresh adapter, and the shared stnMode flag chooses which list the adapter counts, binds and
 * reacts to. Tapping a row shows progress on the host LiveSearchActivity and asks LiveStatus for
 * live data. For a train, the row first resolves its stations for the current run day through
 * DbHelper. Tapping the star writes the change to the database and flips the item's in-memory
 * flag.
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
 * Host must be a LiveSearchActivity, because onViewCreated casts getActivity() to it.
 */
public class LiveFavoriteFragment extends BaseFragment {
    private RecyclerView mRecyclerView;

    private FavoriteAdapter mAdapter;

    /**
     * Both lists are loaded together so that switching mode needs no new query, only a redraw.
     */
    private ArrayList<StationItem> mStnItems;
    private ArrayList<TrainItem> mTrainItems;

    private LiveSearchActivity mActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the history screen's layout; onViewCreated relies on it holding a RecyclerView
        // with id recycler.
        return inflater.inflate(R.layout.fragment_live_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept so the click handlers can call showProgress, failFindTrain and setLiveTrain; a
        // different host activity type fails here with ClassCastException.
        mActivity = (LiveSearchActivity) getActivity();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);

        // Row spacing comes from a dimension resource, so it scales with screen density.
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.item_live_space);
        mRecyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mode is read back from preferences on every resume, defaulting to train mode when the
        // preference is absent.
        stnMode = App.get().getPrefBool("pref_is_station", false);
        // The false argument selects this fragment's lists; LiveHistoryFragment passes true to the
        // same getters.
        mStnItems = WritableDbHelper.get(getActivity()).getStn(false);
        mTrainItems = WritableDbHelper.get(getActivity()).getTrain(false);

        // A new adapter on every resume makes database changes made elsewhere show up when the
        // user returns.
        mAdapter = new FavoriteAdapter();
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void changeMode(boolean stnMode) {
        super.changeMode(stnMode);

        // The adapter is null until the first onResume, so a mode change before then only updates
        // the base class.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private class FavoriteAdapter extends RecyclerView.Adapter<FavoriteAdapter.ViewHolder> {
        class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTxtMainInfo;
            TextView mTxtSubInfo;
            ImageView mImgFavorite;

            ViewHolder(View itemView) {
                super(itemView);

                mTxtMainInfo = (TextView) itemView.findViewById(R.id.text_list_main_info);
                mTxtSubInfo = (TextView) itemView.findViewById(R.id.text_list_sub_info);
                mImgFavorite = (ImageView) itemView.findViewById(R.id.image_favorite);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite, parent, false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Layout position of the tapped row indexes whichever list the current mode
                    // shows.
                    int position = mRecyclerView.getChildLayoutPosition(v);
                    if (stnMode) {
                        mActivity.showProgress();
                        // The whole item is stored in LiveStatus.sStationItem before the request
                        // is sent.
                        LiveStatus.sStationItem = mStnItems.get(position);
                        int idx = mStnItems.get(position).getId();
                        // The station code is fetched from DbHelper by the item's id, not read
                        // from the item itself.
                        String stnCode = DbHelper.get(getActivity()).getStationCode(idx);

                        LiveStatus.get().requestStn(stnCode);
                    } else {
                        mActivity.showProgress();
                        TrainItem trainItem = mTrainItems.get(position);
                        // The train's run days are turned into a string that filters which of its
                        // stations DbHelper returns.
                        ArrayList<Integer> days = getNow(trainItem);
                        String runDays = getRunDayString(days);
                        ArrayList<Integer> directStnList = DbHelper.get(getActivity()).getStnItemByTrainIdx(trainItem.getId(), runDays);
                        // An empty result means no station matched the run days, so the activity
                        // is told the train could not be found and no request is sent.
                        if (directStnList.size() == 0) {
                            mActivity.failFindTrain();
                        } else {
                            mActivity.setLiveTrain(trainItem, directStnList);
                            // The first returned station's code is the one sent with the train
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
            if (stnMode) {
                mainInfo = mStnItems.get(position).getName();
                subInfo = mStnItems.get(position).getCode();

                // The star image mirrors the item's favorite flag, so a recycled row always gets
                // the correct icon.
                if (mStnItems.get(position).favorite) {
                    holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                } else {
                    holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                }
            } else {
                mainInfo = mTrainItems.get(position).getName();
                subInfo = mTrainItems.get(position).getTrainNo();

                if (mTrainItems.get(position).favorite) {
                    holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_select);
                } else {
                    holder.mImgFavorite.setImageResource(R.drawable.favorite_btn_normal);
                }
            }
            holder.mTxtMainInfo.setText(mainInfo);
            holder.mTxtSubInfo.setText(subInfo);

            // A new listener is attached on every bind, replacing the one from the row's previous
            // item.
            holder.mImgFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (stnMode) {
                        // getAdapterPosition is read at click time, so the toggle acts on the
                        // row's current item rather than on the bind-time position.
                        if (mStnItems.get(holder.getAdapterPosition()).favorite) {
                            WritableDbHelper.get(getActivity()).deleteFavoriteStation(mStnItems.get(holder.getAdapterPosition()));
                        } else {
                            // A station that is not yet a favourite is inserted with false, the
                            // same flag that getStn uses for this list.
                            WritableDbHelper.get(getActivity()).insertStn(mStnItems.get(holder.getAdapterPosition()), false);
                        }
                        // Only the local flag is flipped, so an un-starred station stays on screen
                        // until the next onResume reloads the list.
                        mStnItems.get(holder.getAdapterPosition()).favorite = !mStnItems.get(holder.getAdapterPosition()).favorite;
                    } else {
                        if (mTrainItems.get(holder.getAdapterPosition()).favorite) {
                            WritableDbHelper.get(getActivity()).deleteFavoriteTrain(mTrainItems.get(holder.getAdapterPosition()));
                        } else {
                            WritableDbHelper.get(getActivity()).insertTrain(mTrainItems.get(holder.getAdapterPosition()), false);
                        }
                        mTrainItems.get(holder.getAdapterPosition()).favorite = !mTrainItems.get(holder.getAdapterPosition()).favorite;
                    }
                    // Redrawing rebinds every row, which switches the star icon to match the new
                    // flag.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count follows stnMode, so a mode change plus notifyDataSetChanged is enough to
            // swap lists.
            return stnMode ? mStnItems.size() : mTrainItems.size();
        }
    }
}
