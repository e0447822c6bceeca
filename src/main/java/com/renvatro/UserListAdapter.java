/*
 * Supplies rows for a list of User objects, reusing a recycled row when one is given and otherwise
 * inflating user_item.
 */
package com.renvatro;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class UserListAdapter extends ArrayAdapter<User> {

    public UserListAdapter(Context context, ArrayList<User> users) {
        // The resource id is 0 because getView inflates its own layout, not the default one.
        super(context, 0, users);
    }
    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        User currentUser = getItem(position);
        View listViewItem = convertView;
        // Inflates only when the list has no recycled row to offer.
        if (listViewItem == null) {
            listViewItem = LayoutInflater.from(getContext()).inflate(R.layout.user_item, parent, false);
        }

        TextView nameTextView = listViewItem.findViewById(R.id.name);
        TextView messageView = listViewItem.findViewById(R.id.message);

        return listViewItem;
    }
}
