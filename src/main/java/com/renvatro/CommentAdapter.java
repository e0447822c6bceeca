/*
 * Array adapter that renders each Comment as a comment_item row with the commenter's upper-cased
 * name, the time and the text, reusing a recycled row when one is given.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class CommentAdapter extends ArrayAdapter<Comment> {
        CommentAdapter(Context context, ArrayList<Comment> comments) {
            // Layout id 0 is passed because getView inflates its rows itself.
            super(context, 0,comments);
        }
        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // The context must be the Status activity: getView casts it to reach the comments list
            // and banner, and shows the list and hides the banner as soon as any row is drawn.
            Comment comment = getItem(position);
            if(convertView == null){
                convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.comment_item,parent,false);
            }
            ((Status) getContext()).comments.setVisibility(View.VISIBLE);
            ((Status) getContext()).banner.setVisibility(View.GONE);
            TextView commenter = convertView.findViewById(R.id.commenter);
            commenter.setText(comment.getName().toUpperCase());
            TextView time3 = convertView.findViewById(R.id.time3);
            time3.setText(comment.getTime());
            TextView comment_item = convertView.findViewById(R.id.comment_item);
            comment_item.setText(comment.getComment());
            Log.v("comment","loaded");

            return convertView;
        }
}
