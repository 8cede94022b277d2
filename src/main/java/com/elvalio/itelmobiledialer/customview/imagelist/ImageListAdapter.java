/*
 * Fills rows of one list layout, each with an icon, a title and an optional divider, from
 * ImageListItem objects. Rows are reused through a ViewHolder stored in each row's tag. The text
 * color is resolved once in the constructor and applied to every row.
 */
package com.elvalio.itelmobiledialer.customview.imagelist;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nurtelecom.salam.R;

import java.util.List;

public final class ImageListAdapter extends ArrayAdapter<ImageListItem> {

    private boolean showDividers = false;
    private int textColor;

    LayoutInflater inflater;

    public ImageListAdapter(Context context, List<ImageListItem> objects, boolean shouldShowDividers, int colorRes) {
        super(context, 0, objects);
        // The context must be an Activity; any other Context throws ClassCastException here.
        inflater = ((Activity) context).getLayoutInflater();
        showDividers = shouldShowDividers;
        // colorRes is a resource id, turned into a color value here, once for all rows.
        textColor = ContextCompat.getColor(context, colorRes);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its child views looked up only once; a recycled row gets them
        // back from its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.image_list_dialog_single_item, parent, false);
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.iv);
            holder.text = (TextView) convertView.findViewById(R.id.tv);
            holder.divider = convertView.findViewById(R.id.divider);
            convertView.setTag(holder);
        } else {
            holder = ((ViewHolder) convertView.getTag());
        }

        ImageListItem item = getItem(position);
        if (item != null) {
            holder.icon.setImageResource(item.iconRes);
            holder.text.setText(item.title);
            holder.text.setTextColor(textColor);

            //Show divider if should show and the item isn't the last.
            if ((position != getCount() - 1) && showDividers) {
                holder.divider.setVisibility(View.VISIBLE);
            }
            else {
                // Setting GONE explicitly also clears a divider left visible on a recycled row.
                holder.divider.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    private final class ViewHolder {
        private ImageView icon;
        private TextView text;
        private View divider;
    }

}
