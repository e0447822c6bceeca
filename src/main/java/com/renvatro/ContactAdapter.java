/*
 * Binds Contact items to rows of the contact layout. Each row shows the contact's name cut at the
 * first '@' and upper-cased, a profile picture and a "new" marker. Rows are recycled through
 * convertView, so every bind sets the picture and the marker in both cases.
 */
package com.renvatro;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.StringTokenizer;

class ContactAdapter extends ArrayAdapter<Contact> {
    /**
     * The resource id is 0 because getView inflates R.layout.contact itself.
     */
    ContactAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, 0, contacts);
    }

    @Override
    @NonNull
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        Contact contact = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflation goes through getContext(), which must be an Activity or the cast throws.
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.contact, parent, false);
        }
        TextView nameTextView = convertView.findViewById(R.id.contact);
        String email = null;
        if (contact != null) {
            email = contact.getName().toUpperCase();

        }
        final CircleImageView img = convertView.findViewById(R.id.propic);
        // Glide is tied to Contact.ac, the activity that Contacts stores, and the image is scaled
        // to 50 by 50 pixels.
        if(contact.getImage()!=null)
            Glide.with(Contact.ac)
                    .load(contact.getImage())
                    .override(50, 50)
                    .into(img);
        else {
            // A recycled row drops the previous contact's picture.
            Glide.clear(img);
            img.setImageResource(R.drawable.profilepic);
        }
        LinearLayout l = convertView.findViewById(R.id.top);
        l.setVisibility(View.VISIBLE);
        ImageView newtag = convertView.findViewById(R.id.new_msg);
        // The marker follows isNEW on every bind, so a reused row cannot keep another contact's
        // marker.
        if(contact.isNEW()){
            newtag.setVisibility(View.VISIBLE);
        } else {
            newtag.setVisibility(View.GONE);
        }
        StringTokenizer tokens = new StringTokenizer(email,"@");
        nameTextView.setText(tokens.nextToken().toUpperCase());

        // Return the completed view to render on screen
        return convertView;
    }
}
