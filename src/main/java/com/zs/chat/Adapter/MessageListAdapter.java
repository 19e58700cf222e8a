/*
 * Binds a list of chat messages to twelve row layouts, split by whether the current user sent the
 * message, by content kind (text, image, voice, location) and, for other people's messages, by
 * one-to-one or group chat. getItemViewType picks the layout. getView then inflates or reuses that
 * layout through a per-layout holder kept as the row tag, fills it, and attaches tap handlers that
 * open profile, picture or map screens. All voice rows share one MediaPlayer and one "currently
 * playing" animation field, so a new tap stops the previous clip's animation first. Remote voice
 * clips are fetched on a background thread by getVoice, which writes the local path into the chat
 * content provider.
 */
package com.zs.chat.Adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;
import com.zs.chat.Activity.FriendDetailActivity;
import com.zs.chat.Activity.LocationActivity;
import com.zs.chat.Activity.PicInfoActivity;
import com.zs.chat.Beans.MyMessage;
import com.zs.chat.Manager.XMPPConnectionManger;
import com.zs.chat.Provider.DbProvider;
import com.zs.chat.R;
import com.zs.chat.Utils.FileUtil;
import com.zs.chat.Utils.GlideRoundTransform;
import com.zs.chat.Utils.HttpUtil;
import com.zs.chat.Utils.LogUtils;
import com.zs.chat.Utils.SharePrefrenceUtil;
import com.zs.chat.Utils.TimeUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageListAdapter extends BaseAdapter {
	/**
	 * ListView keeps one recycle pool per type, so every value getItemViewType returns (0 to 11
	 * here) must stay below this count. Adding a new row type means raising it.
	 */
	private final int TYPE_COUNT = 12;
	/**
	 * These constants are also the case labels in getView. Own messages use the RIGHT types in
	 * both chat modes. Other people's messages use the plain LEFT types in one-to-one chat and the
	 * GROUP types in group chat.
	 */
	private final int TYPE_TEXT_LEFT = 0;
	private final int TYPE_TEXT_RIGHT = 1;
	private final int TYPE_IMAGE_LEFT = 2;
	private final int TYPE_IMAGE_RIGHT = 3;
	private final int TYPE_VOICE_LEFT = 4;
	private final int TYPE_VOICE_RIGHT = 5;
	private final int TYPE_LOCATION_LEFT = 6;
	private final int TYPE_LOCATION_RIGHT = 7;
	private final int TYPE_TEXT_LEFT_GROUP = 8;
	private final int TYPE_IMAGE_LEFT_GROUP = 9;
	private final int TYPE_VOICE_LEFT_GROUP = 10;
	private final int TYPE_LOCATION_LEFT_GROUP = 11;

	/**
	 * Chooses between the LEFT and LEFT_GROUP layouts for other people's messages, and gates
	 * whether the partner-avatar flag is recomputed. Changing it alters the view type of existing
	 * rows, so the list has to be redrawn afterwards.
	 */
	private boolean isGroupChat = false;
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The caller's list is stored by reference, so getCount and getView always read its current
	 * contents. After changing the list, the owner has to call notifyDataSetChanged for the rows
	 * to follow.
	 */
	private List<MyMessage> MyMessages;
	/**
	 * Maps a row position to the frame animation of the voice view last bound at that position;
	 * getItemId returns the position itself. Each bind of a voice row overwrites its entry, and
	 * tap handlers look the animation up here at tap time.
	 */
	private Map<Long, AnimationDrawable> voiceAnimation = new HashMap<Long, AnimationDrawable>();
	/**
	 * Avatar source of the chat partner, which Glide loads for other people's rows in one-to-one
	 * chat. When it is empty, isfriendAvatar is false and no partner avatar load is made.
	 */
	private String chatAvatar;
	/**
	 * A single player is shared by every voice row, so only one clip sounds at a time. Each tap
	 * resets it before setting a new source, because MediaPlayer accepts setDataSource only in its
	 * idle state.
	 */
	private MediaPlayer mediaPlayer = new MediaPlayer();
	/**
	 * True when chatAvatar is non-empty. getAvatar and setChatAvatar recompute it, but only
	 * outside group chat.
	 */
	private boolean isfriendAvatar = false;
	/**
	 * getAvatar sets this to true when a saved own-avatar path exists. Nothing in this class sets
	 * it back to false.
	 */
	private boolean isMyAvatar = false;
	/**
	 * URLs whose download is in progress; getVoice uses it to start at most one thread per URL. It
	 * is a synchronized list because the download thread removes entries while the UI thread
	 * checks and adds them.
	 */
	private List<String> allVoiceThread = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Stores the arguments and then derives the avatar flags. getAvatar has to run after the
	 * assignments because it reads isGroupChat and chatAvatar.
	 */
	public MessageListAdapter(Context context,
			List<MyMessage> MyMessages,
			boolean isGroupChat, String chatAvatar) {
		this.context = context;
		this.MyMessages = MyMessages;
		this.isGroupChat = isGroupChat;
		this.chatAvatar = chatAvatar;
		inflater = LayoutInflater.from(this.context);
		
		getAvatar();
	}

	/**
	 * Derives the own-avatar flag from the saved avatar path. It derives the partner flag from
	 * chatAvatar, but only in one-to-one chat, so in group chat the partner flag keeps its
	 * previous value. Example: chatAvatar "" in one-to-one chat gives isfriendAvatar false, so
	 * left rows skip the Glide load.
	 */
	public void getAvatar() {
		if (!TextUtils.isEmpty(SharePrefrenceUtil.getAvatarPath())) {
			isMyAvatar = true;
		}
		if (!isGroupChat) {
			if (TextUtils.isEmpty(chatAvatar)) {
				isfriendAvatar = false;
			}else {
				isfriendAvatar = true;
			}
		}
	}
	
	

	public void stopVoice() {
		// The isPlaying check avoids calling stop on a player that is idle or was just reset.
		// MediaPlayer raises an IllegalStateException for stop in its idle state.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

	/**
	 * Releases the shared player when the chat screen closes.
	 */
	public void releaseVoice() {
		// After release the shared player object can no longer be reset or started, so this has to
		// be the last use of voice playback in this adapter.
		mediaPlayer.release();
	}

	/**
	 * Only switches the flag; the avatar flags are not recomputed here. The next getItemViewType
	 * calls choose layouts under the new mode.
	 */
	public void setIsGroupChat(boolean isGroupChat) {
		this.isGroupChat = isGroupChat;
	}

	/**
	 * Applies the same rule as getAvatar to the new source: the partner flag follows whether the
	 * source is empty, and only outside group chat. Rows already on screen keep their images until
	 * they are bound again.
	 */
	public void setChatAvatar(String chatAvatar) {
		this.chatAvatar = chatAvatar;
		if (!isGroupChat) {
			if (TextUtils.isEmpty(chatAvatar)) {
				isfriendAvatar = false;
			}else {
				isfriendAvatar = true;
			}
		}
	}

	@Override
	public int getCount() {
		return MyMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return MyMessages.get(position);
	}

	/**
	 * The position doubles as the item id, and the voice animation map is keyed by this value.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Decides by sender first, then by the msgType string. Example: in group chat, a message whose
	 * getFromUser equals the saved user id and whose msgType is "voice" gives TYPE_VOICE_RIGHT
	 * (5). The same message from someone else gives TYPE_VOICE_LEFT_GROUP (10), and in one-to-one
	 * chat it gives TYPE_VOICE_LEFT (4).
	 */
	@Override
	public int getItemViewType(int position) {
		if (isGroupChat) {
			// TextUtils.equals treats two nulls as equal, so a message with no sender counts as
			// the user's own when no user id is saved.
			if (TextUtils.equals(MyMessages.get(position).getFromUser(),SharePrefrenceUtil.getUserId())) {
				// Only the four exact lowercase strings match. Any other value, including null,
				// falls through to the fallback after the outer if.
				if (TextUtils.equals(MyMessages.get(position).getMsgType(),"text")) {
					return TYPE_TEXT_RIGHT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"image")) {
					return TYPE_IMAGE_RIGHT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"voice")) {
					return TYPE_VOICE_RIGHT;
				}else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"location")) {
					return TYPE_LOCATION_RIGHT;
				}
			}else {
				if (TextUtils.equals(MyMessages.get(position).getMsgType(),"text")) {
					return TYPE_TEXT_LEFT_GROUP;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"image")) {
					return TYPE_IMAGE_LEFT_GROUP;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"voice")) {
					return TYPE_VOICE_LEFT_GROUP;
				}else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"location")) {
					return TYPE_LOCATION_LEFT_GROUP;
				}
			}
		}else {
			if (TextUtils.equals(MyMessages.get(position).getFromUser(),SharePrefrenceUtil.getUserId())) {
				if (TextUtils.equals(MyMessages.get(position).getMsgType(),"text")) {
					return TYPE_TEXT_RIGHT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"image")) {
					return TYPE_IMAGE_RIGHT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"voice")) {
					return TYPE_VOICE_RIGHT;
				}else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"location")) {
					return TYPE_LOCATION_RIGHT;
				}
			}else {
				if (TextUtils.equals(MyMessages.get(position).getMsgType(),"text")) {
					return TYPE_TEXT_LEFT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"image")) {
					return TYPE_IMAGE_LEFT;
				} else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"voice")) {
					return TYPE_VOICE_LEFT;
				}else if (TextUtils.equals(MyMessages.get(position).getMsgType(),"location")) {
					return TYPE_LOCATION_LEFT;
				}
			}
		}
		// Unknown message type: shown as text, on the sender's side
		if (TextUtils.equals(MyMessages.get(position).getFromUser(),SharePrefrenceUtil.getUserId())) {
			return TYPE_TEXT_RIGHT;
		}
		// Unknown types from other people still follow the chat mode. For example, msgType "file"
		// in group chat gives TYPE_TEXT_LEFT_GROUP (8).
		return isGroupChat ? TYPE_TEXT_LEFT_GROUP : TYPE_TEXT_LEFT;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Works in three steps: resolve the type, get a holder (a fresh inflate plus setTag, or the
	 * tag of a recycled view), then fill that holder's views. Because ListView only hands back a
	 * convertView built for the same type, the tag cast in the reuse branch always matches the
	 * holder class of the case.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		// Only the holder for this row's type gets assigned. The other eleven stay null, and the
		// fill switch never touches them.
		ViewHolderTextLeft holderTextLeft = null;
		ViewHolderTextGroup holderTextGroup = null;
		ViewHolderTextRight holderTextRight = null;
		ViewHolderImageLeft holderImageLeft = null;
		ViewHolderImageGroup holderImageGroup = null;
		ViewHolderImageRight holderImageRight = null;
		ViewHolderVoiceLeft holderVoiceLeft = null;
		ViewHolderVoiceGroup holderVoiceGroup = null;
		ViewHolderVoiceRight holderVoiceRight = null;
		ViewHolderLocationLeft holderLocationLeft = null;
		ViewHolderLocationGroup holderLocationGroup = null;
		ViewHolderLocationRight holderLocationRight = null;

		// A new row is inflated without a parent. Its holder looks up the child views once and is
		// kept in the tag, so later binds of the recycled view skip findViewById.
		if (convertView == null) {
			switch (type) {
			case TYPE_TEXT_LEFT:
				convertView = inflater.inflate(R.layout.item_text_left, null);
				holderTextLeft = new ViewHolderTextLeft(convertView);
				convertView.setTag(holderTextLeft);
				break;
			case TYPE_TEXT_RIGHT:
				convertView = inflater.inflate(R.layout.item_text_right, null);
				holderTextRight = new ViewHolderTextRight(convertView);
				convertView.setTag(holderTextRight);
				break;
			case TYPE_IMAGE_LEFT:
				convertView = inflater.inflate(R.layout.item_image_left, null);
				holderImageLeft = new ViewHolderImageLeft(convertView);
				convertView.setTag(holderImageLeft);
				break;
			case TYPE_IMAGE_RIGHT:
				convertView = inflater.inflate(R.layout.item_image_right, null);
				holderImageRight = new ViewHolderImageRight(convertView);
				convertView.setTag(holderImageRight);
				break;
			case TYPE_VOICE_LEFT:
				convertView = inflater.inflate(R.layout.item_voice_left, null);
				holderVoiceLeft = new ViewHolderVoiceLeft(convertView);
				convertView.setTag(holderVoiceLeft);
				break;
			case TYPE_VOICE_RIGHT:
				convertView = inflater.inflate(R.layout.item_voice_right, null);
				holderVoiceRight = new ViewHolderVoiceRight(convertView);
				convertView.setTag(holderVoiceRight);
				break;
			case TYPE_LOCATION_LEFT:
				convertView = inflater.inflate(R.layout.item_left_location, null);
				holderLocationLeft = new ViewHolderLocationLeft(convertView);
				convertView.setTag(holderLocationLeft);
				break;
			case TYPE_LOCATION_RIGHT:
				convertView = inflater.inflate(R.layout.item_location_right, null);
				holderLocationRight = new ViewHolderLocationRight(convertView);
				convertView.setTag(holderLocationRight);
				break;
			case TYPE_TEXT_LEFT_GROUP:
				convertView = inflater.inflate(R.layout.item_text_left_group, null);
				holderTextGroup = new ViewHolderTextGroup(convertView);
				convertView.setTag(holderTextGroup);
				break;
			case TYPE_IMAGE_LEFT_GROUP:
				convertView = inflater.inflate(R.layout.item_image_left_group, null);
				holderImageGroup = new ViewHolderImageGroup(convertView);
				convertView.setTag(holderImageGroup);
				break;
			case TYPE_VOICE_LEFT_GROUP:
				convertView = inflater.inflate(R.layout.item_voice_left_group, null);
				holderVoiceGroup = new ViewHolderVoiceGroup(convertView);
				convertView.setTag(holderVoiceGroup);
				break;
			case TYPE_LOCATION_LEFT_GROUP:
				convertView = inflater.inflate(R.layout.item_left_location_group, null);
				holderLocationGroup = new ViewHolderLocationGroup(convertView);
				convertView.setTag(holderLocationGroup);
				break;
			}
		} else {
			switch (type) {
			case TYPE_TEXT_LEFT:
				holderTextLeft = (ViewHolderTextLeft) convertView.getTag();
				break;
			case TYPE_TEXT_RIGHT:
				holderTextRight = (ViewHolderTextRight) convertView.getTag();
				break;
			case TYPE_IMAGE_LEFT:
				holderImageLeft = (ViewHolderImageLeft) convertView.getTag();
				break;
			case TYPE_IMAGE_RIGHT:
				holderImageRight = (ViewHolderImageRight) convertView.getTag();
				break;
			case TYPE_VOICE_LEFT:
				holderVoiceLeft = (ViewHolderVoiceLeft) convertView.getTag();
				break;
			case TYPE_VOICE_RIGHT:
				holderVoiceRight = (ViewHolderVoiceRight) convertView.getTag();
				break;
			case TYPE_LOCATION_LEFT:
				holderLocationLeft = (ViewHolderLocationLeft) convertView
						.getTag();
				break;
			case TYPE_LOCATION_RIGHT:
				holderLocationRight = (ViewHolderLocationRight) convertView
						.getTag();
				break;
			case TYPE_TEXT_LEFT_GROUP:
				holderTextGroup = (ViewHolderTextGroup) convertView
						.getTag();
				break;
			case TYPE_IMAGE_LEFT_GROUP:
				holderImageGroup = (ViewHolderImageGroup) convertView
						.getTag();
				break;
			case TYPE_VOICE_LEFT_GROUP:
				holderVoiceGroup = (ViewHolderVoiceGroup) convertView.getTag();
				break;
			case TYPE_LOCATION_LEFT_GROUP:
				holderLocationGroup = (ViewHolderLocationGroup) convertView
						.getTag();
				break;
			}
		}
		// m is final because the tap and completion listeners below capture it. Each bind of a
		// recycled view replaces those listeners, so a tap acts on the message last bound to that
		// view.
		final MyMessage m = MyMessages.get(position);
		switch (type) {
		case TYPE_TEXT_RIGHT:
			// This timestamp rule is repeated in every case. A message from this year whose day
			// string from getDatas matches today's gets getDate; one from an earlier day this year
			// gets geTimeNoS; one from another year gets getTime.
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderTextRight.time.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderTextRight.time.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderTextRight.time.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			holderTextRight.content.setText(m.getContent());
			if (isMyAvatar) {
				Picasso.with(context).load("file://" + SharePrefrenceUtil.getAvatarPath()).
				placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).config(Bitmap.Config.RGB_565).into(holderTextRight.head);
			}
			break;
		case TYPE_TEXT_LEFT:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderTextLeft.text_time_jieshou.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderTextLeft.text_time_jieshou.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderTextLeft.text_time_jieshou.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			holderTextLeft.text_content_jieshou.setText(m.getContent());
			// Glide loads chatAvatar as given, scales it with fitCenter, rounds it with
			// GlideRoundTransform(context, 48), and shows the friend default image on error.
			if (isfriendAvatar) {
				Glide.with(context).load(chatAvatar).
				error(R.mipmap.default_avatar_friend)
				.fitCenter().transform(new GlideRoundTransform(context, 48)).into(holderTextLeft.text_avatar_jieshou);
			}
			holderTextLeft.text_avatar_jieshou.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (XMPPConnectionManger.conn!=null&&XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
						Intent intent = new Intent(context, FriendDetailActivity.class);
						intent.putExtra("jid", m.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName());
						context.startActivity(intent);
					}
				}
			});
			break;
		case TYPE_TEXT_LEFT_GROUP:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderTextGroup.text_time_jieshou.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderTextGroup.text_time_jieshou.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderTextGroup.text_time_jieshou.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			holderTextGroup.text_content_jieshou.setText(m.getContent());
			// Group text rows label the sender with getFromUserJid, load no avatar and set no
			// avatar tap.
			holderTextGroup.text_left_fromuser.setText(m.getFromUserJid());
			break;
		case TYPE_IMAGE_RIGHT:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderImageRight.time_image_right.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderImageRight.time_image_right.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderImageRight.time_image_right.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			if (isMyAvatar) {
				Picasso.with(context).load("file://" + SharePrefrenceUtil.getAvatarPath()).
				placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).config(Bitmap.Config.RGB_565).into(holderImageRight.avatar_image_right);
			}
			Picasso.with(context).load("file://" + m.getContent()).
			placeholder(R.mipmap.example).error(R.mipmap.example).config(Bitmap.Config.RGB_565).
			into(holderImageRight.content_image_right);
			holderImageRight.content_image_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PicInfoActivity.class);
					intent.putExtra("url", "file://" + m.getContent());
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_IMAGE_LEFT:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderImageLeft.time_image_left.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderImageLeft.time_image_left.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderImageLeft.time_image_left.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			if (isfriendAvatar) {
				Glide.with(context).load(chatAvatar).
				error(R.mipmap.default_avatar_friend).fitCenter().transform(new GlideRoundTransform(context, 48)).into(holderImageLeft.avatar_image_left);
			}
			holderImageLeft.avatar_image_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (XMPPConnectionManger.conn!=null&&XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
						Intent intent = new Intent(context, FriendDetailActivity.class);
						intent.putExtra("jid", m.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName());
						context.startActivity(intent);
					}
				}
			});
			final String url = m.getContent().startsWith("http://") ? m.getContent() : "http://" + m.getContent();
			Picasso.with(context).load(url).
			placeholder(R.mipmap.example).error(R.mipmap.example).config(Bitmap.Config.RGB_565).into(holderImageLeft.content_image_left);
			holderImageLeft.content_image_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PicInfoActivity.class);
					intent.putExtra("url", url);
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_IMAGE_LEFT_GROUP:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderImageGroup.time_image_left.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderImageGroup.time_image_left.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderImageGroup.time_image_left.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			holderImageGroup.text_left_fromuser.setText(m.getFromUserJid());
			// Applies the same scheme rule as the one-to-one image case. It needs its own name
			// because locals declared in one case of a switch stay in scope for the whole switch
			// block, so reusing "url" would not compile.
			final String url_to_group = m.getContent().startsWith("http://") ? m.getContent() : "http://" + m.getContent();
			Picasso.with(context).load(url_to_group).
			placeholder(R.mipmap.example).error(R.mipmap.example).config(Bitmap.Config.RGB_565).into(holderImageGroup.content_image_left);
			holderImageGroup.content_image_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, PicInfoActivity.class);
					intent.putExtra("url", url_to_group);
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_VOICE_RIGHT:
			// The duration label is getVoiceTime followed by a full-width quotation mark.
			holderVoiceRight.voicelength_voice_right.setText(m.getVoiceTime() + "＂");
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderVoiceRight.time_voice_right.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderVoiceRight.time_voice_right.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderVoiceRight.time_voice_right.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			if (isMyAvatar) {
				Picasso.with(context).load("file://" + SharePrefrenceUtil.getAvatarPath()).
				placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).config(Bitmap.Config.RGB_565).into(holderVoiceRight.avatar_voice_right);
			}
			// The voice icon's background must be an AnimationDrawable, or this cast throws
			// ClassCastException. A recycled view may still be animating from its previous row, so
			// the animation is stopped and parked on frame 2, the frame that every stop in this
			// class returns to.
			final AnimationDrawable anim_right = (AnimationDrawable) holderVoiceRight.voiceView_voice_right
					.getBackground();
			if (anim_right.isRunning()) {
				anim_right.stop();
				anim_right.selectDrawable(2);
			} else {
				anim_right.selectDrawable(2);
			}
			// Registers this row's animation under its position, so the tap handler can find it at
			// tap time.
			voiceAnimation.put(getItemId(position), anim_right);
			holderVoiceRight.ll_voice_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// On each tap: stop whichever animation played last, make this row's animation
					// current, reset the shared player, install a completion listener, then set
					// the source, prepare synchronously and start. Stopping the old animation
					// first keeps only one row animating, since the player itself is only reset.
					if (voiceAnimtionDrawable != null && voiceAnimtionDrawable.isRunning()) {
						voiceAnimtionDrawable.stop();
						voiceAnimtionDrawable.selectDrawable(2);
					}
					voiceAnimtionDrawable = voiceAnimation.get(getItemId(position));
					mediaPlayer.reset();
					// The listener reads the field when the clip ends. The field then holds the
					// animation set by the tap that started this clip, because any later tap
					// resets the player and replaces the field together.
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceAnimtionDrawable.stop();
							voiceAnimtionDrawable.selectDrawable(2);
						}
					});
					try {
						// For own voice rows the content is used directly as the data source.
						// prepare blocks the UI thread until the source is ready.
						String path = m.getContent();
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
						mediaPlayer.start();
						voiceAnimtionDrawable.start();
					} catch (Exception e) {
						Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
						System.out.println(e.getMessage());
					}
				}

			});
			break;
		case TYPE_VOICE_LEFT:
			holderVoiceLeft.voicelength_voice_left.setText(m.getVoiceTime() + "＂");
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderVoiceLeft.time_voice_left.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderVoiceLeft.time_voice_left.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderVoiceLeft.time_voice_left.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			// isClick controls the unread marker: it is hidden once the message counts as clicked
			// and shown otherwise. Because recycled views may carry either state, both branches
			// are set.
			if (m.isClick()) {
				holderVoiceLeft.tv_left_unread.setVisibility(View.GONE);
			}else {
				holderVoiceLeft.tv_left_unread.setVisibility(View.VISIBLE);
			}
			AnimationDrawable anim_left = (AnimationDrawable) holderVoiceLeft.content_voice_left.getBackground();
			if (anim_left.isRunning()) {
				anim_left.stop();
				anim_left.selectDrawable(2);
			} else {
				anim_left.selectDrawable(2);
			}
			voiceAnimation.put(getItemId(position), anim_left);

			// Voice still on the remote server: hide it until the download finishes
			if (m.getContent().contains("examplebucket.b0.upaiyun")) {
				holderVoiceLeft.content_voice_left.setVisibility(View.INVISIBLE);
				// The download starts only while the network is active; otherwise the icon stays
				// hidden until a later bind finds a network. getVoice ignores repeat requests for
				// a URL that is already downloading, so rebinding the row mid-download starts no
				// second thread.
				if (HttpUtil.isNetWorkActive()) {
					String remoteUrl = m.getContent().startsWith("http://") ? m.getContent() : "http://" + m.getContent();
					getVoice(remoteUrl, m);
				}
			} else {
				// Content without the remote host is treated as a local path, so the icon is shown
				// again. The visibility check matters because a recycled view may have been hidden
				// by a remote row. When the icon is made visible, a running animation is also
				// stopped and parked on frame 2.
				if (holderVoiceLeft.content_voice_left.getVisibility()!=View.VISIBLE) {
					holderVoiceLeft.content_voice_left.setVisibility(View.VISIBLE);
					if (((AnimationDrawable) holderVoiceLeft.content_voice_left.getBackground()).isRunning()) {
						((AnimationDrawable) holderVoiceLeft.content_voice_left.getBackground()).stop();
						((AnimationDrawable) holderVoiceLeft.content_voice_left.getBackground()).selectDrawable(2);
					}
				}
			}
			
			// The partner avatar uses centerCrop here, whereas the text and image rows use
			// fitCenter. Apart from that, the rounding and error image are the same.
			if (isfriendAvatar) {
				Glide.with(context).load(chatAvatar).
				error(R.mipmap.default_avatar_friend).centerCrop().transform(new GlideRoundTransform(context, 48)).into(holderVoiceLeft.avatar_voice_left);
			}
			holderVoiceLeft.avatar_voice_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (XMPPConnectionManger.conn!=null&&XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
						Intent intent = new Intent(context, FriendDetailActivity.class);
						intent.putExtra("jid", m.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName());
						context.startActivity(intent);
					}
				}
			});
			// Uses the same tap sequence as the own voice row. In addition, completion marks the
			// message read in the chat content provider by setting msgIsRead to "Read" for its
			// msgId. The in-memory message object is not changed here.
			holderVoiceLeft.ll_voice_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (voiceAnimtionDrawable != null && voiceAnimtionDrawable.isRunning()) {
						voiceAnimtionDrawable.stop();
						voiceAnimtionDrawable.selectDrawable(2);
					}
					voiceAnimtionDrawable = voiceAnimation.get(getItemId(position));
					mediaPlayer.reset();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceAnimtionDrawable.stop();
							voiceAnimtionDrawable.selectDrawable(2);
							ContentValues values = new ContentValues();
							values.put("msgIsRead", "Read");
							context.getContentResolver().update(DbProvider.chatUri, values, "msgId=?", new String[]{"" + m.getMsgId()});
						}
					});
					try {
						String path = m.getContent();
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
						mediaPlayer.start();
						voiceAnimtionDrawable.start();
						
					} catch (IOException e) {
						Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		case TYPE_VOICE_LEFT_GROUP:
			holderVoiceGroup.voicelength_voice_left.setText(m.getVoiceTime() + "＂");
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderVoiceGroup.time_voice_left.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderVoiceGroup.time_voice_left.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderVoiceGroup.time_voice_left.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			// Group voice rows show the sender's JID above the clip.
			holderVoiceGroup.id_voice_left.setText(m.getFromUserJid());
			if (m.isClick()) {
				holderVoiceGroup.tv_left_unread.setVisibility(View.GONE);
			}else {
				holderVoiceGroup.tv_left_unread.setVisibility(View.VISIBLE);
			}
			final AnimationDrawable anim_group = (AnimationDrawable) holderVoiceGroup.voiceView_voice_left
					.getBackground();
			if (anim_group.isRunning()) {
				anim_group.stop();
				anim_group.selectDrawable(2);
			} else {
				anim_group.selectDrawable(2);
			}
			// The scheme-prefixed URL is only used when the content holds the remote host; in that
			// case it is handed to getVoice.
			final String voiceurl = m.getContent().startsWith("http://") ? m.getContent() : "http://" + m.getContent();
			voiceAnimation.put(getItemId(position), anim_group);
			// Applies the same remote-or-local rule as the one-to-one received voice row, to the
			// group holder's icon.
			if (m.getContent().contains("examplebucket.b0.upaiyun")) {
				holderVoiceGroup.voiceView_voice_left.setVisibility(View.INVISIBLE);
				if (HttpUtil.isNetWorkActive()) {
					getVoice(voiceurl, m);
				}
			} else {
				if (holderVoiceGroup.voiceView_voice_left.getVisibility()!=View.VISIBLE) {
					holderVoiceGroup.voiceView_voice_left.setVisibility(View.VISIBLE);
					if (((AnimationDrawable) holderVoiceGroup.voiceView_voice_left.getBackground()).isRunning()) {
						((AnimationDrawable) holderVoiceGroup.voiceView_voice_left.getBackground()).stop();
						((AnimationDrawable) holderVoiceGroup.voiceView_voice_left.getBackground()).selectDrawable(2);
					}
				}
			}
			
			// Uses the same tap sequence and read marking as the one-to-one received voice row,
			// keyed by this row's position.
			holderVoiceGroup.ll_voice_bg.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (voiceAnimtionDrawable != null && voiceAnimtionDrawable.isRunning()) {
						voiceAnimtionDrawable.stop();
						voiceAnimtionDrawable.selectDrawable(2);
					}
					voiceAnimtionDrawable = voiceAnimation.get(getItemId(position));
					mediaPlayer.reset();
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							voiceAnimtionDrawable.stop();
							voiceAnimtionDrawable.selectDrawable(2);
							ContentValues values = new ContentValues();
							values.put("msgIsRead", "Read");
							context.getContentResolver().update(DbProvider.chatUri, values, "msgId=?", new String[]{"" + m.getMsgId()});
						}
					});
					try {
						String path = m.getContent();
						mediaPlayer.setDataSource(path);
						mediaPlayer.prepare();
						mediaPlayer.start();
						voiceAnimtionDrawable.start();
						
					} catch (IOException e) {
						Toast.makeText(context, "播放失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		case TYPE_LOCATION_RIGHT:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderLocationRight.time_location.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderLocationRight.time_location.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderLocationRight.time_location.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			// Location rows show the content as the detail line and getLocationPath as the title.
			// The title is only written when the path is non-empty.
			holderLocationRight.content_location.setText(m.getContent());
			if (!TextUtils.isEmpty(m.getLocationPath())) {
				holderLocationRight.title_location.setText(m.getLocationPath());
			}
			if (isMyAvatar) {
				Picasso.with(context).load("file://" + SharePrefrenceUtil.getAvatarPath()).
				placeholder(R.mipmap.default_avatar).error(R.mipmap.default_avatar).config(Bitmap.Config.RGB_565).into(holderLocationRight.head_location);
			}
			// Tapping opens the map screen with the parsed coordinates. Double.parseDouble throws
			// on a null or non-numeric longitude or latitude, so both must hold numbers for the
			// tap to succeed.
			holderLocationRight.layout_right_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LocationActivity.class);
					intent.putExtra("longitude", Double.parseDouble(m.getLongitude()));
					intent.putExtra("latitude", Double.parseDouble(m.getLatitude()));
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_LOCATION_LEFT:
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderLocationLeft.location_time_jieshou.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderLocationLeft.location_time_jieshou.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderLocationLeft.location_time_jieshou.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			if (isfriendAvatar) {
				Glide.with(context).load("file://" + chatAvatar).
				error(R.mipmap.default_avatar_friend).centerCrop().transform(new GlideRoundTransform(context, 48)).into(holderLocationLeft.location_avatar_jieshou);
			}
			if (!TextUtils.isEmpty(m.getLocationPath())) {
				holderLocationLeft.location_title_jieshou.setText(m.getLocationPath());
			}
			holderLocationLeft.location_content_jieshou.setText(m.getContent());
			// Applies the same connection check and JID rule as the text row's avatar tap.
			holderLocationLeft.location_avatar_jieshou.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (XMPPConnectionManger.conn!=null && XMPPConnectionManger.conn.isConnected() && XMPPConnectionManger.conn.isAuthenticated()) {
						Intent intent = new Intent(context, FriendDetailActivity.class);
						intent.putExtra("jid", m.getFromUser() + "@" + XMPPConnectionManger.conn.getServiceName());
						context.startActivity(intent);
					}
				}
			});
			holderLocationLeft.layout_left_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LocationActivity.class);
					intent.putExtra("longitude", Double.parseDouble(m.getLongitude()));
					intent.putExtra("latitude", Double.parseDouble(m.getLatitude()));
					context.startActivity(intent);
				}
			});
			break;
		case TYPE_LOCATION_LEFT_GROUP:
			// Group location rows set the sender label, detail and title the same way. They load
			// no avatar and have no profile tap.
			holderLocationGroup.location_content_jieshou_group.setText(m.getContent());
			holderLocationGroup.location_left_fromuser_group.setText(m.getFromUserJid());
			if (TimeUtils.isSameYear(m.getCreateTime())) {
				if (TextUtils.equals(TimeUtils.getDatas(m.getCreateTime()), TimeUtils.getDatas(System.currentTimeMillis()))) {
					holderLocationGroup.location_time_jieshou_group.setText(TimeUtils.getDate(m.getCreateTime()));
				}else {
					holderLocationGroup.location_time_jieshou_group.setText(TimeUtils.geTimeNoS(m.getCreateTime()));
				}
			}else {
				holderLocationGroup.location_time_jieshou_group.setText(TimeUtils.getTime(m.getCreateTime()));
			}
			if (!TextUtils.isEmpty(m.getLocationPath())) {
				holderLocationGroup.location_title_jieshou_group.setText(m.getLocationPath());
			}
			holderLocationGroup.layout_left_location_group.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, LocationActivity.class);
					intent.putExtra("longitude", Double.parseDouble(m.getLongitude()));
					intent.putExtra("latitude", Double.parseDouble(m.getLatitude()));
					context.startActivity(intent);
				}
			});
			break;
		default:
			break;
		}
		return convertView;
	}

	// Downloads a remote voice file once and stores its local path in the chat record
	public void getVoice(String url, final MyMessage m) {
		// The check and the add are separate calls, both made on the UI thread that runs getView.
		// The guard holds because only that thread adds entries; the download thread only removes
		// them.
		if (allVoiceThread.contains(url)) {
			LogUtils.e("MessageListAdapter ------", "该语音已在下载");
		}else {
			allVoiceThread.add(url);
			final String finalurl = url;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The download runs off the UI thread. A null or empty result ends the thread
					// without writing anything, and the URL then stays in allVoiceThread, so later
					// calls for it only log.
					byte[] data = HttpUtil.getResult(finalurl);
					if (data != null && data.length != 0) {
						String name = finalurl.substring(finalurl.lastIndexOf("/") + 1);
						final String path = FileUtil.writeExternalStorage(name, data);
						ContentValues values = new ContentValues();
						values.put("msgContent", path);
						// The provider update runs on the download thread and matches the row by
						// msgId. Once the message content no longer contains the remote host,
						// getView takes the local branch and shows the icon.
						context.getContentResolver().update(DbProvider.chatUri, values, "msgId =? ", new String[] { "" + m.getMsgId() });
						// The URL leaves the in-progress list only after the file is written and
						// the provider is updated.
						allVoiceThread.remove(finalurl);
					}
				}
			}).start();
		}
	}

	/**
	 * Views of a received one-to-one location row. The detail text comes from the view with id
	 * location_detail_jieshou, and the LinearLayout is the tap target for the map.
	 */
	private class ViewHolderLocationLeft {
		TextView location_time_jieshou;
		ImageView location_avatar_jieshou;
		TextView location_content_jieshou;
		TextView location_title_jieshou;
		LinearLayout layout_left_location;

		public ViewHolderLocationLeft(View convertView) {
			location_time_jieshou = (TextView) convertView
					.findViewById(R.id.location_time_jieshou);
			location_avatar_jieshou = (ImageView) convertView
					.findViewById(R.id.location_avatar_jieshou);
			location_content_jieshou = (TextView) convertView
					.findViewById(R.id.location_detail_jieshou);
			location_title_jieshou = (TextView) convertView.findViewById(R.id.location_title_jieshou);
			layout_left_location = (LinearLayout) convertView.findViewById(R.id.layout_left_location);
		}
	}
	/**
	 * Views of a received group location row, including the sender label and the tap area that
	 * opens the map.
	 */
	private class ViewHolderLocationGroup {
		ImageView iv_avatar_left_group;
		TextView location_time_jieshou_group;
		TextView location_left_fromuser_group;
		TextView location_content_jieshou_group;
		TextView location_title_jieshou_group;
		LinearLayout layout_left_location_group;
		
		public ViewHolderLocationGroup(View convertView) {
			iv_avatar_left_group = (ImageView) convertView
					.findViewById(R.id.location_avatar_jieshou_group);
			location_time_jieshou_group = (TextView) convertView
					.findViewById(R.id.location_time_jieshou_group);
			location_left_fromuser_group = (TextView) convertView.findViewById(R.id.location_left_fromuser);
			location_content_jieshou_group = (TextView) convertView
					.findViewById(R.id.location_detail_jieshou_group);
			location_title_jieshou_group = (TextView) convertView.findViewById(R.id.location_title_jieshou_group);
			layout_left_location_group = (LinearLayout) convertView.findViewById(R.id.layout_left_location_group);
		}
	}
	/**
	 * Views of an own location row: avatar, time, detail, title and the tap area for the map.
	 */
	private class ViewHolderLocationRight {
		ImageView head_location;
		TextView time_location;
		TextView content_location;
		TextView title_location;
		LinearLayout layout_right_location;
		public ViewHolderLocationRight(View convertView) {
			head_location = (ImageView) convertView
					.findViewById(R.id.location_avatar_fasong);
			time_location = (TextView) convertView
					.findViewById(R.id.location_time_fasong);
			content_location = (TextView) convertView
					.findViewById(R.id.location_detail_fasong);
			title_location = (TextView) convertView.findViewById(R.id.location_title_fasong);
			layout_right_location = (LinearLayout) convertView.findViewById(R.id.layout_right_location);
		}
	}

	/**
	 * Views of an own voice row. ll_voice_bg is the tap area, and the background of the voice
	 * ImageView is the frame animation that getView drives.
	 */
	private class ViewHolderVoiceRight {
		ImageView avatar_voice_right;
		TextView time_voice_right;
		LinearLayout ll_voice_bg;
		ImageView voiceView_voice_right;
		TextView voicelength_voice_right;

		public ViewHolderVoiceRight(View convertView) {
			avatar_voice_right = (ImageView) convertView
					.findViewById(R.id.voice_avatar_fasong);
			time_voice_right = (TextView) convertView
					.findViewById(R.id.voice_time_fasong);
			voicelength_voice_right = (TextView) convertView
					.findViewById(R.id.tv_voice_right_time);
			ll_voice_bg = (LinearLayout) convertView.findViewById(R.id.ll_voice_bg);
			voiceView_voice_right = (ImageView) convertView
					.findViewById(R.id.iv_voice_right_content);
		}
	}
	
	/**
	 * Views of a received group voice row: sender label, duration, unread marker, the animated
	 * voice icon and its tap area.
	 */
	private class ViewHolderVoiceGroup {
		ImageView avatar_voice_left;
		TextView id_voice_left;
		TextView time_voice_left;
		TextView voicelength_voice_left;
		ImageView voiceView_voice_left;
		TextView tv_left_unread;
		LinearLayout ll_voice_bg;

		public ViewHolderVoiceGroup(View convertView) {
			avatar_voice_left = (ImageView) convertView
					.findViewById(R.id.voice_avatar_jieshou_group);
			id_voice_left = (TextView) convertView
					.findViewById(R.id.voice_left_fromuser_group);
			time_voice_left = (TextView) convertView
					.findViewById(R.id.voice_time_jieshou_group);
			voicelength_voice_left = (TextView) convertView
					.findViewById(R.id.tv_voice_left_time_group);
			voiceView_voice_left = (ImageView) convertView
					.findViewById(R.id.iv_voice_left_group);
			tv_left_unread = (TextView) convertView
					.findViewById(R.id.tv_left_unread_group);
			ll_voice_bg = (LinearLayout) convertView.findViewById(R.id.ll_voice_bg);
		}
	}
	
	/**
	 * Views of a received one-to-one voice row. content_voice_left is the icon whose background
	 * animation is driven and whose visibility tracks whether the clip is still remote.
	 */
	private class ViewHolderVoiceLeft {
		ImageView avatar_voice_left;
		TextView time_voice_left;
		ImageView content_voice_left;
		LinearLayout ll_voice_bg;
		TextView voicelength_voice_left;
		TextView tv_left_unread;

		public ViewHolderVoiceLeft(View convertView) {
			avatar_voice_left = (ImageView) convertView
					.findViewById(R.id.voice_avatar_jieshou);
			time_voice_left = (TextView) convertView
					.findViewById(R.id.voice_time_jieshou);
			content_voice_left = (ImageView) convertView
					.findViewById(R.id.iv_voice_left);
			voicelength_voice_left = (TextView) convertView.findViewById(R.id.tv_voice_left_time);
			ll_voice_bg = (LinearLayout) convertView.findViewById(R.id.ll_voice_bg);
			tv_left_unread = (TextView) convertView.findViewById(R.id.tv_left_unread);
		}
	}

	/**
	 * Views of an own image row: avatar, time and the picture, which opens the picture screen on
	 * tap.
	 */
	private class ViewHolderImageRight {
		ImageView avatar_image_right;
		TextView time_image_right;
		ImageView content_image_right;

		public ViewHolderImageRight(View convertView) {
			avatar_image_right = (ImageView) convertView
					.findViewById(R.id.image_avatar_fasong);
			time_image_right = (TextView) convertView
					.findViewById(R.id.image_time_fasong);
			content_image_right = (ImageView) convertView
					.findViewById(R.id.image_right_content);
		}
	}
	
	/**
	 * Views of a received group image row, with a sender label in place of an avatar tap.
	 */
	private class ViewHolderImageGroup {
		ImageView avatar_image_left;
		TextView time_image_left;
		TextView text_left_fromuser;
		ImageView content_image_left;

		public ViewHolderImageGroup(View convertView) {
			avatar_image_left = (ImageView) convertView
					.findViewById(R.id.image_avatar_jieshou_group);
			time_image_left = (TextView) convertView
					.findViewById(R.id.image_time_jieshou_group);
			text_left_fromuser = (TextView) convertView.findViewById(R.id.image_left_fromuser);
			content_image_left = (ImageView) convertView
					.findViewById(R.id.image_left_content_group);
		}
	}

	/**
	 * Views of a received one-to-one image row; both the avatar and the picture get tap handlers
	 * in getView.
	 */
	private class ViewHolderImageLeft {
		ImageView avatar_image_left;
		TextView time_image_left;
		ImageView content_image_left;

		public ViewHolderImageLeft(View convertView) {
			avatar_image_left = (ImageView) convertView
					.findViewById(R.id.image_avatar_jieshou);
			time_image_left = (TextView) convertView
					.findViewById(R.id.image_time_jieshou);
			content_image_left = (ImageView) convertView
					.findViewById(R.id.image_left_content);
		}
	}

	/**
	 * Views of an own text row: avatar, time and message text.
	 */
	private class ViewHolderTextRight {
		ImageView head;
		TextView time;
		TextView content;

		public ViewHolderTextRight(View convertView) {
			head = (ImageView) convertView
					.findViewById(R.id.text_avatar_fasong);
			time = (TextView) convertView.findViewById(R.id.text_time_fasong);
			content = (TextView) convertView
					.findViewById(R.id.text_content_fasong);
		}
	}

	/**
	 * Views of a received group text row, with the sender's JID label.
	 */
	private class ViewHolderTextGroup {
		ImageView iv_avatar_left;
		TextView text_time_jieshou;
		TextView text_left_fromuser;
		TextView text_content_jieshou;
		public ViewHolderTextGroup(View convertView) {
			iv_avatar_left = (ImageView) convertView
					.findViewById(R.id.text_avatar_jieshou_group);
			text_time_jieshou = (TextView) convertView
					.findViewById(R.id.text_time_jieshou_group);
			text_left_fromuser = (TextView) convertView.findViewById(R.id.text_left_fromuser);
			text_content_jieshou = (TextView) convertView
					.findViewById(R.id.text_content_jieshou_group);
		}
	}
	
	/**
	 * Views of a received one-to-one text row; the avatar opens the sender's profile on tap.
	 */
	private class ViewHolderTextLeft {
		TextView text_time_jieshou;
		ImageView text_avatar_jieshou;
		TextView text_content_jieshou;

		public ViewHolderTextLeft(View convertView) {
			text_time_jieshou = (TextView) convertView
					.findViewById(R.id.text_time_jieshou);
			text_avatar_jieshou = (ImageView) convertView
					.findViewById(R.id.text_avatar_jieshou);
			text_content_jieshou = (TextView) convertView
					.findViewById(R.id.text_content_jieshou);
		}
	}

	/**
	 * Animation of the clip most recently started by a voice tap, or null before the first tap.
	 * Each new tap stops it before replacing it, and the completion listener stops it when the
	 * clip ends.
	 */
	private AnimationDrawable voiceAnimtionDrawable;
}
