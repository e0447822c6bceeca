package com.renvatro;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.UploadTask;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * The Profile tab: the signed-in name and picture, and the way to Status, BlockList and Search.
 * Tapping the picture uploads a new one to "profile_pics/" and records it under "<ME>PROFILEPIC".
 */
public class Profile extends Fragment {
    private static final int RC_PHOTO_PICKER = 3;
    DatabaseReference pictures = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        String me = new AuthHelper().getName().trim().toUpperCase();
        TextView name = rootView.findViewById(R.id.name);
        name.setText(me);

        final CircleImageView picture = rootView.findViewById(R.id.profile_pic);
        picture.setImageResource(R.drawable.profilepic);
        picture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select picture"), RC_PHOTO_PICKER);
            }
        });

        pictures = FirebaseDatabase.getInstance().getReference().child(me + "PROFILEPIC");
        pictures.addChildEventListener(new ChildAddedListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if (getActivity() != null) {
                    Glide.with(Profile.this).load(dataSnapshot.getValue(PicURL.class).getURL())
                            .dontAnimate().into(picture);
                }
            }
        });

        open(rootView, R.id.open_status, Status.class);
        open(rootView, R.id.open_block_list, BlockList.class);
        open(rootView, R.id.open_search, Search.class);
        return rootView;
    }

    private void open(View rootView, int id, final Class<?> screen) {
        Button button = rootView.findViewById(id);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), screen));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_PHOTO_PICKER && resultCode == Activity.RESULT_OK) {
            Uri uri = intent.getData();
            FirebaseStorage.getInstance().getReference().child("profile_pics").child(uri.getLastPathSegment())
                    .putFile(uri).addOnSuccessListener(getActivity(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            pictures.push().setValue(new PicURL(taskSnapshot.getDownloadUrl().toString()));
                        }
                    });
        }
    }
}
