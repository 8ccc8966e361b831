/*
 * Binds a MessagesList to chat rows and picks a right or left layout depending on whether the
 * message is the user's own. Each row shows one of: text with emoticons, an image, audio or video.
 * Missing media files are downloaded with Ion into chatapp/image, chatapp/audio or chatapp/video
 * under external storage. The adapter stores position, image, audio, video and username tags on
 * row views. Clicks are forwarded to the owning fragment, and a long press on a row with a video
 * opens VideoViewerActivity. Lists passed in are reversed in place before being kept. Binding row
 * 0 notifies every registered OnEndReachedListener with the current count. rowPlaying marks one
 * row as pressed.
 */
package com.lorbefen.chatapp.chat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lorbefen.chatapp.ChatApp;
import com.lorbefen.chatapp.base.BaseFragment;
import com.lorbefen.chatapp.base.OnEndReachedListener;
import com.lorbefen.chatapp.model.Message;
import com.lorbefen.chatapp.model.MessagesList;
import com.lorbefen.chatapp.service.Service;
import com.lorbefen.chatapp.service.Service.MediaService;
import com.lorbefen.chatapp.ui.LorbeFenTextView;
import com.lorbefen.chatapp.ui.ProgressOverlay;
import com.lorbefen.chatapp.utils.Utils;
import com.guiang.chatapp.indonesia.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class MessagesAdapter extends BaseAdapter {
	private BaseFragment context;
	private MessagesList messagesList;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;
	/**
	 * Index of the row drawn pressed; -1 means none.
	 */
	private int rowPlaying;
	private ArrayList<OnEndReachedListener> onScrollEndListenerList;
	
	public MessagesAdapter(final BaseFragment context) {
		this.context = context;
		clear();
		
        // Shared by each row's content view and avatar, so the fragment's onClick sees every tap
        // and can read the tags set in getView.
        onClickListener = new View.OnClickListener() {
	         public void onClick(View v) {
	        	 	context.onClick(v);
	         }
		};
		
        // A long press is consumed only on a content view whose video tag is set; returning false
        // lets the normal click still fire.
        onLongClickListener = new View.OnLongClickListener() {
	         public boolean onLongClick(View v) {
	        	 	boolean isHandled = false;
	        	 	
	        	 	switch (v.getId()) {
	        	 		case R.id.viewContent:
	        	 			if (v.getTag(R.string.tag_video) != null) {
	        	 				String videoFilepath = (String) v.getTag(R.string.tag_video);
	        	 				Intent intent = new Intent(context.getBaseActivity(), VideoViewerActivity.class);
	        	 				intent.putExtra("videoFilepath", videoFilepath);
	        	 				context.getBaseActivity().startActivity(intent, true);
	        	 				
	        	 				isHandled = true;
	        	 			}
	        	 			break;
	        	 	}
	        	 	return isHandled;
	         }
		};
		
		onScrollEndListenerList = new ArrayList<OnEndReachedListener>();
	}
	
	public void addOnEndReachedListener(OnEndReachedListener onEndReachedListener) {
		onScrollEndListenerList.add(onEndReachedListener);
	}
	
	public void clear() {
		messagesList = new MessagesList();
		// Resets the playing row to -1, which also calls notifyDataSetChanged.
		setRowPlaying(-1);
	}
	
	public void append(Message message) {
		messagesList.add(message);
	}
	public void append(MessagesList list) {
		// The caller's list is reversed in place and then placed in front. For example, holding
		// [C, D] and given [A, B] yields [B, A, C, D].
		Collections.reverse(list);
		messagesList.addAll(0, list);
	}

	public MessagesList getMessagesList() {
		return messagesList;
	}

	public void setMessagesList(MessagesList messagesList) {
		this.messagesList = messagesList;
		// The given list is kept by reference and reversed in place, so the caller's list changes
		// too.
		Collections.reverse(this.messagesList);
	}

	@Override
	public int getCount() {
		return messagesList.size();
	}

	@Override
	public Object getItem(int position) {
		return messagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		Message message = getMessagesList().get(position);
		// A message counts as right-side when it is the user's own or its sender matches
		// getCurrentUser's username; getFromUsername must not be null here.
		return message.isMine() || message.getFromUsername().equals(ChatApp.getApp().getCurrentUser().getUsername()) ? TYPE_RIGHT : TYPE_LEFT;
    }
    /**
     * TYPE_RIGHT uses row_message_right and TYPE_LEFT uses row_message_left; getViewTypeCount
     * returning 2 lets the list recycle rows only between rows of the same type.
     */
    private static final int TYPE_RIGHT = 0;
    private static final int TYPE_LEFT  = 1;
    private static final int TYPE_MAX_COUNT = 2;
    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    } 

	@SuppressLint("DefaultLocale") @SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Message message = (Message) getItem(position);
		
		final ViewHolder holder;
        // Views and listeners are looked up and attached only when a row is first inflated;
        // recycled rows reuse the holder stored in their tag.
        if (convertView == null) {
        		holder = new ViewHolder();
	        convertView = LayoutInflater.
	          from(context.getActivity().getApplicationContext()).inflate(getItemViewType(position) == TYPE_LEFT ? R.layout.row_message_left : R.layout.row_message_right, parent, false);
	        holder.imgAvatar = (ImageView) convertView.findViewById(R.id.imgAvatar);
	        holder.imgPicture = (ImageView) convertView.findViewById(R.id.imgPicture);
	        holder.videoView = (VideoView) convertView.findViewById(R.id.videoView);
	        holder.progressOverlay = (ProgressOverlay) convertView.findViewById(R.id.progressOverlay);
	        holder.txtAudioIcon = (TextView) convertView.findViewById(R.id.txtAudioIcon);
	        holder.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
	        holder.txtVideoIcon = (TextView) convertView.findViewById(R.id.txtVideoIcon);
	        holder.txtVideoLength = (TextView) convertView.findViewById(R.id.txtVideoLength);
	        
	        holder.txtTimestamp = (TextView) convertView.findViewById(R.id.txtTimestamp);
	        holder.progressSending = convertView.findViewById(R.id.progressSending);
	        holder.viewContent = convertView.findViewById(R.id.viewContent);
	        holder.viewContent.setOnClickListener(onClickListener);
	        holder.viewContent.setOnLongClickListener(onLongClickListener);
	        convertView.setTag(holder);
        }
        else {
        		holder = (ViewHolder) convertView.getTag();
        }
        
        final ViewHolder finalHolder = holder;
        
        // A recycled row still carries the previous message's tags, visibility and picture, so all
        // of them are reset before this message is applied.
        holder.viewContent.setPressed(false);
        holder.viewContent.setTag(R.string.tag_position, position);
        holder.viewContent.setTag(R.string.tag_image, null);
        holder.viewContent.setTag(R.string.tag_audio, null);
        holder.viewContent.setTag(R.string.tag_video, null);
        // Records which file this row now shows; download callbacks compare against it so a late
        // result is not drawn into a row reused for another message.
        holder.file = message.getFile();
        holder.imgPicture.setVisibility(View.GONE);
        holder.videoView.setVisibility(View.GONE);
        holder.txtAudioIcon.setVisibility(View.GONE);
        holder.txtMessage.setVisibility(View.GONE);
        holder.txtVideoIcon.setVisibility(View.GONE);
        holder.txtVideoLength.setVisibility(View.GONE);
        holder.progressSending.setVisibility(View.GONE);
        
        holder.imgPicture.setImageBitmap(null);
        
        // A new MediaController is attached on every bind.
        MediaController mediaController = new MediaController(context.getBaseActivity());
        holder.videoView.setMediaController(mediaController);
        holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                finalHolder.videoView.seekTo(0);
                // The duration is in milliseconds and integer division truncates it, so 12500 ms
                // shows as "12s".
                finalHolder.txtVideoLength.setText(String.format("%ds", mp.getDuration() / 1000));
            }
        });
        
        // Highlights the row whose index matches rowPlaying.
        holder.viewContent.setPressed(getRowPlaying() == position);
        
        if (message.hasImage() == true) {
        		holder.imgPicture.setVisibility(View.VISIBLE);
        		holder.imgPicture.setImageResource(R.drawable.image_placeholder);
        		// Media is loaded only when the message text is null or empty; otherwise only the
        		// placeholder stays visible.
        		if (message.getMessage() == null || message.getMessage().isEmpty()) { 
        			String imageFilename = Utils.getImageFileNameFromUrl(message.getFile());
        			// The local copy is named from the file URL, and an existing copy is shown
        			// without downloading.
        			String imageFilepath = String.format("%s/chatapp/image/%s", Environment.getExternalStorageDirectory(), imageFilename);
        			File f = new File(imageFilepath);
        			if (f.exists() == true) {
        				holder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(imageFilepath));
        				// The image tag holds the large-size image URL, not the local path.
        				holder.viewContent.setTag(R.string.tag_image, MediaService.generateImageUrl(message.getFile(), Service.MediaService.IMAGE_SIZE_MOMENT_LARGE));
        			}
        			else {
        				String dirFilepath = String.format("%s/chatapp/image/", Environment.getExternalStorageDirectory());
        				File dirFile = new File(dirFilepath);
        				// mkdirs creates any missing parent directories before Ion writes the
        				// file.
        				if (dirFile.exists() == false) {
        					dirFile.mkdirs();
        				}
        				
	        			// Fetches the profile-size image and writes it to the same local path, so
	        			// later binds find it on disk.
	        			String imageURL = MediaService.generateImageUrl(message.getFile(), MediaService.IMAGE_SIZE_PROFILE);
	    				showProgressOverlay(finalHolder.progressOverlay);
	        			Ion.with(context.getActivity().getApplicationContext())
						  .load(imageURL)
						  .write(f)
						  .setCallback(
								new FutureCallback<File>() {					
									@Override
									public void onCompleted(Exception e, File result) {
										// The callback captures this row's holder; if the row was
										// recycled meanwhile for another file, the picture is not
										// applied to it.
										hideProgressOverlay(finalHolder.progressOverlay);
										
										if (e != null) {
											// On failure only a toast is shown, and the row keeps
											// the placeholder.
											Toast.makeText(context.getActivity().getApplicationContext(), "Image loading failed!", Toast.LENGTH_SHORT).show();			
										}
										else if (message.getFile().equals(finalHolder.file)) {
											finalHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(imageFilepath));
							        				holder.viewContent.setTag(R.string.tag_image, MediaService.generateImageUrl(message.getFile(), MediaService.IMAGE_SIZE_MOMENT_LARGE));
										}
									}
			
									
				        		}
							  );
        			}
        		}
        }
        else if (message.hasAudio() == true) {
        		holder.txtAudioIcon.setVisibility(View.VISIBLE);
        		holder.txtMessage.setVisibility(View.VISIBLE);
        		// The audio tag is set only once the file is present locally, either already on
        		// disk or after the download finishes.
        		if (message.getMessage() == null || message.getMessage().isEmpty()) { 
        			String audioFilename = Utils.getAudioFileNameFromUrl(message.getFile());
        			final String audioFilepath = String.format("%s/chatapp/audio/%s", Environment.getExternalStorageDirectory(), audioFilename);
        			File f = new File(audioFilepath);
        			if (f.exists() == true) {
        				holder.viewContent.setTag(R.string.tag_audio, audioFilepath);
        				// The length from Utils.getAudioLength is shown with an "s" suffix.
        				holder.txtMessage.setText(String.format("%ds", Utils.getAudioLength(audioFilepath)));
        			}
        			else {
        				String dirFilepath = String.format("%s/chatapp/audio/", Environment.getExternalStorageDirectory());
        				File dirFile = new File(dirFilepath);
        				if (dirFile.exists() == false) {
        					dirFile.mkdirs();
        				}
        				
        				// This text stays until the download callback replaces it, and on failure
        				// it remains.
        				holder.txtMessage.setText(String.format("loading audio..."));
	        			String audioURL = MediaService.generateAudioUrl(message.getFile());
	        			Ion.with(context.getActivity().getApplicationContext())
						  .load(audioURL)
						  .write(f)
						  .setCallback(
								new FutureCallback<File>() {					
									@Override
									public void onCompleted(Exception e, File result) {
										if (e != null) {
											Toast.makeText(context.getActivity().getApplicationContext(), "Audio loading failed!", Toast.LENGTH_SHORT).show();			
										}
										else if (message.getFile().equals(finalHolder.file)) {
											finalHolder.txtMessage.setText(String.format("%ds", Utils.getAudioLength(audioFilepath)));
							        				holder.viewContent.setTag(R.string.tag_audio, audioFilepath);
										}
									}
			
									
				        		}
							  );
        			}
        		}
        }
        else if (message.hasVideo() == true) {
        		holder.imgPicture.setVisibility(View.VISIBLE);
        		// The video placeholder image and the length label are shown first; the VideoView
        		// stays hidden from the reset above unless a download completes in this bind.
        		holder.imgPicture.setImageResource(R.drawable.video_placeholder);
        		holder.txtVideoIcon.setVisibility(View.VISIBLE);
        		holder.txtVideoLength.setVisibility(View.VISIBLE);
        		if (message.getMessage() == null || message.getMessage().isEmpty()) { 
        			String videoFilename = Utils.getVideoFileNameFromUrl(message.getFile());
        			final String videoFilepath = String.format("%s/chatapp/video/%s", Environment.getExternalStorageDirectory(), videoFilename);
        			File f = new File(videoFilepath);
        			if (f.exists() == true) {
        				holder.videoView.setVideoPath(videoFilepath);
        				// Setting the video tag is what enables the long press to open the viewer
        				// for this row.
        				holder.viewContent.setTag(R.string.tag_video, videoFilepath);
        			}
        			else {
        				String dirFilepath = String.format("%s/chatapp/video/", Environment.getExternalStorageDirectory());
        				File dirFile = new File(dirFilepath);
        				if (dirFile.exists() == false) {
        					dirFile.mkdirs();
        				}
        				
	        			String videoURL = MediaService.generateVideoUrl(message.getFile());
	        			showProgressOverlay(finalHolder.progressOverlay);
	        			Ion.with(context.getActivity().getApplicationContext())
						  .load(videoURL)
						  .write(f)
						  .setCallback(
								new FutureCallback<File>() {					
									@Override
									public void onCompleted(Exception e, File result) {
										hideProgressOverlay(finalHolder.progressOverlay);
										
										if (e != null) {
											Toast.makeText(context.getActivity().getApplicationContext(), "Video loading failed!", Toast.LENGTH_SHORT).show();			
										}
										else if (message.getFile().equals(finalHolder.file)) {
											// Swap placeholder for the player only after a
											// successful download, and only while the row still
											// shows this file.
											finalHolder.imgPicture.setVisibility(View.GONE);
											finalHolder.videoView.setVisibility(View.VISIBLE);
											finalHolder.videoView.setVideoPath(videoFilepath);
							        				holder.viewContent.setTag(R.string.tag_video, videoFilepath);
										}
									}
			
									
				        		}
							  );
        			}
        		}
        }
        else {
        		holder.txtMessage.setVisibility(View.VISIBLE);
        		holder.txtMessage.setText(message.getMessage());
        		((LorbeFenTextView)holder.txtMessage).formatEmoticons();
        }
        
        // Status 1 shows "Sending..." with the spinner, status 2 shows "Failed", and any other
        // value shows the formatted creation date followed by the clock icon.
        if (message.getStatus() == 1) {
        		holder.txtTimestamp.setText("Sending...");
	        holder.progressSending.setVisibility(View.VISIBLE);
        }
        else if (message.getStatus() == 2) {
        		holder.txtTimestamp.setText("Failed");
        	holder.progressSending.setVisibility(View.GONE);
        }
        else {
        		holder.txtTimestamp.setText(String.format("%s %s", Utils.formatDate(message.getDateCreated()), context.getString(R.string.icon_clock)));
        }
        
        // The avatar is cleared before the asynchronous load so a recycled row does not keep the
        // previous sender's photo; without a photo it stays empty.
        holder.imgAvatar.setImageDrawable(null);
        // The username tag lets the shared click listener tell whose avatar was tapped.
        holder.imgAvatar.setTag(R.string.tag_username, message.getFromUsername());
        holder.imgAvatar.setOnClickListener(onClickListener);
        if (message.getFromPhoto() != null) {
        		String profImgUrl = MediaService.generateImageUrl(message.getFromPhoto(), MediaService.IMAGE_SIZE_PROFILE);
        		Ion.with(holder.imgAvatar).load(profImgUrl);
        }
        
        // Each time row 0 is bound, every listener gets the current count, for example 40 with 40
        // messages loaded.
        if (position == 0) {
        		for (OnEndReachedListener onEndReachedListener : onScrollEndListenerList) {
        			onEndReachedListener.fire(getCount());
        		}
        }
		return convertView;
	}
	
	public int getRowPlaying() {
		return rowPlaying;
	}
	/**
	 * Every change redraws the list so the pressed highlight moves to the new row.
	 */
	public void setRowPlaying(int rowPlaying) {
		this.rowPlaying = rowPlaying;
		notifyDataSetChanged();
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Rows are never enabled as list items, so taps are handled by the content and avatar
	    // listeners.
	    return false;
	}
	
    /**
     * A null overlay is ignored by both helpers.
     */
    public void showProgressOverlay(ProgressOverlay progressOverlay) {
		if (progressOverlay != null) {
			progressOverlay.setProgressMessage("Loading...");
			progressOverlay.setVisibility(View.VISIBLE);
		}
	}
	public void hideProgressOverlay(ProgressOverlay progressOverlay) {
		if (progressOverlay != null) {
			progressOverlay.setVisibility(View.GONE);
		}
	}
    
    /**
     * Caches the row's child views and the file currently shown, so recycled rows skip
     * findViewById and callbacks can check the file.
     */
    private class ViewHolder {
    		ImageView imgAvatar, imgPicture;
    		TextView txtAudioIcon, txtMessage, txtVideoIcon, txtVideoLength, txtTimestamp;
    		View viewContent, progressSending;
    		VideoView videoView;
    		ProgressOverlay progressOverlay;
    		String file;
    }
}
