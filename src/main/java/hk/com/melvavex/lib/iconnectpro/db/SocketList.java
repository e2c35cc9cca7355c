package hk.com.melvavex.lib.iconnectpro.db;

import java.util.ArrayList;

/**
 * Single shared ordered list of socket nodes.
 */
public class SocketList {

	private static final String TAG = "SocketList";
	private static SocketList _instance = new SocketList();
	
	public ArrayList<SocketNode> list;
	
	private SocketList() {
		list = new ArrayList<SocketNode>();
	}
	
	public static synchronized SocketList getInstance() {
		return _instance;
	}
	
	public void add(SocketNode node) {
		list.add(node);
	}
	
	/**
	 * Inserts before the last entry, so the list must hold at least one node.
	 */
	public void addBeforeMyHouse(SocketNode node) {
		list.add(list.size()-1, node);
	}
	
	public void remove(int index) {
		list.remove(index);
	}
	
	public int size() {
		return list.size();
	}
	
	public SocketNode get(int index) {
		return list.get(index);
	}
	
	/**
	 * Type 2 nodes lose the channel from their group; a type 1 node is removed by its own list
	 * index, and the slot is looked at again.
	 */
	public void deleteChannel(int channel_no) {
		for(int i = 0; i < list.size(); i++) {
			SocketNode node = get(i);
			int pos = node.getChannelIndex(channel_no);
			if(pos == -1) {	// not find
				continue;
			}
			if(node.getType() == Node.NODE_TYPE_GROUP) {	// group node
				node.removeChannelFromGroupWithIndex(pos);
			}
			else if(node.getType() == Node.NODE_TYPE_NODE) {	// channel node
				remove(i--);
			}
		}
	}
	
	/**
	 * Same as deleteChannel but leaves type 2 nodes untouched.
	 */
	public void deleteNodeChannel(int channel_no) {
		for(int i = 0; i < list.size(); i++) {
			SocketNode node = get(i);
			int pos = node.getChannelIndex(channel_no);
			if(pos == -1) {	// not find
				continue;
			}
			if(node.getType() == Node.NODE_TYPE_NODE) {	// channel node
				remove(i--);
			}
		}
	}
	
	/**
	 * True only when a type 1 node holds this channel.
	 */
	public boolean isExistNodeForChannel(int channel_no) {
		for(int i = 0; i < list.size(); i++) {
			SocketNode node = get(i);
			if(node.getType() == Node.NODE_TYPE_NODE &&
				node.getChannelIndex(channel_no) != -1) {
				return true;
			}
		}
		
		return false;
	}
}
