/*
 * Backs an expandable FAQ list: each FAQ entry is a group row showing its question, its formatted
 * date and an up or down arrow, and its single child row loads the entry's FAQ URL into a WebView.
 * Group and child views inflate the same item_settings_list layout and cache their sub-views in a
 * ViewHolder set as the view's tag. The group count is the list size and every group reports one
 * child, so both levels resolve to the same entry by group position.
 */
package aspn.mobile.dpmshellcom.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aspn.mobile.android.util.DateUtil;
import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.db.bean.FaqDbBean;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class SettingsExpandableAdapter extends BaseExpandableListAdapter
{

    private ArrayList<FaqDbBean> faqList;

    private LayoutInflater inflater;

    /**
     * Keeps the caller's list itself rather than a copy; getGroupCount reads its size on each
     * call.
     */
    public SettingsExpandableAdapter(ArrayList<FaqDbBean> faqList, Context ctx) {
        this.faqList = faqList;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the whole entry; since each group reports one child, the only child position is
        // 0.
        return faqList.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView;

        FaqDbBean data = faqList.get(groupPosition);

        ViewHolder viewHolder = null;
        if (v == null)
        {
            viewHolder = new ViewHolder();

            // Inflated without a parent, and only the WebView is cached, so this holder's group
            // fields stay null.
            v = inflater.inflate(R.layout.item_settings_list, null);
            viewHolder.content = (WebView) v.findViewById(R.id.setWebView);

            v.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) v.getTag();
        }
        // Called on each bind, so reusing a child view loads the new entry's URL into the same
        // WebView.
        viewHolder.content.loadUrl(data.getFaqUrl());
        viewHolder.content.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return faqList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return faqList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Positions double as IDs, which hasStableIds below reports as stable.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {

        FaqDbBean data = faqList.get(groupPosition);

        ViewHolder  viewHolder = null;

        if (convertView == null)
        {
            viewHolder = new ViewHolder();

            // Inflated against the parent without attaching, so the layout's own size parameters
            // apply.
            convertView = inflater.inflate(R.layout.item_settings_list, parent, false);
            viewHolder.areaGroup  = (RelativeLayout) convertView.findViewById(R.id.setItemArea);
            viewHolder.title = (TextView) convertView.findViewById(R.id.setItemTitle);
            viewHolder.desc = (TextView) convertView.findViewById(R.id.setItemDesc2);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.setItemIcon);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.areaGroup.setVisibility(View.VISIBLE);

        //제목
        if ( data.getQuestion() != null)
        {
            // Weight 1 with wrap-content width lets the question take spare width when the title's
            // parent is a LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT
                    , LinearLayout.LayoutParams.WRAP_CONTENT);
                params.weight = 1;
            viewHolder.title.setLayoutParams(params);
            viewHolder.title.setText(data.getQuestion());
        }


        if (data.getRegDt() != null)
        {
            String dateStr = data.getRegDt();
            Date tempDate = null;
            try {
                // A ParseException is printed and leaves tempDate null for the formatting call
                // that follows.
                tempDate = DateUtil.parseDate(dateStr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Formats as year.month.day, AM/PM marker, then a 24-hour hour and minutes; a time of
            // 3 in the afternoon shows the PM marker with hour 15.
            dateStr = DateUtil.getDateStr(tempDate, "yyyy.MM.dd a HH:mm");

            viewHolder.desc.setText(dateStr);
            viewHolder.desc.setVisibility(View.VISIBLE);
        }

        // Pixel padding, not scaled by density: 20 on top of the arrow and 10 on its right.
        viewHolder.icon.setPadding(0, 20, 10, 0);
        viewHolder.icon.setVisibility(View.VISIBLE);

        // An up arrow marks an expanded group and a down arrow a collapsed one.
        if(isExpanded) {
            viewHolder.icon.setImageResource(R.drawable.ic_arrow_up);
        }
        else {
            viewHolder.icon.setImageResource(R.drawable.ic_arrow_down);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Reports child rows as selectable, so clicks on them reach the list's child-click
        // handling.
        return true;
    }

    public class ViewHolder
     {
         TextView title;
         TextView desc;
         ImageView icon;
         WebView content;
         RelativeLayout areaGroup;
    }

}
