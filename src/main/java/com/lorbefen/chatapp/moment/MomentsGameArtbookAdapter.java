/*
 * Supplies a single FreeFlow section of moments, capped at ten by setMomentsList and append, to an
 * artbook layout. It records the order in which the user taps moments as a ranking and can stitch
 * the shown thumbnails and rank badges into one JPEG. momentsList, the section data and
 * imageViewInfoList grow together, one entry per moment index. getItemView loads each thumbnail
 * with Ion, stores the resulting views in imageViewInfoList, overlays the badge for the moment's
 * rank and fires end-reached listeners at the last position. getBitmapFilePath later draws those
 * stored views into the rects of the fragment's artbook layout.
 */
package com.lorbefen.chatapp.moment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.comcast.freeflow.core.FreeFlowItem;
import com.comcast.freeflow.core.Section;
import com.comcast.freeflow.core.SectionedAdapter;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.Moment;
import com.lorbefen.chatapp.model.MomentsList;
import com.lorbefen.chatapp.service.Service;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class MomentsGameArtbookAdapter implements SectionedAdapter {



	/**
	 * The one section served for any sectionIndex; getNumberOfSections reports zero while it holds
	 * no data.
	 */
	private Section section;
	private ArrayList<OnEndReachedListener> onScrollEndListenerList;
	private MomentsGameFragment context;
	private MomentsList momentsList;
	
	/**
	 * Parallel to momentsList by index: slot i keeps the picture and rank views last used for
	 * moment i, for stitching.
	 */
	private ArrayList<ImageViewInfo> imageViewInfoList;
	/**
	 * Moment indexes in tap order; the entry at list index i has rank i + 1.
	 */
	private ArrayList<Integer> rankList;
    /**
     * Background colours cycled by position modulo the 13 entries, e.g. position 14 uses index 1.
     */
    private final static int[] colors = new int[] {
		0xFF33B5E5, 0xFF2991B7, 0xFF5CC4EA, 0xFF85D3EF, 0xFFADE1F5, 0xFF1F6D89, 0xFFD6F0FA, 0xFFF26147, 0xFFC24E39,
		0xFF264C58, 0xFF913A2B, 0xFFF5816C, 0xFFF7A091 };
	
	public MomentsGameArtbookAdapter(MomentsGameFragment context) {
		this.context = context;
		onScrollEndListenerList = new ArrayList<>();
		// clear() creates the section, so setMomentsList can call section.clearData() without it
		// being null.
		clear();
	}
	
	
	public void addOnEndReachedListener(OnEndReachedListener listener) {
		this.onScrollEndListenerList.add(listener);
	}
	
	public MomentsList getMomentsList() {
		return momentsList;
	}
	
	public void setMomentsList(MomentsList momentsList) {
		// Trims the caller's list in place from its end, e.g. 12 moments lose indexes 11 and 10.
		// The ranking is reset because old indexes no longer refer to the same moments.
		while(momentsList.size() > 10){
			momentsList.remove(momentsList.size() - 1);
		}
		this.momentsList = momentsList;
		imageViewInfoList = new ArrayList<ImageViewInfo>();
		for (int i = 0; i < momentsList.size(); i++){
			imageViewInfoList.add(new ImageViewInfo());
		}
			
		rankList = new ArrayList<Integer>();
		section.clearData();
		section.getData().addAll(momentsList);
	}
	
	public ArrayList<Integer> getRankList(){
		return rankList;
	}
	
	public void resetRanking(){
		rankList = new ArrayList<Integer>();
	}
	
	public void append(MomentsList feed) {
		// Drops items from the end of feed until the total fits in ten, e.g. 7 held plus 5
		// incoming keeps 3. If ten are already held, feed is emptied.
		while(momentsList.size() + feed.size() > 10){
			feed.remove(feed.size() - 1);
		}
		momentsList.addAll(feed);
		
		for (int i = 0; i < feed.size(); i++){
			imageViewInfoList.add(new ImageViewInfo());
		}
		
		rankList = new ArrayList<Integer>();
		section.getData().addAll(feed);
	}
	
	public void clear() {
		// A fresh Section object replaces the old one rather than being cleared, so a holder of
		// the previous Section keeps its old data.
		momentsList = new MomentsList();
		imageViewInfoList = new ArrayList<ImageViewInfo>();
		rankList = new ArrayList<Integer>();
		section = new Section();
		section.setSectionTitle("Moments");			
	}

	@Override
	public long getItemId(int section, int position) {
		// Encodes the section and position in one id, e.g. section 1, position 5 gives 1005; ids
		// stay distinct only while position is below 1000.
		return section * 1000 + position;
	}

	private class ViewHolder{
        ImageView imgPic;
        ImageView imgRank;	        
    }
	
    /**
     * Carries the moment index into the load callback. On completion the callback stores the
     * loaded view in that imageViewInfoList slot and gives it one of four entry animations.
     */
    private class MyFutureCallback implements FutureCallback<ImageView>{
    	private int index;
    	
    	public void setIndex(int index){
    		this.index = index;
    	}
    	
		@Override
		public void onCompleted(Exception e, ImageView result) {
			imageViewInfoList.get(index).imgPic = result;	
	        
	        // nextInt(4) yields 0 to 3, and each value has a case, so anim is always set.
	        int rnd = new Random().nextInt(4);
	              
	        Animation anim = null;
	        switch(rnd){
	        case 0: anim = AnimationUtils.loadAnimation(context.getBaseActivity(), R.anim.anim_image_from_left); break;
	        case 1: anim = AnimationUtils.loadAnimation(context.getBaseActivity(), R.anim.anim_image_from_right); break;
	        case 2: anim = AnimationUtils.loadAnimation(context.getBaseActivity(), R.anim.anim_image_from_top); break;
	        case 3: anim = AnimationUtils.loadAnimation(context.getBaseActivity(), R.anim.anim_image_from_bottom); break;
	        }  
	        result.setAnimation(anim);
		}
    }
    
	@Override
	public View getItemView(int sectionIndex, int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context.getActivity().getApplicationContext()).inflate(R.layout.box_moments_game, parent, false);
	    	
			holder.imgPic = (ImageView) convertView.findViewById(R.id.imgPic);
			holder.imgRank = (ImageView) convertView.findViewById(R.id.imgRankOverlay);
			
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		int idx = position % colors.length;
		convertView.setBackgroundColor(colors[idx]);
		// Recycled views are blanked first so a previous moment's picture or badge is not shown
		// while the new one loads.
		holder.imgPic.setImageDrawable(null);
		holder.imgRank.setImageDrawable(null);
		
		if (section.getData().size() > 0){
			Moment moment = (Moment) section.getData().get(position);
			
			if (moment.getImages() != null && moment.getImages().size() > 0) {
				String imageSource = Service.MediaService.generateImageUrl(moment.getImages().get(0), Service.MediaService.IMAGE_SIZE_MOMENT_THUMBNAIL);
				MyFutureCallback futureCallback = new MyFutureCallback();
				// The index must be set before the load starts, because the callback reads it on
				// completion.
				futureCallback.setIndex(position);
				
				Ion.with(holder.imgPic).load(imageSource).setCallback(futureCallback);
			}
							
			// Reaching the last position notifies listeners with the current count, e.g. ten items
			// fire at position 9 with 10.
			if (position == section.getData().size() - 1)
				for (OnEndReachedListener l : onScrollEndListenerList)
					l.fire(section.getData().size());
			
			// Rank is one plus the position's place in rankList, e.g. rankList [4, 2] gives
			// position 2 rank 2, and a position that is absent gets 0 and no badge.
			int rank = 0;
			for (int i = 0; i < rankList.size(); i ++){
				if (rankList.get(i) == position){
					rank = i + 1;
					break;
				}
			}
			
			switch (rank){
			case 0: { holder.imgRank.setImageBitmap(null); break; }
			case 1: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank1)); break; }
			case 2: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank2)); break; }
			case 3: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank3)); break; }
			case 4: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank4)); break; }
			case 5: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank5)); break; }
			case 6: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank6)); break; }
			case 7: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank7)); break; }
			case 8: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank8)); break; }
			case 9: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank9)); break; }
			case 10: { holder.imgRank.setImageDrawable(context.getResources().getDrawable(R.drawable.rank10)); break; }
			}
			
			// Records the badge view for this index so getBitmapFilePath can draw it over the
			// picture.
			imageViewInfoList.get(position).imgRank = holder.imgRank;
		}
		
		return convertView;
	}

	@Override
	public View getHeaderViewForSection(int section, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getNumberOfSections() {
		return section.getData().size() == 0 ? 0 : 1;
	}
	
	@Override
	public Section getSection(int sectionIndex) {
		return section;
	}

	@Override
	public Class[] getViewTypes() {
		Class[] cls = { LinearLayout.class };
		return cls;
	}

	@Override
	public Class getViewType(FreeFlowItem proxy) {
		return LinearLayout.class;
	}

	@Override
	public boolean shouldDisplaySectionHeaders() {
		return false;
	}
		
	/**
	 * Looks up the tapped moment's index by momentId and toggles it in rankList. Removing an entry
	 * shifts later ranks up, e.g. [4, 2, 7] minus 2 becomes [4, 7], so index 7 moves from rank 3
	 * to rank 2. A moment not in the list is ignored.
	 */
	public void onClickMoment(Moment moment){
		int index = -1;
		int i;
		for (i = 0; i < momentsList.size(); i ++){
			if (momentsList.get(i).getMomentId() == moment.getMomentId()){
				index = i;
				break;
			}
		}
		if (index != -1){
			int indexRank = -1;
			for (i = 0; i < rankList.size(); i ++){
				if (rankList.get(i) == index){
					indexRank = i;
					break;
				}
			}
			if (indexRank != -1){
				rankList.remove(indexRank);
			}
			else
				rankList.add(index);			
		}
	}

	public String getBitmapFilePath() {
		//Stitching
		if (imageViewInfoList.size() == 0)
			return null;

		int width;
		int largeItemSide = context.getArtbookLayout().getLargeItemSide();
		// One moment spans a single large side; more span two. Rows add one large side per five
		// items past the first, e.g. 5 items give height 1×side and 6 to 10 give 2×side.
		if (imageViewInfoList.size() == 1)
			width = largeItemSide;
		else 
			width = largeItemSide * 2;
		int rows = (imageViewInfoList.size() - 1) / 5;
		int height = largeItemSide + rows * largeItemSide;
	    Bitmap bmp = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bmp);
		for (int i = 0; i < imageViewInfoList.size(); i ++){
			Rect r = context.getArtbookLayout().getItemRect(i);
			
			ImageView imgPic = imageViewInfoList.get(i).imgPic;
			if (imgPic == null){
				Toast.makeText(context.getActivity().getApplicationContext(), "Image loading failed!", Toast.LENGTH_SHORT).show();
				return "";
			}
			
			// Each picture is drawn first and its rank badge on top, scaled into the same layout
			// rect.
			imgPic.buildDrawingCache();
	        Bitmap picShot = imgPic.getDrawingCache();
	        canvas.drawBitmap(picShot, null, r, null);
	        
	        ImageView imgRank = imageViewInfoList.get(i).imgRank;
	        imgRank.buildDrawingCache();
	        Bitmap rankShot = imgRank.getDrawingCache();
	        canvas.drawBitmap(rankShot, null, r, null);
		}
	    
	    Paint paint = null;
		// The outlines are drawn in a second pass so they sit over every picture and badge.
		for (int i = 0; i < imageViewInfoList.size(); i ++){
			Rect r = context.getArtbookLayout().getItemRect(i);
	        paint = new Paint();
	        paint.setStyle(Paint.Style.STROKE);
	        paint.setColor(Color.BLUE);
	        canvas.drawRect(r, paint);
		}
	    
	    String fullPath = "";
	    
	    try {
	        File path = new File (context.getBaseActivity().getFilesDir().getPath() + "/ChatApp/MomentsGame/");
	        path.mkdirs();
	        // The same template.jpg in the app's files directory is overwritten on each call, at
	        // JPEG quality 100.
	        File img = new File (path,"template.jpg");
	        FileOutputStream out = new FileOutputStream (img);
	        bmp.compress (Bitmap.CompressFormat.JPEG, 100, out);
	        try {
	            out.flush();
	            out.close();
	            // fullPath is set only after flush and close succeed, so a failed write returns
	            // "".
	            fullPath = context.getBaseActivity().getFilesDir().getPath() + "/ChatApp/MomentsGame/template.jpg";
	        }
	        catch (IOException e) {
	            e.printStackTrace();            
	        }
	    }
	    catch (FileNotFoundException e) {
	        e.printStackTrace();            
	    }
	    
		return fullPath;
	}

	private class ImageViewInfo{
		public ImageView imgPic;
		public ImageView imgRank;
	}
			
}
