/*
 * A one-slot mailbox holding the command a caller waits on and its ack payload; it accepts an ack
 * whose command is that value plus one.
 */
package gizwits.device;

class WaitAckCmd {
	int ackCmd;
	byte[] payload;

	public WaitAckCmd(int cmd) {
		this.ackCmd = cmd;
	}

	public void setCmd(int cmd) {
		this.ackCmd = cmd;
		this.payload = null;
	}

	public boolean ackArrived(int cmd) {
		if (this.ackCmd + 1 == cmd) {
			return true;
		}
		return false;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public int getWaitCmd() {
		return this.ackCmd;
	}

	public void reset() {
		this.ackCmd = 0;
	}
}
