/*
 * Group-list entry that is the my-house entry, a single-channel node, or a group with a name, an
 * image and a fixed-capacity channel array. Type-specific methods check node_type and either
 * ignore the call or return NO_CHANNEL for the wrong type. Only the first group_no_of_channels
 * slots of the array are valid, and removal shifts later slots left to keep them packed.
 */
package hk.com.melvavex.lib.iconnectpro.db;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class Node
{
	public static final int NODE_TYPE_MY_HOUSE	= 0;
	public static final int NODE_TYPE_NODE		= 1;
	public static final int NODE_TYPE_GROUP		= 2;

	/**
	 * Row id assigned by the database on insert, used later to remove the entry.
	 */
	protected int	db_index;
	protected int	node_type;
	protected int	node_channel_no;
	private String	group_name				= null;
	private String	group_image_path		= null;
	private Bitmap	group_image_bitmap		= null;
	private int[]	group_channel_no		= null;
	private int		group_no_of_channels;

	// for MY-HOUSE
	public Node(int type)
	{
		this.node_type = type;
	}

	// for GROUP
	public Node(int type, int max_no_of_channels)
	{
		// The node is always a group, whatever type is passed, and its capacity is fixed here.
		this.node_type = NODE_TYPE_GROUP;
		group_no_of_channels = 0;
		group_channel_no = new int[max_no_of_channels];
	}

	public int getType()
	{
		return node_type;
	}

	// for NODE
	public void setChannelForNode(int no)
	{
		if (node_type == NODE_TYPE_NODE)
			node_channel_no = no;
	}

	// for NODE
	public int getChannelForNode()
	{
		return (node_type == NODE_TYPE_NODE) ? node_channel_no : SensorHelper.NO_CHANNEL;
	}

	// for GROUP
	public void addChannelToGroup(int no)
	{
		// When the array is full, the channel is silently dropped.
		if ((node_type == NODE_TYPE_GROUP) &&
			(group_no_of_channels < group_channel_no.length))
		{
			group_channel_no[group_no_of_channels] = no;
			group_no_of_channels++;
		}
	}

	/**
	 * Only the count is reset; old values stay in the array past the valid range.
	 */
	public void removeAllChannelsFromGroup()
	{
		group_no_of_channels = 0;
	}

	public void removeChannelFromGroupWithIndex(int index)
	{
		if ((node_type == NODE_TYPE_GROUP) &&
			(index >= 0) && (index < group_no_of_channels))
		{
			// For example, with channels [4,7,9], removing index 0 leaves a count of 2 and slots
			// [7,9,9], of which only the first two are valid.
			group_no_of_channels--;
			if (index == group_no_of_channels)
				;
			else
			{
				for (int i=index; i<group_no_of_channels; i++)
					group_channel_no[i] = group_channel_no[i+1];
			}
		}
	}

	public int getChannelFromGroupWithIndex(int index)
	{
		return ((node_type == NODE_TYPE_GROUP) && (index < group_no_of_channels)) ? group_channel_no[index] : SensorHelper.NO_CHANNEL;
	}

	public int getNoOfChannelsFromGroup()
	{
		return group_no_of_channels;
	}

	// for GROUP
	public void setNameForGroup(String n)
	{
		group_name = n;
	}

	// for GROUP
	public String getNameForGroup()
	{
		return group_name;
	}

	// for GROUP
	public void setImagePathForGroup(String path, Context context)
	{
		group_image_path = path;
		if (group_image_path == null)
			group_image_bitmap = null;
		else
		{
			Uri uri = Uri.parse(group_image_path);
			group_image_bitmap = SensorHelper.getInstance().getBitmapFromUri(uri, context);
		}
	}

	// for GROUP
	public String getImagePathForGroup()
	{
		return group_image_path;
	}

	// for GROUP
	public Bitmap getImageForGroup()
	{
		return group_image_bitmap;
	}
	
	// -1: no match
	// smaller than group_no_of_channels - match
	public int getChannelIndex(int no)
	{
		int index = -1;
		switch (node_type)
		{
		case NODE_TYPE_NODE:
			// A plain node matches at position 0; a group returns the first slot holding the
			// channel.
			if (no == node_channel_no)
				index = 0;
			break;
		case NODE_TYPE_GROUP:
			for (int i=0; i<group_no_of_channels; i++)
			{
				if (no == group_channel_no[i])
				{
					index = i;
					break;
				}
			}
		default:
			break;
		}
		return index;
	}
}
