package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;

import hk.com.melvavex.lib.iconnectpro.App;

import java.util.ArrayList;

public class GroupList<T extends Node>
{
	private static final String	TAG		= "GroupList";
	private static final App.Logger	logger	= App.logger;
	private int					sensor_type;

	public ArrayList<T>	list	= new ArrayList<T>();

	/**
	 * Type 6 passes true as the last flag; any other type passes false. sensor_type must be set
	 * before add, update or remove, because addToDB and update read it.
	 */
	public void load(int type, Context ctx)
	{
		DBHelper.getInstance().loadGroupList(type, ctx, type==SensorHelper.TYPE_METER);
		sensor_type = type;
	}

	public void load(T node)
	{
		list.add(node);
	}

	/**
	 * Inserts just before the current last element. On an empty list, size()-1 is -1 and add
	 * throws IndexOutOfBoundsException.
	 */
	public void loadBeforeLast(T node)
	{
		list.add(list.size()-1, node);
	}

	/**
	 * Same as load: it appends to the end rather than inserting at index 1.
	 */
	public void loadAfterFirst(T node)
	{
		list.add(node);
	}

	public void add(T node)
	{
		load(node);
		addToDB(node);
	}

	public void addBeforeLast(T node)
	{
		loadBeforeLast(node);
		addToDB(node);
	}

	public void addAfterFirst(T node)
	{
		loadAfterFirst(node);
		addToDB(node);
	}

	/**
	 * Stores the node, then reads the last inserted group id back into db_index. remove depends on
	 * this id.
	 */
	private void addToDB(T node)
	{
		DBHelper helper = DBHelper.getInstance();
		helper.addGroupNode(sensor_type, node);
		node.db_index = helper.getLastGroupID();
	}

	public void update(T node)
	{
		DBHelper.getInstance().updateGroupNode(sensor_type, node);
	}

	public void remove(int index)
	{
		// Read db_index before removing the node from the list, because the node is no longer
		// reachable afterwards.
		int db_index = list.get(index).db_index;
		list.remove(index);

		DBHelper helper = DBHelper.getInstance();
		helper.removeGroup(db_index);
	}

	public void deleteNodeChannel(int channelNo)
	{
		// After a remove, slot i is looked at again, so a match shifted into it is not skipped.
		for (int i=0; i<list.size(); i++)
		{
			Node o = get(i);
			if ((o.getChannelIndex(channelNo) != -1) &&
                    (o.getType() == Node.NODE_TYPE_NODE))
				remove(i--);
		}
	}
	
	/**
	 * Type 6 gives a MeterNode group with 10 slots, type 7 a SocketNode group with 20 slots. Any
	 * other type returns null.
	 */
	public T createGroupNode(int type)
	{
		if (type == SensorHelper.TYPE_METER)
			return (T)new MeterNode(Node.NODE_TYPE_GROUP, 10);
		else if (type == SensorHelper.TYPE_SOCKET)
			return (T)new SocketNode(Node.NODE_TYPE_GROUP, 20);
		return null;
	}

	public int size() { return list.size(); }
	public T get(int index) { return list.get(index); };

	public void deleteChannel(int channelNo)
	{
		// Groups keep their entry with the channel removed and are saved through update; a group
		// left with no channel is deleted, as plain nodes are. After a remove, slot i is looked at
		// again.
		for (int i=0; i<list.size(); i++)
		{
			Node o = get(i);
			int pos = o.getChannelIndex(channelNo);
			if (pos != -1)
			{
				if (o.getType() == Node.NODE_TYPE_GROUP)
				{
					o.removeChannelFromGroupWithIndex(pos);
					if (o.getNoOfChannelsFromGroup() > 0)
						update((T)o);
					else
						remove(i--);
				}
				else if (o.getType() == Node.NODE_TYPE_NODE)
					remove(i--);
			}
		}
	}

	// check for this channel in NODE.
	// if success, return NODE's list index, -1 if not success.
	public int findNodeForChannel(int channelNo)
	{
		for (int i=0; i<list.size(); i++)
		{
			T o = get(i);
			if (o.getType() == Node.NODE_TYPE_NODE)
			{
				if (o.getChannelIndex(channelNo) != -1)
					return i;
			}
		}
		return -1;
	}

	public boolean isExistNodeForChannel(int channelNo)
	{
		return (findNodeForChannel(channelNo) == -1) ? false : true;
	}

	// check this channel in GROUP.
	// if success, return GROUP's list index, -1 if not success.
	public int findNodeInGroupForChannel(int channelNo)
	{
		for (int i=0; i<list.size(); i++)
		{
			T o = get(i);
			if (o.getType() == Node.NODE_TYPE_GROUP)
			{
				if (o.getChannelIndex(channelNo) != -1)
					return i;
			}
		}
		return -1;
	}

	public boolean isExistNodeInGroupForChannel(int channelNo)
	{
		return (findNodeInGroupForChannel(channelNo) == -1) ? false : true;
	}

	@SuppressWarnings("unused")
	private void dumpList()
	{
    	logger.debug("Dump Group List :-");
		for (T n : list)
		{
			if (n.getType() == Node.NODE_TYPE_MY_HOUSE)
				logger.debug("  Node: MY House");
			else if (n.getType() == Node.NODE_TYPE_NODE)
			{
				logger.debug("  Node: Node");
				logger.debug("    Channel = " + n.getChannelForNode());
			}
			else if (n.getType() == Node.NODE_TYPE_GROUP)
			{
				logger.debug("  Node: Group");
				logger.debug("    Name           = " + n.getNameForGroup());
				logger.debug("    No. of channel = " + n.getNoOfChannelsFromGroup());
				int no = n.getNoOfChannelsFromGroup();
				for (int i=0; i<no; i++)
					logger.debug("      Channel = " + n.getChannelFromGroupWithIndex(i));
			}
			else
				logger.debug("  Node: <Unknown>");
		}
	}
}
