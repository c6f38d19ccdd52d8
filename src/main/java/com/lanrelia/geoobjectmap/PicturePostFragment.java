/*
 * Keeps a strip of picture thumbnails in which pictures already on the server (ImageItem) sit
 * alongside pictures picked on the device (PictureItem). Each thumbnail is inserted just before
 * the add button. Tapping a thumbnail opens PictureViewDialogFragment, whose onDelete callback
 * removes the view and then either releases the local picture or flags the server picture as
 * selected. putLocalPictures and putRemovedIds turn that state into request parameters, and
 * updateAddButton hides the add button once five pictures remain. onSaveInstanceState stores the
 * server list and the local pictures' original URIs, and onCreateView rebuilds the views from
 * them.
 */
package com.lanrelia.geoobjectmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PicturePostFragment extends Fragment implements PictureViewDialogFragment.LocalPictureViewDialogListener {
    private LinearLayout pictureContainer;
    private ImageButton addButton;
    private TextView emptyText;
    /**
     * Holds ImageItem entries. An entry whose selected flag is true counts as deleted: it gets no
     * view, is not counted, and its label goes into picture_ids_to_remove. setServerPictures
     * replaces the whole list.
     */
    private List serverPictures = new ArrayList();
    /**
     * Holds PictureItem entries. Each one is released either by onDelete or by
     * releaseLocalPictures in onDestroy.
     */
    private List localPictures = new ArrayList();
    /**
     * Five-thread pool created in onCreate that runs the thumbnail downloads.
     */
    private ExecutorService executor;
    private String cachePath;
    private String thumbnailCachePath;
    
    /**
     * Both views and list entries drive this strip. The caller must already have put the item in
     * its list, because updateAddButton counts the lists and not the views. isServer only adds a
     * download delay; setServerPictures passes true only when restoring saved state.
     */
    private void addPictureView(Object pictureItem, boolean isServer) {
        ImageView imageView = new ImageView(getActivity());
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)addButton.getLayoutParams();
        // Inserting at the button's current index puts the thumbnail before the button, so the
        // button stays last. The thumbnail also reuses the button's layout params.
        final int index = pictureContainer.indexOfChild(addButton);
        
        pictureContainer.addView(imageView, index, lp);
        
        updateAddButton();
        
        pictureContainer.requestLayout();
        imageView.invalidate();
        
        if (pictureItem instanceof PictureItem) {
            final PictureItem commentPicture = (PictureItem)pictureItem;
            
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        
            // The local thumbnail is decoded synchronously on the UI thread.
            final Bitmap bitmap = BitmapFactory.decodeFile(commentPicture.getThumbnail().getPath());
            imageView.setImageBitmap(bitmap);
            
            // The tag is how onDelete later finds this view among the container's children.
            imageView.setTag(commentPicture.getPicture().getPath());
            
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    PictureViewDialogFragment dialog = PictureViewDialogFragment.newInstance(PicturePostFragment.this, commentPicture.getPicture().toString(), (String)v.getTag());
                    dialog.show(getChildFragmentManager(), "");
                }
            });
        }
        else if (pictureItem instanceof ImageItem) {
            final ImageItem pictureThumbnail = (ImageItem)pictureItem;
            
            final String thumbnailPath = getThumbnailUrl(pictureThumbnail);
            
            // onDelete finds the matching server entry by recomputing getThumbnailUrl and
            // comparing the result with this tag.
            imageView.setTag(thumbnailPath);
            
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog shows the full-size copy under cachePath, named after the same
                    // thumbnailUrl as the thumbnail under thumbnailCachePath.
                    PictureViewDialogFragment dialog = PictureViewDialogFragment.newInstance(PicturePostFragment.this,
                            cachePath + "/" + pictureThumbnail.thumbnailUrl,
                            (String)v.getTag());
                    dialog.show(PicturePostFragment.this.getChildFragmentManager(), "");
                }
            });
                        
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // This loading animation stays until UrlImageLoader replaces it.
            ImageItem.setAnimatedDrawable(imageView, getActivity(), DrawableIds.thumbnailLoading);
            
            UrlImageLoader imageLoadTask = new UrlImageLoader(thumbnailPath, imageView, ImageView.ScaleType.CENTER_INSIDE);
            if (isServer) {
                // Delays the download by 1500 ms.
                imageLoadTask.setDelay(1500L);
            }
            executor.submit(imageLoadTask);
        }
    }
    
    /**
     * For example, thumbnailCachePath "/c/thumbs" and thumbnailUrl "a.jpg" give "/c/thumbs/a.jpg".
     */
    private String getThumbnailUrl(ImageItem pictureThumbnail) {
        return thumbnailCachePath + "/" + pictureThumbnail.thumbnailUrl;
    }
    
    /**
     * Releases each local picture and then empties the list; onDestroy calls this.
     */
    private void releaseLocalPictures() {
        Iterator iterator = localPictures.iterator();
        while (iterator.hasNext()) {
            PictureItem commentPicture = (PictureItem)iterator.next();
            
            commentPicture.release();
        }
        localPictures.clear();
    }
    
    /**
     * Counts server pictures that are not selected plus all local pictures. For example, three
     * server pictures with one selected plus two local pictures give 4.
     */
    private int countPictures() {
        int count = 0;
        
        Iterator iterator = serverPictures.iterator();
        while (iterator.hasNext()) {
            ImageItem pictureThumbnail = (ImageItem)iterator.next();
            if (!pictureThumbnail.selected) {
                count++;
            }
        }
        
        count += localPictures.size();
        
        return (count);
    }
    
    private void updateAddButton() {
        final int countOfAllPictures = countPictures();
        
        // INVISIBLE keeps the button's space, so new thumbnails still go in at its index.
        if (countOfAllPictures >= 5) {
            addButton.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            addButton.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        }
    }
    
    /**
     * Keys run picture_0, picture_1 and so on in list order. An empty list adds nothing.
     */
    public void putLocalPictures(Map map) {
        int counter = 0;
        Iterator iterator = localPictures.iterator();
        while (iterator.hasNext()) {
            PictureItem commentPicture = (PictureItem)iterator.next();
            
            map.put("picture_" + counter, commentPicture.getPicture());
            
            counter++;
        }
    }
        
    public void addLocalPicture(PictureItem commentPicture) {
        // The picture is added to the list before the view so that updateAddButton counts it.
        localPictures.add(commentPicture);
        
        addPictureView(commentPicture, false);
    }
    
    /**
     * Joins the labels of selected server pictures with commas, so labels 12 and 15 give "12,15".
     * The key is left out entirely when nothing is selected.
     */
    public void putRemovedIds(Map map) {
        StringBuilder picture_ids_to_remove = new StringBuilder();
        
        for (Iterator iterator = serverPictures.iterator(); iterator.hasNext(); ) {
            ImageItem pictureThumbnail = (ImageItem)iterator.next();
            
            if (pictureThumbnail.selected) {
                if (picture_ids_to_remove.length() > 0) {
                    picture_ids_to_remove.append(",");
                }
                picture_ids_to_remove.append(pictureThumbnail.label);
            }
        }

        if (picture_ids_to_remove.length() > 0) {
            map.put("picture_ids_to_remove", picture_ids_to_remove.toString());
        }
    }
    
    public void setServerPictures(List serverPictures, boolean delay) {
        // A null list leaves the current list in place.
        if (serverPictures == null) {
            return;
        }
        
        this.serverPictures = serverPictures;
        
        // Before onCreateView has run, the list is only stored; onCreateView later builds its
        // views.
        if (pictureContainer == null) {
            return;
        }
                    
        for (Iterator iterator = serverPictures.iterator(); iterator.hasNext(); ) {
            ImageItem pictureThumbnail = (ImageItem)iterator.next();
            
            if (pictureThumbnail.selected) {
                continue;
            }
            addPictureView(pictureThumbnail, delay);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        cachePath = StoragePaths.getCachePath(getActivity());
        thumbnailCachePath = StoragePaths.getThumbnailCachePath(getActivity());
        
        final int nThreads = 5;
        executor = Executors.newFixedThreadPool(nThreads);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(LayoutIds.fragmentPicturePost, null, false);

        emptyText = (TextView)view.findViewById(ViewIds.pictureLimitText);
        
        pictureContainer = (LinearLayout)view.findViewById(ViewIds.pictureContainer);

        addButton = (ImageButton)view.findViewById(ViewIds.addPictureButton);
        // Without a network connection the button shows a toast instead of the source picker.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!ConnectivityChecker.isNetworkAvailable(getContext())) {
                    new ToastPresenter(getContext()).showToast(StringIds.networkUnavailable, Toast.LENGTH_LONG);
                    return;
                }
                SelectPictureSourceDialogFragment newDialogFragment = SelectPictureSourceDialogFragment.newInstance();
                newDialogFragment.show(getFragmentManager(), "");
            }
        });
        
        // On a fresh start, views are built without delay from any server list set before the view
        // existed.
        if (savedInstanceState == null) {
            localPictures.clear();
            setServerPictures(serverPictures, false);
        }
        else {
            // When restoring, the server list comes from the bundle, and local pictures are
            // rebuilt from their original URIs. A URI whose PictureItem constructor throws
            // IOException is skipped.
            serverPictures = (List)savedInstanceState.getSerializable("server_picture_list");
            
            setServerPictures(serverPictures, true);
            
            List pictureUriList = savedInstanceState.getParcelableArrayList("org_picture_uri_list");
            
            for (Iterator iterator = pictureUriList.iterator(); iterator.hasNext(); ) {
                Uri pictureUri = (Uri)iterator.next();
                
                try {
                    PictureItem commentPicture = new PictureItem(getActivity(), pictureUri);
                    addLocalPicture(commentPicture);
                }
                catch (IOException e) {};
            }
        }
        
        return (view);
    }
    
    @Override
    public void onDelete(String filePath, String imageViewTag) {
        // find the view with the tag
        for (int i=0, c=pictureContainer.getChildCount(); i < c; ++i) {
            View child = pictureContainer.getChildAt(i);
            if (child.getTag().equals(imageViewTag)) {
                pictureContainer.removeView(child);
                break;
            }
        }

        // if it is a local picture, release it.
        for (Iterator iterator = localPictures.iterator(); iterator.hasNext(); ) {
            PictureItem commentPicture = (PictureItem)iterator.next();
            
            // The break right after localPictures.remove is required: advancing this iterator
            // after removing through the list would throw ConcurrentModificationException.
            if (commentPicture.getPicture().getPath().equals(filePath)) {
                commentPicture.release();
                localPictures.remove(commentPicture);
                break;
            }
        }
        
        // if it is a server picture, mark it as selected.
        for (Iterator iterator = serverPictures.iterator(); iterator.hasNext(); ) {
            ImageItem pictureThumbnail = (ImageItem)iterator.next();
            
            if (getThumbnailUrl(pictureThumbnail).equals(imageViewTag)) {
                // The entry stays in the list; the flag alone makes putRemovedIds report it and
                // countPictures skip it.
                pictureThumbnail.selected = true;
                break;
            }
        }
        
        updateAddButton();
        pictureContainer.requestLayout();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // shutdownNow interrupts running loads and drops queued ones before the local pictures are
        // released.
        executor.shutdown();
        executor.shutdownNow();
        
        releaseLocalPictures();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast requires the list held here to be Serializable.
        outState.putSerializable("server_picture_list", (Serializable)serverPictures);
        
        // Only the original URIs of local pictures are saved. onCreateView recreates each
        // PictureItem from them.
        ArrayList pictureUriList = new ArrayList(localPictures.size());
        final Iterator iterator = localPictures.iterator();
        while (iterator.hasNext()) {
            final PictureItem commentPicture = (PictureItem)iterator.next();
            
            pictureUriList.add(commentPicture.getOriginalUri());
        }
        outState.putParcelableArrayList("org_picture_uri_list", pictureUriList);
    }
}
