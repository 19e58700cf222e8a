package com.zs.chat.Manager;

import com.zs.chat.Beans.MemberInfo;
import com.zs.chat.Beans.Room;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.RoomInfo;

public class RoomManager {

	private static RoomManager roomManager;

	private RoomManager() {
	}

	public static RoomManager getInstance() {
		if (roomManager == null) {
			roomManager = new RoomManager();
			return roomManager;
		}
		return roomManager;
	}
	public static void clearInstance() {
		roomManager = null;
	}
	/**
	 * 加入会议室
	 * 
	 * @param user
	 *            登录帐号
	 * @param password
	 *            登录口令
	 * @param roomsName
	 *            会议室名
	 * @param conn
	 * @return
	 * @throws XMPPException
	 */
	public static List joinMultiUserChat(String user, String password, String roomsName, XMPPConnection conn) throws XMPPException {
		// Callers get a two-element list: Boolean true at index 0 and the MultiUserChat at index
		// 1. Both branches build the same shape, and a failed join throws instead of returning.
		List result = new ArrayList();
		MultiUserChat muc = new MultiUserChat(conn, roomsName + "@conference." + conn.getServiceName());
		// 不获取历史消息
		DiscussionHistory history = new DiscussionHistory();
		// Zero stanzas asks the room to send no past messages on join.
		history.setMaxStanzas(0);
		if (muc.isJoined()) {
			result.add(true);
			result.add(muc);
		} else {
			// join waits up to the configured packet reply timeout and throws XMPPException if the
			// server refuses, for example on a wrong password.
			muc.join(user, password, history, SmackConfiguration.getPacketReplyTimeout());
			result.add(true);
			result.add(muc);
		}

		return result;
	}

	/**
	 * 得到多用户聊天室里面的群聊
	 * 
	 * @return
	 * @throws XMPPException
	 */
	public static List<Room> getConferenceRoom() throws XMPPException {
		List<Room> list = new ArrayList<Room>();
		ServiceDiscoveryManager disco = new ServiceDiscoveryManager(XMPPConnectionManger.conn);
		// Two-level walk: the server's hosted services are listed first, then each service's
		// rooms.
		if (!MultiUserChat.getHostedRooms(XMPPConnectionManger.conn, XMPPConnectionManger.conn.getServiceName()).isEmpty()) {
			for (HostedRoom mucService : MultiUserChat.getHostedRooms(XMPPConnectionManger.conn, XMPPConnectionManger.conn.getServiceName())) {
				for (HostedRoom hostroom : MultiUserChat.getHostedRooms(XMPPConnectionManger.conn, mucService.getJid())) {
					// One room-info request goes to the server for every room found.
					RoomInfo roomInfo = MultiUserChat.getRoomInfo(XMPPConnectionManger.conn, hostroom.getJid());
					{
						// indexOf > 0 keeps only JIDs with a local part: "@" missing gives -1 and
						// a leading "@" gives 0, and both are skipped.
						if (hostroom.getJid().indexOf("@") > 0) {
							Room room = new Room();
							room.setName(hostroom.getName());
							room.setJid(hostroom.getJid());
							room.setOccupants(roomInfo.getOccupantsCount());
							room.setDescription(roomInfo.getDescription());
							room.setSubject(roomInfo.getSubject());
							room.setPasswordProtected(roomInfo.isPasswordProtected());
							room.setPersistent(roomInfo.isPersistent());
							room.setNonanonymous(roomInfo.isNonanonymous());
							list.add(room);

						}
					}
				}
			}
		}

		return list;
	}

	/**
	 * 创建群聊
	 * 
	 * @param roomName
	 *            群聊的名称
	 * @throws XMPPException
	 */
	public static boolean createRoom(String roomName) throws XMPPException {
		boolean flag = false;

		// With no connection it returns false without contacting the server.
		if (XMPPConnectionManger.conn != null) {
			MultiUserChat chat = new MultiUserChat(XMPPConnectionManger.conn, roomName + "@"
					+ "conference." + XMPPConnectionManger.conn.getServiceName());
			// create joins with roomName as the nickname and makes the creator owner; under
			// XEP-0045 the new room stays locked until a configuration form is submitted.
			chat.create(roomName);
			
			Form form = chat.getConfigurationForm(); 
			// 根据原始表单创建一个要提交的新表单。 
			Form submitForm = form.createAnswerForm(); 
			
			// 向要提交的表单添加默认答复  
			Iterator<FormField> fields = form.getFields(); 
			while (fields.hasNext()) { 
			    FormField field = fields.next(); 
			    // Only visible fields with a variable name get a default answer; the setAnswer
			    // calls below then replace the defaults for their variables.
			    if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) { 
			         
			        // 设置默认值作为答复  
			        submitForm.setDefaultAnswer(field.getVariable()); 
			    }  
			} 
			
			// 设置聊天室的新拥有者  
			List<String> owners = new ArrayList<String>(); 
			// getUser gives the full JID of this connection, which becomes the only listed owner.
			owners.add(XMPPConnectionManger.conn.getUser());// 用户JID  
			// Each variable passed to setAnswer must exist in the server's form; Smack's Form
			// throws IllegalArgumentException for an unknown one, which ends createRoom before the
			// form is sent.
			submitForm.setAnswer("muc#roomconfig_roomowners", owners); 
			
			//设置聊天室不是持久聊天室  
			submitForm.setAnswer("muc#roomconfig_persistentroom", false); 
			
			//房间不仅对成员开放  
			submitForm.setAnswer("muc#roomconfig_membersonly", false); 
			//允许占有者邀请其他人  
			submitForm.setAnswer("muc#roomconfig_allowinvites", true); 
			
			//记录房间对话  
			submitForm.setAnswer("muc#roomconfig_enablelogging", true); 
			//仅允许注册的昵称登录  
			submitForm.setAnswer("x-muc#roomconfig_reservednick", true); 
			//不允许使用者修改昵称  
			submitForm.setAnswer("x-muc#roomconfig_canchangenick", false); 
			//不允许用户注册房间  
			submitForm.setAnswer("x-muc#roomconfig_registration", false); 
			
			// No password is set here, so the room is not password protected.
			submitForm.setAnswer("muc#roomconfig_passwordprotectedroom", false); 
		
			// 发送已完成的表单（有默认值）到服务器来配置聊天室  
			chat.sendConfigurationForm(submitForm); 
			// true is set only after the configuration form has been sent.
			flag = true;

		}
		return flag;
	}

	/**
	 * 查找聊天室成员
	 * 
	 * @param muc
	 * @return
	 * @throws XMPPException
	 */
	public static ArrayList<MemberInfo> findMulitUser(MultiUserChat muc) throws XMPPException {
		ArrayList<MemberInfo> listUser = new ArrayList<MemberInfo>();
		Iterator<String> it = muc.getOccupants();
		while (it.hasNext()) {
			MemberInfo mi = new MemberInfo();
			String name = it.next();
			mi.setNickName(name);
			listUser.add(mi);
		}
		return listUser;
	}

	/**
	 * 离开群
	 * 
	 * @param muc
	 * @return
	 */
	public static boolean leaveGroup(MultiUserChat muc) {
		// Returns true whenever leave returns; no reply from the room is checked.
		muc.leave();
		return true;
	}

	/**
	 * 解散群
	 * 
	 * @param reason
	 * @param alternateJid
	 * @return
	 * @throws XMPPException
	 */
	public static boolean delGroup(MultiUserChat muc, String reason, String alternateJid) throws XMPPException {
		// alternateJid can name another room that occupants are pointed to when this one is
		// destroyed.
		muc.destroy(reason, alternateJid);
		return true;
	}

	/**
	 * 添加群成员（未实现）
	 * 
	 * @return
	 */
	public static boolean addMember() {
		// Always returns false.
		return false;
	}

	/**
	 * 删除群成员
	 * 
	 * @param nickname
	 * @param multiUserChat
	 * @return
	 * @throws XMPPException
	 */
	public static boolean delMember(String nickname, MultiUserChat multiUserChat) throws XMPPException {
		// Everything up to and including the first "]" is stripped, so "[admin]bob" kicks "bob";
		// with no "]", indexOf gives -1, substring(0) keeps the whole nickname. A fixed reason
		// text is sent, and the kick throws XMPPException when the server refuses it.
		multiUserChat.kickParticipant(nickname.substring(nickname.indexOf("]") + 1), "看你不爽就 踢了你");
		return true;
	}

}
