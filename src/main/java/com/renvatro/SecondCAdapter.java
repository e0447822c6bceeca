/*
 * Fills a list row for each Comment with the commenter's name in upper case, the time and the
 * comment text. Each row it builds also shows StatusActivity.comments and hides
 * StatusActivity.banner, through static views.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class SecondCAdapter extends ArrayAdapter<Comment> {

    SecondCAdapter(Context context, ArrayList<Comment> comments) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0, comments);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        Comment comment = getItem(position);

        if(convertView == null) {
            // A recycled row is reused as is. A new one is inflated through the context, which has
            // to be an Activity.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.comment_item, parent, false);
        }

        StatusActivity.comments.setVisibility(View.VISIBLE);
        StatusActivity.banner.setVisibility(View.GONE);

        TextView name = convertView.findViewById(R.id.commenter);
        name.setText(comment.getName().toUpperCase());

        TextView time = convertView.findViewById(R.id.time3);
        time.setText(comment.getTime());

        TextView comm = convertView.findViewById(R.id.comment_item);
        comm.setText(comment.getComment());

        return convertView;
    }
}
