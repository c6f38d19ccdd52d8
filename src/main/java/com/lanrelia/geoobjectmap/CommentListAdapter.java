/*
 * List adapter that renders comments, optionally followed by one advertising row. Each row can
 * show the name of the geo object the comment belongs to, author, icon, rating mark, picture
 * thumbnails and a like button, or a placeholder when the comment is blocked. Block status is
 * looked up in GeoDatabaseHelper once and cached in each Comment's blockState. A local broadcast
 * resets that cache, so rows are re-checked on the next render. The constructor registers that
 * receiver and release() unregisters it and clears the fields, so getView must not run after
 * release.
 */
package com.lanrelia.geoobjectmap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.List;

public class CommentListAdapter extends AsyncImageAdapter {
	
	/**
	 * Like and blocking support are read once from the application in the constructor; later
	 * changes are not seen by this adapter.
	 */
	private boolean likeEnabled = false;
	private boolean showGeoObjectInfo = false;	
	private boolean blockingEnabled = false;
	
	/**
	 * When non-null, getCount reports one extra row at the end for the ad; only "admob" actually
	 * loads a banner into it.
	 */
	public String adType = null;
	
	/**
	 * One LayoutParams instance is shared by every picture thumbnail in every row.
	 */
	private LinearLayout.LayoutParams itemLayoutParams;
	private DateFormatter dateFormatter;
	private String cacheDir;
	private String packageName;
	
	private FragmentActivity activity;
	private LayoutInflater inflater;
	private Resources resources;
	private GeoDatabaseHelper databaseHelper;
	private CommentListAdapterListener listener;
	
	public static interface CommentListAdapterListener{
		void onLongClickComment(Comment comment);
		void onClickLikeCommentButton(Comment comment);
		void onClickCommentGeoObjectInfo(Comment comment);
	}
	
	public CommentListAdapter(FragmentActivity activity, List items, boolean showGeoObjectInfo, String adType, CommentListAdapterListener listener){
		super(activity, 0, items);
		
		this.activity = activity;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		resources = activity.getResources();
		packageName = this.getContext().getPackageName();
		
		cacheDir = StoragePaths.getThumbnailCachePath(activity);
		
		dateFormatter = new DateFormatter();
		
		float density = activity.getResources().getDisplayMetrics().density;
		// For example, at density 2.0 each thumbnail is 100 px square, with margins of 8 px on the
		// left and 20 px on top.
		int itemSize = Math.round(50 * density);
		
		itemLayoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
		itemLayoutParams.leftMargin = Math.round(4 * density);
		itemLayoutParams.topMargin = Math.round(10 * density);
		
		likeEnabled = ((BaseMapApplication)(activity.getApplication())).isLikeEnabled();
		this.showGeoObjectInfo = showGeoObjectInfo;
		this.adType = adType;
		
		this.blockingEnabled = ((BaseMapApplication)(activity.getApplication())).isCommentBlockingEnabled();
		this.databaseHelper = GeoDatabaseHelper.getInstance(activity);
		
		this.listener = listener;
		// Paired with the unregister call in release().
		LocalBroadcastManager.getInstance(this.getContext()).registerReceiver(blockingReceiver, new IntentFilter("comment_blocking_state_changed"));
	}
	
	@Override
	public void release(){
		super.release();
		
		LocalBroadcastManager.getInstance(this.getContext()).unregisterReceiver(blockingReceiver);
		activity = null;
		inflater = null;
		resources = null;
		itemLayoutParams = null;
		databaseHelper = null;
		listener = null;
	}
	
	/**
	 * Excludes the ad row: with five comments and an ad, getCount returns 6 and this returns 5.
	 */
	public int getCommentCount(){
		if(this.adType != null) return this.getCount() - 1;
		else return this.getCount();
	}
	
	/**
	 * Linear scan over the comments only; returns -1 for a null id or an id that is not found.
	 */
	public int indexOfComment(String commentId){
		if(commentId != null){
			int count = this.getCommentCount();			
			for(int n=0; n<count; n++){
				if(commentId.equals(((Comment)this.getItem(n)).id)) return n;
			}
		}
		return -1;
	}
	
	public void clearComments(){
		// Bounded by the comment count, not getCount, so the loop ends when no comments remain
		// even though the ad row is still counted.
		while(this.getCommentCount() > 0){
			this.remove(this.getItem(0));
		}
	}
	
	/**
	 * With the id of a comment that is present, only that comment's cached state is reset;
	 * otherwise every comment's is. Either way the next getView queries the database again.
	 */
	private BroadcastReceiver blockingReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String commentId = intent.getStringExtra("comment_id");
			
			int index = indexOfComment(commentId);
			if(index != -1){
				((Comment)getItem(index)).blockState = 0;				
				notifyDataSetChanged();
			}
			else{
				resetBlockStates();
				notifyDataSetChanged();
			}
		}
	};
	
	@Override
	public int getCount(){
		//one extra row at the end for the ad
		if(this.adType != null) return super.getCount() + 1;
		else return super.getCount();
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent){
		// The ad row is always the last position; it is inflated fresh on every call and the
		// recycled view is not reused.
		if(this.adType != null && position == this.getCount()-1){
            View adView = inflater.inflate(LayoutIds2.commentListAdItem, null);
            RelativeLayout adContainer = (RelativeLayout)adView.findViewById(ViewIds.adContainer);
            AdLoader adLoader = new RectAdConfig();
            if("admob".equals(this.adType)){
                adLoader.showStandardBanner(activity, adContainer);
            }
			return adView;
		}
		
		final Comment comment = (Comment)this.getItem(position);	
		
		// blockState 0 means not yet looked up; the first render queries the database and caches 1
		// (blocked) or -1 (not blocked) on the comment.
		if(blockingEnabled){
			//init block state
			if(comment.blockState == 0){
				if(databaseHelper.isCommentBlocked(comment.id)) comment.blockState = 1;		
				else comment.blockState = -1;
			}
		
			if(comment.blockState == 1){
				return inflater.inflate(LayoutIds2.commentListBlockedItem, null);
			}
		}
		
		View itemView = null;
		// A recycled view is reused only when its root has the comment item id; any other view,
		// such as a blocked placeholder, is replaced by a new inflation.
		if(view != null && view.getId() == ViewIds.commentItemRoot) itemView = view; 
		else itemView = inflater.inflate(LayoutIds2.commentListItem, null);	
		
		ViewGroup geoObjectInfoView = (ViewGroup)itemView.findViewById(ViewIds.geoObjectInfo);
		ImageView geoObjectThumbnailView = (ImageView)itemView.findViewById(ViewIds.geoObjectThumbnail);
		TextView geoObjectNameView = (TextView)itemView.findViewById(ViewIds.geoObjectName);
		TextView commentAuthorView = (TextView)itemView.findViewById(ViewIds.commentAuthor);
		TextView commentTextView = (TextView)itemView.findViewById(ViewIds.commentText);
		ImageView commentImageView = (ImageView)itemView.findViewById(ViewIds.commentImage);
		TextView commentTimeView = (TextView)itemView.findViewById(ViewIds.commentTime);
		ImageView commentIconView = (ImageView)itemView.findViewById(ViewIds.commentIcon);
		final LinearLayout pictureContainer = (LinearLayout)itemView.findViewById(ViewIds.pictureContainer);
		LinearLayout tagContainer = (LinearLayout)itemView.findViewById(ViewIds.tagContainer);
		ViewGroup likeCommentInfoView = (ViewGroup)itemView.findViewById(ViewIds.likeCommentInfo);
		final ImageView likeCommentImageView = (ImageView)itemView.findViewById(ViewIds.likeCommentImage);
		final ProgressBar likeCommentProgressBar = (ProgressBar)itemView.findViewById(ViewIds.likeCommentProgress);
		TextView likeCommentCountTextView = (TextView)itemView.findViewById(ViewIds.likeCommentCount);
		
		// Both branches set visibility, click listener, text and colour, so a recycled view does
		// not keep the previous row's state.
		if(this.showGeoObjectInfo){
			geoObjectInfoView.setVisibility(View.VISIBLE);
			geoObjectInfoView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener!=null) listener.onClickCommentGeoObjectInfo(comment);
				}			
			});	
			
			if(TextUtils.isEmpty(comment.belongingGeoObjectName)){
				geoObjectNameView.setText(StringIds.unnamedGeoObject);
				geoObjectNameView.setTextColor(Color.parseColor("#B0B0B0"));
			}
			else{
				geoObjectNameView.setText(comment.belongingGeoObjectName);
				geoObjectNameView.setTextColor(resources.getColor(ColorIds.geoObjectNameText));
			}
		}
		else{
			geoObjectInfoView.setVisibility(View.GONE);
			geoObjectInfoView.setOnClickListener(null);
			geoObjectNameView.setText(null);	
			geoObjectNameView.setTextColor(resources.getColor(ColorIds.geoObjectNameText));
		}
		
		commentAuthorView.setText(comment.userName);
		commentTextView.setText(comment.text);
		commentTimeView.setText(dateFormatter.formatTimestamp(comment.commentDate));
		if(comment.userIconName==null) {
            commentIconView.setImageResource(DrawableIds.defaultCommentIcon);
        }
		else{
			// The icon name is looked up as a drawable resource of this package; an unknown name
			// gives 0 and falls back to the default icon.
			int imageId = resources.getIdentifier(comment.userIconName, "drawable", packageName);
			if(imageId == 0){			
				commentIconView.setImageResource(DrawableIds.defaultCommentIcon);
			}
			else{
				commentIconView.setImageResource(imageId);
			}
		}
		
		// Only the strings "1" to "5" map to a mark; anything else, including null, clears the
		// image.
		if("1".equals(comment.reputation))
			commentImageView.setImageResource(DrawableIds.commentMark1);
		else if("2".equals(comment.reputation))
			commentImageView.setImageResource(DrawableIds.commentMark2);
		else if("3".equals(comment.reputation))
			commentImageView.setImageResource(DrawableIds.commentMark3);
		else if("4".equals(comment.reputation))
			commentImageView.setImageResource(DrawableIds.commentMark4);
		else if("5".equals(comment.reputation))
			commentImageView.setImageResource(DrawableIds.commentMark5);
		else
			commentImageView.setImageDrawable(null);
		
		// Cleared first because a recycled row may still hold the previous comment's pictures.
		pictureContainer.removeAllViews();
		for(final ImageItem ii : comment.pictures){				
			CacheImageView pictureView = new CacheImageView(this.getContext());
			pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			pictureView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent start = new Intent(getContext(), NetworkPictureViewActivity.class);
					// The index is read when the click happens and matches the picture's place in
					// comment.pictures, because views are added in list order.
					start.putExtra("picture_index", pictureContainer.indexOfChild(v));
					start.putExtra("picture_list", (Serializable)comment.pictures);
					getContext().startActivity(start);
				}			
			});
			pictureContainer.addView(pictureView, itemLayoutParams);
			// The superclass loadImage fills each view from the path cacheDir + "/" +
			// thumbnailUrl.
			this.loadImage(cacheDir+"/"+ii.thumbnailUrl, pictureView);
		}
		
		itemView.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View v) {
				if(listener!=null) listener.onLongClickComment(comment);
				// Returning true consumes the long press, so no normal click follows it.
				return true;
			}
		});
		
		if(likeEnabled){
			likeCommentInfoView.setVisibility(View.VISIBLE);
			
			likeCommentInfoView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The spinner replaces the icon at once and stays until the row is rebound,
					// when the lines below restore the icon.
					likeCommentImageView.setVisibility(View.INVISIBLE);
					likeCommentProgressBar.setVisibility(View.VISIBLE);
					
					if(listener!=null) listener.onClickLikeCommentButton(comment);
				}			
			});
			
			likeCommentProgressBar.setVisibility(View.INVISIBLE);
			likeCommentImageView.setVisibility(View.VISIBLE);
			
			if(databaseHelper.hasCommentLike(comment.id)){
				// Tinted when the database records a like for this comment.
				likeCommentImageView.setColorFilter(this.getContext().getResources().getColor(ColorIds.likedTint), PorterDuff.Mode.SRC_IN);
			}
			else{
				likeCommentImageView.setColorFilter(null);
			}
			
			int likeCount = comment.likeCount;
			// A count of -1 is shown as "?".
			likeCommentCountTextView.setText(likeCount==-1 ? "?" : String.valueOf(likeCount));
		}
		else{
			likeCommentInfoView.setVisibility(View.GONE);
			likeCommentInfoView.setOnClickListener(null);
		}
		
		return itemView;
	}
	
	/**
	 * Forces every comment to be re-checked against the database on its next render.
	 */
	public void resetBlockStates(){
		int count = this.getCommentCount();
		for(int n=0; n<count; n++){
			((Comment)this.getItem(n)).blockState = 0;
		}
	}
}
