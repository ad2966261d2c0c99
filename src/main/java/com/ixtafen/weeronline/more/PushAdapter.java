/*
 * Draws each push alarm as a list row, inflating the row layout only when no recycled view is
 * given and caching its three child views in a ViewHolder kept in the view's tag. Each row's model
 * then picks one of two looks. A city id of "0" gives the fixed add-alarm title, type text and
 * plus icon. Any other model gets a numbered title, a "city, type name" line and an icon looked up
 * by its type string. The three label strings are read from resources once, in the constructor.
 */
package com.ixtafen.weeronline.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtafen.weeronline.R;
import com.ixtafen.weeronline.utils.Utils;

import java.util.ArrayList;

public class PushAdapter extends ArrayAdapter<PushModel> {

    private LayoutInflater inflater = null;
    private String alarmText = "";
    private String newAlarm = "";
    private String newAlarmType = "";

    private int textViewResourceId;
    private Context mContext;

    class ViewHolder {
        ImageView icon;
        TextView title;
        TextView pushSettings;
    }

    public PushAdapter(Context context, int textViewResourceId, ArrayList<PushModel> objects) {
        super(context, textViewResourceId);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.textViewResourceId = textViewResourceId;
        alarmText = context.getResources().getString(R.string.alarm_text);
        newAlarm = context.getResources().getString(R.string.new_alarm_text);
        newAlarmType = context.getResources().getString(R.string.new_alarm_type_text);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Passing the parent with attachToRoot false lets the row take the list's layout
            // params while the ListView attaches the row itself.
            convertView = inflater.inflate(textViewResourceId, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.push_icon);
            holder.title = (TextView) convertView.findViewById(R.id.push_title);
            holder.pushSettings = (TextView) convertView.findViewById(R.id.push_settings);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PushModel item = getItem(position);

        // A city id of "0" marks the placeholder entry for adding a new alarm
        if (item.getCityId().equals("0")) {
            holder.title.setText(newAlarm);
            holder.pushSettings.setText(newAlarmType);
            holder.icon.setImageDrawable(mContext.getResources().getDrawable(R.drawable.plus));
        } else {
            // Numbering is one-based: the row at position 2 formats alarm_text with 3.
            holder.title.setText(String.format(alarmText, position+1));
            holder.pushSettings.setText(item.getCityName() + ", " + item.getTypeName());
            holder.icon.setImageDrawable(Utils.getDrawableByName(mContext, item.getType()));
        }
        return convertView;
    }

}
