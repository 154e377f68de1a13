/*
 * Lists gold records in the grlist layout, one row per GoldRecord showing its date, detail, name
 * and remark. Nothing is shown until setGoldRecords supplies records, since getCount returns 0
 * while goldRecords is null.
 */
package com.galdarix.sgj.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.GoldRecord;

import java.util.List;

public class GoldRecordAdapter extends BaseAdapter {

    private List<GoldRecord> goldRecords;
    private Activity activity;

    @Override
    public int getCount() {
        return goldRecords==null?0:goldRecords.size();
    }

    public GoldRecordAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Object getItem(int i) {
        return goldRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        GoldRecord goldRecord = goldRecords.get(i);
        // Inflates only when no view is recycled; no holder is kept, so the four TextViews are
        // looked up with findViewById on every bind.
        if(view == null){
            LayoutInflater inflater = LayoutInflater.from(activity);
            view = inflater.inflate(R.layout.grlist, null);
        }
        TextView date,detail,name,remark;
        date = (TextView) view.findViewById(R.id.grDate);
        detail = (TextView) view.findViewById(R.id.grDetail);
        name = (TextView) view.findViewById(R.id.grName);
        remark = (TextView) view.findViewById(R.id.grRemark);

        date.setText(goldRecord.date);
        detail.setText(goldRecord.detail);
        name.setText(goldRecord.name);
        remark.setText(goldRecord.remark);
        return view;
    }

    public void setGoldRecords(List<GoldRecord> goldRecords) {
        this.goldRecords = goldRecords;
        // Replaces the list reference and redraws; passing null empties the list.
        notifyDataSetChanged();
    }
}
