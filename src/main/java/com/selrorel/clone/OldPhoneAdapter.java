/*
 * Shows the clone categories as tiles in a RecyclerView and lets the user toggle each one. Each
 * tile binds to a CloneItem from the list passed in, which the adapter keeps as the same list
 * object, so a tap writes the checked flag straight into the caller's list. A checked tile shows
 * the ok drawable in place of its own icon.
 */
package com.selrorel.clone;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrorel.sharing.R;

import java.util.List;

public class OldPhoneAdapter extends RecyclerView.Adapter {

    private List<CloneItem> mDataList;
    private Context mContext;
    /**
     * getItemViewType is not overridden, so its default of 0 makes every row this type.
     */
    private final int TYPE_CLONE_ITEM = 0;

    public OldPhoneAdapter(Context context, List<CloneItem> dataList) {
        mDataList = dataList;
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;
        if (viewType == TYPE_CLONE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_oldphone, null);
            holder = new CloneItemViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips binding for an empty list or another view type; with the default view type the
        // second test never skips.
        if(mDataList.isEmpty()||getItemViewType(position) != TYPE_CLONE_ITEM) return;
        final CloneItem ci = mDataList.get(position);
        final CloneItemViewHolder cHolder = (CloneItemViewHolder) holder;
        cHolder.mTitleTv.setText(ci.name);
        // Binding sets the icon from the item's state each time, so a recycled holder reused for
        // another item shows that item's icon.
        cHolder.mIconIv.setBackgroundResource(ci.check ? R.drawable.ok : ci.icon);
        // A new listener per bind captures this position's item and holder; it swaps the icon
        // first and then flips check, so the icon matches the new state.
        cHolder.mMainLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ci.check) {
                    cHolder.mIconIv.setBackgroundResource(R.drawable.ok);
                } else {
                    cHolder.mIconIv.setBackgroundResource(ci.icon);
                }
                ci.check = !ci.check;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public class CloneItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTv;
        private ImageView mIconIv;
        private CardView mMainLl;

        public CloneItemViewHolder(View itemView) {
            super(itemView);
            mIconIv = (ImageView) itemView.findViewById(R.id.icon_iv);
            mTitleTv = (TextView) itemView.findViewById(R.id.title_tv);
            mMainLl = (CardView) itemView.findViewById(R.id.main_ll);
        }
    }
}
