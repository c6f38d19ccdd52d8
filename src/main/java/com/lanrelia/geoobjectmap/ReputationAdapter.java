/*
 * Draws the rows of a five-step rating picker from their position alone: position 0 is rating 5
 * and position 4 is rating 1, because each view computes 5 minus the position. The items passed in
 * are never read, so their contents only set how many rows there are. The closed control shows
 * just the rating icon, while each drop-down row adds the digit.
 */
package com.lanrelia.geoobjectmap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Адаптер для Spinner выбора рейтинга
 */
public class ReputationAdapter extends ArrayAdapter {
    private LayoutInflater inflater;

    public ReputationAdapter(Context context, Object[] items) {
        super(context, 0, items);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = inflater.inflate(LayoutIds2.reputationDropDownItem, null);
        ImageView imageView = convertView.findViewById(ViewIds.reputationDropDownIcon);
        TextView textView = convertView.findViewById(ViewIds.reputationDropDownText);

        // For example, position 2 gives 5 - 2 = 3, which shows the third-level icon and "3". A
        // position of 5 or more gives 0 or less and falls to the default, which clears the icon
        // and shows a question mark.
        switch(5 - position) {
            case 1:
                imageView.setImageResource(DrawableIds.reputation1);
                textView.setText("1");
                break;
            case 2:
                imageView.setImageResource(DrawableIds.reputation2);
                textView.setText("2");
                break;
            case 3:
                imageView.setImageResource(DrawableIds.reputation3);
                textView.setText("3");
                break;
            case 4:
                imageView.setImageResource(DrawableIds.reputation4);
                textView.setText("4");
                break;
            case 5:
                imageView.setImageResource(DrawableIds.reputation5);
                textView.setText("5");
                break;
            default:
                imageView.setImageDrawable(null);
                textView.setText("?");
                break;
        }

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = inflater.inflate(LayoutIds2.reputationItem, null);
        ImageView imageView = convertView.findViewById(ViewIds.reputationIcon);

        switch(5 - position) {
            case 1:
                imageView.setImageResource(DrawableIds.reputation1);
                break;
            case 2:
                imageView.setImageResource(DrawableIds.reputation2);
                break;
            case 3:
                imageView.setImageResource(DrawableIds.reputation3);
                break;
            case 4:
                imageView.setImageResource(DrawableIds.reputation4);
                break;
            case 5:
                imageView.setImageResource(DrawableIds.reputation5);
                break;
            default:
                imageView.setImageDrawable(null);
                break;
        }

        return convertView;
    }
}
