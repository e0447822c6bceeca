/*
 * Renders each Message as one list row and places it on one of two sides, depending on whether its
 * sender matches the signed-in user. Each row holds two sets of views, one per side, and each set
 * has a text card with a time and a photo card. getView hides every view first and then shows only
 * the ones for this message's side and kind. The signed-in name comes from AuthHelper and is cut
 * at the first '@' before it is compared, ignoring case, with the message's name.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This adapter shows each chat message
 */
public class MessageAdapter extends ArrayAdapter {
    /**
     * The adapter is raw, so getItem returns Object and needs the cast below.
     */
    public MessageAdapter(Context context, ArrayList<Message> messages) {
        super(context, 0, messages);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.item_message, parent, false);
        }

        ImageView photoImageView = convertView.findViewById(R.id.photoImageView);
        TextView messageTextView = convertView.findViewById(R.id.messageTextView);
        TextView from_time = convertView.findViewById(R.id.time1);
        TextView to_time = convertView.findViewById(R.id.time2);

        ImageView photoImageView2 = convertView.findViewById(R.id.photoImageView2);
        TextView messageTextView2 = convertView.findViewById(R.id.messageTextView2);
        CardView textCard = convertView.findViewById(R.id.linear1);
        CardView textCard2 = convertView.findViewById(R.id.linear2);
        CardView img1cv = convertView.findViewById(R.id.img1cv);
        CardView img2cv = convertView.findViewById(R.id.img2cv);
        RelativeLayout r1 = convertView.findViewById(R.id.rl1);
        RelativeLayout r2 = convertView.findViewById(R.id.r2);
        // Every view is hidden first because rows are recycled. A row that last showed a photo
        // must not keep it visible when it shows text.
        photoImageView.setVisibility(View.GONE);
        photoImageView2.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        messageTextView2.setVisibility(View.GONE);
        textCard.setVisibility(View.GONE);
        textCard2.setVisibility(View.GONE);
        from_time.setVisibility(View.GONE);
        to_time.setVisibility(View.GONE);
        img1cv.setVisibility(View.GONE);
        img2cv.setVisibility(View.GONE);
        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);

        Message message = (Message) getItem(position);
        boolean isPhoto;
        AuthHelper authHelper = new AuthHelper();
        String name = authHelper.getName();
        StringTokenizer tokens = new StringTokenizer(name, "@");
        name = tokens.nextToken();
        // A message that has a photo URL is drawn as a photo, and its text, if any, is not shown.
        if (message.getPhotoUrl() != null) {
            isPhoto = true;
        } else {
            isPhoto = false;
        }
        // Messages from others use the first set of views, own messages the second
        if (!message.getName().equalsIgnoreCase(name)) {
            if (isPhoto) {
                img1cv.setVisibility(View.VISIBLE);
                Glide.with(photoImageView.getContext())
                        .load(message.getPhotoUrl())
                        .into(photoImageView);
                // Photo rows show no time, so the time and its layout stay hidden.
                messageTextView.setVisibility(View.GONE);
                photoImageView.setVisibility(View.VISIBLE);
                from_time.setVisibility(View.GONE);
                r1.setVisibility(View.GONE);
            } else {
                textCard.setVisibility(View.VISIBLE);
                messageTextView.setVisibility(View.VISIBLE);
                photoImageView.setVisibility(View.GONE);
                messageTextView.setText(message.getText());
                r1.setVisibility(View.VISIBLE);
                from_time.setVisibility(View.VISIBLE);
                // The time string is shown exactly as it is stored in the message.
                from_time.setText(message.getTime());
            }
        } else {
            if (isPhoto) {
                img2cv.setVisibility(View.VISIBLE);
                Glide.with(photoImageView2.getContext())
                        .load(message.getPhotoUrl())
                        .into(photoImageView2);
                messageTextView2.setVisibility(View.GONE);
                photoImageView2.setVisibility(View.VISIBLE);
                to_time.setVisibility(View.GONE);
                r2.setVisibility(View.GONE);
            } else {
                textCard2.setVisibility(View.VISIBLE);
                messageTextView2.setVisibility(View.VISIBLE);
                photoImageView2.setVisibility(View.GONE);
                messageTextView2.setText(message.getText());
                r2.setVisibility(View.VISIBLE);
                to_time.setVisibility(View.VISIBLE);
                to_time.setText(message.getTime());
            }
        }
        return convertView;
    }
}
