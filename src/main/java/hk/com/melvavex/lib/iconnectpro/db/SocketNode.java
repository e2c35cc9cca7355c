/*
 * Node subclass for sockets that passes type and optional channel capacity to Node.
 */
package hk.com.melvavex.lib.iconnectpro.db;

public class SocketNode extends Node {
	public SocketNode(int type) {
		super(type);
	}
	public SocketNode(int type, int max_no_of_channels) {
		super(type, max_no_of_channels);
	}
}
