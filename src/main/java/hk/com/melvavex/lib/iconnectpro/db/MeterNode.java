/*
 * Meter-backed group-list node whose getUsage reports total energy. A plain node gives its meter's
 * kwh, a group sums the kwh of its channels, and any other type gives 0. The result is -1 when a
 * referenced meter's status_mask is not exactly STATUS_CONNECTED, even if only one meter in a
 * group is off. An empty group gives 0.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class MeterNode extends Node
{
	public MeterNode(int type)
	{
		super(type);
	}

	public MeterNode(int type, int max_no_of_channels)
	{
		super(type, max_no_of_channels);
	}

	public float getUsage()
	{
		float		usage = -1;
		SensorHelper helper = SensorHelper.getInstance();

		switch (getType())
		{
			case Node.NODE_TYPE_NODE:
				{
					int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, getChannelForNode());
					Meter s = (Meter)helper.getSensorByIndex(SensorHelper.TYPE_METER, idx);
					if (s.status_mask == Sensor.STATUS_CONNECTED)
						usage = s.meter.kwh;
				}
				break;

			case Node.NODE_TYPE_GROUP:
				float sum = 0;
				for (int i=0; i<getNoOfChannelsFromGroup(); i++)
				{
					int idx = helper.getSensorIndex(SensorHelper.TYPE_METER, getChannelFromGroupWithIndex(i));
					Meter s = (Meter)helper.getSensorByIndex(SensorHelper.TYPE_METER, idx);
					if (s.status_mask == Sensor.STATUS_CONNECTED)
						sum += s.meter.kwh;
					else
						return usage;
				}
				usage = sum;
				break;

			default:
				usage = 0;
				break;
		}
		return usage;
	}
}
